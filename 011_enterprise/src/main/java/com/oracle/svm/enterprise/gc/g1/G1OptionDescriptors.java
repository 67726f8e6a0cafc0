/*
 * Maps the options declared in G1GcOptions to OptionDescriptor objects, both by name lookup and by
 * ordered iteration. get passes the requested name through the lazily built OptionsContainer's
 * unprefixed method and switches over 68 literal names. For a match it calls
 * OptionDescriptor.create with that option's OptionType, value class, help text, the shared
 * container and the matching G1GcOptions field. The iterator keeps no table of its own: it counts
 * from 0 to 67 and calls get with a hard-coded name for each index, so the switch in get, the
 * switch in next and the bound in hasNext must all name the same options. The cached container is
 * the only state shared between lookups and iteration.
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
 * Provides the option descriptors for the options declared in {@link G1GcOptions}.
 */
public class G1OptionDescriptors implements OptionDescriptors {
    /**
     * Holds the OptionsContainer built over G1GcOptions; it is null until the first getContainer
     * call, and this class never resets it afterwards.
     */
    private OptionsContainer cachedContainer;

    /**
     * Builds the container on demand instead of in a constructor or initializer, so creating a
     * G1OptionDescriptors does no work until a lookup or an iteration happens. get calls this
     * twice for each matched name: once to compute the switch key and once as a create argument.
     */
    public OptionsContainer getContainer() {
        // A null field means no container has been built yet; after the assignment below, this
        // branch is skipped on every later call.
        if (this.cachedContainer == null) {
            // The container is built over the G1GcOptions class object, which declares the option
            // fields passed to each create call in get.
            this.cachedContainer = new OptionsContainer.Default(G1GcOptions.class);
        }

        // Once built, the cached container is returned on every later call, so the container whose
        // unprefixed method chose the case in get is the same object stored in the resulting
        // descriptor.
        return this.cachedContainer;
    }

    /**
     * Returns the descriptor for one option name, or null when no case matches. Matching uses the
     * string returned by unprefixed, not the raw argument, and a String switch compares exactly
     * and case-sensitively. For example, a key of "ConcGCThreads" yields an Expert descriptor with
     * value class Integer bound to G1GcOptions.ConcGCThreads, while a key that differs only in
     * case reaches the default branch. Each successful call invokes OptionDescriptor.create again
     * instead of returning a stored descriptor.
     */
    public OptionDescriptor get(String value) {
        // A Java String switch throws NullPointerException when its key is null, so if unprefixed
        // ever returns null the lookup ends in that exception instead of returning null.
        switch(getContainer().unprefixed(value)) {
        case "AlwaysPreTouch":
            // Every case uses the same argument pattern: option name, OptionType, value class,
            // help text, cached container, G1GcOptions field, a field-name string,
            // OptionStability.EXPERIMENTAL, false and an empty string. In all 68 cases the option
            // name and the field-name string are the same text as the name of the G1GcOptions
            // field passed between them.
            return OptionDescriptor.create("AlwaysPreTouch", OptionType.Expert, Boolean.class, "Force all freshly committed pages to be pre-touched. G1 GC only.", getContainer(), G1GcOptions.AlwaysPreTouch, "AlwaysPreTouch", OptionStability.EXPERIMENTAL, false, "");
        case "ConcGCThreads":
            return OptionDescriptor.create("ConcGCThreads", OptionType.Expert, Integer.class, "Number of concurrent GC threads G1 will use.", getContainer(), G1GcOptions.ConcGCThreads, "ConcGCThreads", OptionStability.EXPERIMENTAL, false, "");
        case "ErgoHeapSizeLimit":
            // The value class is Long, so byte limits above the 2,147,483,647 ceiling of an int
            // fit. The help text says zero defers to MaxRAM * MaxRAMPercentage / 100: for example,
            // 16 GiB of MaxRAM at a MaxRAMPercentage of 25 gives 16 * 25 / 100 = 4 GiB.
            return OptionDescriptor.create("ErgoHeapSizeLimit", OptionType.Expert, Long.class, "Maximum ergonomically set heap size (in bytes); zero means use MaxRAM * MaxRAMPercentage / 100. G1 GC only.", getContainer(), G1GcOptions.ErgoHeapSizeLimit, "ErgoHeapSizeLimit", OptionStability.EXPERIMENTAL, false, "");
        case "ExplicitGCInvokesConcurrent":
            return OptionDescriptor.create("ExplicitGCInvokesConcurrent", OptionType.Expert, Boolean.class, "A System.gc() request invokes a concurrent collection. G1 GC only.", getContainer(), G1GcOptions.ExplicitGCInvokesConcurrent, "ExplicitGCInvokesConcurrent", OptionStability.EXPERIMENTAL, false, "");
        case "G1ConcMarkStepDurationMillis":
            return OptionDescriptor.create("G1ConcMarkStepDurationMillis", OptionType.Expert, Double.class, "Target duration of individual concurrent marking steps in milliseconds.", getContainer(), G1GcOptions.G1ConcMarkStepDurationMillis, "G1ConcMarkStepDurationMillis", OptionStability.EXPERIMENTAL, false, "");
        case "G1ConcRefinementThreads":
            // G1ConcRefinementThreads, like ConcGCThreads above, carries an Integer value. This
            // class sets no default value itself; it passes only the G1GcOptions field reference.
            return OptionDescriptor.create("G1ConcRefinementThreads", OptionType.Expert, Integer.class, "The number of parallel remembered set update threads. Will be set ergonomically by default.", getContainer(), G1GcOptions.G1ConcRefinementThreads, "G1ConcRefinementThreads", OptionStability.EXPERIMENTAL, false, "");
        case "G1ConfidencePercent":
            return OptionDescriptor.create("G1ConfidencePercent", OptionType.Expert, Integer.class, "Confidence level for MMU/pause predictions. A higher value means that G1 will use less safety margin for its predictions.", getContainer(), G1GcOptions.G1ConfidencePercent, "G1ConfidencePercent", OptionStability.EXPERIMENTAL, false, "");
        case "G1DebugLevel":
            // G1DebugLevel is the only option here with a String value class. It and the four
            // options whose names start with Verify further down are the only entries in the Debug
            // category.
            return OptionDescriptor.create("G1DebugLevel", OptionType.Debug, String.class, "Specifies the debug level of the linked G1 GC [product, fastdebug, or debug]", getContainer(), G1GcOptions.G1DebugLevel, "G1DebugLevel", OptionStability.EXPERIMENTAL, false, "");
        case "G1HeapRegionSize":
            // G1HeapRegionSize is the only option in the User category; every other case is Expert
            // or Debug. Its value class is Integer, and the largest size named in its help text,
            // 512m or 536,870,912 bytes, still fits below Integer.MAX_VALUE of 2,147,483,647.
            return OptionDescriptor.create("G1HeapRegionSize", OptionType.User, Integer.class, "Size of the G1 regions in bytes. Supported values are 1m, 2m, 4m, 8m, 16m, 32m, 64m, 128m, 256m, or 512m.", getContainer(), G1GcOptions.G1HeapRegionSize, "G1HeapRegionSize", OptionStability.EXPERIMENTAL, false, "");
        case "G1HeapWastePercent":
            return OptionDescriptor.create("G1HeapWastePercent", OptionType.Expert, Integer.class, "Amount of space, expressed as a percentage of the heap size, that G1 is willing not to collect to avoid expensive GCs.", getContainer(), G1GcOptions.G1HeapWastePercent, "G1HeapWastePercent", OptionStability.EXPERIMENTAL, false, "");
        case "G1MixedGCCountTarget":
            return OptionDescriptor.create("G1MixedGCCountTarget", OptionType.Expert, Long.class, "The target number of mixed GCs after a marking cycle.", getContainer(), G1GcOptions.G1MixedGCCountTarget, "G1MixedGCCountTarget", OptionStability.EXPERIMENTAL, false, "");
        case "G1PeriodicGCInterval":
            // The value is a Long count of milliseconds. Its help text makes zero mean disabled,
            // so 0 is a meaningful setting for this option and not an unset marker.
            return OptionDescriptor.create("G1PeriodicGCInterval", OptionType.Expert, Long.class, "Number of milliseconds after a previous GC to wait before triggering a periodic gc. A value of zero disables periodically enforced gc cycles.", getContainer(), G1GcOptions.G1PeriodicGCInterval, "G1PeriodicGCInterval", OptionStability.EXPERIMENTAL, false, "");
        case "G1PeriodicGCInvokesConcurrent":
            return OptionDescriptor.create("G1PeriodicGCInvokesConcurrent", OptionType.Expert, Boolean.class, "Determines the kind of periodic GC. Set to true to have G1 perform a concurrent GC as periodic GC, otherwise use a STW Full GC.", getContainer(), G1GcOptions.G1PeriodicGCInvokesConcurrent, "G1PeriodicGCInvokesConcurrent", OptionStability.EXPERIMENTAL, false, "");
        case "G1PeriodicGCSystemLoadThreshold":
            // This is one of five options with value class Double, alongside
            // G1ConcMarkStepDurationMillis and the three options ending in RAMPercentage, so a
            // fractional threshold such as 1.5 can be carried.
            return OptionDescriptor.create("G1PeriodicGCSystemLoadThreshold", OptionType.Expert, Double.class, "Maximum recent system wide load as returned by the 1m value of getloadavg() at which G1 triggers a periodic GC. A load above this value cancels a given periodic GC. A value of zero disables this check.", getContainer(), G1GcOptions.G1PeriodicGCSystemLoadThreshold, "G1PeriodicGCSystemLoadThreshold", OptionStability.EXPERIMENTAL, false, "");
        case "G1RSetUpdatingPauseTimePercent":
            return OptionDescriptor.create("G1RSetUpdatingPauseTimePercent", OptionType.Expert, Integer.class, "A target percentage of time that is allowed to be spend on processing remembered set update buffers during the collection pause.", getContainer(), G1GcOptions.G1RSetUpdatingPauseTimePercent, "G1RSetUpdatingPauseTimePercent", OptionStability.EXPERIMENTAL, false, "");
        case "G1RefProcDrainInterval":
            return OptionDescriptor.create("G1RefProcDrainInterval", OptionType.Expert, Integer.class, "The number of discovered reference objects to process before draining concurrent marking work queues.", getContainer(), G1GcOptions.G1RefProcDrainInterval, "G1RefProcDrainInterval", OptionStability.EXPERIMENTAL, false, "");
        case "G1ReservePercent":
            return OptionDescriptor.create("G1ReservePercent", OptionType.Expert, Integer.class, "It determines the minimum reserve we should have in the heap to minimize the probability of promotion failure.", getContainer(), G1GcOptions.G1ReservePercent, "G1ReservePercent", OptionStability.EXPERIMENTAL, false, "");
        case "G1SATBBufferEnqueueingThresholdPercent":
            return OptionDescriptor.create("G1SATBBufferEnqueueingThresholdPercent", OptionType.Expert, Integer.class, "Before enqueueing them, each mutator thread tries to do some filtering on the SATB buffers it generates. If post-filtering the percentage of retained entries is over this threshold the buffer will be enqueued for processing.", getContainer(), G1GcOptions.G1SATBBufferEnqueueingThresholdPercent, "G1SATBBufferEnqueueingThresholdPercent", OptionStability.EXPERIMENTAL, false, "");
        case "G1SATBBufferSize":
            return OptionDescriptor.create("G1SATBBufferSize", OptionType.Expert, Long.class, "Number of entries in an SATB log buffer.", getContainer(), G1GcOptions.G1SATBBufferSize, "G1SATBBufferSize", OptionStability.EXPERIMENTAL, false, "");
        case "G1UpdateBufferSize":
            return OptionDescriptor.create("G1UpdateBufferSize", OptionType.Expert, Long.class, "Size of an update buffer.", getContainer(), G1GcOptions.G1UpdateBufferSize, "G1UpdateBufferSize", OptionStability.EXPERIMENTAL, false, "");
        case "G1UseAdaptiveIHOP":
            return OptionDescriptor.create("G1UseAdaptiveIHOP", OptionType.Expert, Boolean.class, "Adaptively adjust the initiating heap occupancy from the initial value of InitiatingHeapOccupancyPercent. The policy attempts to start marking in time based on application behavior.", getContainer(), G1GcOptions.G1UseAdaptiveIHOP, "G1UseAdaptiveIHOP", OptionStability.EXPERIMENTAL, false, "");
        case "G1UseConcRefinement":
            // The help text ties this flag to G1RSetUpdatingPauseTimePercent, but this class keeps
            // no link between descriptors: each case is built on its own from its own field.
            return OptionDescriptor.create("G1UseConcRefinement", OptionType.Expert, Boolean.class, "Control whether concurrent refinement is performed. Disabling effectively ignores G1RSetUpdatingPauseTimePercent.", getContainer(), G1GcOptions.G1UseConcRefinement, "G1UseConcRefinement", OptionStability.EXPERIMENTAL, false, "");
        case "G1VerifyHeapRegionCodeRoots":
            return OptionDescriptor.create("G1VerifyHeapRegionCodeRoots", OptionType.Expert, Boolean.class, "Verify the code root lists attached to each heap region.", getContainer(), G1GcOptions.G1VerifyHeapRegionCodeRoots, "G1VerifyHeapRegionCodeRoots", OptionStability.EXPERIMENTAL, false, "");
        case "GCCardSizeInBytes":
            return OptionDescriptor.create("GCCardSizeInBytes", OptionType.Expert, Integer.class, "Card table entry size (in bytes) for the G1 GC.", getContainer(), G1GcOptions.GCCardSizeInBytes, "GCCardSizeInBytes", OptionStability.EXPERIMENTAL, false, "");
        case "GCDrainStackTargetSize":
            return OptionDescriptor.create("GCDrainStackTargetSize", OptionType.Expert, Integer.class, "Number of entries we will try to leave on the stack during gc. G1 GC only.", getContainer(), G1GcOptions.GCDrainStackTargetSize, "GCDrainStackTargetSize", OptionStability.EXPERIMENTAL, false, "");
        case "GCPauseIntervalMillis":
            return OptionDescriptor.create("GCPauseIntervalMillis", OptionType.Expert, Long.class, "Time slice for MMU specification. G1 GC only.", getContainer(), G1GcOptions.GCPauseIntervalMillis, "GCPauseIntervalMillis", OptionStability.EXPERIMENTAL, false, "");
        case "GCTimeRatio":
            return OptionDescriptor.create("GCTimeRatio", OptionType.Expert, Integer.class, "Adaptive size policy application time to GC time ratio. G1 GC only.", getContainer(), G1GcOptions.GCTimeRatio, "GCTimeRatio", OptionStability.EXPERIMENTAL, false, "");
        case "HeapSizePerGCThread":
            return OptionDescriptor.create("HeapSizePerGCThread", OptionType.Expert, Long.class, "Size of heap (bytes) per GC thread used in calculating the number of GC threads. G1 GC only.", getContainer(), G1GcOptions.HeapSizePerGCThread, "HeapSizePerGCThread", OptionStability.EXPERIMENTAL, false, "");
        case "InitialHeapSize":
            // InitialHeapSize is a Long byte count; per its help text, zero selects ergonomic
            // sizing rather than a literal empty heap.
            return OptionDescriptor.create("InitialHeapSize", OptionType.Expert, Long.class, "Initial heap size (in bytes); zero means use ergonomics. G1 GC only.", getContainer(), G1GcOptions.InitialHeapSize, "InitialHeapSize", OptionStability.EXPERIMENTAL, false, "");
        case "InitialRAMPercentage":
            return OptionDescriptor.create("InitialRAMPercentage", OptionType.Expert, Double.class, "Percentage of real memory used for initial heap size. G1 GC only.", getContainer(), G1GcOptions.InitialRAMPercentage, "InitialRAMPercentage", OptionStability.EXPERIMENTAL, false, "");
        case "InitiatingHeapOccupancyPercent":
            // The value class is Integer; the help text gives the meaning of the bounds, with 0
            // asking for marking cycles as often as possible and 100 disabling concurrent marking.
            return OptionDescriptor.create("InitiatingHeapOccupancyPercent", OptionType.Expert, Integer.class, "The percent occupancy (IHOP) of the current old generation capacity above which a concurrent mark cycle will be initiated. Its value may change over time if adaptive IHOP is enabled, otherwise the value remains constant. In the latter case a value of 0 will result as frequent as possible concurrent marking cycles. A value of 100 disables concurrent marking. Fragmentation waste in the old generation is not considered free space in this calculation. G1 GC only.", getContainer(), G1GcOptions.InitiatingHeapOccupancyPercent, "InitiatingHeapOccupancyPercent", OptionStability.EXPERIMENTAL, false, "");
        case "MarkStackSize":
            return OptionDescriptor.create("MarkStackSize", OptionType.Expert, Long.class, "Size of marking stack in bytes. G1 GC only.", getContainer(), G1GcOptions.MarkStackSize, "MarkStackSize", OptionStability.EXPERIMENTAL, false, "");
        case "MarkStackSizeMax":
            return OptionDescriptor.create("MarkStackSizeMax", OptionType.Expert, Long.class, "Maximum size of marking stack in bytes. G1 GC only.", getContainer(), G1GcOptions.MarkStackSizeMax, "MarkStackSizeMax", OptionStability.EXPERIMENTAL, false, "");
        case "MaxGCPauseMillis":
            // MaxGCPauseMillis and GCPauseIntervalMillis above are both Long millisecond values.
            // Their help texts pair them as the pause goal and the time slice of one MMU target,
            // such as a 200 ms goal within a 1000 ms slice.
            return OptionDescriptor.create("MaxGCPauseMillis", OptionType.Expert, Long.class, "Adaptive size policy maximum GC pause time goal in millisecond, or the maximum GC time per MMU time slice. G1 GC only.", getContainer(), G1GcOptions.MaxGCPauseMillis, "MaxGCPauseMillis", OptionStability.EXPERIMENTAL, false, "");
        case "MaxRAMPercentage":
            return OptionDescriptor.create("MaxRAMPercentage", OptionType.Expert, Double.class, "Maximum percentage of real memory used for maximum heap size. G1 GC only.", getContainer(), G1GcOptions.MaxRAMPercentage, "MaxRAMPercentage", OptionStability.EXPERIMENTAL, false, "");
        case "MaxTenuringThreshold":
            return OptionDescriptor.create("MaxTenuringThreshold", OptionType.Expert, Integer.class, "Maximum value for tenuring threshold. G1 GC only.", getContainer(), G1GcOptions.MaxTenuringThreshold, "MaxTenuringThreshold", OptionStability.EXPERIMENTAL, false, "");
        case "MinHeapDeltaBytes":
            return OptionDescriptor.create("MinHeapDeltaBytes", OptionType.Expert, Long.class, "The minimum change in heap space due to GC (in bytes). G1 GC only.", getContainer(), G1GcOptions.MinHeapDeltaBytes, "MinHeapDeltaBytes", OptionStability.EXPERIMENTAL, false, "");
        case "MinHeapFreeRatio":
            return OptionDescriptor.create("MinHeapFreeRatio", OptionType.Expert, Long.class, "The minimum percentage of heap free after GC to avoid expansion. G1 GC only.", getContainer(), G1GcOptions.MinHeapFreeRatio, "MinHeapFreeRatio", OptionStability.EXPERIMENTAL, false, "");
        case "MinRAMPercentage":
            return OptionDescriptor.create("MinRAMPercentage", OptionType.Expert, Double.class, "Minimum percentage of real memory used for maximum heap size on systems with small physical memory size. G1 GC only.", getContainer(), G1GcOptions.MinRAMPercentage, "MinRAMPercentage", OptionStability.EXPERIMENTAL, false, "");
        case "NewRatio":
            return OptionDescriptor.create("NewRatio", OptionType.Expert, Long.class, "Ratio of old/new generation sizes. G1 GC only.", getContainer(), G1GcOptions.NewRatio, "NewRatio", OptionStability.EXPERIMENTAL, false, "");
        case "NewSize":
            return OptionDescriptor.create("NewSize", OptionType.Expert, Long.class, "Initial new generation size (in bytes). G1 GC only.", getContainer(), G1GcOptions.NewSize, "NewSize", OptionStability.EXPERIMENTAL, false, "");
        case "OldPLABSize":
            // OldPLABSize and YoungPLABSize are measured in HeapWords per their help texts, not in
            // bytes like several neighbouring Long options.
            return OptionDescriptor.create("OldPLABSize", OptionType.Expert, Long.class, "Size of old gen promotion LAB's (in HeapWords). G1 GC only.", getContainer(), G1GcOptions.OldPLABSize, "OldPLABSize", OptionStability.EXPERIMENTAL, false, "");
        case "PLABWeight":
            // The help text limits this Integer to 0-100. With a weight of 30, the current sample
            // contributes 30% and the previous average 70% of the decaying average.
            return OptionDescriptor.create("PLABWeight", OptionType.Expert, Integer.class, "Percentage (0-100) used to weight the current sample when computing exponentially decaying average for ResizePLAB. G1 GC only.", getContainer(), G1GcOptions.PLABWeight, "PLABWeight", OptionStability.EXPERIMENTAL, false, "");
        case "ParGCArrayScanChunk":
            return OptionDescriptor.create("ParGCArrayScanChunk", OptionType.Expert, Integer.class, "Scan a subset of object array and push remainder, if array is bigger than this. G1 GC only.", getContainer(), G1GcOptions.ParGCArrayScanChunk, "ParGCArrayScanChunk", OptionStability.EXPERIMENTAL, false, "");
        case "ParallelGCBufferWastePct":
            return OptionDescriptor.create("ParallelGCBufferWastePct", OptionType.Expert, Integer.class, "Wasted fraction of parallel allocation buffer. G1 GC only.", getContainer(), G1GcOptions.ParallelGCBufferWastePct, "ParallelGCBufferWastePct", OptionStability.EXPERIMENTAL, false, "");
        case "ParallelGCThreads":
            return OptionDescriptor.create("ParallelGCThreads", OptionType.Expert, Integer.class, "Number of parallel threads G1 will use.", getContainer(), G1GcOptions.ParallelGCThreads, "ParallelGCThreads", OptionStability.EXPERIMENTAL, false, "");
        case "ParallelRefProcBalancingEnabled":
            return OptionDescriptor.create("ParallelRefProcBalancingEnabled", OptionType.Expert, Boolean.class, "Enable balancing of reference processing queues. G1 GC only.", getContainer(), G1GcOptions.ParallelRefProcBalancingEnabled, "ParallelRefProcBalancingEnabled", OptionStability.EXPERIMENTAL, false, "");
        case "ParallelRefProcEnabled":
            return OptionDescriptor.create("ParallelRefProcEnabled", OptionType.Expert, Boolean.class, "Enable parallel reference processing whenever possible. G1 GC only.", getContainer(), G1GcOptions.ParallelRefProcEnabled, "ParallelRefProcEnabled", OptionStability.EXPERIMENTAL, false, "");
        case "PreTouchParallelChunkSize":
            return OptionDescriptor.create("PreTouchParallelChunkSize", OptionType.Expert, Long.class, "Per-thread chunk size for parallel memory pre-touch. G1 GC only.", getContainer(), G1GcOptions.PreTouchParallelChunkSize, "PreTouchParallelChunkSize", OptionStability.EXPERIMENTAL, false, "");
        case "PrefetchCopyIntervalInBytes":
            // The Long value class lets negative values be stored; the help text treats any value
            // at or below zero as off, so -1 and 0 both disable this prefetch.
            return OptionDescriptor.create("PrefetchCopyIntervalInBytes", OptionType.Expert, Long.class, "How far ahead to prefetch destination area (<= 0 means off). G1 GC only.", getContainer(), G1GcOptions.PrefetchCopyIntervalInBytes, "PrefetchCopyIntervalInBytes", OptionStability.EXPERIMENTAL, false, "");
        case "PrefetchScanIntervalInBytes":
            return OptionDescriptor.create("PrefetchScanIntervalInBytes", OptionType.Expert, Long.class, "How far ahead to prefetch scan area (<= 0 means off). G1 GC only.", getContainer(), G1GcOptions.PrefetchScanIntervalInBytes, "PrefetchScanIntervalInBytes", OptionStability.EXPERIMENTAL, false, "");
        case "QueuedAllocationWarningCount":
            return OptionDescriptor.create("QueuedAllocationWarningCount", OptionType.Expert, Long.class, "Number of times an allocation that queues behind a GC will retry before printing a warning. G1 GC only.", getContainer(), G1GcOptions.QueuedAllocationWarningCount, "QueuedAllocationWarningCount", OptionStability.EXPERIMENTAL, false, "");
        case "ResizePLAB":
            return OptionDescriptor.create("ResizePLAB", OptionType.Expert, Boolean.class, "Dynamically resize (survivor space) promotion LAB's. G1 GC only.", getContainer(), G1GcOptions.ResizePLAB, "ResizePLAB", OptionStability.EXPERIMENTAL, false, "");
        case "SoftRefLRUPolicyMSPerMB":
            // The value is a Long rate of milliseconds per megabyte of free heap, so per the help
            // text a setting of 1000 with 50 MB free corresponds to 1000 * 50 = 50,000 ms.
            return OptionDescriptor.create("SoftRefLRUPolicyMSPerMB", OptionType.Expert, Long.class, "Number of milliseconds per MB of free space in the heap. G1 GC only.", getContainer(), G1GcOptions.SoftRefLRUPolicyMSPerMB, "SoftRefLRUPolicyMSPerMB", OptionStability.EXPERIMENTAL, false, "");
        case "SurvivorRatio":
            return OptionDescriptor.create("SurvivorRatio", OptionType.Expert, Long.class, "Ratio of eden/survivor space size. G1 GC only.", getContainer(), G1GcOptions.SurvivorRatio, "SurvivorRatio", OptionStability.EXPERIMENTAL, false, "");
        case "TLABAllocationWeight":
            return OptionDescriptor.create("TLABAllocationWeight", OptionType.Expert, Long.class, "Allocation averaging weight. G1 GC only.", getContainer(), G1GcOptions.TLABAllocationWeight, "TLABAllocationWeight", OptionStability.EXPERIMENTAL, false, "");
        case "TLABRefillWasteFraction":
            return OptionDescriptor.create("TLABRefillWasteFraction", OptionType.Expert, Long.class, "Maximum TLAB waste at a refill (internal fragmentation). G1 GC only.", getContainer(), G1GcOptions.TLABRefillWasteFraction, "TLABRefillWasteFraction", OptionStability.EXPERIMENTAL, false, "");
        case "TLABWasteIncrement":
            return OptionDescriptor.create("TLABWasteIncrement", OptionType.Expert, Long.class, "Increment allowed waste at slow allocation. G1 GC only.", getContainer(), G1GcOptions.TLABWasteIncrement, "TLABWasteIncrement", OptionStability.EXPERIMENTAL, false, "");
        case "TLABWasteTargetPercent":
            return OptionDescriptor.create("TLABWasteTargetPercent", OptionType.Expert, Long.class, "Percentage of Eden that can be wasted (half-full TLABs at GC). G1 GC only.", getContainer(), G1GcOptions.TLABWasteTargetPercent, "TLABWasteTargetPercent", OptionStability.EXPERIMENTAL, false, "");
        case "TargetPLABWastePct":
            return OptionDescriptor.create("TargetPLABWastePct", OptionType.Expert, Integer.class, "Target wasted space in last buffer as percent of overall allocation. G1 GC only.", getContainer(), G1GcOptions.TargetPLABWastePct, "TargetPLABWastePct", OptionStability.EXPERIMENTAL, false, "");
        case "TargetSurvivorRatio":
            return OptionDescriptor.create("TargetSurvivorRatio", OptionType.Expert, Integer.class, "Desired percentage of survivor space used after scavenge. G1 GC only.", getContainer(), G1GcOptions.TargetSurvivorRatio, "TargetSurvivorRatio", OptionStability.EXPERIMENTAL, false, "");
        case "UseDynamicNumberOfGCThreads":
            // Its help text names ParallelGCThreads as the upper bound, but here both are
            // independent entries with no cross-check between them.
            return OptionDescriptor.create("UseDynamicNumberOfGCThreads", OptionType.Expert, Boolean.class, "Dynamically choose the number of threads up to a maximum of ParallelGCThreads that G1 will use for garbage collection work.", getContainer(), G1GcOptions.UseDynamicNumberOfGCThreads, "UseDynamicNumberOfGCThreads", OptionStability.EXPERIMENTAL, false, "");
        case "VerifyAfterGC":
            return OptionDescriptor.create("VerifyAfterGC", OptionType.Debug, Boolean.class, "Verify memory system after GC. G1 GC only.", getContainer(), G1GcOptions.VerifyAfterGC, "VerifyAfterGC", OptionStability.EXPERIMENTAL, false, "");
        case "VerifyBeforeGC":
            return OptionDescriptor.create("VerifyBeforeGC", OptionType.Debug, Boolean.class, "Verify memory system before GC. G1 GC only.", getContainer(), G1GcOptions.VerifyBeforeGC, "VerifyBeforeGC", OptionStability.EXPERIMENTAL, false, "");
        case "VerifyDuringGC":
            return OptionDescriptor.create("VerifyDuringGC", OptionType.Debug, Boolean.class, "Verify memory system during GC (between phases). G1 GC only.", getContainer(), G1GcOptions.VerifyDuringGC, "VerifyDuringGC", OptionStability.EXPERIMENTAL, false, "");
        case "VerifyGCStartAt":
            // VerifyGCStartAt is a Long count of GC invocations and, like the three Verify
            // switches above it, belongs to the Debug category.
            return OptionDescriptor.create("VerifyGCStartAt", OptionType.Debug, Long.class, "GC invoke count where +VerifyHeap kicks in. G1 GC only.", getContainer(), G1GcOptions.VerifyGCStartAt, "VerifyGCStartAt", OptionStability.EXPERIMENTAL, false, "");
        case "YoungPLABSize":
            return OptionDescriptor.create("YoungPLABSize", OptionType.Expert, Long.class, "Size of young gen promotion LAB's (in HeapWords). G1 GC only.", getContainer(), G1GcOptions.YoungPLABSize, "YoungPLABSize", OptionStability.EXPERIMENTAL, false, "");
        case "ZeroTLAB":
            // ZeroTLAB is the last name in character-code order and corresponds to index 67, the
            // final index handled by the iterator's switch.
            return OptionDescriptor.create("ZeroTLAB", OptionType.Expert, Boolean.class, "Zero out the newly created TLAB. G1 GC only.", getContainer(), G1GcOptions.ZeroTLAB, "ZeroTLAB", OptionStability.EXPERIMENTAL, false, "");
        // An unknown name produces null rather than an exception, so callers must check the
        // result; nothing here reports which name failed to match.
        default:
            return null;
        }
    }

    /**
     * Returns a fresh iterator on each call, each with its own counter starting at 0, so two
     * iterations do not interfere and an exhausted iterator cannot be restarted. Only hasNext and
     * next are overridden, so remove falls back to the Iterator default, which throws
     * UnsupportedOperationException.
     */
    public Iterator<OptionDescriptor> iterator() {
        return new Iterator<OptionDescriptor>() {
            // Index of the next descriptor to return; it advances only through the post-increment
            // in next's switch key.
            int i = 0;

            // hasNext is a pure bound check that neither calls get nor changes i, so calling it
            // repeatedly has no effect on the iteration.
            public boolean hasNext() {
                // 68 is the number of cases in get and in next below. A bound larger than the case
                // count would let next throw while hasNext still reports true; a smaller one would
                // silently skip the last descriptors.
                return i < 68;
            }

            // Maps the current index to a literal option name and delegates to get. It does not
            // consult hasNext, so running past the end is detected only by the default branch.
            public OptionDescriptor next() {
                // i++ gives the old value to the switch and then increments, so the first call
                // sees 0 and leaves i at 1. After 68 calls i is 68 and hasNext is false. A 69th
                // call sees 68, hits the default branch and still moves i to 69, which keeps
                // hasNext false.
                switch(i++) {
                case 0:
                    // Each index is resolved through get by name, so next returns exactly what a
                    // direct get call returns, including a freshly created descriptor each time.
                    // The names follow the same character-code order as the cases in get, with
                    // uppercase before lowercase, so PLABWeight precedes ParGCArrayScanChunk.
                    return get("AlwaysPreTouch");
                case 1:
                    return get("ConcGCThreads");
                case 2:
                    return get("ErgoHeapSizeLimit");
                case 3:
                    return get("ExplicitGCInvokesConcurrent");
                case 4:
                    return get("G1ConcMarkStepDurationMillis");
                case 5:
                    return get("G1ConcRefinementThreads");
                case 6:
                    return get("G1ConfidencePercent");
                case 7:
                    return get("G1DebugLevel");
                case 8:
                    return get("G1HeapRegionSize");
                case 9:
                    return get("G1HeapWastePercent");
                case 10:
                    return get("G1MixedGCCountTarget");
                case 11:
                    return get("G1PeriodicGCInterval");
                case 12:
                    return get("G1PeriodicGCInvokesConcurrent");
                case 13:
                    return get("G1PeriodicGCSystemLoadThreshold");
                case 14:
                    return get("G1RSetUpdatingPauseTimePercent");
                case 15:
                    return get("G1RefProcDrainInterval");
                case 16:
                    return get("G1ReservePercent");
                case 17:
                    return get("G1SATBBufferEnqueueingThresholdPercent");
                case 18:
                    return get("G1SATBBufferSize");
                case 19:
                    return get("G1UpdateBufferSize");
                case 20:
                    return get("G1UseAdaptiveIHOP");
                case 21:
                    return get("G1UseConcRefinement");
                case 22:
                    return get("G1VerifyHeapRegionCodeRoots");
                case 23:
                    return get("GCCardSizeInBytes");
                case 24:
                    return get("GCDrainStackTargetSize");
                case 25:
                    return get("GCPauseIntervalMillis");
                case 26:
                    return get("GCTimeRatio");
                case 27:
                    return get("HeapSizePerGCThread");
                case 28:
                    return get("InitialHeapSize");
                case 29:
                    return get("InitialRAMPercentage");
                case 30:
                    return get("InitiatingHeapOccupancyPercent");
                case 31:
                    return get("MarkStackSize");
                case 32:
                    return get("MarkStackSizeMax");
                case 33:
                    return get("MaxGCPauseMillis");
                case 34:
                    return get("MaxRAMPercentage");
                case 35:
                    return get("MaxTenuringThreshold");
                case 36:
                    return get("MinHeapDeltaBytes");
                case 37:
                    return get("MinHeapFreeRatio");
                case 38:
                    return get("MinRAMPercentage");
                case 39:
                    return get("NewRatio");
                case 40:
                    return get("NewSize");
                case 41:
                    return get("OldPLABSize");
                case 42:
                    return get("PLABWeight");
                case 43:
                    return get("ParGCArrayScanChunk");
                case 44:
                    return get("ParallelGCBufferWastePct");
                case 45:
                    return get("ParallelGCThreads");
                case 46:
                    return get("ParallelRefProcBalancingEnabled");
                case 47:
                    return get("ParallelRefProcEnabled");
                case 48:
                    return get("PreTouchParallelChunkSize");
                case 49:
                    return get("PrefetchCopyIntervalInBytes");
                case 50:
                    return get("PrefetchScanIntervalInBytes");
                case 51:
                    return get("QueuedAllocationWarningCount");
                case 52:
                    return get("ResizePLAB");
                case 53:
                    return get("SoftRefLRUPolicyMSPerMB");
                case 54:
                    return get("SurvivorRatio");
                case 55:
                    return get("TLABAllocationWeight");
                case 56:
                    return get("TLABRefillWasteFraction");
                case 57:
                    return get("TLABWasteIncrement");
                case 58:
                    return get("TLABWasteTargetPercent");
                case 59:
                    return get("TargetPLABWastePct");
                case 60:
                    return get("TargetSurvivorRatio");
                case 61:
                    return get("UseDynamicNumberOfGCThreads");
                case 62:
                    return get("VerifyAfterGC");
                case 63:
                    return get("VerifyBeforeGC");
                case 64:
                    return get("VerifyDuringGC");
                case 65:
                    return get("VerifyGCStartAt");
                case 66:
                    return get("YoungPLABSize");
                case 67:
                    // Index 67 is the last valid position, one below the bound of 68 in hasNext.
                    return get("ZeroTLAB");
                default:
                    // Throwing NoSuchElementException past the end follows the Iterator contract,
                    // so a caller that ignores hasNext gets an exception rather than a null
                    // descriptor.
                    throw new NoSuchElementException();
                }
            }
        };
    }
}
