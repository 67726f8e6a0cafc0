/*
 * Maps each G1 garbage collector option name to a Graal OptionDescriptor and lists every such
 * descriptor in a fixed order. get(String) is the only place where descriptor data lives: a string
 * switch hands the name, category, value class, help text, declaring class, field name and the
 * matching static field of G1Options to OptionDescriptor.create. The iterator returned by
 * iterator() has no table of its own. It walks an index from 0 to 83 and asks get for the name
 * stored at that index, so both switches and the bound of 84 must change together. No state is
 * kept between get calls.
 */
package com.oracle.svm.enterprise.gc.g1;

import java.util.Iterator;
import java.util.NoSuchElementException;

import jdk.graal.compiler.options.OptionDescriptor;
import jdk.graal.compiler.options.OptionDescriptors;
import jdk.graal.compiler.options.OptionType;

/**
 * Has no fields, so the result of get depends only on the name passed in. The class meets the
 * OptionDescriptors contract with two views of the same 84 entries: keyed lookup through get and
 * ordered traversal through iterator.
 */
public class G1OptionDescriptors implements OptionDescriptors {

    /**
     * Finds the descriptor for an exact option name, or returns null when no case matches. Each
     * matching case calls OptionDescriptor.create again and this class caches nothing, so looking
     * up the same name twice makes two create calls. A null argument throws NullPointerException
     * from the string switch before any case is tested.
     */
    @Override
    public OptionDescriptor get(String value) {

        // The string switch compares with String.equals, so matching is exact and case-sensitive:
        // "alwayspretouch" falls through to the final null. The cases are in ascending ASCII order
        // of their names, with uppercase sorting before lowercase. That is why
        // G1ConcRSHotCardLimit comes before G1ConcRefinementGreenZone and PLABWeight comes before
        // ParGCArrayScanChunk. The iterator below lists the names in this same order.
        switch (value) {
            // G1 GC options
            case "AlwaysPreTouch":
                // Every case follows this argument layout: the option name, its category, its
                // value class, the help text, G1Options.class, the field name again, and the
                // G1Options static field with that name, followed by false and an empty string.
                // Only the category, value class and help text differ between entries.
                // AlwaysPreTouch is Boolean and sits at iterator index 0.
                // PreTouchParallelChunkSize, at index 59, describes the per-thread chunking for
                // the same pre-touch work.
                return OptionDescriptor.create(
                        "AlwaysPreTouch",
                        OptionType.Expert,
                        Boolean.class,
                        "Force all freshly committed pages to be pre-touched. G1 GC only.",
                        G1Options.class,
                        "AlwaysPreTouch",
                        G1Options.AlwaysPreTouch,
                        false,
                        "");
            // Integer thread count at iterator index 1. ParallelGCThreads at index 56 is the other
            // Integer thread count in this table; the two describe concurrent and parallel workers
            // separately.
            case "ConcGCThreads":
                return OptionDescriptor.create(
                        "ConcGCThreads",
                        OptionType.Expert,
                        Integer.class,
                        "Number of concurrent GC threads G1 will use.",
                        G1Options.class,
                        "ConcGCThreads",
                        G1Options.ConcGCThreads,
                        false,
                        "");
            // Long byte count at index 2. Its help text derives the zero case from two other
            // entries, MaxRAM (index 42) and MaxRAMPercentage (index 43). For example, with MaxRAM
            // of 8 GiB and MaxRAMPercentage of 25.0, MaxRAM * MaxRAMPercentage / 100 gives 2 GiB.
            case "ErgoHeapSizeLimit":
                return OptionDescriptor.create(
                        "ErgoHeapSizeLimit",
                        OptionType.Expert,
                        Long.class,
                        "Maximum ergonomically set heap size (in bytes); zero means use MaxRAM * MaxRAMPercentage / 100. G1 GC only.",
                        G1Options.class,
                        "ErgoHeapSizeLimit",
                        G1Options.ErgoHeapSizeLimit,
                        false,
                        "");
            // Boolean at index 3. It decides the kind of collection for explicit requests, while
            // G1PeriodicGCInvokesConcurrent at index 19 makes the same choice for periodic
            // collections.
            case "ExplicitGCInvokesConcurrent":
                return OptionDescriptor.create(
                        "ExplicitGCInvokesConcurrent",
                        OptionType.Expert,
                        Boolean.class,
                        "A System.gc() request invokes a concurrent collection. G1 GC only.",
                        G1Options.class,
                        "ExplicitGCInvokesConcurrent",
                        G1Options.ExplicitGCInvokesConcurrent,
                        false,
                        "");
            // One of five Double-valued entries. The others are G1PeriodicGCSystemLoadThreshold,
            // InitialRAMPercentage, MaxRAMPercentage and MinRAMPercentage. A Double lets the step
            // target be fractional, such as 2.5 ms. Iterator index 4.
            case "G1ConcMarkStepDurationMillis":
                return OptionDescriptor.create(
                        "G1ConcMarkStepDurationMillis",
                        OptionType.Expert,
                        Double.class,
                        "Target duration of individual concurrent marking steps in milliseconds.",
                        G1Options.class,
                        "G1ConcMarkStepDurationMillis",
                        G1Options.G1ConcMarkStepDurationMillis,
                        false,
                        "");
            // Long at index 5. Per the help text the comparison is inclusive, so with a limit of 4
            // a card counted exactly 4 times is already hot.
            case "G1ConcRSHotCardLimit":
                return OptionDescriptor.create(
                        "G1ConcRSHotCardLimit",
                        OptionType.Expert,
                        Long.class,
                        "The threshold that defines (>=) a hot card.",
                        G1Options.class,
                        "G1ConcRSHotCardLimit",
                        G1Options.G1ConcRSHotCardLimit,
                        false,
                        "");
            // Long at index 6, holding an exponent rather than a length. A value of 10 describes a
            // cache of 2^10 = 1024 entries, and 11 doubles that to 2048.
            case "G1ConcRSLogCacheSize":
                return OptionDescriptor.create(
                        "G1ConcRSLogCacheSize",
                        OptionType.Expert,
                        Long.class,
                        "Log base 2 of the length of conc RS hot-card cache.",
                        G1Options.class,
                        "G1ConcRSLogCacheSize",
                        G1Options.G1ConcRSLogCacheSize,
                        false,
                        "");
            // Long buffer count at index 7. It is the first of three zone entries: green here, red
            // at index 8 and yellow at index 12. The Boolean G1UseAdaptiveConcRefinement at index
            // 27 covers all three. The zones are not adjacent in the table because the order is
            // alphabetical.
            case "G1ConcRefinementGreenZone":
                return OptionDescriptor.create(
                        "G1ConcRefinementGreenZone",
                        OptionType.Expert,
                        Long.class,
                        "The number of update buffers that are left in the queue by the concurrent processing threads. Will be selected ergonomically by default.",
                        G1Options.class,
                        "G1ConcRefinementGreenZone",
                        G1Options.G1ConcRefinementGreenZone,
                        false,
                        "");
            // Long buffer count at index 8. Past this count, per the help text, mutator threads
            // process new buffers themselves instead of enqueueing them. Expert category, like the
            // other zone entries.
            case "G1ConcRefinementRedZone":
                return OptionDescriptor.create(
                        "G1ConcRefinementRedZone",
                        OptionType.Expert,
                        Long.class,
                        "Maximum number of enqueued update buffers before mutator threads start processing new ones instead of enqueueing them. Will be selected ergonomically by default.",
                        G1Options.class,
                        "G1ConcRefinementRedZone",
                        G1Options.G1ConcRefinementRedZone,
                        false,
                        "");
            // Long milliseconds at index 9. Unlike G1PeriodicGCInterval, its help text gives zero
            // no special meaning.
            case "G1ConcRefinementServiceIntervalMillis":
                return OptionDescriptor.create(
                        "G1ConcRefinementServiceIntervalMillis",
                        OptionType.Expert,
                        Long.class,
                        "The last concurrent refinement thread wakes up every specified number of milliseconds to do miscellaneous work.",
                        G1Options.class,
                        "G1ConcRefinementServiceIntervalMillis",
                        G1Options.G1ConcRefinementServiceIntervalMillis,
                        false,
                        "");
            // Integer at index 10, the only concurrent-refinement entry typed Integer; the other
            // refinement entries are Long.
            case "G1ConcRefinementThreads":
                return OptionDescriptor.create(
                        "G1ConcRefinementThreads",
                        OptionType.Expert,
                        Integer.class,
                        "The number of parallel remembered set update threads. Will be set ergonomically by default.",
                        G1Options.class,
                        "G1ConcRefinementThreads",
                        G1Options.G1ConcRefinementThreads,
                        false,
                        "");
            // Long at index 11. The help text makes the configured number only a lower bound: a
            // value of 4 means the step actually chosen is 4 or larger.
            case "G1ConcRefinementThresholdStep":
                return OptionDescriptor.create(
                        "G1ConcRefinementThresholdStep",
                        OptionType.Expert,
                        Long.class,
                        "Each time the remembered set update queue increases by this amount activate the next refinement thread if available. The actual step size will be selected ergonomically by default, with this value used to determine a lower bound.",
                        G1Options.class,
                        "G1ConcRefinementThresholdStep",
                        G1Options.G1ConcRefinementThresholdStep,
                        false,
                        "");
            // Long at index 12. The yellow zone comes after ThresholdStep rather than between the
            // green and red zones, because "Yellow" sorts after "Threads" and "ThresholdStep".
            case "G1ConcRefinementYellowZone":
                return OptionDescriptor.create(
                        "G1ConcRefinementYellowZone",
                        OptionType.Expert,
                        Long.class,
                        "Number of enqueued update buffers that will trigger concurrent processing. Will be selected ergonomically by default.",
                        G1Options.class,
                        "G1ConcRefinementYellowZone",
                        G1Options.G1ConcRefinementYellowZone,
                        false,
                        "");
            // Integer percentage at index 13, used for MMU and pause prediction confidence per its
            // help text.
            case "G1ConfidencePercent":
                return OptionDescriptor.create(
                        "G1ConfidencePercent",
                        OptionType.Expert,
                        Integer.class,
                        "Confidence level for MMU/pause predictions.",
                        G1Options.class,
                        "G1ConfidencePercent",
                        G1Options.G1ConfidencePercent,
                        false,
                        "");
            // The only String-valued entry, and one of six in the Debug category. Its help text
            // names product, fastdebug and debug as the levels. Iterator index 14.
            case "G1DebugLevel":
                return OptionDescriptor.create(
                        "G1DebugLevel",
                        OptionType.Debug,
                        String.class,
                        "Specifies the debug level of the linked G1 GC [product, fastdebug, or debug]",
                        G1Options.class,
                        "G1DebugLevel",
                        G1Options.G1DebugLevel,
                        false,
                        "");
            // The only entry in the User category; every other entry is Expert or Debug. The value
            // is an Integer number of bytes. The largest listed size, 512M, is 536,870,912 bytes
            // and stays below Integer.MAX_VALUE (2,147,483,647). The smallest, 1M, is 1,048,576.
            // Index 15.
            case "G1HeapRegionSize":
                return OptionDescriptor.create(
                        "G1HeapRegionSize",
                        OptionType.User,
                        Integer.class,
                        "Size of the G1 regions in bytes. Supported values are 1, 2, 4, 8, 16, 32, 64, 128, 256, or 512M.",
                        G1Options.class,
                        "G1HeapRegionSize",
                        G1Options.G1HeapRegionSize,
                        false,
                        "");
            // Integer percentage at index 16. With a value of 5 on a 1 GiB heap, about 53,687,091
            // bytes (roughly 51 MiB) may stay uncollected under the help text's definition.
            case "G1HeapWastePercent":
                return OptionDescriptor.create(
                        "G1HeapWastePercent",
                        OptionType.Expert,
                        Integer.class,
                        "Amount of space, expressed as a percentage of the heap size, that G1 is willing not to collect to avoid expensive GCs.",
                        G1Options.class,
                        "G1HeapWastePercent",
                        G1Options.G1HeapWastePercent,
                        false,
                        "");
            // Long count at index 17 for the number of mixed collections aimed for after one
            // marking cycle.
            case "G1MixedGCCountTarget":
                return OptionDescriptor.create(
                        "G1MixedGCCountTarget",
                        OptionType.Expert,
                        Long.class,
                        "The target number of mixed GCs after a marking cycle.",
                        G1Options.class,
                        "G1MixedGCCountTarget",
                        G1Options.G1MixedGCCountTarget,
                        false,
                        "");
            // Long milliseconds at index 18. Zero turns periodic collection off. A value of 60000
            // waits one minute after the previous collection. The next two entries set how a
            // periodic collection runs and when load cancels it.
            case "G1PeriodicGCInterval":
                return OptionDescriptor.create(
                        "G1PeriodicGCInterval",
                        OptionType.Expert,
                        Long.class,
                        "Number of milliseconds after a previous GC to wait before triggering a periodic gc. A value of zero disables periodically enforced gc cycles.",
                        G1Options.class,
                        "G1PeriodicGCInterval",
                        G1Options.G1PeriodicGCInterval,
                        false,
                        "");
            // Boolean at index 19. True asks for a concurrent cycle. False selects a
            // stop-the-world full collection for each periodic trigger.
            case "G1PeriodicGCInvokesConcurrent":
                return OptionDescriptor.create(
                        "G1PeriodicGCInvokesConcurrent",
                        OptionType.Expert,
                        Boolean.class,
                        "Determines the kind of periodic GC. Set to true to have G1 perform a concurrent GC as periodic GC, otherwise use a STW Full GC.",
                        G1Options.class,
                        "G1PeriodicGCInvokesConcurrent",
                        G1Options.G1PeriodicGCInvokesConcurrent,
                        false,
                        "");
            // Double at index 20, compared against the one-minute load average. The help text is
            // two literals joined with +. The second literal starts with a space so the sentences
            // do not run together, and the compiler folds the pair into one constant.
            case "G1PeriodicGCSystemLoadThreshold":
                return OptionDescriptor.create(
                        "G1PeriodicGCSystemLoadThreshold",
                        OptionType.Expert,
                        Double.class,
                        "Maximum recent system wide load as returned by the 1m value of getloadavg() at which G1 triggers a periodic GC." +
                        " A load above this value cancels a given periodic GC. A value of zero disables this check.",
                        G1Options.class,
                        "G1PeriodicGCSystemLoadThreshold",
                        G1Options.G1PeriodicGCSystemLoadThreshold,
                        false,
                        "");
            // Integer percentage at index 21. For example, 10 percent of a 200 ms pause allows 20
            // ms for processing update buffers.
            case "G1RSetUpdatingPauseTimePercent":
                return OptionDescriptor.create(
                        "G1RSetUpdatingPauseTimePercent",
                        OptionType.Expert,
                        Integer.class,
                        "A target percentage of time that is allowed to be spend on processing remembered set update buffers during the collection pause.",
                        G1Options.class,
                        "G1RSetUpdatingPauseTimePercent",
                        G1Options.G1RSetUpdatingPauseTimePercent,
                        false,
                        "");
            // Integer count at index 22: the number of discovered references handled before the
            // marking work queues are drained.
            case "G1RefProcDrainInterval":
                return OptionDescriptor.create(
                        "G1RefProcDrainInterval",
                        OptionType.Expert,
                        Integer.class,
                        "The number of discovered reference objects to process before draining concurrent marking work queues.",
                        G1Options.class,
                        "G1RefProcDrainInterval",
                        G1Options.G1RefProcDrainInterval,
                        false,
                        "");
            // Integer percentage at index 23 that sets the minimum heap reserve against promotion
            // failure.
            case "G1ReservePercent":
                return OptionDescriptor.create(
                        "G1ReservePercent",
                        OptionType.Expert,
                        Integer.class,
                        "It determines the minimum reserve we should have in the heap to minimize the probability of promotion failure.",
                        G1Options.class,
                        "G1ReservePercent",
                        G1Options.G1ReservePercent,
                        false,
                        "");
            // Integer percentage at index 24. The help text is three literals, each after the
            // first starting with a space. Zero turns the filtering off. With 60, a filtered
            // buffer keeping more than 60 percent of its entries is enqueued.
            case "G1SATBBufferEnqueueingThresholdPercent":
                return OptionDescriptor.create(
                        "G1SATBBufferEnqueueingThresholdPercent",
                        OptionType.Expert,
                        Integer.class,
                        "Before enqueueing them, each mutator thread tries to do some filtering on the SATB buffers it generates." +
                        " If post-filtering the percentage of retained entries is over this threshold the buffer will be enqueued for processing." +
                        " A value of 0 specifies that mutator threads should not do such filtering.",
                        G1Options.class,
                        "G1SATBBufferEnqueueingThresholdPercent",
                        G1Options.G1SATBBufferEnqueueingThresholdPercent,
                        false,
                        "");
            // Long entry count at index 25 for one SATB log buffer. Its unit is entries, not
            // bytes.
            case "G1SATBBufferSize":
                return OptionDescriptor.create(
                        "G1SATBBufferSize",
                        OptionType.Expert,
                        Long.class,
                        "Number of entries in an SATB log buffer.",
                        G1Options.class,
                        "G1SATBBufferSize",
                        G1Options.G1SATBBufferSize,
                        false,
                        "");
            // Long at index 26. The help text gives no unit for the buffer size.
            case "G1UpdateBufferSize":
                return OptionDescriptor.create(
                        "G1UpdateBufferSize",
                        OptionType.Expert,
                        Long.class,
                        "Size of an update buffer.",
                        G1Options.class,
                        "G1UpdateBufferSize",
                        G1Options.G1UpdateBufferSize,
                        false,
                        "");
            // Boolean at index 27. Per the help text, it makes the green, yellow and red zones at
            // indices 7, 12 and 8 adaptive.
            case "G1UseAdaptiveConcRefinement":
                return OptionDescriptor.create(
                        "G1UseAdaptiveConcRefinement",
                        OptionType.Expert,
                        Boolean.class,
                        "Select green, yellow and red zones adaptively to meet the the pause requirements.",
                        G1Options.class,
                        "G1UseAdaptiveConcRefinement",
                        G1Options.G1UseAdaptiveConcRefinement,
                        false,
                        "");
            // Boolean at index 28. It starts from InitiatingHeapOccupancyPercent at index 38 and
            // adjusts from there. The help text is two literals, the second starting with a space.
            case "G1UseAdaptiveIHOP":
                return OptionDescriptor.create(
                        "G1UseAdaptiveIHOP",
                        OptionType.Expert,
                        Boolean.class,
                        "Adaptively adjust the initiating heap occupancy from the initial value of InitiatingHeapOccupancyPercent. The policy" +
                        " attempts to start marking in time based on application behavior.",
                        G1Options.class,
                        "G1UseAdaptiveIHOP",
                        G1Options.G1UseAdaptiveIHOP,
                        false,
                        "");
            // Boolean at index 29 in the Expert category, even though it verifies; the
            // VerifyBeforeGC family near the end is in the Debug category.
            case "G1VerifyHeapRegionCodeRoots":
                return OptionDescriptor.create(
                        "G1VerifyHeapRegionCodeRoots",
                        OptionType.Expert,
                        Boolean.class,
                        "Verify the code root lists attached to each heap region.",
                        G1Options.class,
                        "G1VerifyHeapRegionCodeRoots",
                        G1Options.G1VerifyHeapRegionCodeRoots,
                        false,
                        "");
            // Boolean at index 30, Expert. It only has effect when the heap is verified during a
            // full collection, per its help text. VerifyRememberedSets at index 81 is the
            // Debug-category remembered-set check.
            case "G1VerifyRSetsDuringFullGC":
                return OptionDescriptor.create(
                        "G1VerifyRSetsDuringFullGC",
                        OptionType.Expert,
                        Boolean.class,
                        "If true, perform verification of each heap region's remembered set when verifying the heap during a full GC.",
                        G1Options.class,
                        "G1VerifyRSetsDuringFullGC",
                        G1Options.G1VerifyRSetsDuringFullGC,
                        false,
                        "");
            // Integer byte count at index 31 for one card table entry.
            case "GCCardSizeInBytes":
                return OptionDescriptor.create(
                        "GCCardSizeInBytes",
                        OptionType.Expert,
                        Integer.class,
                        "Card table entry size (in bytes) for the G1 GC.",
                        G1Options.class,
                        "GCCardSizeInBytes",
                        G1Options.GCCardSizeInBytes,
                        false,
                        "");
            // Long entry count at index 32 for the stack depth left during collection.
            case "GCDrainStackTargetSize":
                return OptionDescriptor.create(
                        "GCDrainStackTargetSize",
                        OptionType.Expert,
                        Long.class,
                        "Number of entries we will try to leave on the stack during gc. G1 GC only.",
                        G1Options.class,
                        "GCDrainStackTargetSize",
                        G1Options.GCDrainStackTargetSize,
                        false,
                        "");
            // Long milliseconds at index 33. This is the MMU time slice that MaxGCPauseMillis at
            // index 41 refers to: with 1000 here and 200 there, the help texts describe at most
            // 200 ms of collection per 1000 ms slice.
            case "GCPauseIntervalMillis":
                return OptionDescriptor.create(
                        "GCPauseIntervalMillis",
                        OptionType.Expert,
                        Long.class,
                        "Time slice for MMU specification. G1 GC only.",
                        G1Options.class,
                        "GCPauseIntervalMillis",
                        G1Options.GCPauseIntervalMillis,
                        false,
                        "");
            // Long at index 34. It holds an application-to-GC time ratio, not a percentage.
            case "GCTimeRatio":
                return OptionDescriptor.create(
                        "GCTimeRatio",
                        OptionType.Expert,
                        Long.class,
                        "Adaptive size policy application time to GC time ratio. G1 GC only.",
                        G1Options.class,
                        "GCTimeRatio",
                        G1Options.GCTimeRatio,
                        false,
                        "");
            // Long byte count at index 35. Per its help text it feeds the GC thread count,
            // alongside ParallelGCThreads and ConcGCThreads.
            case "HeapSizePerGCThread":
                return OptionDescriptor.create(
                        "HeapSizePerGCThread",
                        OptionType.Expert,
                        Long.class,
                        "Size of heap (bytes) per GC thread used in calculating the number of GC threads. G1 GC only.",
                        G1Options.class,
                        "HeapSizePerGCThread",
                        G1Options.HeapSizePerGCThread,
                        false,
                        "");
            // Long bytes at index 36. Zero leaves the initial size to ergonomics.
            // InitialRAMPercentage at index 37 is the percentage-based counterpart.
            case "InitialHeapSize":
                return OptionDescriptor.create(
                        "InitialHeapSize",
                        OptionType.Expert,
                        Long.class,
                        "Initial heap size (in bytes); zero means use ergonomics. G1 GC only.",
                        G1Options.class,
                        "InitialHeapSize",
                        G1Options.InitialHeapSize,
                        false,
                        "");
            // Double percentage at index 37. Being a Double, it can express sizes such as 1.5625
            // percent of real memory.
            case "InitialRAMPercentage":
                return OptionDescriptor.create(
                        "InitialRAMPercentage",
                        OptionType.Expert,
                        Double.class,
                        "Percentage of real memory used for initial heap size. G1 GC only.",
                        G1Options.class,
                        "InitialRAMPercentage",
                        G1Options.InitialRAMPercentage,
                        false,
                        "");
            // Integer percentage at index 38. The help text is five literals, each after the first
            // starting with a space. With a fixed threshold of 45 and 1000 MiB of old-generation
            // capacity, marking starts above 450 MiB. Zero marks as often as possible, and 100
            // disables concurrent marking.
            case "InitiatingHeapOccupancyPercent":
                return OptionDescriptor.create(
                        "InitiatingHeapOccupancyPercent",
                        OptionType.Expert,
                        Integer.class,
                        "The percent occupancy (IHOP) of the current old generation capacity above which a concurrent mark cycle will be" +
                        " initiated. Its value may change over time if adaptive IHOP is enabled, otherwise the value remains constant." +
                        " In the latter case a value of 0 will result as frequent as possible concurrent marking cycles. A value of 100" +
                        " disables concurrent marking. Fragmentation waste in the old generation is not considered free space in this" +
                        " calculation. G1 GC only.",
                        G1Options.class,
                        "InitiatingHeapOccupancyPercent",
                        G1Options.InitiatingHeapOccupancyPercent,
                        false,
                        "");
            // Long at index 39. MarkStackSizeMax, right after it at index 40, gives the upper
            // bound for the same stack.
            case "MarkStackSize":
                return OptionDescriptor.create(
                        "MarkStackSize",
                        OptionType.Expert,
                        Long.class,
                        "Size of marking stack. G1 GC only.",
                        G1Options.class,
                        "MarkStackSize",
                        G1Options.MarkStackSize,
                        false,
                        "");
            // Long at index 40; the ceiling paired with MarkStackSize.
            case "MarkStackSizeMax":
                return OptionDescriptor.create(
                        "MarkStackSizeMax",
                        OptionType.Expert,
                        Long.class,
                        "Maximum size of marking stack. G1 GC only.",
                        G1Options.class,
                        "MarkStackSizeMax",
                        G1Options.MarkStackSizeMax,
                        false,
                        "");
            // Long milliseconds at index 41. Its help text gives two readings: an adaptive pause
            // goal, or the maximum GC time within a GCPauseIntervalMillis slice.
            case "MaxGCPauseMillis":
                return OptionDescriptor.create(
                        "MaxGCPauseMillis",
                        OptionType.Expert,
                        Long.class,
                        "Adaptive size policy maximum GC pause time goal in millisecond, or the maximum GC time per MMU time slice. G1 GC only.",
                        G1Options.class,
                        "MaxGCPauseMillis",
                        G1Options.MaxGCPauseMillis,
                        false,
                        "");
            // Long byte count at index 42. It is one factor in the ErgoHeapSizeLimit formula;
            // MaxRAMPercentage at index 43 is the other.
            case "MaxRAM":
                return OptionDescriptor.create(
                        "MaxRAM",
                        OptionType.Expert,
                        Long.class,
                        "Real memory size (in bytes) used to set maximum heap size. G1 GC only.",
                        G1Options.class,
                        "MaxRAM",
                        G1Options.MaxRAM,
                        false,
                        "");
            // Double percentage at index 43. Applied to MaxRAM: 8 GiB at 50.0 percent gives a 4
            // GiB maximum heap.
            case "MaxRAMPercentage":
                return OptionDescriptor.create(
                        "MaxRAMPercentage",
                        OptionType.Expert,
                        Double.class,
                        "Maximum percentage of real memory used for maximum heap size. G1 GC only.",
                        G1Options.class,
                        "MaxRAMPercentage",
                        G1Options.MaxRAMPercentage,
                        false,
                        "");
            // Long at index 44. It caps the tenuring threshold.
            case "MaxTenuringThreshold":
                return OptionDescriptor.create(
                        "MaxTenuringThreshold",
                        OptionType.Expert,
                        Long.class,
                        "Maximum value for tenuring threshold. G1 GC only.",
                        G1Options.class,
                        "MaxTenuringThreshold",
                        G1Options.MaxTenuringThreshold,
                        false,
                        "");
            // Long byte count at index 45 for the smallest heap size change.
            case "MinHeapDeltaBytes":
                return OptionDescriptor.create(
                        "MinHeapDeltaBytes",
                        OptionType.Expert,
                        Long.class,
                        "The minimum change in heap space due to GC (in bytes). G1 GC only.",
                        G1Options.class,
                        "MinHeapDeltaBytes",
                        G1Options.MinHeapDeltaBytes,
                        false,
                        "");
            // Long percentage at index 46. Some other percentage entries, such as
            // G1ReservePercent, are Integer, so the value class must be checked per entry.
            case "MinHeapFreeRatio":
                return OptionDescriptor.create(
                        "MinHeapFreeRatio",
                        OptionType.Expert,
                        Long.class,
                        "The minimum percentage of heap free after GC to avoid expansion. G1 GC only.",
                        G1Options.class,
                        "MinHeapFreeRatio",
                        G1Options.MinHeapFreeRatio,
                        false,
                        "");
            // Double percentage at index 47. Per its help text it applies only on systems with
            // small physical memory, in place of MaxRAMPercentage.
            case "MinRAMPercentage":
                return OptionDescriptor.create(
                        "MinRAMPercentage",
                        OptionType.Expert,
                        Double.class,
                        "Minimum percentage of real memory used for maximum heap size on systems with small physical memory size. G1 GC only.",
                        G1Options.class,
                        "MinRAMPercentage",
                        G1Options.MinRAMPercentage,
                        false,
                        "");
            // Long bytes at index 48. It is one of nine entries whose names contain TLAB; the
            // others are ResizeTLAB, TLABAllocationWeight, TLABRefillWasteFraction, TLABSize,
            // TLABWasteIncrement, TLABWasteTargetPercent, UseTLAB and ZeroTLAB.
            case "MinTLABSize":
                return OptionDescriptor.create(
                        "MinTLABSize",
                        OptionType.Expert,
                        Long.class,
                        "Minimum allowed TLAB size (in bytes). G1 GC only.",
                        G1Options.class,
                        "MinTLABSize",
                        G1Options.MinTLABSize,
                        false,
                        "");
            // Long at index 49. A value of 2 means the old generation is twice the size of the new
            // one, per the old/new ratio in the help text.
            case "NewRatio":
                return OptionDescriptor.create(
                        "NewRatio",
                        OptionType.Expert,
                        Long.class,
                        "Ratio of old/new generation sizes. G1 GC only.",
                        G1Options.class,
                        "NewRatio",
                        G1Options.NewRatio,
                        false,
                        "");
            // Long bytes at index 50 for the initial new generation size; OldSize at index 52 is
            // its counterpart.
            case "NewSize":
                return OptionDescriptor.create(
                        "NewSize",
                        OptionType.Expert,
                        Long.class,
                        "Initial new generation size (in bytes). G1 GC only.",
                        G1Options.class,
                        "NewSize",
                        G1Options.NewSize,
                        false,
                        "");
            // Long at index 51, measured in HeapWords rather than bytes. YoungPLABSize at index 82
            // is its young-generation counterpart.
            case "OldPLABSize":
                return OptionDescriptor.create(
                        "OldPLABSize",
                        OptionType.Expert,
                        Long.class,
                        "Size of old gen promotion LAB's (in HeapWords). G1 GC only.",
                        G1Options.class,
                        "OldPLABSize",
                        G1Options.OldPLABSize,
                        false,
                        "");
            // Long bytes at index 52 for the initial tenured generation size.
            case "OldSize":
                return OptionDescriptor.create(
                        "OldSize",
                        OptionType.Expert,
                        Long.class,
                        "Initial tenured generation size (in bytes). G1 GC only.",
                        G1Options.class,
                        "OldSize",
                        G1Options.OldSize,
                        false,
                        "");
            // Integer at index 53, limited to 0 through 100 by its help text. With 75, the new
            // average is 0.75 times the current sample plus 0.25 times the previous average. It
            // drives the averaging used when ResizePLAB (index 64) is on.
            case "PLABWeight":
                return OptionDescriptor.create(
                        "PLABWeight",
                        OptionType.Expert,
                        Integer.class,
                        "Percentage (0-100) used to weight the current sample when computing exponentially decaying average for ResizePLAB. G1 GC only.",
                        G1Options.class,
                        "PLABWeight",
                        G1Options.PLABWeight,
                        false,
                        "");
            // Integer at index 54. Arrays larger than this are scanned in parts, with the rest
            // pushed back as further work.
            case "ParGCArrayScanChunk":
                return OptionDescriptor.create(
                        "ParGCArrayScanChunk",
                        OptionType.Expert,
                        Integer.class,
                        "Scan a subset of object array and push remainder, if array is bigger than this. G1 GC only.",
                        G1Options.class,
                        "ParGCArrayScanChunk",
                        G1Options.ParGCArrayScanChunk,
                        false,
                        "");
            // Integer percentage at index 55 for waste in a parallel allocation buffer.
            case "ParallelGCBufferWastePct":
                return OptionDescriptor.create(
                        "ParallelGCBufferWastePct",
                        OptionType.Expert,
                        Integer.class,
                        "Wasted fraction of parallel allocation buffer. G1 GC only.",
                        G1Options.class,
                        "ParallelGCBufferWastePct",
                        G1Options.ParallelGCBufferWastePct,
                        false,
                        "");
            // Integer at index 56. UseDynamicNumberOfGCThreads at index 75 names this value as its
            // upper bound.
            case "ParallelGCThreads":
                return OptionDescriptor.create(
                        "ParallelGCThreads",
                        OptionType.Expert,
                        Integer.class,
                        "Number of parallel threads G1 will use.",
                        G1Options.class,
                        "ParallelGCThreads",
                        G1Options.ParallelGCThreads,
                        false,
                        "");
            // Boolean at index 57. It sorts before ParallelRefProcEnabled because "Balancing"
            // precedes "Enabled".
            case "ParallelRefProcBalancingEnabled":
                return OptionDescriptor.create(
                        "ParallelRefProcBalancingEnabled",
                        OptionType.Expert,
                        Boolean.class,
                        "Enable balancing of reference processing queues. G1 GC only.",
                        G1Options.class,
                        "ParallelRefProcBalancingEnabled",
                        G1Options.ParallelRefProcBalancingEnabled,
                        false,
                        "");
            // Boolean at index 58 that enables parallel reference processing where possible.
            case "ParallelRefProcEnabled":
                return OptionDescriptor.create(
                        "ParallelRefProcEnabled",
                        OptionType.Expert,
                        Boolean.class,
                        "Enable parallel reference processing whenever possible. G1 GC only.",
                        G1Options.class,
                        "ParallelRefProcEnabled",
                        G1Options.ParallelRefProcEnabled,
                        false,
                        "");
            // Long at index 59. It sets the per-thread chunk for the pre-touch switched on by
            // AlwaysPreTouch at index 0.
            case "PreTouchParallelChunkSize":
                return OptionDescriptor.create(
                        "PreTouchParallelChunkSize",
                        OptionType.Expert,
                        Long.class,
                        "Per-thread chunk size for parallel memory pre-touch. G1 GC only.",
                        G1Options.class,
                        "PreTouchParallelChunkSize",
                        G1Options.PreTouchParallelChunkSize,
                        false,
                        "");
            // Long at index 60. Per the help text any value at or below zero turns prefetching
            // off, so negative numbers behave like zero.
            case "PrefetchCopyIntervalInBytes":
                return OptionDescriptor.create(
                        "PrefetchCopyIntervalInBytes",
                        OptionType.Expert,
                        Long.class,
                        "How far ahead to prefetch destination area (<= 0 means off). G1 GC only.",
                        G1Options.class,
                        "PrefetchCopyIntervalInBytes",
                        G1Options.PrefetchCopyIntervalInBytes,
                        false,
                        "");
            // Long at index 61. Same zero-or-negative rule as PrefetchCopyIntervalInBytes, applied
            // to the scan area.
            case "PrefetchScanIntervalInBytes":
                return OptionDescriptor.create(
                        "PrefetchScanIntervalInBytes",
                        OptionType.Expert,
                        Long.class,
                        "How far ahead to prefetch scan area (<= 0 means off). G1 GC only.",
                        G1Options.class,
                        "PrefetchScanIntervalInBytes",
                        G1Options.PrefetchScanIntervalInBytes,
                        false,
                        "");
            // Long retry count at index 62. A warning follows once the count of retries is
            // reached.
            case "QueuedAllocationWarningCount":
                return OptionDescriptor.create(
                        "QueuedAllocationWarningCount",
                        OptionType.Expert,
                        Long.class,
                        "Number of times an allocation that queues behind a GC will retry before printing a warning. G1 GC only.",
                        G1Options.class,
                        "QueuedAllocationWarningCount",
                        G1Options.QueuedAllocationWarningCount,
                        false,
                        "");
            // Integer at index 63. The help text allows two policies: 0 for reference-based and 1
            // for referent-based discovery.
            case "RefDiscoveryPolicy":
                return OptionDescriptor.create(
                        "RefDiscoveryPolicy",
                        OptionType.Expert,
                        Integer.class,
                        "Select type of reference discovery policy: reference-based(0) or referent-based(1). G1 GC only.",
                        G1Options.class,
                        "RefDiscoveryPolicy",
                        G1Options.RefDiscoveryPolicy,
                        false,
                        "");
            // Boolean at index 64 for resizing survivor-space PLABs. PLABWeight and
            // TargetPLABWastePct describe the sizing it uses.
            case "ResizePLAB":
                return OptionDescriptor.create(
                        "ResizePLAB",
                        OptionType.Expert,
                        Boolean.class,
                        "Dynamically resize (survivor space) promotion LAB's. G1 GC only.",
                        G1Options.class,
                        "ResizePLAB",
                        G1Options.ResizePLAB,
                        false,
                        "");
            // Boolean at index 65. It is the TLAB counterpart to ResizePLAB.
            case "ResizeTLAB":
                return OptionDescriptor.create(
                        "ResizeTLAB",
                        OptionType.Expert,
                        Boolean.class,
                        "Dynamically resize TLAB size for threads. G1 GC only.",
                        G1Options.class,
                        "ResizeTLAB",
                        G1Options.ResizeTLAB,
                        false,
                        "");
            // Long at index 66, in milliseconds per MB of free heap. For example, 1000 with 100 MB
            // free gives 100,000 ms.
            case "SoftRefLRUPolicyMSPerMB":
                return OptionDescriptor.create(
                        "SoftRefLRUPolicyMSPerMB",
                        OptionType.Expert,
                        Long.class,
                        "Number of milliseconds per MB of free space in the heap. G1 GC only.",
                        G1Options.class,
                        "SoftRefLRUPolicyMSPerMB",
                        G1Options.SoftRefLRUPolicyMSPerMB,
                        false,
                        "");
            // Long at index 67. A value of 8 makes eden eight times the size of one survivor
            // space.
            case "SurvivorRatio":
                return OptionDescriptor.create(
                        "SurvivorRatio",
                        OptionType.Expert,
                        Long.class,
                        "Ratio of eden/survivor space size. G1 GC only.",
                        G1Options.class,
                        "SurvivorRatio",
                        G1Options.SurvivorRatio,
                        false,
                        "");
            // Integer at index 68 for the allocation averaging weight.
            case "TLABAllocationWeight":
                return OptionDescriptor.create(
                        "TLABAllocationWeight",
                        OptionType.Expert,
                        Integer.class,
                        "Allocation averaging weight. G1 GC only.",
                        G1Options.class,
                        "TLABAllocationWeight",
                        G1Options.TLABAllocationWeight,
                        false,
                        "");
            // Long at index 69 that bounds waste at a TLAB refill.
            case "TLABRefillWasteFraction":
                return OptionDescriptor.create(
                        "TLABRefillWasteFraction",
                        OptionType.Expert,
                        Long.class,
                        "Maximum TLAB waste at a refill (internal fragmentation). G1 GC only.",
                        G1Options.class,
                        "TLABRefillWasteFraction",
                        G1Options.TLABRefillWasteFraction,
                        false,
                        "");
            // Long bytes at index 70. Zero leaves the starting TLAB size to ergonomics, like the
            // zero rule of InitialHeapSize.
            case "TLABSize":
                return OptionDescriptor.create(
                        "TLABSize",
                        OptionType.Expert,
                        Long.class,
                        "Starting TLAB size (in bytes); zero means set ergonomically. G1 GC only.",
                        G1Options.class,
                        "TLABSize",
                        G1Options.TLABSize,
                        false,
                        "");
            // Long at index 71, the step by which allowed waste grows at a slow allocation.
            case "TLABWasteIncrement":
                return OptionDescriptor.create(
                        "TLABWasteIncrement",
                        OptionType.Expert,
                        Long.class,
                        "Increment allowed waste at slow allocation. G1 GC only.",
                        G1Options.class,
                        "TLABWasteIncrement",
                        G1Options.TLABWasteIncrement,
                        false,
                        "");
            // Integer percentage at index 72. One percent of a 100 MiB eden allows 1 MiB of waste.
            case "TLABWasteTargetPercent":
                return OptionDescriptor.create(
                        "TLABWasteTargetPercent",
                        OptionType.Expert,
                        Integer.class,
                        "Percentage of Eden that can be wasted. G1 GC only.",
                        G1Options.class,
                        "TLABWasteTargetPercent",
                        G1Options.TLABWasteTargetPercent,
                        false,
                        "");
            // Integer percentage at index 73 for waste in the last PLAB relative to total
            // allocation.
            case "TargetPLABWastePct":
                return OptionDescriptor.create(
                        "TargetPLABWastePct",
                        OptionType.Expert,
                        Integer.class,
                        "Target wasted space in last buffer as percent of overall allocation. G1 GC only.",
                        G1Options.class,
                        "TargetPLABWastePct",
                        G1Options.TargetPLABWastePct,
                        false,
                        "");
            // Long at index 74. Despite "Ratio" in its name, its help text describes a percentage
            // of survivor space.
            case "TargetSurvivorRatio":
                return OptionDescriptor.create(
                        "TargetSurvivorRatio",
                        OptionType.Expert,
                        Long.class,
                        "Desired percentage of survivor space used after scavenge. G1 GC only.",
                        G1Options.class,
                        "TargetSurvivorRatio",
                        G1Options.TargetSurvivorRatio,
                        false,
                        "");
            // Boolean at index 75. It chooses thread counts dynamically, up to the
            // ParallelGCThreads value at index 56.
            case "UseDynamicNumberOfGCThreads":
                return OptionDescriptor.create(
                        "UseDynamicNumberOfGCThreads",
                        OptionType.Expert,
                        Boolean.class,
                        "Dynamically choose the number of threads up to a maximum of ParallelGCThreads that G1 will use for garbage collection work.",
                        G1Options.class,
                        "UseDynamicNumberOfGCThreads",
                        G1Options.UseDynamicNumberOfGCThreads,
                        false,
                        "");
            // Boolean at index 76 that turns thread-local allocation on or off. The other TLAB
            // entries describe the buffers this enables.
            case "UseTLAB":
                return OptionDescriptor.create(
                        "UseTLAB",
                        OptionType.Expert,
                        Boolean.class,
                        "Use thread-local object allocation. G1 GC only.",
                        G1Options.class,
                        "UseTLAB",
                        G1Options.UseTLAB,
                        false,
                        "");
            // First of five consecutive Debug-category entries, at indices 77 through 81. Together
            // with G1DebugLevel they make the six Debug entries in this table.
            case "VerifyAfterGC":
                return OptionDescriptor.create(
                        "VerifyAfterGC",
                        OptionType.Debug,
                        Boolean.class,
                        "Verify memory system after GC. G1 GC only.",
                        G1Options.class,
                        "VerifyAfterGC",
                        G1Options.VerifyAfterGC,
                        false,
                        "");
            // Boolean, Debug, at index 78; it checks before each collection, where VerifyAfterGC
            // checks after.
            case "VerifyBeforeGC":
                return OptionDescriptor.create(
                        "VerifyBeforeGC",
                        OptionType.Debug,
                        Boolean.class,
                        "Verify memory system before GC. G1 GC only.",
                        G1Options.class,
                        "VerifyBeforeGC",
                        G1Options.VerifyBeforeGC,
                        false,
                        "");
            // Boolean, Debug, at index 79; the check runs between collection phases.
            case "VerifyDuringGC":
                return OptionDescriptor.create(
                        "VerifyDuringGC",
                        OptionType.Debug,
                        Boolean.class,
                        "Verify memory system during GC (between phases). G1 GC only.",
                        G1Options.class,
                        "VerifyDuringGC",
                        G1Options.VerifyDuringGC,
                        false,
                        "");
            // Long, Debug, at index 80. It is the only Debug entry besides G1DebugLevel that is
            // not Boolean. It holds a GC invocation count, so 5 starts verification at the fifth
            // collection.
            case "VerifyGCStartAt":
                return OptionDescriptor.create(
                        "VerifyGCStartAt",
                        OptionType.Debug,
                        Long.class,
                        "GC invoke count where +VerifyHeap kicks in. G1 GC only.",
                        G1Options.class,
                        "VerifyGCStartAt",
                        G1Options.VerifyGCStartAt,
                        false,
                        "");
            // Boolean, Debug, at index 81, the last verification entry.
            case "VerifyRememberedSets":
                return OptionDescriptor.create(
                        "VerifyRememberedSets",
                        OptionType.Debug,
                        Boolean.class,
                        "Verify GC remembered sets. G1 GC only.",
                        G1Options.class,
                        "VerifyRememberedSets",
                        G1Options.VerifyRememberedSets,
                        false,
                        "");
            // Long in HeapWords at index 82; the young-generation counterpart of OldPLABSize at
            // index 51.
            case "YoungPLABSize":
                return OptionDescriptor.create(
                        "YoungPLABSize",
                        OptionType.Expert,
                        Long.class,
                        "Size of young gen promotion LAB's (in HeapWords). G1 GC only.",
                        G1Options.class,
                        "YoungPLABSize",
                        G1Options.YoungPLABSize,
                        false,
                        "");
            // Last case, at index 83. After it the switch ends and any unmatched name reaches the
            // return below.
            case "ZeroTLAB":
                return OptionDescriptor.create(
                        "ZeroTLAB",
                        OptionType.Expert,
                        Boolean.class,
                        "Zero out the newly created TLAB. G1 GC only.",
                        G1Options.class,
                        "ZeroTLAB",
                        G1Options.ZeroTLAB,
                        false,
                        "");
        }
        // Reached for every name outside the 84 cases, including names with different
        // capitalisation or extra spaces. Callers get null rather than an exception and must check
        // for it.
        return null;
    }

    /**
     * Each call returns a new anonymous iterator with its own counter, so two traversals can run
     * side by side without sharing position. remove() is not overridden, so the Iterator default
     * throws UnsupportedOperationException.
     */
    @Override
    public Iterator<OptionDescriptor> iterator() {
        // The iterator reads no data from this class. It forwards to the enclosing get, so every
        // element is built on demand during traversal.
        return new Iterator<OptionDescriptor>() {
            // Index of the next element to return; it starts at 0 and only next() changes it.
            int i = 0;
            public boolean hasNext() {
                // 84 is the number of indices that next handles, 0 through 83, and also the number
                // of names get recognises. A new option needs a get case, a next case and a larger
                // bound here.
                return i < 84;
            }
            public OptionDescriptor next() {
                // The post-increment moves i forward before the case is chosen, so each call uses
                // the current slot and leaves i at the next one. If a name in a case below did not
                // match a get case exactly, next would return null for that index instead of
                // throwing.
                switch(i++) {
                    // G1 GC options
                    case 0: return get("AlwaysPreTouch");
                    // Each index maps to the name at the same position in get's switch. Index 1 is
                    // the second case there.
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
                    // Index 14 returns the single String-valued descriptor, so a caller processing
                    // the sequence meets one String entry among the Boolean, Integer, Long and
                    // Double ones.
                    case 14: return get("G1DebugLevel");
                    // Index 15 returns the only User-category descriptor; every other index yields
                    // Expert or Debug.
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
                    // Index 36 begins the four Initial and Initiating entries that sort between
                    // HeapSizePerGCThread and MarkStackSize.
                    case 36: return get("InitialHeapSize");
                    case 37: return get("InitialRAMPercentage");
                    case 38: return get("InitiatingHeapOccupancyPercent");
                    case 39: return get("MarkStackSize");
                    case 40: return get("MarkStackSizeMax");
                    case 41: return get("MaxGCPauseMillis");
                    case 42: return get("MaxRAM");
                    case 43: return get("MaxRAMPercentage");
                    case 44: return get("MaxTenuringThreshold");
                    case 45: return get("MinHeapDeltaBytes");
                    case 46: return get("MinHeapFreeRatio");
                    case 47: return get("MinRAMPercentage");
                    case 48: return get("MinTLABSize");
                    case 49: return get("NewRatio");
                    case 50: return get("NewSize");
                    case 51: return get("OldPLABSize");
                    case 52: return get("OldSize");
                    case 53: return get("PLABWeight");
                    case 54: return get("ParGCArrayScanChunk");
                    case 55: return get("ParallelGCBufferWastePct");
                    // Index 56 is ParallelGCThreads, the bound referred to by the entry at index
                    // 75.
                    case 56: return get("ParallelGCThreads");
                    case 57: return get("ParallelRefProcBalancingEnabled");
                    case 58: return get("ParallelRefProcEnabled");
                    case 59: return get("PreTouchParallelChunkSize");
                    case 60: return get("PrefetchCopyIntervalInBytes");
                    case 61: return get("PrefetchScanIntervalInBytes");
                    case 62: return get("QueuedAllocationWarningCount");
                    case 63: return get("RefDiscoveryPolicy");
                    case 64: return get("ResizePLAB");
                    case 65: return get("ResizeTLAB");
                    case 66: return get("SoftRefLRUPolicyMSPerMB");
                    case 67: return get("SurvivorRatio");
                    case 68: return get("TLABAllocationWeight");
                    case 69: return get("TLABRefillWasteFraction");
                    case 70: return get("TLABSize");
                    case 71: return get("TLABWasteIncrement");
                    case 72: return get("TLABWasteTargetPercent");
                    case 73: return get("TargetPLABWastePct");
                    case 74: return get("TargetSurvivorRatio");
                    case 75: return get("UseDynamicNumberOfGCThreads");
                    case 76: return get("UseTLAB");
                    // Indices 77 through 81 are the five consecutive Debug-category verification
                    // entries.
                    case 77: return get("VerifyAfterGC");
                    case 78: return get("VerifyBeforeGC");
                    case 79: return get("VerifyDuringGC");
                    case 80: return get("VerifyGCStartAt");
                    case 81: return get("VerifyRememberedSets");
                    case 82: return get("YoungPLABSize");
                    // Index 83 is the last valid slot. After this call i equals 84, so hasNext
                    // returns false.
                    case 83: return get("ZeroTLAB");
                }
                // Reached once i has passed 83, as the Iterator contract requires for next() after
                // exhaustion. Because the post-increment already ran, i keeps growing with each
                // further call, and every such call throws.
                throw new NoSuchElementException();
            }
        };
    }

}
