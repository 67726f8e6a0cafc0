/*
 * Describes the G1 collector's tuning options to the Graal options framework, with a lookup by
 * exact name and an ordered walk over the whole table. get matches a case-sensitive option name in
 * a string switch and returns a descriptor. The descriptor pairs that name with its OptionType,
 * value class, help text, the GCOptions field holding its key, and EXPERIMENTAL stability; a name
 * with no case yields null. The iterator hands out one name per next call by index and passes it
 * back through get. The two name lists and the bound of 73 in hasNext must therefore change
 * together when an option is added or removed.
 */
package com.oracle.svm.enterprise.gc.g1;

import java.util.Iterator;
import java.util.NoSuchElementException;

import jdk.graal.compiler.options.OptionDescriptor;
import jdk.graal.compiler.options.OptionDescriptors;
import jdk.graal.compiler.options.OptionStability;
import jdk.graal.compiler.options.OptionType;

// Checkstyle: stop
//@formatter:off
public class G1OptionDescriptors implements OptionDescriptors {
    /**
     * Calls OptionDescriptor.create on every lookup, so nothing is cached in this class. In every
     * case the option name and the field name passed to create both equal the case label, and the
     * key is the GCOptions field of that name. A null argument throws NullPointerException,
     * because a switch on a String dereferences it. A name with different letter case, such as
     * alwaysPreTouch, matches nothing and falls through to the null return at the end.
     */
    public OptionDescriptor get(String value) {
        // Matching compares whole strings, so a name with surrounding spaces or a bare prefix such
        // as G1HeapRegion gives no match.
        switch (value) {
            // Boolean option at iterator index 0; its case sets the shape that every case below
            // repeats.
            case "AlwaysPreTouch": {
                // Arguments run in this order: public name, OptionType, value class, help,
                // declaring class, field name, key object, stability, deprecation flag and
                // deprecation message. Only OldSize sets that flag to true, and every message is
                // the same empty literal.
                return OptionDescriptor.create(
                    "AlwaysPreTouch",
                    OptionType.Expert,
                    Boolean.class,
                    "Force all freshly committed pages to be pre-touched. G1 GC only.",
                    GCOptions.class,
                    "AlwaysPreTouch",
                    GCOptions.AlwaysPreTouch,
                    OptionStability.EXPERIMENTAL,
                    false,
                    ""
                );
            }
            // Integer thread count; a count of threads fits easily in int range, unlike the byte
            // sizes further down that use Long.
            case "ConcGCThreads": {
                return OptionDescriptor.create(
                    "ConcGCThreads",
                    OptionType.Expert,
                    Integer.class,
                    "Number of concurrent GC threads G1 will use.",
                    GCOptions.class,
                    "ConcGCThreads",
                    GCOptions.ConcGCThreads,
                    OptionStability.EXPERIMENTAL,
                    false,
                    ""
                );
            }
            // Long because a byte count can pass 2,147,483,647; a 4 GiB limit is 4,294,967,296
            // bytes. By the help text's own formula for zero, a MaxRAM of 16 GiB with
            // MaxRAMPercentage 25 gives 16 * 25 / 100 = 4 GiB.
            case "ErgoHeapSizeLimit": {
                return OptionDescriptor.create(
                    "ErgoHeapSizeLimit",
                    OptionType.Expert,
                    Long.class,
                    "Maximum ergonomically set heap size (in bytes); zero means use MaxRAM * MaxRAMPercentage / 100. G1 GC only.",
                    GCOptions.class,
                    "ErgoHeapSizeLimit",
                    GCOptions.ErgoHeapSizeLimit,
                    OptionStability.EXPERIMENTAL,
                    false,
                    ""
                );
            }
            // Boolean flag at iterator index 3; System.gc() in its help is the standard Java call
            // that requests a collection.
            case "ExplicitGCInvokesConcurrent": {
                return OptionDescriptor.create(
                    "ExplicitGCInvokesConcurrent",
                    OptionType.Expert,
                    Boolean.class,
                    "A System.gc() request invokes a concurrent collection. G1 GC only.",
                    GCOptions.class,
                    "ExplicitGCInvokesConcurrent",
                    GCOptions.ExplicitGCInvokesConcurrent,
                    OptionStability.EXPERIMENTAL,
                    false,
                    ""
                );
            }
            // One of five Double options; Double lets a fractional target such as 10.5
            // milliseconds be given, which an Integer or Long field could not hold.
            case "G1ConcMarkStepDurationMillis": {
                return OptionDescriptor.create(
                    "G1ConcMarkStepDurationMillis",
                    OptionType.Expert,
                    Double.class,
                    "Target duration of individual concurrent marking steps in milliseconds.",
                    GCOptions.class,
                    "G1ConcMarkStepDurationMillis",
                    GCOptions.G1ConcMarkStepDurationMillis,
                    OptionStability.EXPERIMENTAL,
                    false,
                    ""
                );
            }
            // Integer thread count at iterator index 5, in the same Expert category as
            // ConcGCThreads and ParallelGCThreads.
            case "G1ConcRefinementThreads": {
                return OptionDescriptor.create(
                    "G1ConcRefinementThreads",
                    OptionType.Expert,
                    Integer.class,
                    "The number of parallel remembered set update threads. Will be set ergonomically by default.",
                    GCOptions.class,
                    "G1ConcRefinementThreads",
                    GCOptions.G1ConcRefinementThreads,
                    OptionStability.EXPERIMENTAL,
                    false,
                    ""
                );
            }
            // Integer percentage; the descriptor carries no bounds, so nothing in this class
            // rejects a value outside 0 to 100.
            case "G1ConfidencePercent": {
                return OptionDescriptor.create(
                    "G1ConfidencePercent",
                    OptionType.Expert,
                    Integer.class,
                    "Confidence level for MMU/pause predictions.",
                    GCOptions.class,
                    "G1ConfidencePercent",
                    GCOptions.G1ConfidencePercent,
                    OptionStability.EXPERIMENTAL,
                    false,
                    ""
                );
            }
            // The only String-valued option, and one of five in the Debug category. The help lists
            // product, fastdebug and debug as accepted words, but this class never checks the text
            // against them.
            case "G1DebugLevel": {
                return OptionDescriptor.create(
                    "G1DebugLevel",
                    OptionType.Debug,
                    String.class,
                    "Specifies the debug level of the linked G1 GC [product, fastdebug, or debug]",
                    GCOptions.class,
                    "G1DebugLevel",
                    GCOptions.G1DebugLevel,
                    OptionStability.EXPERIMENTAL,
                    false,
                    ""
                );
            }
            // The only option in the User category, which sets it apart from the Expert and Debug
            // entries. Integer suffices for these byte sizes: the largest listed value, 512m, is
            // 536,870,912 bytes, below Integer.MAX_VALUE of 2,147,483,647, and 1m is 1,048,576.
            case "G1HeapRegionSize": {
                return OptionDescriptor.create(
                    "G1HeapRegionSize",
                    OptionType.User,
                    Integer.class,
                    "Size of the G1 regions in bytes. Supported values are 1m, 2m, 4m, 8m, 16m, 32m, 64m, 128m, 256m, or 512m.",
                    GCOptions.class,
                    "G1HeapRegionSize",
                    GCOptions.G1HeapRegionSize,
                    OptionStability.EXPERIMENTAL,
                    false,
                    ""
                );
            }
            // The help is two literals joined with +, and the trailing space in "not " is what
            // keeps the words apart. Both operands are constants, so the join is a compile-time
            // constant expression and costs nothing per lookup.
            case "G1HeapWastePercent": {
                return OptionDescriptor.create(
                    "G1HeapWastePercent",
                    OptionType.Expert,
                    Integer.class,
                    "Amount of space, expressed as a percentage of the heap size, that G1 is willing not "
                     + "to collect to avoid expensive GCs.",
                    GCOptions.class,
                    "G1HeapWastePercent",
                    GCOptions.G1HeapWastePercent,
                    OptionStability.EXPERIMENTAL,
                    false,
                    ""
                );
            }
            // A count held as Long although it is not a byte size; this value class must stay in
            // step with the type of the GCOptions field it describes.
            case "G1MixedGCCountTarget": {
                return OptionDescriptor.create(
                    "G1MixedGCCountTarget",
                    OptionType.Expert,
                    Long.class,
                    "The target number of mixed GCs after a marking cycle.",
                    GCOptions.class,
                    "G1MixedGCCountTarget",
                    GCOptions.G1MixedGCCountTarget,
                    OptionStability.EXPERIMENTAL,
                    false,
                    ""
                );
            }
            // Long milliseconds allow intervals past about 24.8 days, which is 2,147,483,647 ms,
            // the int ceiling. Per the help text, zero turns periodic collection off.
            case "G1PeriodicGCInterval": {
                return OptionDescriptor.create(
                    "G1PeriodicGCInterval",
                    OptionType.Expert,
                    Long.class,
                    "Number of milliseconds after a previous GC to wait before triggering a periodic gc. "
                     + "A value of zero disables periodically enforced gc cycles.",
                    GCOptions.class,
                    "G1PeriodicGCInterval",
                    GCOptions.G1PeriodicGCInterval,
                    OptionStability.EXPERIMENTAL,
                    false,
                    ""
                );
            }
            // Boolean that chooses a concurrent cycle when true and a stop-the-world full
            // collection when false for the periodic trigger above. By the two help texts it
            // matters only while G1PeriodicGCInterval is non-zero.
            case "G1PeriodicGCInvokesConcurrent": {
                return OptionDescriptor.create(
                    "G1PeriodicGCInvokesConcurrent",
                    OptionType.Expert,
                    Boolean.class,
                    "Determines the kind of periodic GC. Set to true to have G1 perform a concurrent "
                     + "GC as periodic GC, otherwise use a STW Full GC.",
                    GCOptions.class,
                    "G1PeriodicGCInvokesConcurrent",
                    GCOptions.G1PeriodicGCInvokesConcurrent,
                    OptionStability.EXPERIMENTAL,
                    false,
                    ""
                );
            }
            // Double because load averages are fractional, for example 1.5; getloadavg is the
            // standard C library call whose first sample covers one minute. The three-literal help
            // relies on trailing spaces in the first two parts.
            case "G1PeriodicGCSystemLoadThreshold": {
                return OptionDescriptor.create(
                    "G1PeriodicGCSystemLoadThreshold",
                    OptionType.Expert,
                    Double.class,
                    "Maximum recent system wide load as returned by the 1m value of getloadavg() at which "
                     + "G1 triggers a periodic GC. A load above this value cancels a given periodic GC. A value "
                     + "of zero disables this check.",
                    GCOptions.class,
                    "G1PeriodicGCSystemLoadThreshold",
                    GCOptions.G1PeriodicGCSystemLoadThreshold,
                    OptionStability.EXPERIMENTAL,
                    false,
                    ""
                );
            }
            // Integer share of pause time; G1UseConcRefinement's help says that turning refinement
            // off effectively ignores this value, so the two entries go together.
            case "G1RSetUpdatingPauseTimePercent": {
                return OptionDescriptor.create(
                    "G1RSetUpdatingPauseTimePercent",
                    OptionType.Expert,
                    Integer.class,
                    "A target percentage of time that is allowed to be spend on processing remembered set "
                     + "update buffers during the collection pause.",
                    GCOptions.class,
                    "G1RSetUpdatingPauseTimePercent",
                    GCOptions.G1RSetUpdatingPauseTimePercent,
                    OptionStability.EXPERIMENTAL,
                    false,
                    ""
                );
            }
            // Integer count of reference objects at iterator index 15. It sorts after
            // G1RSetUpdatingPauseTimePercent because uppercase S comes before lowercase e in
            // character order.
            case "G1RefProcDrainInterval": {
                return OptionDescriptor.create(
                    "G1RefProcDrainInterval",
                    OptionType.Expert,
                    Integer.class,
                    "The number of discovered reference objects to process before draining concurrent "
                     + "marking work queues.",
                    GCOptions.class,
                    "G1RefProcDrainInterval",
                    GCOptions.G1RefProcDrainInterval,
                    OptionStability.EXPERIMENTAL,
                    false,
                    ""
                );
            }
            // Integer percentage; taken as a share of heap, 10 of a 1 GiB heap would be about
            // 102.4 MiB, though no such arithmetic happens in this class.
            case "G1ReservePercent": {
                return OptionDescriptor.create(
                    "G1ReservePercent",
                    OptionType.Expert,
                    Integer.class,
                    "It determines the minimum reserve we should have in the heap to minimize the probability "
                     + "of promotion failure.",
                    GCOptions.class,
                    "G1ReservePercent",
                    GCOptions.G1ReservePercent,
                    OptionStability.EXPERIMENTAL,
                    false,
                    ""
                );
            }
            // The longest name in the table; its help spans three literals, each ending in a space
            // where words meet. The value is an Integer percentage of entries retained after
            // filtering.
            case "G1SATBBufferEnqueueingThresholdPercent": {
                return OptionDescriptor.create(
                    "G1SATBBufferEnqueueingThresholdPercent",
                    OptionType.Expert,
                    Integer.class,
                    "Before enqueueing them, each mutator thread tries to do some filtering on the "
                     + "SATB buffers it generates. If post-filtering the percentage of retained entries is over "
                     + "this threshold the buffer will be enqueued for processing.",
                    GCOptions.class,
                    "G1SATBBufferEnqueueingThresholdPercent",
                    GCOptions.G1SATBBufferEnqueueingThresholdPercent,
                    OptionStability.EXPERIMENTAL,
                    false,
                    ""
                );
            }
            // Long count of entries rather than bytes, per its help, at iterator index 18 just
            // before G1UpdateBufferSize.
            case "G1SATBBufferSize": {
                return OptionDescriptor.create(
                    "G1SATBBufferSize",
                    OptionType.Expert,
                    Long.class,
                    "Number of entries in an SATB log buffer.",
                    GCOptions.class,
                    "G1SATBBufferSize",
                    GCOptions.G1SATBBufferSize,
                    OptionStability.EXPERIMENTAL,
                    false,
                    ""
                );
            }
            // Long size whose help names no unit; the descriptor records only the value class,
            // never a unit.
            case "G1UpdateBufferSize": {
                return OptionDescriptor.create(
                    "G1UpdateBufferSize",
                    OptionType.Expert,
                    Long.class,
                    "Size of an update buffer.",
                    GCOptions.class,
                    "G1UpdateBufferSize",
                    GCOptions.G1UpdateBufferSize,
                    OptionStability.EXPERIMENTAL,
                    false,
                    ""
                );
            }
            // Boolean that, by its own help and that of InitiatingHeapOccupancyPercent, decides
            // whether that percentage stays fixed or only serves as a starting point.
            case "G1UseAdaptiveIHOP": {
                return OptionDescriptor.create(
                    "G1UseAdaptiveIHOP",
                    OptionType.Expert,
                    Boolean.class,
                    "Adaptively adjust the initiating heap occupancy from the initial value of "
                     + "InitiatingHeapOccupancyPercent. The policy attempts to start marking in time "
                     + "based on application behavior.",
                    GCOptions.class,
                    "G1UseAdaptiveIHOP",
                    GCOptions.G1UseAdaptiveIHOP,
                    OptionStability.EXPERIMENTAL,
                    false,
                    ""
                );
            }
            // Boolean whose help names G1RSetUpdatingPauseTimePercent in plain text; nothing links
            // the two strings, so renaming that option means editing this help by hand.
            case "G1UseConcRefinement": {
                return OptionDescriptor.create(
                    "G1UseConcRefinement",
                    OptionType.Expert,
                    Boolean.class,
                    "Control whether concurrent refinement is performed. Disabling effectively "
                     + "ignores G1RSetUpdatingPauseTimePercent.",
                    GCOptions.class,
                    "G1UseConcRefinement",
                    GCOptions.G1UseConcRefinement,
                    OptionStability.EXPERIMENTAL,
                    false,
                    ""
                );
            }
            // A verification switch filed under Expert, unlike the Verify entries near the end,
            // which use the Debug category.
            case "G1VerifyHeapRegionCodeRoots": {
                return OptionDescriptor.create(
                    "G1VerifyHeapRegionCodeRoots",
                    OptionType.Expert,
                    Boolean.class,
                    "Verify the code root lists attached to each heap region.",
                    GCOptions.class,
                    "G1VerifyHeapRegionCodeRoots",
                    GCOptions.G1VerifyHeapRegionCodeRoots,
                    OptionStability.EXPERIMENTAL,
                    false,
                    ""
                );
            }
            // Integer byte size; card table entries are small, so int range is ample, in contrast
            // with the heap sizes stored as Long.
            case "GCCardSizeInBytes": {
                return OptionDescriptor.create(
                    "GCCardSizeInBytes",
                    OptionType.Expert,
                    Integer.class,
                    "Card table entry size (in bytes) for the G1 GC.",
                    GCOptions.class,
                    "GCCardSizeInBytes",
                    GCOptions.GCCardSizeInBytes,
                    OptionStability.EXPERIMENTAL,
                    false,
                    ""
                );
            }
            // Integer number of stack entries, not bytes, despite the Size suffix.
            case "GCDrainStackTargetSize": {
                return OptionDescriptor.create(
                    "GCDrainStackTargetSize",
                    OptionType.Expert,
                    Integer.class,
                    "Number of entries we will try to leave on the stack during gc. G1 GC only.",
                    GCOptions.class,
                    "GCDrainStackTargetSize",
                    GCOptions.GCDrainStackTargetSize,
                    OptionStability.EXPERIMENTAL,
                    false,
                    ""
                );
            }
            // Long milliseconds forming the time slice that, by the MaxGCPauseMillis help, bounds
            // GC time; for example 200 ms of GC allowed in each 1000 ms slice.
            case "GCPauseIntervalMillis": {
                return OptionDescriptor.create(
                    "GCPauseIntervalMillis",
                    OptionType.Expert,
                    Long.class,
                    "Time slice for MMU specification. G1 GC only.",
                    GCOptions.class,
                    "GCPauseIntervalMillis",
                    GCOptions.GCPauseIntervalMillis,
                    OptionStability.EXPERIMENTAL,
                    false,
                    ""
                );
            }
            // Integer ratio of application time to GC time; by the help's definition, 12 means one
            // part GC to twelve parts application, so GC takes 1/13 of the time, about 7.7%.
            case "GCTimeRatio": {
                return OptionDescriptor.create(
                    "GCTimeRatio",
                    OptionType.Expert,
                    Integer.class,
                    "Adaptive size policy application time to GC time ratio. G1 GC only.",
                    GCOptions.class,
                    "GCTimeRatio",
                    GCOptions.GCTimeRatio,
                    OptionStability.EXPERIMENTAL,
                    false,
                    ""
                );
            }
            // Long bytes per thread; following the help, dividing a 4 GiB heap by 64 MiB per
            // thread gives 4096 / 64 = 64 threads.
            case "HeapSizePerGCThread": {
                return OptionDescriptor.create(
                    "HeapSizePerGCThread",
                    OptionType.Expert,
                    Long.class,
                    "Size of heap (bytes) per GC thread used in calculating the number of GC threads. G1 GC only.",
                    GCOptions.class,
                    "HeapSizePerGCThread",
                    GCOptions.HeapSizePerGCThread,
                    OptionStability.EXPERIMENTAL,
                    false,
                    ""
                );
            }
            // Long bytes, where the help says zero defers to ergonomics. A 2 GiB setting is
            // 2,147,483,648 bytes, one more than Integer.MAX_VALUE, so an int field could not
            // store it.
            case "InitialHeapSize": {
                return OptionDescriptor.create(
                    "InitialHeapSize",
                    OptionType.Expert,
                    Long.class,
                    "Initial heap size (in bytes); zero means use ergonomics. G1 GC only.",
                    GCOptions.class,
                    "InitialHeapSize",
                    GCOptions.InitialHeapSize,
                    OptionStability.EXPERIMENTAL,
                    false,
                    ""
                );
            }
            // Double percentage of physical memory, like MaxRAMPercentage and MinRAMPercentage;
            // 1.5625 percent of 16 GiB is 256 MiB, a fraction an Integer could not express.
            case "InitialRAMPercentage": {
                return OptionDescriptor.create(
                    "InitialRAMPercentage",
                    OptionType.Expert,
                    Double.class,
                    "Percentage of real memory used for initial heap size. G1 GC only.",
                    GCOptions.class,
                    "InitialRAMPercentage",
                    GCOptions.InitialRAMPercentage,
                    OptionStability.EXPERIMENTAL,
                    false,
                    ""
                );
            }
            // The longest help, five literals joined with +, each ending in a space so the
            // sentences stay apart. The text ties this value to G1UseAdaptiveIHOP and gives 0 and
            // 100 special meanings, none of which this class enforces.
            case "InitiatingHeapOccupancyPercent": {
                return OptionDescriptor.create(
                    "InitiatingHeapOccupancyPercent",
                    OptionType.Expert,
                    Integer.class,
                    "The percent occupancy (IHOP) of the current old generation capacity above which a concurrent "
                     + "mark cycle will be initiated. Its value may change over time if adaptive IHOP is enabled, "
                     + "otherwise the value remains constant. In the latter case a value of 0 will result as frequent "
                     + "as possible concurrent marking cycles. A value of 100 disables concurrent marking. Fragmentation "
                     + "waste in the old generation is not considered free space in this calculation. G1 GC only.",
                    GCOptions.class,
                    "InitiatingHeapOccupancyPercent",
                    GCOptions.InitiatingHeapOccupancyPercent,
                    OptionStability.EXPERIMENTAL,
                    false,
                    ""
                );
            }
            // Long bytes paired with MarkStackSizeMax; these descriptors do not relate the two, so
            // nothing here catches a starting size above the maximum.
            case "MarkStackSize": {
                return OptionDescriptor.create(
                    "MarkStackSize",
                    OptionType.Expert,
                    Long.class,
                    "Size of marking stack in bytes. G1 GC only.",
                    GCOptions.class,
                    "MarkStackSize",
                    GCOptions.MarkStackSize,
                    OptionStability.EXPERIMENTAL,
                    false,
                    ""
                );
            }
            // Sorted right after MarkStackSize, at index 32, because the shorter name is a prefix
            // of this one.
            case "MarkStackSizeMax": {
                return OptionDescriptor.create(
                    "MarkStackSizeMax",
                    OptionType.Expert,
                    Long.class,
                    "Maximum size of marking stack in bytes. G1 GC only.",
                    GCOptions.class,
                    "MarkStackSizeMax",
                    GCOptions.MarkStackSizeMax,
                    OptionStability.EXPERIMENTAL,
                    false,
                    ""
                );
            }
            // Long milliseconds; the help covers two readings, a pause goal and the GC time
            // allowed within each GCPauseIntervalMillis slice.
            case "MaxGCPauseMillis": {
                return OptionDescriptor.create(
                    "MaxGCPauseMillis",
                    OptionType.Expert,
                    Long.class,
                    "Adaptive size policy maximum GC pause time goal in millisecond, or the maximum GC "
                     + "time per MMU time slice. G1 GC only.",
                    GCOptions.class,
                    "MaxGCPauseMillis",
                    GCOptions.MaxGCPauseMillis,
                    OptionStability.EXPERIMENTAL,
                    false,
                    ""
                );
            }
            // Double; the ErgoHeapSizeLimit help divides this value by 100, so 25.0 means a
            // quarter of MaxRAM.
            case "MaxRAMPercentage": {
                return OptionDescriptor.create(
                    "MaxRAMPercentage",
                    OptionType.Expert,
                    Double.class,
                    "Maximum percentage of real memory used for maximum heap size. G1 GC only.",
                    GCOptions.class,
                    "MaxRAMPercentage",
                    GCOptions.MaxRAMPercentage,
                    OptionStability.EXPERIMENTAL,
                    false,
                    ""
                );
            }
            // Integer threshold at iterator index 35, between MaxRAMPercentage and
            // MinHeapDeltaBytes.
            case "MaxTenuringThreshold": {
                return OptionDescriptor.create(
                    "MaxTenuringThreshold",
                    OptionType.Expert,
                    Integer.class,
                    "Maximum value for tenuring threshold. G1 GC only.",
                    GCOptions.class,
                    "MaxTenuringThreshold",
                    GCOptions.MaxTenuringThreshold,
                    OptionStability.EXPERIMENTAL,
                    false,
                    ""
                );
            }
            // Long byte count for the smallest change in heap size; one megabyte written in bytes
            // is 1,048,576.
            case "MinHeapDeltaBytes": {
                return OptionDescriptor.create(
                    "MinHeapDeltaBytes",
                    OptionType.Expert,
                    Long.class,
                    "The minimum change in heap space due to GC (in bytes). G1 GC only.",
                    GCOptions.class,
                    "MinHeapDeltaBytes",
                    GCOptions.MinHeapDeltaBytes,
                    OptionStability.EXPERIMENTAL,
                    false,
                    ""
                );
            }
            // Held as Long although its help describes a percentage, while several other
            // percentage options here use Integer. Change this class only together with the type
            // of the matching GCOptions field.
            case "MinHeapFreeRatio": {
                return OptionDescriptor.create(
                    "MinHeapFreeRatio",
                    OptionType.Expert,
                    Long.class,
                    "The minimum percentage of heap free after GC to avoid expansion. G1 GC only.",
                    GCOptions.class,
                    "MinHeapFreeRatio",
                    GCOptions.MinHeapFreeRatio,
                    OptionStability.EXPERIMENTAL,
                    false,
                    ""
                );
            }
            // Double, the third RAM percentage; its help applies it to systems with little
            // physical memory, next to InitialRAMPercentage and MaxRAMPercentage.
            case "MinRAMPercentage": {
                return OptionDescriptor.create(
                    "MinRAMPercentage",
                    OptionType.Expert,
                    Double.class,
                    "Minimum percentage of real memory used for maximum heap size on systems with "
                     + "small physical memory size. G1 GC only.",
                    GCOptions.class,
                    "MinRAMPercentage",
                    GCOptions.MinRAMPercentage,
                    OptionStability.EXPERIMENTAL,
                    false,
                    ""
                );
            }
            // Long byte size, the first TLAB entry in sort order. ResizeTLAB, the TLAB* names,
            // UseTLAB and ZeroTLAB sit elsewhere because the table is ordered by full name.
            case "MinTLABSize": {
                return OptionDescriptor.create(
                    "MinTLABSize",
                    OptionType.Expert,
                    Long.class,
                    "Minimum allowed TLAB size (in bytes). G1 GC only.",
                    GCOptions.class,
                    "MinTLABSize",
                    GCOptions.MinTLABSize,
                    OptionStability.EXPERIMENTAL,
                    false,
                    ""
                );
            }
            // Long ratio; by its help, 2 makes old space twice the new space, so new takes one
            // third of the two combined.
            case "NewRatio": {
                return OptionDescriptor.create(
                    "NewRatio",
                    OptionType.Expert,
                    Long.class,
                    "Ratio of old/new generation sizes. G1 GC only.",
                    GCOptions.class,
                    "NewRatio",
                    GCOptions.NewRatio,
                    OptionStability.EXPERIMENTAL,
                    false,
                    ""
                );
            }
            // Long bytes for the starting new generation, the counterpart of OldSize below.
            case "NewSize": {
                return OptionDescriptor.create(
                    "NewSize",
                    OptionType.Expert,
                    Long.class,
                    "Initial new generation size (in bytes). G1 GC only.",
                    GCOptions.class,
                    "NewSize",
                    GCOptions.NewSize,
                    OptionStability.EXPERIMENTAL,
                    false,
                    ""
                );
            }
            // Long measured in HeapWords per the help, not bytes; with 8-byte words on a 64-bit
            // platform, 1024 words is 8,192 bytes.
            case "OldPLABSize": {
                return OptionDescriptor.create(
                    "OldPLABSize",
                    OptionType.Expert,
                    Long.class,
                    "Size of old gen promotion LAB's (in HeapWords). G1 GC only.",
                    GCOptions.class,
                    "OldPLABSize",
                    GCOptions.OldPLABSize,
                    OptionStability.EXPERIMENTAL,
                    false,
                    ""
                );
            }
            // The only deprecated entry: its flag argument is true, yet its deprecation message
            // stays as empty as every other entry's.
            case "OldSize": {
                return OptionDescriptor.create(
                    "OldSize",
                    OptionType.Expert,
                    Long.class,
                    "Initial tenured generation size (in bytes). G1 GC only.",
                    GCOptions.class,
                    "OldSize",
                    GCOptions.OldSize,
                    OptionStability.EXPERIMENTAL,
                    true,
                    ""
                );
            }
            // Integer percentage that the help confines to 0 to 100, used for ResizePLAB's
            // decaying average. For example, 75 gives the newest sample weight 0.75 and the
            // previous average 0.25.
            case "PLABWeight": {
                return OptionDescriptor.create(
                    "PLABWeight",
                    OptionType.Expert,
                    Integer.class,
                    "Percentage (0-100) used to weight the current sample when computing exponentially "
                     + "decaying average for ResizePLAB. G1 GC only.",
                    GCOptions.class,
                    "PLABWeight",
                    GCOptions.PLABWeight,
                    OptionStability.EXPERIMENTAL,
                    false,
                    ""
                );
            }
            // Sorted after PLABWeight because uppercase L precedes lowercase a in character order;
            // the value is an Integer size threshold for splitting array scans.
            case "ParGCArrayScanChunk": {
                return OptionDescriptor.create(
                    "ParGCArrayScanChunk",
                    OptionType.Expert,
                    Integer.class,
                    "Scan a subset of object array and push remainder, if array is bigger than this. G1 GC only.",
                    GCOptions.class,
                    "ParGCArrayScanChunk",
                    GCOptions.ParGCArrayScanChunk,
                    OptionStability.EXPERIMENTAL,
                    false,
                    ""
                );
            }
            // Integer percentage; the Pct spelling differs from the Percent used elsewhere, and
            // lookups must spell it exactly as written here.
            case "ParallelGCBufferWastePct": {
                return OptionDescriptor.create(
                    "ParallelGCBufferWastePct",
                    OptionType.Expert,
                    Integer.class,
                    "Wasted fraction of parallel allocation buffer. G1 GC only.",
                    GCOptions.class,
                    "ParallelGCBufferWastePct",
                    GCOptions.ParallelGCBufferWastePct,
                    OptionStability.EXPERIMENTAL,
                    false,
                    ""
                );
            }
            // Integer thread count that UseDynamicNumberOfGCThreads's help treats as the upper
            // bound for its dynamic choice.
            case "ParallelGCThreads": {
                return OptionDescriptor.create(
                    "ParallelGCThreads",
                    OptionType.Expert,
                    Integer.class,
                    "Number of parallel threads G1 will use.",
                    GCOptions.class,
                    "ParallelGCThreads",
                    GCOptions.ParallelGCThreads,
                    OptionStability.EXPERIMENTAL,
                    false,
                    ""
                );
            }
            // Boolean placed before ParallelRefProcEnabled because B sorts before E at the first
            // differing character.
            case "ParallelRefProcBalancingEnabled": {
                return OptionDescriptor.create(
                    "ParallelRefProcBalancingEnabled",
                    OptionType.Expert,
                    Boolean.class,
                    "Enable balancing of reference processing queues. G1 GC only.",
                    GCOptions.class,
                    "ParallelRefProcBalancingEnabled",
                    GCOptions.ParallelRefProcBalancingEnabled,
                    OptionStability.EXPERIMENTAL,
                    false,
                    ""
                );
            }
            // Boolean at iterator index 49, the plain on/off for parallel reference processing,
            // per its help.
            case "ParallelRefProcEnabled": {
                return OptionDescriptor.create(
                    "ParallelRefProcEnabled",
                    OptionType.Expert,
                    Boolean.class,
                    "Enable parallel reference processing whenever possible. G1 GC only.",
                    GCOptions.class,
                    "ParallelRefProcEnabled",
                    GCOptions.ParallelRefProcEnabled,
                    OptionStability.EXPERIMENTAL,
                    false,
                    ""
                );
            }
            // Long per-thread chunk size for parallel pre-touching, the pre-touching that
            // AlwaysPreTouch's help describes.
            case "PreTouchParallelChunkSize": {
                return OptionDescriptor.create(
                    "PreTouchParallelChunkSize",
                    OptionType.Expert,
                    Long.class,
                    "Per-thread chunk size for parallel memory pre-touch. G1 GC only.",
                    GCOptions.class,
                    "PreTouchParallelChunkSize",
                    GCOptions.PreTouchParallelChunkSize,
                    OptionStability.EXPERIMENTAL,
                    false,
                    ""
                );
            }
            // Long signed distance; the help treats zero and negative values alike as off, so both
            // -1 and 0 disable prefetch for copies.
            case "PrefetchCopyIntervalInBytes": {
                return OptionDescriptor.create(
                    "PrefetchCopyIntervalInBytes",
                    OptionType.Expert,
                    Long.class,
                    "How far ahead to prefetch destination area (<= 0 means off). G1 GC only.",
                    GCOptions.class,
                    "PrefetchCopyIntervalInBytes",
                    GCOptions.PrefetchCopyIntervalInBytes,
                    OptionStability.EXPERIMENTAL,
                    false,
                    ""
                );
            }
            // Same value class and off rule as the copy variant above, applied to the scan area.
            case "PrefetchScanIntervalInBytes": {
                return OptionDescriptor.create(
                    "PrefetchScanIntervalInBytes",
                    OptionType.Expert,
                    Long.class,
                    "How far ahead to prefetch scan area (<= 0 means off). G1 GC only.",
                    GCOptions.class,
                    "PrefetchScanIntervalInBytes",
                    GCOptions.PrefetchScanIntervalInBytes,
                    OptionStability.EXPERIMENTAL,
                    false,
                    ""
                );
            }
            // Long retry count; per the help, a value of 4 lets four queued retries pass before a
            // warning is printed.
            case "QueuedAllocationWarningCount": {
                return OptionDescriptor.create(
                    "QueuedAllocationWarningCount",
                    OptionType.Expert,
                    Long.class,
                    "Number of times an allocation that queues behind a GC will retry before printing a warning. G1 GC only.",
                    GCOptions.class,
                    "QueuedAllocationWarningCount",
                    GCOptions.QueuedAllocationWarningCount,
                    OptionStability.EXPERIMENTAL,
                    false,
                    ""
                );
            }
            // Boolean that PLABWeight's help names in plain text, so the two help strings have to
            // be kept consistent if either option is renamed.
            case "ResizePLAB": {
                return OptionDescriptor.create(
                    "ResizePLAB",
                    OptionType.Expert,
                    Boolean.class,
                    "Dynamically resize (survivor space) promotion LAB's. G1 GC only.",
                    GCOptions.class,
                    "ResizePLAB",
                    GCOptions.ResizePLAB,
                    OptionStability.EXPERIMENTAL,
                    false,
                    ""
                );
            }
            // Boolean, the TLAB counterpart of ResizePLAB just above.
            case "ResizeTLAB": {
                return OptionDescriptor.create(
                    "ResizeTLAB",
                    OptionType.Expert,
                    Boolean.class,
                    "Dynamically resize TLAB size for threads. G1 GC only.",
                    GCOptions.class,
                    "ResizeTLAB",
                    GCOptions.ResizeTLAB,
                    OptionStability.EXPERIMENTAL,
                    false,
                    ""
                );
            }
            // Long milliseconds per megabyte of free heap; by the help's units, 1000 with 512 MB
            // free gives 512,000 ms.
            case "SoftRefLRUPolicyMSPerMB": {
                return OptionDescriptor.create(
                    "SoftRefLRUPolicyMSPerMB",
                    OptionType.Expert,
                    Long.class,
                    "Number of milliseconds per MB of free space in the heap. G1 GC only.",
                    GCOptions.class,
                    "SoftRefLRUPolicyMSPerMB",
                    GCOptions.SoftRefLRUPolicyMSPerMB,
                    OptionStability.EXPERIMENTAL,
                    false,
                    ""
                );
            }
            // Long ratio; per its help, 8 makes eden eight times the survivor space.
            case "SurvivorRatio": {
                return OptionDescriptor.create(
                    "SurvivorRatio",
                    OptionType.Expert,
                    Long.class,
                    "Ratio of eden/survivor space size. G1 GC only.",
                    GCOptions.class,
                    "SurvivorRatio",
                    GCOptions.SurvivorRatio,
                    OptionStability.EXPERIMENTAL,
                    false,
                    ""
                );
            }
            // Long weight for averaging allocation, a plain number rather than a size.
            case "TLABAllocationWeight": {
                return OptionDescriptor.create(
                    "TLABAllocationWeight",
                    OptionType.Expert,
                    Long.class,
                    "Allocation averaging weight. G1 GC only.",
                    GCOptions.class,
                    "TLABAllocationWeight",
                    GCOptions.TLABAllocationWeight,
                    OptionStability.EXPERIMENTAL,
                    false,
                    ""
                );
            }
            // Long value for the allowed waste at a refill, grouped with the other TLAB* entries
            // by the name sort.
            case "TLABRefillWasteFraction": {
                return OptionDescriptor.create(
                    "TLABRefillWasteFraction",
                    OptionType.Expert,
                    Long.class,
                    "Maximum TLAB waste at a refill (internal fragmentation). G1 GC only.",
                    GCOptions.class,
                    "TLABRefillWasteFraction",
                    GCOptions.TLABRefillWasteFraction,
                    OptionStability.EXPERIMENTAL,
                    false,
                    ""
                );
            }
            // Long starting size in bytes; per the help, zero leaves the choice to ergonomics,
            // matching the zero rule of InitialHeapSize.
            case "TLABSize": {
                return OptionDescriptor.create(
                    "TLABSize",
                    OptionType.Expert,
                    Long.class,
                    "Starting TLAB size (in bytes); zero means set ergonomically. G1 GC only.",
                    GCOptions.class,
                    "TLABSize",
                    GCOptions.TLABSize,
                    OptionStability.EXPERIMENTAL,
                    false,
                    ""
                );
            }
            // Long increment at iterator index 61, applied at slow allocation per its help.
            case "TLABWasteIncrement": {
                return OptionDescriptor.create(
                    "TLABWasteIncrement",
                    OptionType.Expert,
                    Long.class,
                    "Increment allowed waste at slow allocation. G1 GC only.",
                    GCOptions.class,
                    "TLABWasteIncrement",
                    GCOptions.TLABWasteIncrement,
                    OptionStability.EXPERIMENTAL,
                    false,
                    ""
                );
            }
            // A percentage held as Long, like MinHeapFreeRatio; its value class must match the
            // GCOptions field.
            case "TLABWasteTargetPercent": {
                return OptionDescriptor.create(
                    "TLABWasteTargetPercent",
                    OptionType.Expert,
                    Long.class,
                    "Percentage of Eden that can be wasted (half-full TLABs at GC). G1 GC only.",
                    GCOptions.class,
                    "TLABWasteTargetPercent",
                    GCOptions.TLABWasteTargetPercent,
                    OptionStability.EXPERIMENTAL,
                    false,
                    ""
                );
            }
            // Sorted after every TLAB name because, at the second character, uppercase L comes
            // before lowercase a.
            case "TargetPLABWastePct": {
                return OptionDescriptor.create(
                    "TargetPLABWastePct",
                    OptionType.Expert,
                    Integer.class,
                    "Target wasted space in last buffer as percent of overall allocation. G1 GC only.",
                    GCOptions.class,
                    "TargetPLABWastePct",
                    GCOptions.TargetPLABWastePct,
                    OptionStability.EXPERIMENTAL,
                    false,
                    ""
                );
            }
            // Integer percentage despite the Ratio suffix; per its help, 50 aims for survivor
            // space half used after a scavenge.
            case "TargetSurvivorRatio": {
                return OptionDescriptor.create(
                    "TargetSurvivorRatio",
                    OptionType.Expert,
                    Integer.class,
                    "Desired percentage of survivor space used after scavenge. G1 GC only.",
                    GCOptions.class,
                    "TargetSurvivorRatio",
                    GCOptions.TargetSurvivorRatio,
                    OptionStability.EXPERIMENTAL,
                    false,
                    ""
                );
            }
            // Boolean whose help caps its choice at ParallelGCThreads; the help is two literals
            // joined with a trailing space.
            case "UseDynamicNumberOfGCThreads": {
                return OptionDescriptor.create(
                    "UseDynamicNumberOfGCThreads",
                    OptionType.Expert,
                    Boolean.class,
                    "Dynamically choose the number of threads up to a maximum of ParallelGCThreads "
                     + "that G1 will use for garbage collection work.",
                    GCOptions.class,
                    "UseDynamicNumberOfGCThreads",
                    GCOptions.UseDynamicNumberOfGCThreads,
                    OptionStability.EXPERIMENTAL,
                    false,
                    ""
                );
            }
            // Boolean that turns thread-local allocation on or off, per its help; the other TLAB
            // entries tune those buffers.
            case "UseTLAB": {
                return OptionDescriptor.create(
                    "UseTLAB",
                    OptionType.Expert,
                    Boolean.class,
                    "Use thread-local object allocation. G1 GC only.",
                    GCOptions.class,
                    "UseTLAB",
                    GCOptions.UseTLAB,
                    OptionStability.EXPERIMENTAL,
                    false,
                    ""
                );
            }
            // First of four verification entries in the Debug category; with G1DebugLevel they
            // make five Debug options in all.
            case "VerifyAfterGC": {
                return OptionDescriptor.create(
                    "VerifyAfterGC",
                    OptionType.Debug,
                    Boolean.class,
                    "Verify memory system after GC. G1 GC only.",
                    GCOptions.class,
                    "VerifyAfterGC",
                    GCOptions.VerifyAfterGC,
                    OptionStability.EXPERIMENTAL,
                    false,
                    ""
                );
            }
            // Debug Boolean, sorted after VerifyAfterGC because A precedes B.
            case "VerifyBeforeGC": {
                return OptionDescriptor.create(
                    "VerifyBeforeGC",
                    OptionType.Debug,
                    Boolean.class,
                    "Verify memory system before GC. G1 GC only.",
                    GCOptions.class,
                    "VerifyBeforeGC",
                    GCOptions.VerifyBeforeGC,
                    OptionStability.EXPERIMENTAL,
                    false,
                    ""
                );
            }
            // Debug Boolean for checks between collection phases.
            case "VerifyDuringGC": {
                return OptionDescriptor.create(
                    "VerifyDuringGC",
                    OptionType.Debug,
                    Boolean.class,
                    "Verify memory system during GC (between phases). G1 GC only.",
                    GCOptions.class,
                    "VerifyDuringGC",
                    GCOptions.VerifyDuringGC,
                    OptionStability.EXPERIMENTAL,
                    false,
                    ""
                );
            }
            // Long collection count, the only numeric Debug option; per its help, 10 delays heap
            // verification until the tenth GC.
            case "VerifyGCStartAt": {
                return OptionDescriptor.create(
                    "VerifyGCStartAt",
                    OptionType.Debug,
                    Long.class,
                    "GC invoke count where +VerifyHeap kicks in. G1 GC only.",
                    GCOptions.class,
                    "VerifyGCStartAt",
                    GCOptions.VerifyGCStartAt,
                    OptionStability.EXPERIMENTAL,
                    false,
                    ""
                );
            }
            // Long in HeapWords like OldPLABSize; 4096 words is 32 KiB when words are 8 bytes.
            case "YoungPLABSize": {
                return OptionDescriptor.create(
                    "YoungPLABSize",
                    OptionType.Expert,
                    Long.class,
                    "Size of young gen promotion LAB's (in HeapWords). G1 GC only.",
                    GCOptions.class,
                    "YoungPLABSize",
                    GCOptions.YoungPLABSize,
                    OptionStability.EXPERIMENTAL,
                    false,
                    ""
                );
            }
            // Last entry in sort order, reached at iterator index 72, which is why hasNext stops
            // at 73.
            case "ZeroTLAB": {
                return OptionDescriptor.create(
                    "ZeroTLAB",
                    OptionType.Expert,
                    Boolean.class,
                    "Zero out the newly created TLAB. G1 GC only.",
                    GCOptions.class,
                    "ZeroTLAB",
                    GCOptions.ZeroTLAB,
                    OptionStability.EXPERIMENTAL,
                    false,
                    ""
                );
            }
        }
        // Reached for any name without a case above. Callers see null rather than an exception,
        // and the iterator passes such a null on if one of its names has no case here.
        return null;
    }

    /**
     * Each call returns a fresh iterator with its own counter, so separate traversals do not
     * disturb one another; the walk follows the same name order as the cases in get.
     */
    public Iterator<OptionDescriptor> iterator() {
        return new Iterator<OptionDescriptor>() {
            // Index of the next name to hand out; it starts at 0 and only grows.
            int i = 0;
            public boolean hasNext() {
                // 73 equals the number of cases in next and in get. Adding an option without
                // raising it leaves the new option out of iteration. Raising it without adding a
                // case makes next throw while hasNext still reports true.
                return i < 73;
            }
            // Delegates to get by name, so each element is built on demand rather than held in a
            // list.
            public OptionDescriptor next() {
                // The post-increment reads the index and advances it in one step. On the first
                // call the switch sees 0 and i becomes 1, returning AlwaysPreTouch; on the 73rd it
                // sees 72 and returns ZeroTLAB.
                switch(i++) {
                    // Each name below must match a case label in get exactly, or next yields null
                    // for that index.
                    case 0: return get("AlwaysPreTouch");
                    case 1: return get("ConcGCThreads");
                    case 2: return get("ErgoHeapSizeLimit");
                    case 3: return get("ExplicitGCInvokesConcurrent");
                    case 4: return get("G1ConcMarkStepDurationMillis");
                    case 5: return get("G1ConcRefinementThreads");
                    case 6: return get("G1ConfidencePercent");
                    case 7: return get("G1DebugLevel");
                    case 8: return get("G1HeapRegionSize");
                    case 9: return get("G1HeapWastePercent");
                    case 10: return get("G1MixedGCCountTarget");
                    case 11: return get("G1PeriodicGCInterval");
                    case 12: return get("G1PeriodicGCInvokesConcurrent");
                    case 13: return get("G1PeriodicGCSystemLoadThreshold");
                    case 14: return get("G1RSetUpdatingPauseTimePercent");
                    case 15: return get("G1RefProcDrainInterval");
                    case 16: return get("G1ReservePercent");
                    case 17: return get("G1SATBBufferEnqueueingThresholdPercent");
                    case 18: return get("G1SATBBufferSize");
                    case 19: return get("G1UpdateBufferSize");
                    case 20: return get("G1UseAdaptiveIHOP");
                    case 21: return get("G1UseConcRefinement");
                    case 22: return get("G1VerifyHeapRegionCodeRoots");
                    case 23: return get("GCCardSizeInBytes");
                    case 24: return get("GCDrainStackTargetSize");
                    case 25: return get("GCPauseIntervalMillis");
                    case 26: return get("GCTimeRatio");
                    case 27: return get("HeapSizePerGCThread");
                    case 28: return get("InitialHeapSize");
                    case 29: return get("InitialRAMPercentage");
                    case 30: return get("InitiatingHeapOccupancyPercent");
                    case 31: return get("MarkStackSize");
                    case 32: return get("MarkStackSizeMax");
                    case 33: return get("MaxGCPauseMillis");
                    case 34: return get("MaxRAMPercentage");
                    case 35: return get("MaxTenuringThreshold");
                    case 36: return get("MinHeapDeltaBytes");
                    case 37: return get("MinHeapFreeRatio");
                    case 38: return get("MinRAMPercentage");
                    case 39: return get("MinTLABSize");
                    case 40: return get("NewRatio");
                    case 41: return get("NewSize");
                    case 42: return get("OldPLABSize");
                    case 43: return get("OldSize");
                    case 44: return get("PLABWeight");
                    case 45: return get("ParGCArrayScanChunk");
                    case 46: return get("ParallelGCBufferWastePct");
                    case 47: return get("ParallelGCThreads");
                    case 48: return get("ParallelRefProcBalancingEnabled");
                    case 49: return get("ParallelRefProcEnabled");
                    case 50: return get("PreTouchParallelChunkSize");
                    case 51: return get("PrefetchCopyIntervalInBytes");
                    case 52: return get("PrefetchScanIntervalInBytes");
                    case 53: return get("QueuedAllocationWarningCount");
                    case 54: return get("ResizePLAB");
                    case 55: return get("ResizeTLAB");
                    case 56: return get("SoftRefLRUPolicyMSPerMB");
                    case 57: return get("SurvivorRatio");
                    case 58: return get("TLABAllocationWeight");
                    case 59: return get("TLABRefillWasteFraction");
                    case 60: return get("TLABSize");
                    case 61: return get("TLABWasteIncrement");
                    case 62: return get("TLABWasteTargetPercent");
                    case 63: return get("TargetPLABWastePct");
                    case 64: return get("TargetSurvivorRatio");
                    case 65: return get("UseDynamicNumberOfGCThreads");
                    case 66: return get("UseTLAB");
                    case 67: return get("VerifyAfterGC");
                    case 68: return get("VerifyBeforeGC");
                    case 69: return get("VerifyDuringGC");
                    case 70: return get("VerifyGCStartAt");
                    case 71: return get("YoungPLABSize");
                    case 72: return get("ZeroTLAB");
                }
                // Any index from 73 up lands here, so calls past the end throw as the Iterator
                // contract requires; i still rises on each such call.
                throw new NoSuchElementException();
            }
        };
    }
}
//@formatter:on
// Checkstyle: resume
