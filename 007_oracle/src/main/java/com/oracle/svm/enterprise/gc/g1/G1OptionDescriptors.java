/*
 * Maps the names of 86 G1 collector tuning options to OptionDescriptor objects, implementing the
 * Graal OptionDescriptors interface for lookup by name and for enumeration. get is a String
 * switch: each case calls OptionDescriptor.create with a name, an OptionType category, a value
 * class, help text and the G1Options static field of the same name, and any other name yields
 * null. iterator returns a cursor that walks indices 0 to 85 and calls get with a fixed name for
 * each index, so both members depend on one shared list of names that must stay identical. No
 * state is kept between calls apart from each iterator's own index.
 */
package com.oracle.svm.enterprise.gc.g1;

import java.util.Iterator;
import java.util.NoSuchElementException;

import jdk.graal.compiler.options.OptionDescriptor;
import jdk.graal.compiler.options.OptionDescriptors;
import jdk.graal.compiler.options.OptionType;

/**
 * Holds no fields of its own, so each lookup or iteration step calls OptionDescriptor.create again
 * rather than reading a stored table. Adding an option takes three matching edits: a case in get,
 * a new index in the iterator switch, and a higher bound in hasNext.
 */
public class G1OptionDescriptors implements OptionDescriptors {

    /**
     * Resolves a name by exact, case-sensitive String.equals matching in the switch, so names such
     * as "maxram" or " MaxRAM" fall through to the null return. A null argument makes the switch
     * throw NullPointerException, because switching on a String calls hashCode on it. Each case
     * spells the name in three places: as the descriptor name, as the field-name string, and as
     * the G1Options field it references. Renaming an option therefore means changing all three
     * together.
     */
    @Override
    public OptionDescriptor get(String value) {
        // The cases run in ascending String.compareTo order, where uppercase letters sort before
        // lowercase ones, so PLABWeight precedes ParGCArrayScanChunk. The iterator's indices
        // follow this same order, so the nth case here is iterator index n, counting from 0.
        switch (value) {
            // Iterator index 0, Boolean-typed in the Expert category, like most entries in this
            // table.
            case "AlwaysPreTouch":
                // The arguments are, in order: option name, OptionType category, value class, help
                // text, declaring class, field-name string, the field's value, and a trailing
                // boolean. Every case uses this exact shape, and each one passes false as the last
                // argument.
                return OptionDescriptor.create(
                        "AlwaysPreTouch",
                        OptionType.Expert,
                        Boolean.class,
                        "Force all freshly committed pages to be pre-touched",
                        G1Options.class, "AlwaysPreTouch", G1Options.AlwaysPreTouch, false);
            // Iterator index 1. Integer-typed; its help text concerns concurrent GC threads, which
            // are listed separately from ParallelGCThreads at index 58.
            case "ConcGCThreads":
                return OptionDescriptor.create(
                        "ConcGCThreads",
                        OptionType.Expert,
                        Integer.class,
                        "Number of threads concurrent gc will use",
                        G1Options.class, "ConcGCThreads", G1Options.ConcGCThreads, false);
            // Iterator index 2. Long; the help text makes zero a sentinel that defers to MaxRAM *
            // MaxRAMPercentage / 100. For example, a MaxRAM of 8 GiB with a MaxRAMPercentage of
            // 25.0 gives 2 GiB. MaxRAM (index 44) is Long while MaxRAMPercentage (index 45) is
            // Double.
            case "ErgoHeapSizeLimit":
                return OptionDescriptor.create(
                        "ErgoHeapSizeLimit",
                        OptionType.Expert,
                        Long.class,
                        "Maximum ergonomically set heap size (in bytes); zero means use MaxRAM * MaxRAMPercentage / 100",
                        G1Options.class, "ErgoHeapSizeLimit", G1Options.ErgoHeapSizeLimit, false);
            // Iterator index 3. Boolean; "Er" sorts before "Ex", which places this option after
            // ErgoHeapSizeLimit.
            case "ExplicitGCInvokesConcurrent":
                return OptionDescriptor.create(
                        "ExplicitGCInvokesConcurrent",
                        OptionType.Expert,
                        Boolean.class,
                        "A System.gc() request invokes a concurrent collection",
                        G1Options.class, "ExplicitGCInvokesConcurrent", G1Options.ExplicitGCInvokesConcurrent, false);
            // Iterator index 4, the first G1-prefixed name. It is one of five Double options,
            // alongside G1PeriodicGCSystemLoadThreshold, InitialRAMPercentage, MaxRAMPercentage
            // and MinRAMPercentage.
            case "G1ConcMarkStepDurationMillis":
                return OptionDescriptor.create(
                        "G1ConcMarkStepDurationMillis",
                        OptionType.Expert,
                        Double.class,
                        "Target duration of individual concurrent marking steps in milliseconds.",
                        G1Options.class, "G1ConcMarkStepDurationMillis", G1Options.G1ConcMarkStepDurationMillis, false);
            // Iterator index 5. Long; G1ConcRS names sort ahead of G1ConcRefinement names because
            // uppercase S (83) is below lowercase e (101) in UTF-16.
            case "G1ConcRSHotCardLimit":
                return OptionDescriptor.create(
                        "G1ConcRSHotCardLimit",
                        OptionType.Expert,
                        Long.class,
                        "The threshold that defines (>=) a hot card.",
                        G1Options.class, "G1ConcRSHotCardLimit", G1Options.G1ConcRSHotCardLimit, false);
            // Iterator index 6. Long; the help text calls the value a base-2 logarithm, so a value
            // of 10 would describe a cache of 1024 entries.
            case "G1ConcRSLogCacheSize":
                return OptionDescriptor.create(
                        "G1ConcRSLogCacheSize",
                        OptionType.Expert,
                        Long.class,
                        "Log base 2 of the length of conc RS hot-card cache.",
                        G1Options.class, "G1ConcRSLogCacheSize", G1Options.G1ConcRSLogCacheSize, false);
            // Iterator index 7. Long; the green, yellow and red zones are three separate entries
            // (indices 7, 8 and 12), and the help text says each is chosen ergonomically unless
            // set.
            case "G1ConcRefinementGreenZone":
                return OptionDescriptor.create(
                        "G1ConcRefinementGreenZone",
                        OptionType.Expert,
                        Long.class,
                        "The number of update buffers that are left in the queue by the concurrent processing threads. Will be selected ergonomically by default.",
                        G1Options.class, "G1ConcRefinementGreenZone", G1Options.G1ConcRefinementGreenZone, false);
            // Iterator index 8. Long; "Red" sorts after "Green" and before
            // "ServiceIntervalMillis", so the three zones are not adjacent in the list.
            case "G1ConcRefinementRedZone":
                return OptionDescriptor.create(
                        "G1ConcRefinementRedZone",
                        OptionType.Expert,
                        Long.class,
                        "Maximum number of enqueued update buffers before mutator threads start processing new ones instead of enqueueing them. Will be selected ergonomically by default.",
                        G1Options.class, "G1ConcRefinementRedZone", G1Options.G1ConcRefinementRedZone, false);
            // Iterator index 9. Long; the help text gives the unit as milliseconds.
            case "G1ConcRefinementServiceIntervalMillis":
                return OptionDescriptor.create(
                        "G1ConcRefinementServiceIntervalMillis",
                        OptionType.Expert,
                        Long.class,
                        "The last concurrent refinement thread wakes up every specified number of milliseconds to do miscellaneous work.",
                        G1Options.class, "G1ConcRefinementServiceIntervalMillis", G1Options.G1ConcRefinementServiceIntervalMillis, false);
            // Iterator index 10. Integer, whereas the neighbouring zone and step options are Long;
            // "Threads" sorts before "ThresholdStep" because a (97) is below s (115).
            case "G1ConcRefinementThreads":
                return OptionDescriptor.create(
                        "G1ConcRefinementThreads",
                        OptionType.Expert,
                        Integer.class,
                        "The number of parallel rem set update threads. Will be set ergonomically by default.",
                        G1Options.class, "G1ConcRefinementThreads", G1Options.G1ConcRefinementThreads, false);
            // Iterator index 11. Long; per the help text, the configured value serves as a lower
            // bound on an ergonomically chosen step.
            case "G1ConcRefinementThresholdStep":
                return OptionDescriptor.create(
                        "G1ConcRefinementThresholdStep",
                        OptionType.Expert,
                        Long.class,
                        "Each time the rset update queue increases by this amount activate the next refinement thread if available. The actual step size will be selected ergonomically by default, with this value used to determine a lower bound.",
                        G1Options.class, "G1ConcRefinementThresholdStep", G1Options.G1ConcRefinementThresholdStep, false);
            // Iterator index 12. Long; YellowZone sorts last among the G1ConcRefinement names,
            // after ThresholdStep.
            case "G1ConcRefinementYellowZone":
                return OptionDescriptor.create(
                        "G1ConcRefinementYellowZone",
                        OptionType.Expert,
                        Long.class,
                        "Number of enqueued update buffers that will trigger concurrent processing. Will be selected ergonomically by default.",
                        G1Options.class, "G1ConcRefinementYellowZone", G1Options.G1ConcRefinementYellowZone, false);
            // Iterator index 13. Integer percentage; the G1Conc names sort before
            // G1ConfidencePercent because c (99) is below f (102).
            case "G1ConfidencePercent":
                return OptionDescriptor.create(
                        "G1ConfidencePercent",
                        OptionType.Expert,
                        Integer.class,
                        "Confidence level for MMU/pause predictions.",
                        G1Options.class, "G1ConfidencePercent", G1Options.G1ConfidencePercent, false);
            // Iterator index 14. The only String-typed option, and the first of six Debug-category
            // entries; the other five are VerifyAfterGC, VerifyBeforeGC, VerifyDuringGC,
            // VerifyGCStartAt and VerifyRememberedSets.
            case "G1DebugLevel":
                return OptionDescriptor.create(
                        "G1DebugLevel",
                        OptionType.Debug,
                        String.class,
                        "Specifies the debug level of the linked G1 GC [product, fastdebug, or debug]",
                        G1Options.class, "G1DebugLevel", G1Options.G1DebugLevel, false);
            // Iterator index 15. The only option in the User category; every other entry is Expert
            // or Debug. It is Integer-typed, and the largest size in its help text, 32M or
            // 33554432 bytes, lies well below the Integer maximum of 2147483647.
            case "G1HeapRegionSize":
                return OptionDescriptor.create(
                        "G1HeapRegionSize",
                        OptionType.User,
                        Integer.class,
                        "Size of the G1 regions in bytes. Supported values are 1, 2, 4, 8, 16, or 32M.",
                        G1Options.class, "G1HeapRegionSize", G1Options.G1HeapRegionSize, false);
            // Iterator index 16. Integer, a percentage of heap size per the help text.
            case "G1HeapWastePercent":
                return OptionDescriptor.create(
                        "G1HeapWastePercent",
                        OptionType.Expert,
                        Integer.class,
                        "Amount of space, expressed as a percentage of the heap size, that G1 is willing not to collect to avoid expensive GCs.",
                        G1Options.class, "G1HeapWastePercent", G1Options.G1HeapWastePercent, false);
            // Iterator index 17. Long count of mixed collections after a marking cycle.
            case "G1MixedGCCountTarget":
                return OptionDescriptor.create(
                        "G1MixedGCCountTarget",
                        OptionType.Expert,
                        Long.class,
                        "The target number of mixed GCs after a marking cycle.",
                        G1Options.class, "G1MixedGCCountTarget", G1Options.G1MixedGCCountTarget, false);
            // Iterator index 18. Long milliseconds; the help text reserves zero to disable
            // periodic collections.
            case "G1PeriodicGCInterval":
                return OptionDescriptor.create(
                        "G1PeriodicGCInterval",
                        OptionType.Expert,
                        Long.class,
                        "Number of milliseconds after a previous GC to wait before triggering a periodic gc. A value of zero disables periodically enforced gc cycles.",
                        G1Options.class, "G1PeriodicGCInterval", G1Options.G1PeriodicGCInterval, false);
            // Iterator index 19. Boolean choosing between the two periodic collection kinds named
            // in the help text; "Interval" sorts before "Invokes" because t precedes v.
            case "G1PeriodicGCInvokesConcurrent":
                return OptionDescriptor.create(
                        "G1PeriodicGCInvokesConcurrent",
                        OptionType.Expert,
                        Boolean.class,
                        "Determines the kind of periodic GC. Set to true to have G1 perform a concurrent GC as periodic GC, otherwise use a STW Full GC.",
                        G1Options.class, "G1PeriodicGCInvokesConcurrent", G1Options.G1PeriodicGCInvokesConcurrent, false);
            // Iterator index 20. Double, so a fractional load threshold such as 1.5 can be
            // expressed; the help text says zero disables the load check.
            case "G1PeriodicGCSystemLoadThreshold":
                return OptionDescriptor.create(
                        "G1PeriodicGCSystemLoadThreshold",
                        OptionType.Expert,
                        Double.class,
                        "Maximum recent system wide load as returned by the 1m value of getloadavg() at which G1 triggers a periodic GC. A load above this value cancels a given periodic GC. A value of zero disables this check.",
                        G1Options.class, "G1PeriodicGCSystemLoadThreshold", G1Options.G1PeriodicGCSystemLoadThreshold, false);
            // Iterator index 21. Long; the G1RSet names sort before G1RefProcDrainInterval because
            // S (83) is below e (101).
            case "G1RSetRegionEntries":
                return OptionDescriptor.create(
                        "G1RSetRegionEntries",
                        OptionType.Expert,
                        Long.class,
                        "Max number of regions for which we keep bitmaps. Will be set ergonomically by default",
                        G1Options.class, "G1RSetRegionEntries", G1Options.G1RSetRegionEntries, false);
            // Iterator index 22. Long; the help text says it is set ergonomically by default.
            case "G1RSetSparseRegionEntries":
                return OptionDescriptor.create(
                        "G1RSetSparseRegionEntries",
                        OptionType.Expert,
                        Long.class,
                        "Max number of entries per region in a sparse table. Will be set ergonomically by default.",
                        G1Options.class, "G1RSetSparseRegionEntries", G1Options.G1RSetSparseRegionEntries, false);
            // Iterator index 23. Integer percentage of pause time.
            case "G1RSetUpdatingPauseTimePercent":
                return OptionDescriptor.create(
                        "G1RSetUpdatingPauseTimePercent",
                        OptionType.Expert,
                        Integer.class,
                        "A target percentage of time that is allowed to be spend on process RS update buffers during the collection pause.",
                        G1Options.class, "G1RSetUpdatingPauseTimePercent", G1Options.G1RSetUpdatingPauseTimePercent, false);
            // Iterator index 24. Integer count of discovered reference objects.
            case "G1RefProcDrainInterval":
                return OptionDescriptor.create(
                        "G1RefProcDrainInterval",
                        OptionType.Expert,
                        Integer.class,
                        "The number of discovered reference objects to process before draining concurrent marking work queues.",
                        G1Options.class, "G1RefProcDrainInterval", G1Options.G1RefProcDrainInterval, false);
            // Iterator index 25. Integer percentage; "Ref" sorts before "Res" because f precedes
            // s.
            case "G1ReservePercent":
                return OptionDescriptor.create(
                        "G1ReservePercent",
                        OptionType.Expert,
                        Integer.class,
                        "It determines the minimum reserve we should have in the heap to minimize the probability of promotion failure.",
                        G1Options.class, "G1ReservePercent", G1Options.G1ReservePercent, false);
            // Iterator index 26. Integer percentage, where the help text says 0 turns off
            // mutator-side filtering. The help string is passed through verbatim and nothing here
            // checks the range.
            case "G1SATBBufferEnqueueingThresholdPercent":
                return OptionDescriptor.create(
                        "G1SATBBufferEnqueueingThresholdPercent",
                        OptionType.Expert,
                        Integer.class,
                        "Before enqueueing them, each mutator thread tries to do some filtering on the SATB buffers it generates. If post-filtering the percentage of retained entries is over this threshold the buffer will be enqueued for processing. A value of 0 specifies that mutator threads should not do such filtering.",
                        G1Options.class, "G1SATBBufferEnqueueingThresholdPercent", G1Options.G1SATBBufferEnqueueingThresholdPercent, false);
            // Iterator index 27. Long entry count; it sorts after the enqueueing threshold because
            // E precedes S.
            case "G1SATBBufferSize":
                return OptionDescriptor.create(
                        "G1SATBBufferSize",
                        OptionType.Expert,
                        Long.class,
                        "Number of entries in an SATB log buffer.",
                        G1Options.class, "G1SATBBufferSize", G1Options.G1SATBBufferSize, false);
            // Iterator index 28. Long; "Update" sorts before "Use" because p precedes s.
            case "G1UpdateBufferSize":
                return OptionDescriptor.create(
                        "G1UpdateBufferSize",
                        OptionType.Expert,
                        Long.class,
                        "Size of an update buffer.",
                        G1Options.class, "G1UpdateBufferSize", G1Options.G1UpdateBufferSize, false);
            // Iterator index 29. Boolean; the three zones it governs are listed at indices 7, 8
            // and 12.
            case "G1UseAdaptiveConcRefinement":
                return OptionDescriptor.create(
                        "G1UseAdaptiveConcRefinement",
                        OptionType.Expert,
                        Boolean.class,
                        "Select green, yellow and red zones adaptively to meet the the pause requirements.",
                        G1Options.class, "G1UseAdaptiveConcRefinement", G1Options.G1UseAdaptiveConcRefinement, false);
            // Iterator index 30. Boolean; it sorts after G1UseAdaptiveConcRefinement because C
            // precedes I. Its help text refers to InitiatingHeapOccupancyPercent at index 40.
            case "G1UseAdaptiveIHOP":
                return OptionDescriptor.create(
                        "G1UseAdaptiveIHOP",
                        OptionType.Expert,
                        Boolean.class,
                        "Adaptively adjust the initiating heap occupancy from the initial value of InitiatingHeapOccupancyPercent. The policy attempts to start marking in time based on application behavior.",
                        G1Options.class, "G1UseAdaptiveIHOP", G1Options.G1UseAdaptiveIHOP, false);
            // Iterator index 31. A Boolean verification switch in the Expert category. The
            // unprefixed Verify entries at indices 79 to 83 are Debug instead.
            case "G1VerifyBitmaps":
                return OptionDescriptor.create(
                        "G1VerifyBitmaps",
                        OptionType.Expert,
                        Boolean.class,
                        "Verifies the consistency of the marking bitmaps",
                        G1Options.class, "G1VerifyBitmaps", G1Options.G1VerifyBitmaps, false);
            // Iterator index 32. Boolean, Expert.
            case "G1VerifyHeapRegionCodeRoots":
                return OptionDescriptor.create(
                        "G1VerifyHeapRegionCodeRoots",
                        OptionType.Expert,
                        Boolean.class,
                        "Verify the code root lists attached to each heap region.",
                        G1Options.class, "G1VerifyHeapRegionCodeRoots", G1Options.G1VerifyHeapRegionCodeRoots, false);
            // Iterator index 33. Boolean, Expert, and the last G1-prefixed name.
            case "G1VerifyRSetsDuringFullGC":
                return OptionDescriptor.create(
                        "G1VerifyRSetsDuringFullGC",
                        OptionType.Expert,
                        Boolean.class,
                        "If true, perform verification of each heap region's remembered set when verifying the heap during a full GC.",
                        G1Options.class, "G1VerifyRSetsDuringFullGC", G1Options.G1VerifyRSetsDuringFullGC, false);
            // Iterator index 34. Long; the GC-prefixed names follow all G1 names because the digit
            // 1 (49) sorts before C (67).
            case "GCDrainStackTargetSize":
                return OptionDescriptor.create(
                        "GCDrainStackTargetSize",
                        OptionType.Expert,
                        Long.class,
                        "Number of entries we will try to leave on the stack during parallel gc",
                        G1Options.class, "GCDrainStackTargetSize", G1Options.GCDrainStackTargetSize, false);
            // Iterator index 35. Long milliseconds; its help text pairs it with MaxGCPauseMillis
            // at index 43, described as the GC time allowed per slice of this length.
            case "GCPauseIntervalMillis":
                return OptionDescriptor.create(
                        "GCPauseIntervalMillis",
                        OptionType.Expert,
                        Long.class,
                        "Time slice for MMU specification",
                        G1Options.class, "GCPauseIntervalMillis", G1Options.GCPauseIntervalMillis, false);
            // Iterator index 36. Long ratio of application time to GC time.
            case "GCTimeRatio":
                return OptionDescriptor.create(
                        "GCTimeRatio",
                        OptionType.Expert,
                        Long.class,
                        "Adaptive size policy application time to GC time ratio",
                        G1Options.class, "GCTimeRatio", G1Options.GCTimeRatio, false);
            // Iterator index 37. Long byte count per GC thread.
            case "HeapSizePerGCThread":
                return OptionDescriptor.create(
                        "HeapSizePerGCThread",
                        OptionType.Expert,
                        Long.class,
                        "Size of heap (bytes) per GC thread used in calculating the number of GC threads",
                        G1Options.class, "HeapSizePerGCThread", G1Options.HeapSizePerGCThread, false);
            // Iterator index 38. Long bytes, where the help text gives zero the meaning of
            // ergonomic sizing; it precedes InitialRAMPercentage because H precedes R.
            case "InitialHeapSize":
                return OptionDescriptor.create(
                        "InitialHeapSize",
                        OptionType.Expert,
                        Long.class,
                        "Initial heap size (in bytes); zero means use ergonomics",
                        G1Options.class, "InitialHeapSize", G1Options.InitialHeapSize, false);
            // Iterator index 39. Double percentage of real memory.
            case "InitialRAMPercentage":
                return OptionDescriptor.create(
                        "InitialRAMPercentage",
                        OptionType.Expert,
                        Double.class,
                        "Percentage of real memory used for initial heap size",
                        G1Options.class, "InitialRAMPercentage", G1Options.InitialRAMPercentage, false);
            // Iterator index 40. Integer percentage whose help text gives 0 and 100 special
            // meanings; "Initial" sorts before "Initiating" because l (108) is below t (116).
            case "InitiatingHeapOccupancyPercent":
                return OptionDescriptor.create(
                        "InitiatingHeapOccupancyPercent",
                        OptionType.Expert,
                        Integer.class,
                        "The percent occupancy (IHOP) of the current old generation capacity above which a concurrent mark cycle will be initiated. Its value may change over time if adaptive IHOP is enabled, otherwise the value remains constant. In the latter case a value of 0 will result as frequent as possible concurrent marking cycles. A value of 100 disables concurrent marking. Fragmentation waste in the old generation is not considered free space in this calculation.",
                        G1Options.class, "InitiatingHeapOccupancyPercent", G1Options.InitiatingHeapOccupancyPercent, false);
            // Iterator index 41. Long; MarkStackSize precedes MarkStackSizeMax because a string
            // sorts before any longer string that it prefixes.
            case "MarkStackSize":
                return OptionDescriptor.create(
                        "MarkStackSize",
                        OptionType.Expert,
                        Long.class,
                        "Size of marking stack",
                        G1Options.class, "MarkStackSize", G1Options.MarkStackSize, false);
            // Iterator index 42. Long maximum counterpart of MarkStackSize.
            case "MarkStackSizeMax":
                return OptionDescriptor.create(
                        "MarkStackSizeMax",
                        OptionType.Expert,
                        Long.class,
                        "Maximum size of marking stack",
                        G1Options.class, "MarkStackSizeMax", G1Options.MarkStackSizeMax, false);
            // Iterator index 43. Long milliseconds; "Mark" sorts before "Max" because r precedes
            // x.
            case "MaxGCPauseMillis":
                return OptionDescriptor.create(
                        "MaxGCPauseMillis",
                        OptionType.Expert,
                        Long.class,
                        "Adaptive size policy maximum GC pause time goal in millisecond, or the maximum GC time per MMU time slice",
                        G1Options.class, "MaxGCPauseMillis", G1Options.MaxGCPauseMillis, false);
            // Iterator index 44. Long bytes; it enters the formula quoted in ErgoHeapSizeLimit's
            // help text, and it sorts before MaxRAMPercentage because it is a prefix of that name.
            case "MaxRAM":
                return OptionDescriptor.create(
                        "MaxRAM",
                        OptionType.Expert,
                        Long.class,
                        "Real memory size (in bytes) used to set maximum heap size",
                        G1Options.class, "MaxRAM", G1Options.MaxRAM, false);
            // Iterator index 45. Double percentage.
            case "MaxRAMPercentage":
                return OptionDescriptor.create(
                        "MaxRAMPercentage",
                        OptionType.Expert,
                        Double.class,
                        "Maximum percentage of real memory used for maximum heap size",
                        G1Options.class, "MaxRAMPercentage", G1Options.MaxRAMPercentage, false);
            // Iterator index 46. Long; "RAM" sorts before "Tenuring" because R precedes T.
            case "MaxTenuringThreshold":
                return OptionDescriptor.create(
                        "MaxTenuringThreshold",
                        OptionType.Expert,
                        Long.class,
                        "Maximum value for tenuring threshold",
                        G1Options.class, "MaxTenuringThreshold", G1Options.MaxTenuringThreshold, false);
            // Iterator index 47. Long bytes.
            case "MinHeapDeltaBytes":
                return OptionDescriptor.create(
                        "MinHeapDeltaBytes",
                        OptionType.Expert,
                        Long.class,
                        "The minimum change in heap space due to GC (in bytes).",
                        G1Options.class, "MinHeapDeltaBytes", G1Options.MinHeapDeltaBytes, false);
            // Iterator index 48. Long-typed even though the help text describes a percentage;
            // other percentages in this table are Integer or Double.
            case "MinHeapFreeRatio":
                return OptionDescriptor.create(
                        "MinHeapFreeRatio",
                        OptionType.Expert,
                        Long.class,
                        "The minimum percentage of heap free after GC to avoid expansion.",
                        G1Options.class, "MinHeapFreeRatio", G1Options.MinHeapFreeRatio, false);
            // Iterator index 49. Double percentage, the smallest of the three RAM percentage
            // options.
            case "MinRAMPercentage":
                return OptionDescriptor.create(
                        "MinRAMPercentage",
                        OptionType.Expert,
                        Double.class,
                        "Minimum percentage of real memory used for maximum heap size on systems with small physical memory size",
                        G1Options.class, "MinRAMPercentage", G1Options.MinRAMPercentage, false);
            // Iterator index 50. Long bytes.
            case "MinTLABSize":
                return OptionDescriptor.create(
                        "MinTLABSize",
                        OptionType.Expert,
                        Long.class,
                        "Minimum allowed TLAB size (in bytes)",
                        G1Options.class, "MinTLABSize", G1Options.MinTLABSize, false);
            // Iterator index 51. Long ratio of old to new generation sizes.
            case "NewRatio":
                return OptionDescriptor.create(
                        "NewRatio",
                        OptionType.Expert,
                        Long.class,
                        "Ratio of old/new generation sizes",
                        G1Options.class, "NewRatio", G1Options.NewRatio, false);
            // Iterator index 52. Long bytes.
            case "NewSize":
                return OptionDescriptor.create(
                        "NewSize",
                        OptionType.Expert,
                        Long.class,
                        "Initial new generation size (in bytes)",
                        G1Options.class, "NewSize", G1Options.NewSize, false);
            // Iterator index 53. Long, measured in HeapWords rather than bytes according to the
            // help text.
            case "OldPLABSize":
                return OptionDescriptor.create(
                        "OldPLABSize",
                        OptionType.Expert,
                        Long.class,
                        "Size of old gen promotion LAB's (in HeapWords)",
                        G1Options.class, "OldPLABSize", G1Options.OldPLABSize, false);
            // Iterator index 54. Long bytes; "PLAB" sorts before "Size" because P precedes S.
            case "OldSize":
                return OptionDescriptor.create(
                        "OldSize",
                        OptionType.Expert,
                        Long.class,
                        "Initial tenured generation size (in bytes)",
                        G1Options.class, "OldSize", G1Options.OldSize, false);
            // Iterator index 55. Integer limited to 0–100 by its help text. PLABWeight precedes
            // ParGCArrayScanChunk because uppercase L (76) sorts before lowercase a (97).
            case "PLABWeight":
                return OptionDescriptor.create(
                        "PLABWeight",
                        OptionType.Expert,
                        Integer.class,
                        "Percentage (0-100) used to weight the current sample when computing exponentially decaying average for ResizePLAB",
                        G1Options.class, "PLABWeight", G1Options.PLABWeight, false);
            // Iterator index 56. Integer; "ParG" precedes "Para" because G (71) is below a (97).
            case "ParGCArrayScanChunk":
                return OptionDescriptor.create(
                        "ParGCArrayScanChunk",
                        OptionType.Expert,
                        Integer.class,
                        "Scan a subset of object array and push remainder, if array is bigger than this",
                        G1Options.class, "ParGCArrayScanChunk", G1Options.ParGCArrayScanChunk, false);
            // Iterator index 57. Integer percentage.
            case "ParallelGCBufferWastePct":
                return OptionDescriptor.create(
                        "ParallelGCBufferWastePct",
                        OptionType.Expert,
                        Integer.class,
                        "Wasted fraction of parallel allocation buffer",
                        G1Options.class, "ParallelGCBufferWastePct", G1Options.ParallelGCBufferWastePct, false);
            // Iterator index 58. Integer thread count; UseDynamicNumberOfGCThreads at index 77
            // names it as an upper bound.
            case "ParallelGCThreads":
                return OptionDescriptor.create(
                        "ParallelGCThreads",
                        OptionType.Expert,
                        Integer.class,
                        "Number of parallel threads parallel gc will use",
                        G1Options.class, "ParallelGCThreads", G1Options.ParallelGCThreads, false);
            // Iterator index 59. Boolean; "Balancing" sorts before "Enabled", placing it ahead of
            // ParallelRefProcEnabled.
            case "ParallelRefProcBalancingEnabled":
                return OptionDescriptor.create(
                        "ParallelRefProcBalancingEnabled",
                        OptionType.Expert,
                        Boolean.class,
                        "Enable balancing of reference processing queues",
                        G1Options.class, "ParallelRefProcBalancingEnabled", G1Options.ParallelRefProcBalancingEnabled, false);
            // Iterator index 60. Boolean.
            case "ParallelRefProcEnabled":
                return OptionDescriptor.create(
                        "ParallelRefProcEnabled",
                        OptionType.Expert,
                        Boolean.class,
                        "Enable parallel reference processing whenever possible",
                        G1Options.class, "ParallelRefProcEnabled", G1Options.ParallelRefProcEnabled, false);
            // Iterator index 61. Long; "PreTouch" sorts before "Prefetch" because T (84) is below
            // f (102).
            case "PreTouchParallelChunkSize":
                return OptionDescriptor.create(
                        "PreTouchParallelChunkSize",
                        OptionType.Expert,
                        Long.class,
                        "Per-thread chunk size for parallel memory pre-touch.",
                        G1Options.class, "PreTouchParallelChunkSize", G1Options.PreTouchParallelChunkSize, false);
            // Iterator index 62. Long, and signed, because the help text gives values of zero or
            // below the meaning of turning prefetching off.
            case "PrefetchCopyIntervalInBytes":
                return OptionDescriptor.create(
                        "PrefetchCopyIntervalInBytes",
                        OptionType.Expert,
                        Long.class,
                        "How far ahead to prefetch destination area (<= 0 means off)",
                        G1Options.class, "PrefetchCopyIntervalInBytes", G1Options.PrefetchCopyIntervalInBytes, false);
            // Iterator index 63. Long, with the same convention of zero or below meaning off as
            // the copy interval.
            case "PrefetchScanIntervalInBytes":
                return OptionDescriptor.create(
                        "PrefetchScanIntervalInBytes",
                        OptionType.Expert,
                        Long.class,
                        "How far ahead to prefetch scan area (<= 0 means off)",
                        G1Options.class, "PrefetchScanIntervalInBytes", G1Options.PrefetchScanIntervalInBytes, false);
            // Iterator index 64. Long retry count.
            case "QueuedAllocationWarningCount":
                return OptionDescriptor.create(
                        "QueuedAllocationWarningCount",
                        OptionType.Expert,
                        Long.class,
                        "Number of times an allocation that queues behind a GC will retry before printing a warning",
                        G1Options.class, "QueuedAllocationWarningCount", G1Options.QueuedAllocationWarningCount, false);
            // Iterator index 65. Integer whose help text assigns meanings only to 0 and 1.
            case "RefDiscoveryPolicy":
                return OptionDescriptor.create(
                        "RefDiscoveryPolicy",
                        OptionType.Expert,
                        Integer.class,
                        "Select type of reference discovery policy: reference-based(0) or referent-based(1)",
                        G1Options.class, "RefDiscoveryPolicy", G1Options.RefDiscoveryPolicy, false);
            // Iterator index 66. Boolean; "PLAB" sorts before "TLAB".
            case "ResizePLAB":
                return OptionDescriptor.create(
                        "ResizePLAB",
                        OptionType.Expert,
                        Boolean.class,
                        "Dynamically resize (survivor space) promotion LAB's",
                        G1Options.class, "ResizePLAB", G1Options.ResizePLAB, false);
            // Iterator index 67. Boolean.
            case "ResizeTLAB":
                return OptionDescriptor.create(
                        "ResizeTLAB",
                        OptionType.Expert,
                        Boolean.class,
                        "Dynamically resize TLAB size for threads",
                        G1Options.class, "ResizeTLAB", G1Options.ResizeTLAB, false);
            // Iterator index 68. Long, a rate expressed per megabyte of free heap.
            case "SoftRefLRUPolicyMSPerMB":
                return OptionDescriptor.create(
                        "SoftRefLRUPolicyMSPerMB",
                        OptionType.Expert,
                        Long.class,
                        "Number of milliseconds per MB of free space in the heap.",
                        G1Options.class, "SoftRefLRUPolicyMSPerMB", G1Options.SoftRefLRUPolicyMSPerMB, false);
            // Iterator index 69. Long ratio of eden to survivor size.
            case "SurvivorRatio":
                return OptionDescriptor.create(
                        "SurvivorRatio",
                        OptionType.Expert,
                        Long.class,
                        "Ratio of eden/survivor space size",
                        G1Options.class, "SurvivorRatio", G1Options.SurvivorRatio, false);
            // Iterator index 70. Integer weight; TLAB names come before TargetPLABWastePct because
            // uppercase L sorts before lowercase a.
            case "TLABAllocationWeight":
                return OptionDescriptor.create(
                        "TLABAllocationWeight",
                        OptionType.Expert,
                        Integer.class,
                        "Allocation averaging weight",
                        G1Options.class, "TLABAllocationWeight", G1Options.TLABAllocationWeight, false);
            // Iterator index 71. Long fraction setting.
            case "TLABRefillWasteFraction":
                return OptionDescriptor.create(
                        "TLABRefillWasteFraction",
                        OptionType.Expert,
                        Long.class,
                        "Maximum TLAB waste at a refill (internal fragmentation)",
                        G1Options.class, "TLABRefillWasteFraction", G1Options.TLABRefillWasteFraction, false);
            // Iterator index 72. Long bytes, with zero meaning ergonomic sizing according to the
            // help text.
            case "TLABSize":
                return OptionDescriptor.create(
                        "TLABSize",
                        OptionType.Expert,
                        Long.class,
                        "Starting TLAB size (in bytes); zero means set ergonomically",
                        G1Options.class, "TLABSize", G1Options.TLABSize, false);
            // Iterator index 73. Long.
            case "TLABWasteIncrement":
                return OptionDescriptor.create(
                        "TLABWasteIncrement",
                        OptionType.Expert,
                        Long.class,
                        "Increment allowed waste at slow allocation",
                        G1Options.class, "TLABWasteIncrement", G1Options.TLABWasteIncrement, false);
            // Iterator index 74. Integer percentage of Eden; "Increment" sorts before "Target".
            case "TLABWasteTargetPercent":
                return OptionDescriptor.create(
                        "TLABWasteTargetPercent",
                        OptionType.Expert,
                        Integer.class,
                        "Percentage of Eden that can be wasted",
                        G1Options.class, "TLABWasteTargetPercent", G1Options.TLABWasteTargetPercent, false);
            // Iterator index 75. Integer percentage.
            case "TargetPLABWastePct":
                return OptionDescriptor.create(
                        "TargetPLABWastePct",
                        OptionType.Expert,
                        Integer.class,
                        "Target wasted space in last buffer as percent of overall allocation",
                        G1Options.class, "TargetPLABWastePct", G1Options.TargetPLABWastePct, false);
            // Iterator index 76. Long-typed, although the help text describes a percentage.
            case "TargetSurvivorRatio":
                return OptionDescriptor.create(
                        "TargetSurvivorRatio",
                        OptionType.Expert,
                        Long.class,
                        "Desired percentage of survivor space used after scavenge",
                        G1Options.class, "TargetSurvivorRatio", G1Options.TargetSurvivorRatio, false);
            // Iterator index 77. Boolean; its help text bounds the dynamic thread count by
            // ParallelGCThreads at index 58.
            case "UseDynamicNumberOfGCThreads":
                return OptionDescriptor.create(
                        "UseDynamicNumberOfGCThreads",
                        OptionType.Expert,
                        Boolean.class,
                        "Dynamically choose the number of threads up to a maximum of ParallelGCThreads parallel collectors will use for garbage collection work",
                        G1Options.class, "UseDynamicNumberOfGCThreads", G1Options.UseDynamicNumberOfGCThreads, false);
            // Iterator index 78. Boolean; "UseDynamic" sorts before "UseTLAB" because D precedes
            // T.
            case "UseTLAB":
                return OptionDescriptor.create(
                        "UseTLAB",
                        OptionType.Expert,
                        Boolean.class,
                        "Use thread-local object allocation",
                        G1Options.class, "UseTLAB", G1Options.UseTLAB, false);
            // Iterator index 79, in the Debug category like the four Verify entries after it.
            case "VerifyAfterGC":
                return OptionDescriptor.create(
                        "VerifyAfterGC",
                        OptionType.Debug,
                        Boolean.class,
                        "Verify memory system after GC",
                        G1Options.class, "VerifyAfterGC", G1Options.VerifyAfterGC, false);
            // Iterator index 80. Boolean, Debug; "After" precedes "Before" only by spelling, not
            // by when the check runs.
            case "VerifyBeforeGC":
                return OptionDescriptor.create(
                        "VerifyBeforeGC",
                        OptionType.Debug,
                        Boolean.class,
                        "Verify memory system before GC",
                        G1Options.class, "VerifyBeforeGC", G1Options.VerifyBeforeGC, false);
            // Iterator index 81. Boolean, Debug.
            case "VerifyDuringGC":
                return OptionDescriptor.create(
                        "VerifyDuringGC",
                        OptionType.Debug,
                        Boolean.class,
                        "Verify memory system during GC (between phases)",
                        G1Options.class, "VerifyDuringGC", G1Options.VerifyDuringGC, false);
            // Iterator index 82. The only Long among the Debug options; it holds a GC invocation
            // count.
            case "VerifyGCStartAt":
                return OptionDescriptor.create(
                        "VerifyGCStartAt",
                        OptionType.Debug,
                        Long.class,
                        "GC invoke count where +VerifyHeap kicks in",
                        G1Options.class, "VerifyGCStartAt", G1Options.VerifyGCStartAt, false);
            // Iterator index 83. Boolean, and the last of the six Debug entries.
            case "VerifyRememberedSets":
                return OptionDescriptor.create(
                        "VerifyRememberedSets",
                        OptionType.Debug,
                        Boolean.class,
                        "Verify GC remembered sets",
                        G1Options.class, "VerifyRememberedSets", G1Options.VerifyRememberedSets, false);
            // Iterator index 84. Long in HeapWords, the young counterpart of OldPLABSize at index
            // 53.
            case "YoungPLABSize":
                return OptionDescriptor.create(
                        "YoungPLABSize",
                        OptionType.Expert,
                        Long.class,
                        "Size of young gen promotion LAB's (in HeapWords)",
                        G1Options.class, "YoungPLABSize", G1Options.YoungPLABSize, false);
            // Iterator index 85, the final case, matching the iterator's last valid index.
            case "ZeroTLAB":
                return OptionDescriptor.create(
                        "ZeroTLAB",
                        OptionType.Expert,
                        Boolean.class,
                        "Zero out the newly created TLAB",
                        G1Options.class, "ZeroTLAB", G1Options.ZeroTLAB, false);
        }
        // Reached only when no case matches, including the empty string and names that differ from
        // a case only in letter case, so callers see null for any unknown option.
        return null;
    }

    /**
     * Returns a new cursor on each call, starting at index 0, so several enumerations can run at
     * once without disturbing each other. Each step delegates to get with a literal name, so a
     * name in the iterator switch that is absent from get would make next return null instead of
     * failing.
     */
    @Override
    public Iterator<OptionDescriptor> iterator() {
        // The anonymous class is an inner class, so it holds a reference to the enclosing
        // G1OptionDescriptors and reaches get through G1OptionDescriptors.this.
        return new Iterator<OptionDescriptor>() {
            // Position of the next descriptor to return. It is advanced only inside
            // nextDescriptor, never in hasNext, so hasNext can be called repeatedly without
            // skipping entries.
            int index = 0;

            // 86 is the number of options handled by get
            @Override
            public boolean hasNext() {
                // Compares against a fixed bound rather than counting the switch cases, so the
                // bound must stay equal to the highest case label plus one. With cases 0 to 85,
                // index 85 gives true and index 86 gives false.
                return index < 86;
            }

            // Reads the index and increments it in one expression, so the first call selects case
            // 0 and leaves index at 1. The increment happens before a case is chosen, even when
            // the default branch throws, so a call past the end pushes index beyond 86 while
            // hasNext stays false.
            public OptionDescriptor nextDescriptor() {
                // The cases repeat get's names in the same order, so enumeration yields
                // descriptors in String.compareTo order, from AlwaysPreTouch to ZeroTLAB.
                switch (index++) {
                    // Each case forwards to get instead of calling OptionDescriptor.create itself,
                    // so every descriptor's contents are defined in one place.
                    case 0:
                        return G1OptionDescriptors.this.get("AlwaysPreTouch");
                    case 1:
                        return G1OptionDescriptors.this.get("ConcGCThreads");
                    case 2:
                        return G1OptionDescriptors.this.get("ErgoHeapSizeLimit");
                    case 3:
                        return G1OptionDescriptors.this.get("ExplicitGCInvokesConcurrent");
                    case 4:
                        return G1OptionDescriptors.this.get("G1ConcMarkStepDurationMillis");
                    case 5:
                        return G1OptionDescriptors.this.get("G1ConcRSHotCardLimit");
                    case 6:
                        return G1OptionDescriptors.this.get("G1ConcRSLogCacheSize");
                    case 7:
                        return G1OptionDescriptors.this.get("G1ConcRefinementGreenZone");
                    case 8:
                        return G1OptionDescriptors.this.get("G1ConcRefinementRedZone");
                    case 9:
                        return G1OptionDescriptors.this.get("G1ConcRefinementServiceIntervalMillis");
                    case 10:
                        return G1OptionDescriptors.this.get("G1ConcRefinementThreads");
                    case 11:
                        return G1OptionDescriptors.this.get("G1ConcRefinementThresholdStep");
                    case 12:
                        return G1OptionDescriptors.this.get("G1ConcRefinementYellowZone");
                    case 13:
                        return G1OptionDescriptors.this.get("G1ConfidencePercent");
                    case 14:
                        return G1OptionDescriptors.this.get("G1DebugLevel");
                    case 15:
                        return G1OptionDescriptors.this.get("G1HeapRegionSize");
                    case 16:
                        return G1OptionDescriptors.this.get("G1HeapWastePercent");
                    case 17:
                        return G1OptionDescriptors.this.get("G1MixedGCCountTarget");
                    case 18:
                        return G1OptionDescriptors.this.get("G1PeriodicGCInterval");
                    case 19:
                        return G1OptionDescriptors.this.get("G1PeriodicGCInvokesConcurrent");
                    case 20:
                        return G1OptionDescriptors.this.get("G1PeriodicGCSystemLoadThreshold");
                    case 21:
                        return G1OptionDescriptors.this.get("G1RSetRegionEntries");
                    case 22:
                        return G1OptionDescriptors.this.get("G1RSetSparseRegionEntries");
                    case 23:
                        return G1OptionDescriptors.this.get("G1RSetUpdatingPauseTimePercent");
                    case 24:
                        return G1OptionDescriptors.this.get("G1RefProcDrainInterval");
                    case 25:
                        return G1OptionDescriptors.this.get("G1ReservePercent");
                    case 26:
                        return G1OptionDescriptors.this.get("G1SATBBufferEnqueueingThresholdPercent");
                    case 27:
                        return G1OptionDescriptors.this.get("G1SATBBufferSize");
                    case 28:
                        return G1OptionDescriptors.this.get("G1UpdateBufferSize");
                    case 29:
                        return G1OptionDescriptors.this.get("G1UseAdaptiveConcRefinement");
                    case 30:
                        return G1OptionDescriptors.this.get("G1UseAdaptiveIHOP");
                    case 31:
                        return G1OptionDescriptors.this.get("G1VerifyBitmaps");
                    case 32:
                        return G1OptionDescriptors.this.get("G1VerifyHeapRegionCodeRoots");
                    case 33:
                        return G1OptionDescriptors.this.get("G1VerifyRSetsDuringFullGC");
                    // From this index on the names begin with GC, because G1 names sort first when
                    // the digit 1 is compared with the letter C.
                    case 34:
                        return G1OptionDescriptors.this.get("GCDrainStackTargetSize");
                    case 35:
                        return G1OptionDescriptors.this.get("GCPauseIntervalMillis");
                    case 36:
                        return G1OptionDescriptors.this.get("GCTimeRatio");
                    case 37:
                        return G1OptionDescriptors.this.get("HeapSizePerGCThread");
                    case 38:
                        return G1OptionDescriptors.this.get("InitialHeapSize");
                    case 39:
                        return G1OptionDescriptors.this.get("InitialRAMPercentage");
                    case 40:
                        return G1OptionDescriptors.this.get("InitiatingHeapOccupancyPercent");
                    case 41:
                        return G1OptionDescriptors.this.get("MarkStackSize");
                    case 42:
                        return G1OptionDescriptors.this.get("MarkStackSizeMax");
                    case 43:
                        return G1OptionDescriptors.this.get("MaxGCPauseMillis");
                    case 44:
                        return G1OptionDescriptors.this.get("MaxRAM");
                    case 45:
                        return G1OptionDescriptors.this.get("MaxRAMPercentage");
                    case 46:
                        return G1OptionDescriptors.this.get("MaxTenuringThreshold");
                    case 47:
                        return G1OptionDescriptors.this.get("MinHeapDeltaBytes");
                    case 48:
                        return G1OptionDescriptors.this.get("MinHeapFreeRatio");
                    case 49:
                        return G1OptionDescriptors.this.get("MinRAMPercentage");
                    case 50:
                        return G1OptionDescriptors.this.get("MinTLABSize");
                    case 51:
                        return G1OptionDescriptors.this.get("NewRatio");
                    case 52:
                        return G1OptionDescriptors.this.get("NewSize");
                    case 53:
                        return G1OptionDescriptors.this.get("OldPLABSize");
                    case 54:
                        return G1OptionDescriptors.this.get("OldSize");
                    case 55:
                        return G1OptionDescriptors.this.get("PLABWeight");
                    case 56:
                        return G1OptionDescriptors.this.get("ParGCArrayScanChunk");
                    case 57:
                        return G1OptionDescriptors.this.get("ParallelGCBufferWastePct");
                    case 58:
                        return G1OptionDescriptors.this.get("ParallelGCThreads");
                    case 59:
                        return G1OptionDescriptors.this.get("ParallelRefProcBalancingEnabled");
                    case 60:
                        return G1OptionDescriptors.this.get("ParallelRefProcEnabled");
                    case 61:
                        return G1OptionDescriptors.this.get("PreTouchParallelChunkSize");
                    case 62:
                        return G1OptionDescriptors.this.get("PrefetchCopyIntervalInBytes");
                    case 63:
                        return G1OptionDescriptors.this.get("PrefetchScanIntervalInBytes");
                    case 64:
                        return G1OptionDescriptors.this.get("QueuedAllocationWarningCount");
                    case 65:
                        return G1OptionDescriptors.this.get("RefDiscoveryPolicy");
                    case 66:
                        return G1OptionDescriptors.this.get("ResizePLAB");
                    case 67:
                        return G1OptionDescriptors.this.get("ResizeTLAB");
                    case 68:
                        return G1OptionDescriptors.this.get("SoftRefLRUPolicyMSPerMB");
                    case 69:
                        return G1OptionDescriptors.this.get("SurvivorRatio");
                    case 70:
                        return G1OptionDescriptors.this.get("TLABAllocationWeight");
                    case 71:
                        return G1OptionDescriptors.this.get("TLABRefillWasteFraction");
                    case 72:
                        return G1OptionDescriptors.this.get("TLABSize");
                    case 73:
                        return G1OptionDescriptors.this.get("TLABWasteIncrement");
                    case 74:
                        return G1OptionDescriptors.this.get("TLABWasteTargetPercent");
                    case 75:
                        return G1OptionDescriptors.this.get("TargetPLABWastePct");
                    case 76:
                        return G1OptionDescriptors.this.get("TargetSurvivorRatio");
                    case 77:
                        return G1OptionDescriptors.this.get("UseDynamicNumberOfGCThreads");
                    case 78:
                        return G1OptionDescriptors.this.get("UseTLAB");
                    case 79:
                        return G1OptionDescriptors.this.get("VerifyAfterGC");
                    case 80:
                        return G1OptionDescriptors.this.get("VerifyBeforeGC");
                    case 81:
                        return G1OptionDescriptors.this.get("VerifyDuringGC");
                    case 82:
                        return G1OptionDescriptors.this.get("VerifyGCStartAt");
                    case 83:
                        return G1OptionDescriptors.this.get("VerifyRememberedSets");
                    case 84:
                        return G1OptionDescriptors.this.get("YoungPLABSize");
                    // Last valid index; after this call index equals 86 and hasNext turns false.
                    case 85:
                        return G1OptionDescriptors.this.get("ZeroTLAB");
                    // Reached when next is called with index at 86 or more, which happens only
                    // after all 86 descriptors have been returned.
                    default:
                        // Follows the java.util.Iterator contract for next on an exhausted
                        // iterator; no element is returned, and index has already moved on.
                        throw new NoSuchElementException();
                }
            }

            // remove is not overridden, so the java.util.Iterator default applies and throws
            // UnsupportedOperationException; the option list cannot be changed through this
            // cursor.
            @Override
            public OptionDescriptor next() {
                // Delegates to nextDescriptor without checking hasNext, so a caller that skips
                // hasNext gets NoSuchElementException from the default branch rather than a null.
                return nextDescriptor();
            }
        };
    }
}
