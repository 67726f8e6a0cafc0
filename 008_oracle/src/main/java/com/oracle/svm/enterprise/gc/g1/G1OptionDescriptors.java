/*
 * Maps G1 garbage-collector option names to Graal `OptionDescriptor` objects, so the options
 * framework can look one up by name or walk through all of them. `get` switches on the exact name
 * and builds a descriptor. That descriptor binds the name, its `OptionType`, its value class, its
 * help text and the matching static field of `G1GcOptions`; any other name yields null. `iterator`
 * hands out a fresh cursor that replays 83 fixed names, in index order, through `get`. The names
 * in the iterator, the case labels in `get` and the bound in `hasNext` must stay in step; no other
 * state is shared between the two methods.
 */
package com.oracle.svm.enterprise.gc.g1;

import java.util.Iterator;
import java.util.NoSuchElementException;

import jdk.graal.compiler.options.OptionDescriptor;
import jdk.graal.compiler.options.OptionDescriptors;
import jdk.graal.compiler.options.OptionType;

// Checkstyle: stop
// @formatter:off
public class G1OptionDescriptors implements OptionDescriptors {

    /**
     * Looks a descriptor up by its exact, case-sensitive option name and builds it anew on every
     * call; nothing is cached. For example, `get("UseTLAB")` returns a Boolean, Expert descriptor
     * bound to `G1GcOptions.UseTLAB`. By contrast, `get("usetlab")`, or any name absent from the
     * switch, falls through to the final return and yields null. Callers therefore have to
     * null-check the result before using it.
     */
    @Override
    public OptionDescriptor get(String value) {
        // A String switch calls `hashCode` and `equals` on the argument, so a null name throws
        // `NullPointerException` here instead of reaching the null return below. In every case the
        // case label, the descriptor name and the field-name argument are the same string. Keeping
        // them identical lets a name read back from a descriptor be passed to `get` again to find
        // the same entry.
        switch (value) {
            case "AlwaysPreTouch": {
                // Every case passes the same declaring class, `G1GcOptions.class`, and the same
                // last two arguments, false and an empty string. Only the name, `OptionType`,
                // value class, help text and option field vary from case to case, so a new option
                // is added by copying this shape.
                return OptionDescriptor.create("AlwaysPreTouch", OptionType.Expert, Boolean.class, "Force all freshly committed pages to be pre-touched. G1 GC only.", G1GcOptions.class, "AlwaysPreTouch", G1GcOptions.AlwaysPreTouch, false, "");
            }
            case "ConcGCThreads": {
                // Thread counts such as this one, `ParallelGCThreads` and
                // `G1ConcRefinementThreads` are declared with `Integer.class`, whereas most size
                // and count options below use `Long.class`. The class given here is the value type
                // the descriptor reports for the option, so it has to agree with the type of the
                // `G1GcOptions` field passed alongside it.
                return OptionDescriptor.create("ConcGCThreads", OptionType.Expert, Integer.class, "Number of concurrent GC threads G1 will use.", G1GcOptions.class, "ConcGCThreads", G1GcOptions.ConcGCThreads, false, "");
            }
            case "ErgoHeapSizeLimit": {
                // The help text gives zero a derived meaning: the limit then comes from MaxRAM *
                // MaxRAMPercentage / 100. For example, 16 GiB of MaxRAM at a `MaxRAMPercentage` of
                // 25 gives 4 GiB. That ties this Long option to the Double option
                // `MaxRAMPercentage` described further down.
                return OptionDescriptor.create("ErgoHeapSizeLimit", OptionType.Expert, Long.class, "Maximum ergonomically set heap size (in bytes); zero means use MaxRAM * MaxRAMPercentage / 100. G1 GC only.", G1GcOptions.class, "ErgoHeapSizeLimit", G1GcOptions.ErgoHeapSizeLimit, false, "");
            }
            case "ExplicitGCInvokesConcurrent": {
                // A Boolean switch that changes how an explicit `System.gc()` request is served.
                // It is declared Expert like most entries, not Debug.
                return OptionDescriptor.create("ExplicitGCInvokesConcurrent", OptionType.Expert, Boolean.class, "A System.gc() request invokes a concurrent collection. G1 GC only.", G1GcOptions.class, "ExplicitGCInvokesConcurrent", G1GcOptions.ExplicitGCInvokesConcurrent, false, "");
            }
            case "G1ConcMarkStepDurationMillis": {
                // One of five Double-valued options in this switch, together with
                // `G1PeriodicGCSystemLoadThreshold` and the three RAM percentages. A fractional
                // millisecond target such as 2.5 can therefore be expressed here.
                return OptionDescriptor.create("G1ConcMarkStepDurationMillis", OptionType.Expert, Double.class, "Target duration of individual concurrent marking steps in milliseconds.", G1GcOptions.class, "G1ConcMarkStepDurationMillis", G1GcOptions.G1ConcMarkStepDurationMillis, false, "");
            }
            case "G1ConcRSHotCardLimit": {
                return OptionDescriptor.create("G1ConcRSHotCardLimit", OptionType.Expert, Long.class, "The threshold that defines (>=) a hot card.", G1GcOptions.class, "G1ConcRSHotCardLimit", G1GcOptions.G1ConcRSHotCardLimit, false, "");
            }
            case "G1ConcRSLogCacheSize": {
                // The help text makes this a base-2 logarithm, so a value of 10 describes a cache
                // of 2^10 = 1024 entries rather than 10 entries.
                return OptionDescriptor.create("G1ConcRSLogCacheSize", OptionType.Expert, Long.class, "Log base 2 of the length of conc RS hot-card cache.", G1GcOptions.class, "G1ConcRSLogCacheSize", G1GcOptions.G1ConcRSLogCacheSize, false, "");
            }
            case "G1ConcRefinementGreenZone": {
                // The green, yellow and red zone options share the Long value class, and each help
                // text says it is chosen ergonomically by default. `G1UseAdaptiveConcRefinement`
                // further down is the Boolean whose help text speaks of selecting these three
                // zones adaptively.
                return OptionDescriptor.create("G1ConcRefinementGreenZone", OptionType.Expert, Long.class, "The number of update buffers that are left in the queue by the concurrent processing threads. Will be selected ergonomically by default.", G1GcOptions.class, "G1ConcRefinementGreenZone", G1GcOptions.G1ConcRefinementGreenZone, false, "");
            }
            case "G1ConcRefinementRedZone": {
                return OptionDescriptor.create("G1ConcRefinementRedZone", OptionType.Expert, Long.class, "Maximum number of enqueued update buffers before mutator threads start processing new ones instead of enqueueing them. Will be selected ergonomically by default.", G1GcOptions.class, "G1ConcRefinementRedZone", G1GcOptions.G1ConcRefinementRedZone, false, "");
            }
            case "G1ConcRefinementServiceIntervalMillis": {
                return OptionDescriptor.create("G1ConcRefinementServiceIntervalMillis", OptionType.Expert, Long.class, "The last concurrent refinement thread wakes up every specified number of milliseconds to do miscellaneous work.", G1GcOptions.class, "G1ConcRefinementServiceIntervalMillis", G1GcOptions.G1ConcRefinementServiceIntervalMillis, false, "");
            }
            case "G1ConcRefinementThreads": {
                return OptionDescriptor.create("G1ConcRefinementThreads", OptionType.Expert, Integer.class, "The number of parallel remembered set update threads. Will be set ergonomically by default.", G1GcOptions.class, "G1ConcRefinementThreads", G1GcOptions.G1ConcRefinementThreads, false, "");
            }
            case "G1ConcRefinementThresholdStep": {
                // Per the help text, the configured value only serves as a lower bound on the step
                // size actually used, so setting it does not fix the step exactly.
                return OptionDescriptor.create("G1ConcRefinementThresholdStep", OptionType.Expert, Long.class, "Each time the remembered set update queue increases by this amount activate the next refinement thread if available. The actual step size will be selected ergonomically by default, with this value used to determine a lower bound.", G1GcOptions.class, "G1ConcRefinementThresholdStep", G1GcOptions.G1ConcRefinementThresholdStep, false, "");
            }
            case "G1ConcRefinementYellowZone": {
                return OptionDescriptor.create("G1ConcRefinementYellowZone", OptionType.Expert, Long.class, "Number of enqueued update buffers that will trigger concurrent processing. Will be selected ergonomically by default.", G1GcOptions.class, "G1ConcRefinementYellowZone", G1GcOptions.G1ConcRefinementYellowZone, false, "");
            }
            case "G1ConfidencePercent": {
                // An Integer percentage, so only whole numbers are representable. By contrast, the
                // RAM percentage options further down are Double.
                return OptionDescriptor.create("G1ConfidencePercent", OptionType.Expert, Integer.class, "Confidence level for MMU/pause predictions.", G1GcOptions.class, "G1ConfidencePercent", G1GcOptions.G1ConfidencePercent, false, "");
            }
            case "G1DebugLevel": {
                // The only String-valued option and one of six with `OptionType.Debug`. The help
                // text names three levels, product, fastdebug and debug, but the descriptor itself
                // lists no allowed values.
                return OptionDescriptor.create("G1DebugLevel", OptionType.Debug, String.class, "Specifies the debug level of the linked G1 GC [product, fastdebug, or debug]", G1GcOptions.class, "G1DebugLevel", G1GcOptions.G1DebugLevel, false, "");
            }
            case "G1HeapRegionSize": {
                // The only option in this switch with `OptionType.User`; all the others are Expert
                // or Debug. Its help text lists powers of two up to 512M. The Integer value class
                // still holds the largest, since 512M = 536870912 bytes is below the Integer
                // maximum of 2147483647.
                return OptionDescriptor.create("G1HeapRegionSize", OptionType.User, Integer.class, "Size of the G1 regions in bytes. Supported values are 1, 2, 4, 8, 16, 32, 64, 128, 256, or 512M.", G1GcOptions.class, "G1HeapRegionSize", G1GcOptions.G1HeapRegionSize, false, "");
            }
            case "G1HeapWastePercent": {
                return OptionDescriptor.create("G1HeapWastePercent", OptionType.Expert, Integer.class, "Amount of space, expressed as a percentage of the heap size, that G1 is willing not to collect to avoid expensive GCs.", G1GcOptions.class, "G1HeapWastePercent", G1GcOptions.G1HeapWastePercent, false, "");
            }
            case "G1MixedGCCountTarget": {
                return OptionDescriptor.create("G1MixedGCCountTarget", OptionType.Expert, Long.class, "The target number of mixed GCs after a marking cycle.", G1GcOptions.class, "G1MixedGCCountTarget", G1GcOptions.G1MixedGCCountTarget, false, "");
            }
            case "G1PeriodicGCInterval": {
                // Zero is a documented off switch here: per the help text, 0 disables periodic
                // collections instead of triggering them constantly. The next two cases,
                // `G1PeriodicGCInvokesConcurrent` and `G1PeriodicGCSystemLoadThreshold`, describe
                // the kind of collection and a load cutoff for the same feature.
                return OptionDescriptor.create("G1PeriodicGCInterval", OptionType.Expert, Long.class, "Number of milliseconds after a previous GC to wait before triggering a periodic gc. A value of zero disables periodically enforced gc cycles.", G1GcOptions.class, "G1PeriodicGCInterval", G1GcOptions.G1PeriodicGCInterval, false, "");
            }
            case "G1PeriodicGCInvokesConcurrent": {
                return OptionDescriptor.create("G1PeriodicGCInvokesConcurrent", OptionType.Expert, Boolean.class, "Determines the kind of periodic GC. Set to true to have G1 perform a concurrent GC as periodic GC, otherwise use a STW Full GC.", G1GcOptions.class, "G1PeriodicGCInvokesConcurrent", G1GcOptions.G1PeriodicGCInvokesConcurrent, false, "");
            }
            case "G1PeriodicGCSystemLoadThreshold": {
                // Double-valued, so a fractional one-minute load average such as 1.5 can be given.
                // Per its help text, zero disables the check, and a load above the value cancels
                // that periodic GC.
                return OptionDescriptor.create("G1PeriodicGCSystemLoadThreshold", OptionType.Expert, Double.class, "Maximum recent system wide load as returned by the 1m value of getloadavg() at which G1 triggers a periodic GC. A load above this value cancels a given periodic GC. A value of zero disables this check.", G1GcOptions.class, "G1PeriodicGCSystemLoadThreshold", G1GcOptions.G1PeriodicGCSystemLoadThreshold, false, "");
            }
            case "G1RSetUpdatingPauseTimePercent": {
                return OptionDescriptor.create("G1RSetUpdatingPauseTimePercent", OptionType.Expert, Integer.class, "A target percentage of time that is allowed to be spend on processing remembered set update buffers during the collection pause.", G1GcOptions.class, "G1RSetUpdatingPauseTimePercent", G1GcOptions.G1RSetUpdatingPauseTimePercent, false, "");
            }
            case "G1RefProcDrainInterval": {
                return OptionDescriptor.create("G1RefProcDrainInterval", OptionType.Expert, Integer.class, "The number of discovered reference objects to process before draining concurrent marking work queues.", G1GcOptions.class, "G1RefProcDrainInterval", G1GcOptions.G1RefProcDrainInterval, false, "");
            }
            case "G1ReservePercent": {
                return OptionDescriptor.create("G1ReservePercent", OptionType.Expert, Integer.class, "It determines the minimum reserve we should have in the heap to minimize the probability of promotion failure.", G1GcOptions.class, "G1ReservePercent", G1GcOptions.G1ReservePercent, false, "");
            }
            case "G1SATBBufferEnqueueingThresholdPercent": {
                // Per the help text, 0 is a special value that turns mutator-side filtering off
                // entirely, rather than meaning a threshold of zero percent.
                return OptionDescriptor.create("G1SATBBufferEnqueueingThresholdPercent", OptionType.Expert, Integer.class, "Before enqueueing them, each mutator thread tries to do some filtering on the SATB buffers it generates. If post-filtering the percentage of retained entries is over this threshold the buffer will be enqueued for processing. A value of 0 specifies that mutator threads should not do such filtering.", G1GcOptions.class, "G1SATBBufferEnqueueingThresholdPercent", G1GcOptions.G1SATBBufferEnqueueingThresholdPercent, false, "");
            }
            case "G1SATBBufferSize": {
                return OptionDescriptor.create("G1SATBBufferSize", OptionType.Expert, Long.class, "Number of entries in an SATB log buffer.", G1GcOptions.class, "G1SATBBufferSize", G1GcOptions.G1SATBBufferSize, false, "");
            }
            case "G1UpdateBufferSize": {
                return OptionDescriptor.create("G1UpdateBufferSize", OptionType.Expert, Long.class, "Size of an update buffer.", G1GcOptions.class, "G1UpdateBufferSize", G1GcOptions.G1UpdateBufferSize, false, "");
            }
            case "G1UseAdaptiveConcRefinement": {
                // The Boolean counterpart of the three zone options above; per its help text, it
                // makes their values adaptive instead of fixed.
                return OptionDescriptor.create("G1UseAdaptiveConcRefinement", OptionType.Expert, Boolean.class, "Select green, yellow and red zones adaptively to meet the the pause requirements.", G1GcOptions.class, "G1UseAdaptiveConcRefinement", G1GcOptions.G1UseAdaptiveConcRefinement, false, "");
            }
            case "G1UseAdaptiveIHOP": {
                // Per the help text, `InitiatingHeapOccupancyPercent` supplies only the starting
                // value when this flag is on. The two options are described in separate cases but
                // act together.
                return OptionDescriptor.create("G1UseAdaptiveIHOP", OptionType.Expert, Boolean.class, "Adaptively adjust the initiating heap occupancy from the initial value of InitiatingHeapOccupancyPercent. The policy attempts to start marking in time based on application behavior.", G1GcOptions.class, "G1UseAdaptiveIHOP", G1GcOptions.G1UseAdaptiveIHOP, false, "");
            }
            case "G1VerifyHeapRegionCodeRoots": {
                return OptionDescriptor.create("G1VerifyHeapRegionCodeRoots", OptionType.Expert, Boolean.class, "Verify the code root lists attached to each heap region.", G1GcOptions.class, "G1VerifyHeapRegionCodeRoots", G1GcOptions.G1VerifyHeapRegionCodeRoots, false, "");
            }
            case "G1VerifyRSetsDuringFullGC": {
                return OptionDescriptor.create("G1VerifyRSetsDuringFullGC", OptionType.Expert, Boolean.class, "If true, perform verification of each heap region's remembered set when verifying the heap during a full GC.", G1GcOptions.class, "G1VerifyRSetsDuringFullGC", G1GcOptions.G1VerifyRSetsDuringFullGC, false, "");
            }
            case "GCCardSizeInBytes": {
                // An Integer byte size, unlike most byte sizes here, such as `MinTLABSize` or
                // `NewSize`, which use `Long.class`.
                return OptionDescriptor.create("GCCardSizeInBytes", OptionType.Expert, Integer.class, "Card table entry size (in bytes) for the G1 GC.", G1GcOptions.class, "GCCardSizeInBytes", G1GcOptions.GCCardSizeInBytes, false, "");
            }
            case "GCDrainStackTargetSize": {
                return OptionDescriptor.create("GCDrainStackTargetSize", OptionType.Expert, Long.class, "Number of entries we will try to leave on the stack during gc. G1 GC only.", G1GcOptions.class, "GCDrainStackTargetSize", G1GcOptions.GCDrainStackTargetSize, false, "");
            }
            case "GCPauseIntervalMillis": {
                // Per their help texts, this option gives the MMU time slice and
                // `MaxGCPauseMillis`, further down, the GC time allowed within it. Both are Long
                // millisecond counts.
                return OptionDescriptor.create("GCPauseIntervalMillis", OptionType.Expert, Long.class, "Time slice for MMU specification. G1 GC only.", G1GcOptions.class, "GCPauseIntervalMillis", G1GcOptions.GCPauseIntervalMillis, false, "");
            }
            case "GCTimeRatio": {
                return OptionDescriptor.create("GCTimeRatio", OptionType.Expert, Long.class, "Adaptive size policy application time to GC time ratio. G1 GC only.", G1GcOptions.class, "GCTimeRatio", G1GcOptions.GCTimeRatio, false, "");
            }
            case "HeapSizePerGCThread": {
                return OptionDescriptor.create("HeapSizePerGCThread", OptionType.Expert, Long.class, "Size of heap (bytes) per GC thread used in calculating the number of GC threads. G1 GC only.", G1GcOptions.class, "HeapSizePerGCThread", G1GcOptions.HeapSizePerGCThread, false, "");
            }
            case "InitialHeapSize": {
                // `InitialHeapSize` and the `Initial`/`Max`/`Min` RAM percentages all feed heap
                // sizing. The sizes are Long byte counts, while the percentages are Double, so
                // both 25 and 25.5 are representable for the latter. Zero here is a sentinel
                // meaning ergonomics chooses the size.
                return OptionDescriptor.create("InitialHeapSize", OptionType.Expert, Long.class, "Initial heap size (in bytes); zero means use ergonomics. G1 GC only.", G1GcOptions.class, "InitialHeapSize", G1GcOptions.InitialHeapSize, false, "");
            }
            case "InitialRAMPercentage": {
                return OptionDescriptor.create("InitialRAMPercentage", OptionType.Expert, Double.class, "Percentage of real memory used for initial heap size. G1 GC only.", G1GcOptions.class, "InitialRAMPercentage", G1GcOptions.InitialRAMPercentage, false, "");
            }
            case "InitiatingHeapOccupancyPercent": {
                // An Integer percentage with two documented endpoints when adaptive IHOP is off.
                // Per the help text, 0 starts marking cycles as often as possible and 100 disables
                // concurrent marking.
                return OptionDescriptor.create("InitiatingHeapOccupancyPercent", OptionType.Expert, Integer.class, "The percent occupancy (IHOP) of the current old generation capacity above which a concurrent mark cycle will be initiated. Its value may change over time if adaptive IHOP is enabled, otherwise the value remains constant. In the latter case a value of 0 will result as frequent as possible concurrent marking cycles. A value of 100 disables concurrent marking. Fragmentation waste in the old generation is not considered free space in this calculation. G1 GC only.", G1GcOptions.class, "InitiatingHeapOccupancyPercent", G1GcOptions.InitiatingHeapOccupancyPercent, false, "");
            }
            case "MarkStackSize": {
                return OptionDescriptor.create("MarkStackSize", OptionType.Expert, Long.class, "Size of marking stack. G1 GC only.", G1GcOptions.class, "MarkStackSize", G1GcOptions.MarkStackSize, false, "");
            }
            case "MarkStackSizeMax": {
                // `MarkStackSize` and `MarkStackSizeMax` are two separate Long descriptors. Any
                // ordering between their values is left to the code that reads the options, since
                // this class only describes them.
                return OptionDescriptor.create("MarkStackSizeMax", OptionType.Expert, Long.class, "Maximum size of marking stack. G1 GC only.", G1GcOptions.class, "MarkStackSizeMax", G1GcOptions.MarkStackSizeMax, false, "");
            }
            case "MaxGCPauseMillis": {
                return OptionDescriptor.create("MaxGCPauseMillis", OptionType.Expert, Long.class, "Adaptive size policy maximum GC pause time goal in millisecond, or the maximum GC time per MMU time slice. G1 GC only.", G1GcOptions.class, "MaxGCPauseMillis", G1GcOptions.MaxGCPauseMillis, false, "");
            }
            case "MaxRAMPercentage": {
                return OptionDescriptor.create("MaxRAMPercentage", OptionType.Expert, Double.class, "Maximum percentage of real memory used for maximum heap size. G1 GC only.", G1GcOptions.class, "MaxRAMPercentage", G1GcOptions.MaxRAMPercentage, false, "");
            }
            case "MaxTenuringThreshold": {
                // Like the ratio options below, this is Long-valued even though its help text
                // describes a bounded threshold.
                return OptionDescriptor.create("MaxTenuringThreshold", OptionType.Expert, Long.class, "Maximum value for tenuring threshold. G1 GC only.", G1GcOptions.class, "MaxTenuringThreshold", G1GcOptions.MaxTenuringThreshold, false, "");
            }
            case "MinHeapDeltaBytes": {
                return OptionDescriptor.create("MinHeapDeltaBytes", OptionType.Expert, Long.class, "The minimum change in heap space due to GC (in bytes). G1 GC only.", G1GcOptions.class, "MinHeapDeltaBytes", G1GcOptions.MinHeapDeltaBytes, false, "");
            }
            case "MinHeapFreeRatio": {
                return OptionDescriptor.create("MinHeapFreeRatio", OptionType.Expert, Long.class, "The minimum percentage of heap free after GC to avoid expansion. G1 GC only.", G1GcOptions.class, "MinHeapFreeRatio", G1GcOptions.MinHeapFreeRatio, false, "");
            }
            case "MinRAMPercentage": {
                return OptionDescriptor.create("MinRAMPercentage", OptionType.Expert, Double.class, "Minimum percentage of real memory used for maximum heap size on systems with small physical memory size. G1 GC only.", G1GcOptions.class, "MinRAMPercentage", G1GcOptions.MinRAMPercentage, false, "");
            }
            case "MinTLABSize": {
                return OptionDescriptor.create("MinTLABSize", OptionType.Expert, Long.class, "Minimum allowed TLAB size (in bytes). G1 GC only.", G1GcOptions.class, "MinTLABSize", G1GcOptions.MinTLABSize, false, "");
            }
            case "NewRatio": {
                // `NewRatio`, `SurvivorRatio`, `MinHeapFreeRatio` and `TargetSurvivorRatio` are
                // all Long-valued, even where the help text describes a percentage.
                return OptionDescriptor.create("NewRatio", OptionType.Expert, Long.class, "Ratio of old/new generation sizes. G1 GC only.", G1GcOptions.class, "NewRatio", G1GcOptions.NewRatio, false, "");
            }
            case "NewSize": {
                return OptionDescriptor.create("NewSize", OptionType.Expert, Long.class, "Initial new generation size (in bytes). G1 GC only.", G1GcOptions.class, "NewSize", G1GcOptions.NewSize, false, "");
            }
            case "OldPLABSize": {
                // Per the help text, PLAB sizes are counted in HeapWords, not bytes. That differs
                // from `OldSize` and `NewSize` nearby, whose help texts state bytes.
                return OptionDescriptor.create("OldPLABSize", OptionType.Expert, Long.class, "Size of old gen promotion LAB's (in HeapWords). G1 GC only.", G1GcOptions.class, "OldPLABSize", G1GcOptions.OldPLABSize, false, "");
            }
            case "OldSize": {
                return OptionDescriptor.create("OldSize", OptionType.Expert, Long.class, "Initial tenured generation size (in bytes). G1 GC only.", G1GcOptions.class, "OldSize", G1GcOptions.OldSize, false, "");
            }
            case "PLABWeight": {
                // An Integer weight that its help text limits to 0 through 100. The descriptor
                // records only the Integer type, not that range.
                return OptionDescriptor.create("PLABWeight", OptionType.Expert, Integer.class, "Percentage (0-100) used to weight the current sample when computing exponentially decaying average for ResizePLAB. G1 GC only.", G1GcOptions.class, "PLABWeight", G1GcOptions.PLABWeight, false, "");
            }
            case "ParGCArrayScanChunk": {
                return OptionDescriptor.create("ParGCArrayScanChunk", OptionType.Expert, Integer.class, "Scan a subset of object array and push remainder, if array is bigger than this. G1 GC only.", G1GcOptions.class, "ParGCArrayScanChunk", G1GcOptions.ParGCArrayScanChunk, false, "");
            }
            case "ParallelGCBufferWastePct": {
                return OptionDescriptor.create("ParallelGCBufferWastePct", OptionType.Expert, Integer.class, "Wasted fraction of parallel allocation buffer. G1 GC only.", G1GcOptions.class, "ParallelGCBufferWastePct", G1GcOptions.ParallelGCBufferWastePct, false, "");
            }
            case "ParallelGCThreads": {
                return OptionDescriptor.create("ParallelGCThreads", OptionType.Expert, Integer.class, "Number of parallel threads G1 will use.", G1GcOptions.class, "ParallelGCThreads", G1GcOptions.ParallelGCThreads, false, "");
            }
            case "ParallelRefProcBalancingEnabled": {
                return OptionDescriptor.create("ParallelRefProcBalancingEnabled", OptionType.Expert, Boolean.class, "Enable balancing of reference processing queues. G1 GC only.", G1GcOptions.class, "ParallelRefProcBalancingEnabled", G1GcOptions.ParallelRefProcBalancingEnabled, false, "");
            }
            case "ParallelRefProcEnabled": {
                return OptionDescriptor.create("ParallelRefProcEnabled", OptionType.Expert, Boolean.class, "Enable parallel reference processing whenever possible. G1 GC only.", G1GcOptions.class, "ParallelRefProcEnabled", G1GcOptions.ParallelRefProcEnabled, false, "");
            }
            case "PreTouchParallelChunkSize": {
                return OptionDescriptor.create("PreTouchParallelChunkSize", OptionType.Expert, Long.class, "Per-thread chunk size for parallel memory pre-touch. G1 GC only.", G1GcOptions.class, "PreTouchParallelChunkSize", G1GcOptions.PreTouchParallelChunkSize, false, "");
            }
            case "PrefetchCopyIntervalInBytes": {
                // Per the help text, zero or any negative value turns this prefetching off.
                // `PrefetchScanIntervalInBytes` in the next case follows the same rule.
                return OptionDescriptor.create("PrefetchCopyIntervalInBytes", OptionType.Expert, Long.class, "How far ahead to prefetch destination area (<= 0 means off). G1 GC only.", G1GcOptions.class, "PrefetchCopyIntervalInBytes", G1GcOptions.PrefetchCopyIntervalInBytes, false, "");
            }
            case "PrefetchScanIntervalInBytes": {
                return OptionDescriptor.create("PrefetchScanIntervalInBytes", OptionType.Expert, Long.class, "How far ahead to prefetch scan area (<= 0 means off). G1 GC only.", G1GcOptions.class, "PrefetchScanIntervalInBytes", G1GcOptions.PrefetchScanIntervalInBytes, false, "");
            }
            case "QueuedAllocationWarningCount": {
                // A Long retry count; per its help text, a warning is printed once queued
                // allocations have retried this many times.
                return OptionDescriptor.create("QueuedAllocationWarningCount", OptionType.Expert, Long.class, "Number of times an allocation that queues behind a GC will retry before printing a warning. G1 GC only.", G1GcOptions.class, "QueuedAllocationWarningCount", G1GcOptions.QueuedAllocationWarningCount, false, "");
            }
            case "RefDiscoveryPolicy": {
                // Only two values are described: 0 for reference-based and 1 for referent-based
                // discovery. The type is Integer, so other numbers are representable but have no
                // documented meaning.
                return OptionDescriptor.create("RefDiscoveryPolicy", OptionType.Expert, Integer.class, "Select type of reference discovery policy: reference-based(0) or referent-based(1). G1 GC only.", G1GcOptions.class, "RefDiscoveryPolicy", G1GcOptions.RefDiscoveryPolicy, false, "");
            }
            case "ResizePLAB": {
                return OptionDescriptor.create("ResizePLAB", OptionType.Expert, Boolean.class, "Dynamically resize (survivor space) promotion LAB's. G1 GC only.", G1GcOptions.class, "ResizePLAB", G1GcOptions.ResizePLAB, false, "");
            }
            // `ResizeTLAB`, `UseTLAB` and `ZeroTLAB` are Boolean switches, while the numeric TLAB
            // values around them mix Integer and Long classes.
            case "ResizeTLAB": {
                return OptionDescriptor.create("ResizeTLAB", OptionType.Expert, Boolean.class, "Dynamically resize TLAB size for threads. G1 GC only.", G1GcOptions.class, "ResizeTLAB", G1GcOptions.ResizeTLAB, false, "");
            }
            case "SoftRefLRUPolicyMSPerMB": {
                return OptionDescriptor.create("SoftRefLRUPolicyMSPerMB", OptionType.Expert, Long.class, "Number of milliseconds per MB of free space in the heap. G1 GC only.", G1GcOptions.class, "SoftRefLRUPolicyMSPerMB", G1GcOptions.SoftRefLRUPolicyMSPerMB, false, "");
            }
            case "SurvivorRatio": {
                return OptionDescriptor.create("SurvivorRatio", OptionType.Expert, Long.class, "Ratio of eden/survivor space size. G1 GC only.", G1GcOptions.class, "SurvivorRatio", G1GcOptions.SurvivorRatio, false, "");
            }
            case "TLABAllocationWeight": {
                return OptionDescriptor.create("TLABAllocationWeight", OptionType.Expert, Integer.class, "Allocation averaging weight. G1 GC only.", G1GcOptions.class, "TLABAllocationWeight", G1GcOptions.TLABAllocationWeight, false, "");
            }
            case "TLABRefillWasteFraction": {
                return OptionDescriptor.create("TLABRefillWasteFraction", OptionType.Expert, Long.class, "Maximum TLAB waste at a refill (internal fragmentation). G1 GC only.", G1GcOptions.class, "TLABRefillWasteFraction", G1GcOptions.TLABRefillWasteFraction, false, "");
            }
            case "TLABSize": {
                // Zero is again a sentinel: per its help text, the starting TLAB size is then set
                // ergonomically.
                return OptionDescriptor.create("TLABSize", OptionType.Expert, Long.class, "Starting TLAB size (in bytes); zero means set ergonomically. G1 GC only.", G1GcOptions.class, "TLABSize", G1GcOptions.TLABSize, false, "");
            }
            case "TLABWasteIncrement": {
                return OptionDescriptor.create("TLABWasteIncrement", OptionType.Expert, Long.class, "Increment allowed waste at slow allocation. G1 GC only.", G1GcOptions.class, "TLABWasteIncrement", G1GcOptions.TLABWasteIncrement, false, "");
            }
            case "TLABWasteTargetPercent": {
                return OptionDescriptor.create("TLABWasteTargetPercent", OptionType.Expert, Integer.class, "Percentage of Eden that can be wasted. G1 GC only.", G1GcOptions.class, "TLABWasteTargetPercent", G1GcOptions.TLABWasteTargetPercent, false, "");
            }
            case "TargetPLABWastePct": {
                return OptionDescriptor.create("TargetPLABWastePct", OptionType.Expert, Integer.class, "Target wasted space in last buffer as percent of overall allocation. G1 GC only.", G1GcOptions.class, "TargetPLABWastePct", G1GcOptions.TargetPLABWastePct, false, "");
            }
            case "TargetSurvivorRatio": {
                return OptionDescriptor.create("TargetSurvivorRatio", OptionType.Expert, Long.class, "Desired percentage of survivor space used after scavenge. G1 GC only.", G1GcOptions.class, "TargetSurvivorRatio", G1GcOptions.TargetSurvivorRatio, false, "");
            }
            case "UseDynamicNumberOfGCThreads": {
                // This help text names `ParallelGCThreads` as the upper bound on the thread count
                // chosen, which links this flag to the `ParallelGCThreads` case above.
                return OptionDescriptor.create("UseDynamicNumberOfGCThreads", OptionType.Expert, Boolean.class, "Dynamically choose the number of threads up to a maximum of ParallelGCThreads that G1 will use for garbage collection work.", G1GcOptions.class, "UseDynamicNumberOfGCThreads", G1GcOptions.UseDynamicNumberOfGCThreads, false, "");
            }
            case "UseTLAB": {
                return OptionDescriptor.create("UseTLAB", OptionType.Expert, Boolean.class, "Use thread-local object allocation. G1 GC only.", G1GcOptions.class, "UseTLAB", G1GcOptions.UseTLAB, false, "");
            }
            case "VerifyAfterGC": {
                // `VerifyAfterGC`, `VerifyBeforeGC`, `VerifyDuringGC`, `VerifyGCStartAt` and
                // `VerifyRememberedSets` are five of the six Debug options; `G1DebugLevel` is the
                // sixth. `G1VerifyHeapRegionCodeRoots` and `G1VerifyRSetsDuringFullGC` also
                // describe verification but are declared Expert.
                return OptionDescriptor.create("VerifyAfterGC", OptionType.Debug, Boolean.class, "Verify memory system after GC. G1 GC only.", G1GcOptions.class, "VerifyAfterGC", G1GcOptions.VerifyAfterGC, false, "");
            }
            case "VerifyBeforeGC": {
                return OptionDescriptor.create("VerifyBeforeGC", OptionType.Debug, Boolean.class, "Verify memory system before GC. G1 GC only.", G1GcOptions.class, "VerifyBeforeGC", G1GcOptions.VerifyBeforeGC, false, "");
            }
            case "VerifyDuringGC": {
                return OptionDescriptor.create("VerifyDuringGC", OptionType.Debug, Boolean.class, "Verify memory system during GC (between phases). G1 GC only.", G1GcOptions.class, "VerifyDuringGC", G1GcOptions.VerifyDuringGC, false, "");
            }
            case "VerifyGCStartAt": {
                // A Long count; per the help text, verification starts once the GC invocation
                // count reaches this value.
                return OptionDescriptor.create("VerifyGCStartAt", OptionType.Debug, Long.class, "GC invoke count where +VerifyHeap kicks in. G1 GC only.", G1GcOptions.class, "VerifyGCStartAt", G1GcOptions.VerifyGCStartAt, false, "");
            }
            case "VerifyRememberedSets": {
                return OptionDescriptor.create("VerifyRememberedSets", OptionType.Debug, Boolean.class, "Verify GC remembered sets. G1 GC only.", G1GcOptions.class, "VerifyRememberedSets", G1GcOptions.VerifyRememberedSets, false, "");
            }
            case "YoungPLABSize": {
                return OptionDescriptor.create("YoungPLABSize", OptionType.Expert, Long.class, "Size of young gen promotion LAB's (in HeapWords). G1 GC only.", G1GcOptions.class, "YoungPLABSize", G1GcOptions.YoungPLABSize, false, "");
            }
            case "ZeroTLAB": {
                return OptionDescriptor.create("ZeroTLAB", OptionType.Expert, Boolean.class, "Zero out the newly created TLAB. G1 GC only.", G1GcOptions.class, "ZeroTLAB", G1GcOptions.ZeroTLAB, false, "");
            }
        }
        // Reached only when no case matched, so unknown names produce null rather than an
        // exception.
        return null;
    }

    /**
     * Returns a new, independent cursor on every call; two iterators never share a position
     * because each anonymous instance holds its own index. Elements are produced lazily through
     * `get`, so each `next()` builds its descriptor on demand.
     */
    @Override
    public Iterator<OptionDescriptor> iterator() {
        return new Iterator<OptionDescriptor>() {
                // Index of the next name to hand out. It starts at 0 for every new iterator and
                // reaches 83 once all entries have been returned.
                int i = 0;

                @Override
                public boolean hasNext() {
                    // 83 is the number of cases both in `next` and in `get`. Adding or removing an
                    // option means changing this bound, the case list in `next` and the switch in
                    // `get` together. Otherwise iteration either stops early or throws
                    // `NoSuchElementException` before `hasNext` turns false.
                    return i < 83;
                }

                @Override
                public OptionDescriptor next() {
                    // Post-increment: the switch reads the old index, and `i` advances before the
                    // matching case returns. The first call therefore serves index 0,
                    // `AlwaysPreTouch`, and leaves `i` at 1. After the 83rd call `i` is 83 and
                    // `hasNext` turns false.
                    switch (i++) {
                        // Names follow Java String order, where uppercase letters sort before
                        // lowercase, which is why `PLABWeight` precedes `ParGCArrayScanChunk` and
                        // `TLABSize` precedes `TargetPLABWastePct`. Each label must match its case
                        // in `get` exactly, since a mismatch makes `get` return null and the
                        // iterator would yield that null.
                        case 0: return get("AlwaysPreTouch");
                        case 1: return get("ConcGCThreads");
                        case 2: return get("ErgoHeapSizeLimit");
                        case 3: return get("ExplicitGCInvokesConcurrent");
                        case 4: return get("G1ConcMarkStepDurationMillis");
                        case 5: return get("G1ConcRSHotCardLimit");
                        case 6: return get("G1ConcRSLogCacheSize");
                        case 7: return get("G1ConcRefinementGreenZone");
                        case 8: return get("G1ConcRefinementRedZone");
                        case 9: return get("G1ConcRefinementServiceIntervalMillis");
                        case 10: return get("G1ConcRefinementThreads");
                        case 11: return get("G1ConcRefinementThresholdStep");
                        case 12: return get("G1ConcRefinementYellowZone");
                        case 13: return get("G1ConfidencePercent");
                        case 14: return get("G1DebugLevel");
                        case 15: return get("G1HeapRegionSize");
                        case 16: return get("G1HeapWastePercent");
                        case 17: return get("G1MixedGCCountTarget");
                        case 18: return get("G1PeriodicGCInterval");
                        case 19: return get("G1PeriodicGCInvokesConcurrent");
                        case 20: return get("G1PeriodicGCSystemLoadThreshold");
                        case 21: return get("G1RSetUpdatingPauseTimePercent");
                        case 22: return get("G1RefProcDrainInterval");
                        case 23: return get("G1ReservePercent");
                        case 24: return get("G1SATBBufferEnqueueingThresholdPercent");
                        case 25: return get("G1SATBBufferSize");
                        case 26: return get("G1UpdateBufferSize");
                        case 27: return get("G1UseAdaptiveConcRefinement");
                        case 28: return get("G1UseAdaptiveIHOP");
                        case 29: return get("G1VerifyHeapRegionCodeRoots");
                        case 30: return get("G1VerifyRSetsDuringFullGC");
                        case 31: return get("GCCardSizeInBytes");
                        case 32: return get("GCDrainStackTargetSize");
                        case 33: return get("GCPauseIntervalMillis");
                        case 34: return get("GCTimeRatio");
                        case 35: return get("HeapSizePerGCThread");
                        case 36: return get("InitialHeapSize");
                        case 37: return get("InitialRAMPercentage");
                        case 38: return get("InitiatingHeapOccupancyPercent");
                        case 39: return get("MarkStackSize");
                        case 40: return get("MarkStackSizeMax");
                        case 41: return get("MaxGCPauseMillis");
                        case 42: return get("MaxRAMPercentage");
                        case 43: return get("MaxTenuringThreshold");
                        case 44: return get("MinHeapDeltaBytes");
                        case 45: return get("MinHeapFreeRatio");
                        case 46: return get("MinRAMPercentage");
                        case 47: return get("MinTLABSize");
                        case 48: return get("NewRatio");
                        case 49: return get("NewSize");
                        case 50: return get("OldPLABSize");
                        case 51: return get("OldSize");
                        case 52: return get("PLABWeight");
                        case 53: return get("ParGCArrayScanChunk");
                        case 54: return get("ParallelGCBufferWastePct");
                        case 55: return get("ParallelGCThreads");
                        case 56: return get("ParallelRefProcBalancingEnabled");
                        case 57: return get("ParallelRefProcEnabled");
                        case 58: return get("PreTouchParallelChunkSize");
                        case 59: return get("PrefetchCopyIntervalInBytes");
                        case 60: return get("PrefetchScanIntervalInBytes");
                        case 61: return get("QueuedAllocationWarningCount");
                        case 62: return get("RefDiscoveryPolicy");
                        case 63: return get("ResizePLAB");
                        case 64: return get("ResizeTLAB");
                        case 65: return get("SoftRefLRUPolicyMSPerMB");
                        case 66: return get("SurvivorRatio");
                        case 67: return get("TLABAllocationWeight");
                        case 68: return get("TLABRefillWasteFraction");
                        case 69: return get("TLABSize");
                        case 70: return get("TLABWasteIncrement");
                        case 71: return get("TLABWasteTargetPercent");
                        case 72: return get("TargetPLABWastePct");
                        case 73: return get("TargetSurvivorRatio");
                        case 74: return get("UseDynamicNumberOfGCThreads");
                        case 75: return get("UseTLAB");
                        case 76: return get("VerifyAfterGC");
                        case 77: return get("VerifyBeforeGC");
                        case 78: return get("VerifyDuringGC");
                        case 79: return get("VerifyGCStartAt");
                        case 80: return get("VerifyRememberedSets");
                        case 81: return get("YoungPLABSize");
                        // The last name, at index 82, which matches the bound of 83 checked in
                        // `hasNext`.
                        case 82: return get("ZeroTLAB");
                    }
                    // Reached when `next` is called after `hasNext` has returned false. By then
                    // `i` has already been advanced past 82, so repeated calls keep throwing.
                    throw new NoSuchElementException();
                }
            };
    }
}
// @formatter:on
// Checkstyle: resume
