/*
 * Maps the names of the G1 options held as static fields of GCOptions to OptionDescriptor objects,
 * so the Graal options framework can look each one up by name or walk through all of them.
 * getContainer lazily builds a single OptionsContainer over GCOptions and hands that same instance
 * to every descriptor. get normalizes the requested name through that container, then switches
 * over the 19 known names, building a fresh descriptor on each call and returning null for any
 * other name. iterator counts an index from 0 to 18 and resolves each index through get by name,
 * so the two lists must stay in step.
 */
package com.oracle.svm.enterprise.gc.g1;

import java.util.Iterator;
import java.util.NoSuchElementException;

import jdk.graal.compiler.options.OptionDescriptor;
import jdk.graal.compiler.options.OptionDescriptors;
import jdk.graal.compiler.options.OptionStability;
import jdk.graal.compiler.options.OptionType;
import jdk.graal.compiler.options.OptionsContainer;

/**
 * Lookup table for the options declared in GCOptions, giving one descriptor per option name for
 * the Graal options framework.
 */
public class G1Options_OptionDescriptors implements OptionDescriptors {
    /**
     * Created on first use by getContainer and reused afterwards; every descriptor built by get
     * refers to this one instance, and get's switch also reads it to normalize the requested name.
     */
    private OptionsContainer cachedContainer;

    @Override
    public OptionsContainer getContainer() {
        // The null check means the container is created once per instance of this class; later
        // calls, including the two made inside each get case, return the stored container.
        if (cachedContainer == null) {
            cachedContainer = new OptionsContainer.Default(GCOptions.class);
        }
        return cachedContainer;
    }

    /**
     * Name-to-descriptor lookup for the options framework; it is also the only source of
     * descriptors for the iterator below, which calls it by name.
     */
    @Override
    public OptionDescriptor get(String value) {
        // The switch matches on what the container's unprefixed method returns for the argument,
        // not on the raw string, so the case labels are bare field names. Each matching case calls
        // OptionDescriptor.create anew, so repeated lookups of one name are not served from a
        // cache in this class.
        return switch (getContainer().unprefixed(value)) {
            // Each case passes the name twice, once as the option name and once as the field name
            // in GCOptions. All entries are EXPERIMENTAL, are not deprecated and carry an empty
            // deprecation message.
            case "G1ConcMarkStepDurationMillis" -> OptionDescriptor.create(
                "G1ConcMarkStepDurationMillis",
                OptionType.Expert,
                Double.class,
                "Target duration of individual concurrent marking steps in milliseconds.",
                getContainer(),
                GCOptions.G1ConcMarkStepDurationMillis,
                "G1ConcMarkStepDurationMillis",
                OptionStability.EXPERIMENTAL, false, "");
            // The third argument gives the value class, which differs per option: Double above,
            // Integer here, and Long, Boolean or String in the entries below.
            case "G1ConcRefinementThreads" -> OptionDescriptor.create(
                "G1ConcRefinementThreads",
                OptionType.Expert,
                Integer.class,
                "The number of parallel remembered set update threads. Will be set ergonomically by default.",
                getContainer(),
                GCOptions.G1ConcRefinementThreads,
                "G1ConcRefinementThreads",
                OptionStability.EXPERIMENTAL, false, "");
            case "G1ConfidencePercent" -> OptionDescriptor.create(
                "G1ConfidencePercent",
                OptionType.Expert,
                Integer.class,
                "Confidence level for MMU/pause predictions. A higher value means that G1 will use less safety margin for its predictions.",
                getContainer(),
                GCOptions.G1ConfidencePercent,
                "G1ConfidencePercent",
                OptionStability.EXPERIMENTAL, false, "");
            // The only entry with OptionType.Debug, and the only one whose value class is String.
            case "G1DebugLevel" -> OptionDescriptor.create(
                "G1DebugLevel",
                OptionType.Debug,
                String.class,
                "Specifies the debug level of the linked G1 GC [product, fastdebug, or debug]",
                getContainer(),
                GCOptions.G1DebugLevel,
                "G1DebugLevel",
                OptionStability.EXPERIMENTAL, false, "");
            // The only entry declared OptionType.User; every other entry is Expert except
            // G1DebugLevel.
            case "G1HeapRegionSize" -> OptionDescriptor.create(
                "G1HeapRegionSize",
                OptionType.User,
                Integer.class,
                "Size of the G1 regions in bytes. Supported values are 1m, 2m, 4m, 8m, 16m, 32m, 64m, 128m, 256m, or 512m.",
                getContainer(),
                GCOptions.G1HeapRegionSize,
                "G1HeapRegionSize",
                OptionStability.EXPERIMENTAL, false, "");
            case "G1HeapWastePercent" -> OptionDescriptor.create(
                "G1HeapWastePercent",
                OptionType.Expert,
                Integer.class,
                "Amount of space, expressed as a percentage of the heap size, that G1 is willing not to collect to avoid expensive GCs.",
                getContainer(),
                GCOptions.G1HeapWastePercent,
                "G1HeapWastePercent",
                OptionStability.EXPERIMENTAL, false, "");
            case "G1MixedGCCountTarget" -> OptionDescriptor.create(
                "G1MixedGCCountTarget",
                OptionType.Expert,
                Long.class,
                "The target number of mixed GCs after a marking cycle.",
                getContainer(),
                GCOptions.G1MixedGCCountTarget,
                "G1MixedGCCountTarget",
                OptionStability.EXPERIMENTAL, false, "");
            case "G1PeriodicGCInterval" -> OptionDescriptor.create(
                "G1PeriodicGCInterval",
                OptionType.Expert,
                Long.class,
                "Number of milliseconds after a previous GC to wait before triggering a periodic gc. A value of zero disables periodically enforced gc cycles.",
                getContainer(),
                GCOptions.G1PeriodicGCInterval,
                "G1PeriodicGCInterval",
                OptionStability.EXPERIMENTAL, false, "");
            // One of four Boolean entries, along with G1UseAdaptiveIHOP, G1UseConcRefinement and
            // G1VerifyHeapRegionCodeRoots.
            case "G1PeriodicGCInvokesConcurrent" -> OptionDescriptor.create(
                "G1PeriodicGCInvokesConcurrent",
                OptionType.Expert,
                Boolean.class,
                "Determines the kind of periodic GC. Set to true to have G1 perform a concurrent GC as periodic GC, otherwise use a STW Full GC.",
                getContainer(),
                GCOptions.G1PeriodicGCInvokesConcurrent,
                "G1PeriodicGCInvokesConcurrent",
                OptionStability.EXPERIMENTAL, false, "");
            // Double-valued like G1ConcMarkStepDurationMillis; these two are the only entries with
            // a Double class.
            case "G1PeriodicGCSystemLoadThreshold" -> OptionDescriptor.create(
                "G1PeriodicGCSystemLoadThreshold",
                OptionType.Expert,
                Double.class,
                "Maximum recent system wide load as returned by the 1m value of getloadavg() at which G1 triggers a periodic GC. A load above this value cancels a given periodic GC. A value of zero disables this check.",
                getContainer(),
                GCOptions.G1PeriodicGCSystemLoadThreshold,
                "G1PeriodicGCSystemLoadThreshold",
                OptionStability.EXPERIMENTAL, false, "");
            // The G1UseConcRefinement entry below names this option in its help text, so renaming
            // this option would leave that text stale.
            case "G1RSetUpdatingPauseTimePercent" -> OptionDescriptor.create(
                "G1RSetUpdatingPauseTimePercent",
                OptionType.Expert,
                Integer.class,
                "A target percentage of time that is allowed to be spend on processing remembered set update buffers during the collection pause.",
                getContainer(),
                GCOptions.G1RSetUpdatingPauseTimePercent,
                "G1RSetUpdatingPauseTimePercent",
                OptionStability.EXPERIMENTAL, false, "");
            case "G1RefProcDrainInterval" -> OptionDescriptor.create(
                "G1RefProcDrainInterval",
                OptionType.Expert,
                Integer.class,
                "The number of discovered reference objects to process before draining concurrent marking work queues.",
                getContainer(),
                GCOptions.G1RefProcDrainInterval,
                "G1RefProcDrainInterval",
                OptionStability.EXPERIMENTAL, false, "");
            case "G1ReservePercent" -> OptionDescriptor.create(
                "G1ReservePercent",
                OptionType.Expert,
                Integer.class,
                "It determines the minimum reserve we should have in the heap to minimize the probability of promotion failure.",
                getContainer(),
                GCOptions.G1ReservePercent,
                "G1ReservePercent",
                OptionStability.EXPERIMENTAL, false, "");
            case "G1SATBBufferEnqueueingThresholdPercent" -> OptionDescriptor.create(
                "G1SATBBufferEnqueueingThresholdPercent",
                OptionType.Expert,
                Integer.class,
                "Before enqueueing them, each mutator thread tries to do some filtering on the SATB buffers it generates. If post-filtering the percentage of retained entries is over this threshold the buffer will be enqueued for processing.",
                getContainer(),
                GCOptions.G1SATBBufferEnqueueingThresholdPercent,
                "G1SATBBufferEnqueueingThresholdPercent",
                OptionStability.EXPERIMENTAL, false, "");
            case "G1SATBBufferSize" -> OptionDescriptor.create(
                "G1SATBBufferSize",
                OptionType.Expert,
                Long.class,
                "Number of entries in an SATB log buffer.",
                getContainer(),
                GCOptions.G1SATBBufferSize,
                "G1SATBBufferSize",
                OptionStability.EXPERIMENTAL, false, "");
            case "G1UpdateBufferSize" -> OptionDescriptor.create(
                "G1UpdateBufferSize",
                OptionType.Expert,
                Long.class,
                "Size of an update buffer.",
                getContainer(),
                GCOptions.G1UpdateBufferSize,
                "G1UpdateBufferSize",
                OptionStability.EXPERIMENTAL, false, "");
            case "G1UseAdaptiveIHOP" -> OptionDescriptor.create(
                "G1UseAdaptiveIHOP",
                OptionType.Expert,
                Boolean.class,
                "Adaptively adjust the initiating heap occupancy from the initial value of InitiatingHeapOccupancyPercent. The policy attempts to start marking in time based on application behavior.",
                getContainer(),
                GCOptions.G1UseAdaptiveIHOP,
                "G1UseAdaptiveIHOP",
                OptionStability.EXPERIMENTAL, false, "");
            case "G1UseConcRefinement" -> OptionDescriptor.create(
                "G1UseConcRefinement",
                OptionType.Expert,
                Boolean.class,
                "Control whether concurrent refinement is performed. Disabling effectively ignores G1RSetUpdatingPauseTimePercent.",
                getContainer(),
                GCOptions.G1UseConcRefinement,
                "G1UseConcRefinement",
                OptionStability.EXPERIMENTAL, false, "");
            case "G1VerifyHeapRegionCodeRoots" -> OptionDescriptor.create(
                "G1VerifyHeapRegionCodeRoots",
                OptionType.Expert,
                Boolean.class,
                "Verify the code root lists attached to each heap region.",
                getContainer(),
                GCOptions.G1VerifyHeapRegionCodeRoots,
                "G1VerifyHeapRegionCodeRoots",
                OptionStability.EXPERIMENTAL, false, "");
            // Any name outside these 19 labels yields null instead of an exception, which is how a
            // caller can tell that this set does not define the option.
            default -> null;
        };
    }

    /**
     * Each call returns a new iterator with its own counter starting at 0, so several walks can
     * run side by side without affecting one another.
     */
    @Override
    public Iterator<OptionDescriptor> iterator() {
        return new Iterator<>() {
            // Index of the next descriptor to hand out; it rises from 0 and is never reset.
            int i = 0;

            @Override
            public boolean hasNext() {
                // The bound 19 equals the number of named cases in next and in get. Adding or
                // removing an option means changing all three places, or hasNext will stop early
                // or let next reach the default branch.
                return i < 19;
            }

            @Override
            public OptionDescriptor next() {
                // The post-increment switches on the old value and then advances i, so the first
                // call returns index 0 and leaves i at 1. After the nineteenth call i is 19 and
                // hasNext returns false.
                switch (i++) {
                    // Names are listed in the same order as the cases in get and are resolved
                    // through get, so iteration yields the same descriptors a lookup by name
                    // would. A name spelled differently from its label in get would make next
                    // return null.
                    case 0: return get("G1ConcMarkStepDurationMillis");
                    case 1: return get("G1ConcRefinementThreads");
                    case 2: return get("G1ConfidencePercent");
                    case 3: return get("G1DebugLevel");
                    case 4: return get("G1HeapRegionSize");
                    case 5: return get("G1HeapWastePercent");
                    case 6: return get("G1MixedGCCountTarget");
                    case 7: return get("G1PeriodicGCInterval");
                    case 8: return get("G1PeriodicGCInvokesConcurrent");
                    case 9: return get("G1PeriodicGCSystemLoadThreshold");
                    case 10: return get("G1RSetUpdatingPauseTimePercent");
                    case 11: return get("G1RefProcDrainInterval");
                    case 12: return get("G1ReservePercent");
                    case 13: return get("G1SATBBufferEnqueueingThresholdPercent");
                    case 14: return get("G1SATBBufferSize");
                    case 15: return get("G1UpdateBufferSize");
                    case 16: return get("G1UseAdaptiveIHOP");
                    case 17: return get("G1UseConcRefinement");
                    case 18: return get("G1VerifyHeapRegionCodeRoots");
                    // Reached when next is called after hasNext has returned false, for example a
                    // twentieth call with i at 19, which then moves i to 20. Throwing
                    // NoSuchElementException here follows the Iterator contract for an exhausted
                    // iterator.
                    default: throw new NoSuchElementException();
                }
            }
        };
    }
}
