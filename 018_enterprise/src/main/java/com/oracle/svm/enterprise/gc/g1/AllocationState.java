/*
 * Implements the runtime heap on top of a native G1 collector reached through NativeAllocator,
 * which does allocation, collection, reference discovery and thread bookkeeping. The first thread
 * to attach calls initialize. That hands the native side the image heap layout, key class and
 * singleton addresses, and a set of VM-operation, root-visiting and reference callback function
 * pointers. It gets back a GCConstants struct, which is checked against the layout constants built
 * into the image. The Java side keeps the image heap region tables, walks image heap objects
 * region by region, forwards safepoint and reference-pending-list calls to native code, and prints
 * region and statistics diagnostics.
 */
package com.oracle.svm.enterprise.gc.g1;

import com.oracle.svm.core.StaticFieldsSupport;
import com.oracle.svm.core.SubstrateDiagnostics;
import com.oracle.svm.core.SubstrateOptions;
import com.oracle.svm.core.SubstrateUtil;
import com.oracle.svm.core.UnmanagedMemoryUtil;
import com.oracle.svm.core.heap.RestrictHeapAccess;
import com.oracle.svm.core.Uninterruptible;
import com.oracle.svm.core.heap.UnknownObjectField;
import com.oracle.svm.core.c.NonmovableArrays;
import com.oracle.svm.core.code.RuntimeCodeInfoMemory;
import com.oracle.svm.core.config.ConfigurationValues;
import com.oracle.svm.core.config.ObjectLayout;
import com.oracle.svm.core.heap.FillerObject;
import com.oracle.svm.core.heap.GC;
import com.oracle.svm.core.heap.Heap;
import com.oracle.svm.core.heap.NoAllocationVerifier;
import com.oracle.svm.core.heap.ObjectHeader;
import com.oracle.svm.core.heap.ObjectVisitor;
import com.oracle.svm.core.heap.ReferenceInternals;
import com.oracle.svm.core.heap.RuntimeCodeCacheCleaner;
import com.oracle.svm.core.heap.RuntimeCodeInfoGCSupport;
import com.oracle.svm.core.hub.DynamicHub;
import com.oracle.svm.core.hub.DynamicHubSupport;
import com.oracle.svm.core.hub.LayoutEncoding;
import com.oracle.svm.core.log.Log;
import com.oracle.svm.core.os.VirtualMemoryProvider;
import com.oracle.svm.core.snippets.KnownIntrinsics;
import com.oracle.svm.core.thread.JavaThreads;
import com.oracle.svm.core.thread.Safepoint;
import com.oracle.svm.core.thread.VMOperationControl;
import com.oracle.svm.core.thread.VMThreads;
import com.oracle.svm.core.threadlocal.FastThreadLocalBytes;
import com.oracle.svm.core.threadlocal.FastThreadLocalFactory;
import com.oracle.svm.core.threadlocal.VMThreadLocalMTSupport;
import com.oracle.svm.core.util.VMError;
import com.oracle.svm.enterprise.core.DebugOptions;
import com.oracle.svm.enterprise.core.c.RuntimeAssignedField;
import com.oracle.svm.enterprise.gc.g1.nativelib.SharedGCStructs;
import com.oracle.svm.enterprise.gc.g1.nativelib.NativeAllocator;
import com.oracle.svm.enterprise.gc.g1.snippets.EnterpriseG1BarrierSet;
import com.oracle.svm.enterprise.gc.g1.snippets.G1ReferenceThreadLocals;

import java.lang.ref.Reference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import jdk.vm.ci.meta.JavaKind;
import jdk.vm.ci.meta.MetaAccessProvider;
import jdk.vm.ci.meta.ResolvedJavaField;

import jdk.graal.compiler.api.replacements.Fold;
import jdk.graal.compiler.nodes.gc.BarrierSet;
import jdk.graal.compiler.nodes.gc.G1BarrierSet;
import jdk.graal.compiler.word.Word;
import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.nativeimage.IsolateThread;
import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;
import org.graalvm.nativeimage.StackValue;
import org.graalvm.nativeimage.c.struct.SizeOf;
import org.graalvm.word.Pointer;
import org.graalvm.word.UnsignedWord;
import org.graalvm.word.WordFactory;

/**
 * Heap implementation whose collection work is done by a native G1 garbage collector.
 */
public final class AllocationState extends Heap {
    /**
     * Per-thread byte block sized by G1Constants.javaThreadSize(); validateConstants checks that
     * same size against the native javaThreadSize, so this block and the native per-thread layout
     * must stay the same size.
     */
    public static final FastThreadLocalBytes<Word> javaThreadLocalBytes = FastThreadLocalFactory.createBytes(() -> G1Constants.javaThreadSize());

    // Reflective handles of the address fields below, which are set from the native GC constants at startup.
    public static final Field cardTableAddressField = lookupDeclaredField("cardTableAddress");
    /**
     * Looked up when the class is initialized; if either field below is renamed,
     * lookupDeclaredField fails with shouldNotReachHere during class initialization.
     */
    public static final Field gcTotalCollectionsAddressField = lookupDeclaredField("gcTotalCollectionsAddress");
    /**
     * Raw address of the native card table, stored by initialize from GCConstants; it holds its
     * default value until the first thread has attached.
     */
    @RuntimeAssignedField private static long cardTableAddress;
    /**
     * Raw address of the native total-collections counter, filled in alongside cardTableAddress
     * and read back through getGcTotalCollectionsAddress.
     */
    @RuntimeAssignedField private static long gcTotalCollectionsAddress;

    private final G1Collector gc;
    private final G1RuntimeCodeInfoSupport runtimeCodeInfoGCSupport;
    private final G1ObjectHeader objectHeader;
    private final ImageHeapInfo imageHeapInfo;
    private final HeapWalker collectedHeapWalker;
    private final G1PerfData perfData;
    private final int pageSize;

    /**
     * Set only by initialize; attachThread uses it to choose between creating the native heap and
     * merely registering another thread.
     */
    private boolean initialized = false;

    /**
     * Raw image heap contents, set once through setImageHeapBytes and passed to native code as the
     * address of element 0 plus the array length.
     */
    @UnknownObjectField(types = byte[].class) private byte[] imageHeapBytes;

    /**
     * Filled lazily by getAllClasses on its first call and returned unchanged afterwards.
     */
    private List<Class<?>> allClassesCache;

    @SuppressWarnings("hiding")
    @Platforms(Platform.HOSTED_ONLY.class)
    public AllocationState(int pageSize, ObjectLayout layout, G1PerfData perfData) {
        // Each helper is created at image build time; this constructor only runs hosted, so these
        // instances become part of the image.
        this.gc = new G1Collector();
        this.runtimeCodeInfoGCSupport = new G1RuntimeCodeInfoSupport();
        this.objectHeader = new G1ObjectHeader(layout);
        this.imageHeapInfo = new ImageHeapInfo();
        this.collectedHeapWalker = new HeapWalker();
        this.perfData = perfData;
        this.pageSize = pageSize;

        // Both thunks are registered once here, so heap statistics and the region table appear in
        // crash diagnostics without further setup.
        SubstrateDiagnostics.DiagnosticThunkRegistry.singleton().register(new StatisticsDiagnosticThunk());
        SubstrateDiagnostics.DiagnosticThunkRegistry.singleton().register(new RegionDiagnosticThunk());
    }

    @Fold
    public static AllocationState get() {
        // Under @Fold this lookup is resolved at build time to the single registered instance.
        return ImageSingletons.lookup(AllocationState.class);
    }

    @Fold
    public static ImageHeapInfo getImageHeapInfo() {
        return get().imageHeapInfo;
    }

    @Fold
    public int getPageSize() {
        return pageSize;
    }

    @Uninterruptible(reason = "Called during startup.")
    private boolean initialize(IsolateThread mainIsolateThread) {
        // Heap creation must happen exactly once, so the caller must hold the thread mutex while
        // it runs.
        VMThreads.guaranteeOwnsThreadMutex("Only the first thread may initialize the heap");

        // Region and card arithmetic was compiled with the build-time page size; a different
        // granularity at run time would misplace every region boundary, so the VM stops instead.
        VMError.guarantee(VirtualMemoryProvider.get().getGranularity().equal(pageSize), "Image page size does not match the page size at run-time.");

        assert !initialized;
        // The flag is set before the native call, so a failed native create leaves initialized
        // true; attachThread then aborts through its guarantee.
        initialized = true;

        AllocationState allocationState = ImageSingletons.lookup(AllocationState.class);
        G1CommittedMemoryProvider memoryProvider = ImageSingletons.lookup(G1CommittedMemoryProvider.class);
        VMThreadLocalMTSupport threadLocalSupport = ImageSingletons.lookup(VMThreadLocalMTSupport.class);
        Pointer imageHeapBase = KnownIntrinsics.heapBase();
        UnsignedWord maxHeapSize = memoryProvider.getMaxHeapSize();

        // Native G1 treats the space below the image heap as whole regions, so the image heap
        // offset must be a multiple of the region size.
        assert allocationState.getImageHeapOffsetInAddressSpace() % GCOptions.G1HeapRegionSize.getValue() == 0 : "null regions must be full regions";

        // Passes the heap geometry, region tables, addresses of core classes and singletons,
        // reference-map encodings, the raw image heap bytes and every callback the native
        // collector uses to reach back into the VM; the order of arguments must match
        // NativeAllocator.create.
        SharedGCStructs.GCConstants gcConstants = NativeAllocator.create(mainIsolateThread, imageHeapBase, maxHeapSize,
                imageHeapInfo.getHeapRegionCount(), imageHeapInfo.getImageRegionCount(), Word.objectToUntrackedPointer(imageHeapInfo.getRegionTypes()), Word.objectToUntrackedPointer(imageHeapInfo.getRegionFreeSpaces()),
                Word.objectToUntrackedPointer(DynamicHub.class), Word.objectToUntrackedPointer(FillerObject.class), Word.objectToUntrackedPointer(int[].class), Word.objectToUntrackedPointer(String.class),
                Word.objectToUntrackedPointer(System.class), Word.objectToUntrackedPointer(StaticFieldsSupport.getStaticObjectFields()), Word.objectToUntrackedPointer(StaticFieldsSupport.getStaticPrimitiveFields()),
                Word.objectToUntrackedPointer(VMOperationControl.getDedicatedVMOperationThread()), Word.objectToUntrackedPointer(Safepoint.Master.singleton()), Word.objectToUntrackedPointer(RuntimeCodeInfoMemory.singleton()),
                (Word) NonmovableArrays.getArrayBase(DynamicHubSupport.getReferenceMapEncoding()),
                (Word) NonmovableArrays.addressOf(threadLocalSupport.getThreadLocalsReferenceMap(), threadLocalSupport.getThreadLocalsReferenceMapIndex()),
                Word.objectToUntrackedPointer(RuntimeCodeCacheCleaner.CLASSES_ASSUMED_REACHABLE), Word.objectToUntrackedPointer(perfData), DebugOptions.useStringInlining(),
                Word.objectToUntrackedPointer(imageHeapBytes).add(getByteArrayBaseOffset()), imageHeapBytes.length,
                G1VMOperations.START_VM_OPERATION.getFunctionPointer(), G1VMOperations.EXECUTE_VM_OPERATION.getFunctionPointer(), G1VMOperations.FINISH_VM_OPERATION.getFunctionPointer(), G1VMOperations.WAIT_FOR_VM_OPERATION.getFunctionPointer(),
                G1VMOperations.ENQUEUE_VM_OPERATION.getFunctionPointer(), G1VMOperations.PREPARE_FOR_SAFEPOINT.getFunctionPointer(), G1VMOperations.RESUME_FROM_SAFEPOINT.getFunctionPointer(), G1VMOperations.IS_IN_VM_OPERATION.getFunctionPointer(),
                G1RootCallbacks.VISIT_THREAD_ROOTS.getFunctionPointer(), G1RootCallbacks.VISIT_STACK_FRAMES.getFunctionPointer(), G1RootCallbacks.VISIT_IMAGE_HEAP_ROOTS.getFunctionPointer(), G1RootCallbacks.VISIT_CODE_ROOTS.getFunctionPointer(),
                G1ReferenceCallbacks.DISCOVER_REFERENCE.getFunctionPointer(), G1ReferenceCallbacks.PROCESS_REFERENCES.getFunctionPointer(), G1ReferenceCallbacks.ENQUEUE_REFERENCES.getFunctionPointer(), runtimeCodeInfoGCSupport.cleanCodeCacheLiteral.getFunctionPointer());

        // A null result means the native heap could not be created; the caller turns false into a
        // fatal error.
        if (gcConstants.isNonNull()) {
            // The addresses are stored before validation so that the static fields hold values as
            // soon as the native heap exists.
            cardTableAddress = gcConstants.cardTableAddress().rawValue();
            gcTotalCollectionsAddress = gcConstants.gcTotalCollectionsAddress().rawValue();
            validateConstants(gcConstants);
            return true;
        }
        return false;
    }

    public void suspendAllocation() {
        // Retiring the TLAB hands the current thread-local allocation buffer back to native code
        // so the heap is walkable while allocation is suspended.
        NativeAllocator.retireTlab();
    }

    public void resumeAllocation() {
        // Nothing to do.
    }

    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    public boolean isAllocationDisallowed() {
        // Allocation is refused only while a NoAllocationVerifier scope is active on the calling
        // thread.
        return NoAllocationVerifier.isActive();
    }

    @Fold
    @Override
    public GC getGC() {
        return gc;
    }

    @Fold
    @Override
    public RuntimeCodeInfoGCSupport getRuntimeCodeInfoGCSupport() {
        return runtimeCodeInfoGCSupport;
    }

    @Override
    public boolean walkObjects(ObjectVisitor visitor) {
        // Short-circuit: if the image heap walk returned false the collected heap would be
        // skipped, though both walks shown here always return true.
        return walkImageHeapObjects(visitor) && walkCollectedHeapObjects(visitor);
    }

    @Override
    public boolean walkImageHeapObjects(ObjectVisitor visitor) {
        // A null visitor is treated as a walk with nothing to visit and reports success.
        if (visitor == null) {
            return true;
        }

        byte[] regions = imageHeapInfo.getRegionTypes();
        int[] unallocated = imageHeapInfo.getRegionFreeSpaces();
        // Image heap regions are numbered from 0 across both counts, so region i starts i region
        // sizes past the image heap start.
        int imageHeapRegionCount = imageHeapInfo.getHeapRegionCount() + imageHeapInfo.getImageRegionCount();
        for (int i = 0; i < imageHeapRegionCount; i++) {
            if (regions[i] == RegionType.ContinuesHumongous.getTag()) {
                // continuation of a humongous object, which is visited from its starting region
                continue;
            }

            // Example: with 1 MiB regions, region 2 starts at imageHeapStart + 2 MiB.
            Pointer startPtr = imageHeapInfo.getImageHeapStart().add(WordFactory.unsigned(i).multiply(GCOptions.G1HeapRegionSize.getValue().intValue()));
            // The free-space entry is trimmed from the region's end; with 1 MiB regions and 4096
            // free bytes in region 2, the walk stops at imageHeapStart + 3 MiB - 4096.
            Pointer endPtr = startPtr.add(GCOptions.G1HeapRegionSize.getValue().intValue()).subtract(unallocated[i]);

            // Objects are packed back to back, so each object's end is the next object's start;
            // the walk relies on no gaps between start and endPtr.
            while (startPtr.belowThan(endPtr)) {
                Object obj = startPtr.toObject();

                visitor.visitObject(obj);

                startPtr = LayoutEncoding.getObjectEnd(obj);
            }
        }
        return true;
    }

    @Override
    public boolean walkCollectedHeapObjects(ObjectVisitor visitor) {
        if (visitor == null) {
            return true;
        }

        // Collected-heap objects are walked by HeapWalker, not by the region arithmetic used for
        // the image heap.
        collectedHeapWalker.walkHeap(visitor);
        return true;
    }

    @Fold
    @Override
    public int getPreferredAddressSpaceAlignment() {
        // Takes the larger of one card-table page's worth of heap (page size times card size) and
        // one region. Example: 4096-byte pages and a card size of 512 give 2 MiB; with 1 MiB
        // regions 2 MiB is kept, with 4 MiB regions the region size wins.
        int heapAlignmentInByte = pageSize * G1Constants.cardSize();
        if (heapAlignmentInByte < GCOptions.G1HeapRegionSize.getValue()) {
            heapAlignmentInByte = GCOptions.G1HeapRegionSize.getValue();
        }
        return heapAlignmentInByte;
    }

    /** Offset of the image heap from the heap base, at least one heap region. */
    @Fold
    @Override
    public int getImageHeapOffsetInAddressSpace() {
        // Uses the same max as the preferred alignment, so the image heap starts at least one full
        // region above the heap base, which the assertion in initialize relies on.
        return Math.max(pageSize * G1Constants.cardSize(), GCOptions.G1HeapRegionSize.getValue());
    }

    @Fold
    @Override
    public int getImageHeapNullRegionSize() {
        return 0;
    }

    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    @Override
    public boolean isInImageHeap(Object obj) {
        // Both isInImageHeap overloads delegate to the primary-image-heap check, so any image heap
        // here is the primary one.
        return isInPrimaryImageHeap(obj);
    }

    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    @Override
    public boolean isInImageHeap(Pointer ptr) {
        return isInPrimaryImageHeap(ptr);
    }

    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    @Override
    public boolean isInPrimaryImageHeap(Object obj) {
        return isInPrimaryImageHeap(Word.objectToUntrackedPointer(obj));
    }

    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    @Override
    public boolean isInPrimaryImageHeap(Pointer ptr) {
        // Half-open range: the image heap start is inside, getHeapEnd() itself is outside.
        return ptr.aboveOrEqual(imageHeapInfo.getImageHeapStart()) && ptr.belowThan(imageHeapInfo.getHeapEnd());
    }

    @Override
    public int getClassCount() {
        // Counts the cached class list, so the first call pays for a full scan of the heap
        // regions.
        return getAllClasses().size();
    }

    protected List<Class<?>> getAllClasses() {
        if (allClassesCache == null) {
            byte[] regionInfos = imageHeapInfo.getRegionTypes();
            int[] unallocatedMemory = imageHeapInfo.getRegionFreeSpaces();
            ArrayList<Class<?>> allClasses = new ArrayList<>();

            // Unlike walkImageHeapObjects, this loop covers only getHeapRegionCount() regions, so
            // classes in the image regions past that count are not collected.
            for (int i = 0; i < imageHeapInfo.getHeapRegionCount(); i++) {
                if (regionInfos[i] == RegionType.ContinuesHumongous.getTag()) {
                    // continuation of a humongous object, which is visited from its starting region
                    continue;
                }

                Pointer startPtr = imageHeapInfo.getImageHeapStart().add(WordFactory.unsigned(i).multiply(GCOptions.G1HeapRegionSize.getValue().intValue()));
                Pointer endPtr = startPtr.add(GCOptions.G1HeapRegionSize.getValue().intValue()).subtract(unallocatedMemory[i]);

                while (startPtr.belowThan(endPtr)) {
                    Object obj = startPtr.toObject();

                    // Only objects that are Class instances are kept; everything else is stepped
                    // over using its layout size.
                    if (obj instanceof Class<?>) {
                        Class<?> cls = (Class<?>) obj;
                        allClasses.add(cls);
                    }

                    startPtr = LayoutEncoding.getObjectEnd(obj);
                }
            }
            // The list is trimmed and then reused for the rest of the run, so classes are gathered
            // once and never rescanned.
            allClasses.trimToSize();
            allClassesCache = allClasses;
        }
        return allClassesCache;
    }

    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    public G1ObjectHeader getObjectHeaderImpl() {
        return objectHeader;
    }

    @Uninterruptible(reason = "Tear-down in progress.")
    public boolean tearDown() {
        // Returns whatever the native tear-down reports, so the caller learns whether the native
        // heap was released.
        return NativeAllocator.tearDown();
    }

    public void setImageHeapBytes(byte[] bytes) {
        // The image heap bytes may be supplied only once; a second call trips the assertion.
        assert imageHeapBytes == null;
        imageHeapBytes = bytes;
    }

    @Fold
    protected static int getByteArrayBaseOffset() {
        // Offset of element 0 in a byte array, added to the array's address in initialize so that
        // native code receives a pointer to the raw bytes rather than the array header.
        return ConfigurationValues.getObjectLayout().getArrayBaseOffset(JavaKind.Byte);
    }

    public G1BarrierSet newG1BarrierSet(MetaAccessProvider metaAccess) {
        // The barrier set is built from Reference's referent field and the Object[] type, the two
        // inputs EnterpriseG1BarrierSet takes.
        ResolvedJavaField field = ReferenceInternals.getReferentField(metaAccess);
        return new EnterpriseG1BarrierSet(metaAccess.lookupJavaType(Object[].class), field);
    }

    public void prepareForSafepoint() {
        // prepareForSafepoint and endSafepoint are plain forwards; callers are expected to pair
        // them around a safepoint.
        NativeAllocator.prepareForSafepoint();
    }

    public void endSafepoint() {
        NativeAllocator.endSafepoint();
    }

    public static long getCardTableAddress() {
        // Reads the value stored by initialize; before the first thread attaches it is still the
        // field default.
        return cardTableAddress;
    }

    public static long getGcTotalCollectionsAddress() {
        return gcTotalCollectionsAddress;
    }

    /** Checks that the layout values compiled into the image match those reported by the native GC. */
    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true, calleeMustBe = false)
    private static void validateConstants(SharedGCStructs.GCConstants v) {
        // Every offset, card value, shift, thread size and struct size compiled into the image is
        // compared with the value the native library reports; any single mismatch stops the VM.
        validateConfigValue(G1Constants.tlabTopOffset(), v.tlabTopOffset());
        validateConfigValue(G1Constants.tlabEndOffset(), v.tlabEndOffset());
        validateConfigValue(G1Constants.satbQueueMarkingActiveOffset(), v.satbQueueMarkingOffset());
        validateConfigValue(G1Constants.satbQueueBufferOffset(), v.satbQueueBufferOffset());
        validateConfigValue(G1Constants.satbQueueIndexOffset(), v.satbQueueIndexOffset());
        validateConfigValue(G1Constants.cardQueueBufferOffset(), v.cardQueueBufferOffset());
        validateConfigValue(G1Constants.cardQueueIndexOffset(), v.cardQueueIndexOffset());
        validateConfigValue(G1Constants.dirtyCardValue(), v.dirtyCardValue());
        validateConfigValue(G1Constants.youngCardValue(), v.youngCardValue());
        validateConfigValue(G1Constants.cardTableShift(), v.cardTableShift());
        validateConfigValue(G1Constants.logOfHeapRegionGrainBytes(), v.logOfHeapRegionGrainBytes());
        validateConfigValue(G1Constants.javaThreadSize(), v.javaThreadSize());
        // Struct sizes of the VM-operation data types are checked too, since native code reads
        // these structs directly.
        validateConfigValue(SizeOf.get(G1VMOperations.G1VMOperationData.class), v.vmOperationDataSize());
        validateConfigValue(SizeOf.get(G1VMOperations.G1VMOperationWrapperData.class), v.vmOperationWrapperDataSize());
    }

    private static void validateConfigValue(int expected, int actual) {
        // The guarantee is reached only when the values differ, so it always fails there and
        // reports the configuration error.
        if (expected != actual) {
            VMError.guarantee(expected == actual, "Failed when validating the G1 GC configuration.");
        }
    }

    private static Field lookupDeclaredField(String name) {
        try {
            // Looks only at fields declared in this class; inherited fields are not found.
            return AllocationState.class.getDeclaredField(name);
        } catch (NoSuchFieldException ex) {
            throw VMError.shouldNotReachHere(ex);
        }
    }

    @Uninterruptible(reason = "Called during startup.")
    public void attachThread(IsolateThread thread) {
        // The first attaching thread creates the native heap with itself as the main thread; later
        // threads only register with the existing heap.
        if (initialized) {
            NativeAllocator.attachThread(thread);
        } else {
            // the first thread initializes the heap
            VMError.guarantee(initialize(thread), "Failed to create the native G1 heap.");
        }
    }

    public void detachThread(IsolateThread thread) {
        // Forwards to native code, which drops its per-thread state for the detached thread.
        NativeAllocator.detachThread(thread);
    }

    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    private static void updateLogging(boolean enabled, boolean verbose) {
        // Passes both flags straight through; the native collector decides how enabled and verbose
        // combine.
        NativeAllocator.updateLogging(enabled, verbose);
    }

    public void doReferenceHandling() {
        // Nothing to do.
    }

    public boolean hasReferencePendingList() {
        return NativeAllocator.hasReferencePendingList();
    }

    public void waitForReferencePendingList() throws InterruptedException {
        // The wakeup count is read before the interrupt checks and passed to the native wait,
        // giving it a reference point taken before the thread starts waiting.
        long wakeupCount = NativeAllocator.getReferencePendingListWakeupCount();
        // Thread.interrupted() clears the flag. An interrupt present on entry throws without
        // waiting; after a wait that returns false, a second check decides between returning
        // normally and throwing.
        if (!Thread.interrupted() && (waitForReferencePendingListWakeup(wakeupCount) || !Thread.interrupted())) {
            return;
        }
        throw new InterruptedException();
    }

    private static boolean waitForReferencePendingListWakeup(long wakeupCount) {
        Thread thread = Thread.currentThread();
        // The current status is saved so the finally block can restore it even if the native wait
        // throws.
        int threadStatus = JavaThreads.getThreadStatus(thread);
        // alive, waiting indefinitely, parked
        JavaThreads.setThreadStatus(thread, 657);
        try {
            // Returns the native result, which the caller uses to decide whether to consult the
            // interrupt flag again.
            return NativeAllocator.waitForReferencePendingList(wakeupCount);
        } finally {
            JavaThreads.setThreadStatus(thread, threadStatus);
        }
    }

    public void wakeUpReferencePendingListWaiters() {
        NativeAllocator.wakeUpReferencePendingListWaiters();
    }

    @RestrictHeapAccess(access = RestrictHeapAccess.Access.NO_ALLOCATION, reason = "Allocation could destroy the VM result.")
    public Reference<?> getAndClearReferencePendingList() {
        // The native call produces no Java return value; the list comes back through a thread
        // local and is read right afterwards.
        NativeAllocator.getAndClearReferencePendingList();
        // the native call leaves the list in a thread local
        Reference<?> list = SubstrateUtil.cast(G1ReferenceThreadLocals.PENDING_REFERENCE_LIST.get(), Reference.class);
        // Clearing the thread local means the same list is not handed out by a later call.
        G1ReferenceThreadLocals.PENDING_REFERENCE_LIST.set(null);
        return list;
    }

    public boolean printLocationInfo(Log log, UnsignedWord value, boolean allowJavaHeapAccess, boolean allowUnsafeOperations) {
        // The heap base is checked first because it is reported by its role rather than by region.
        if (value.equal(KnownIntrinsics.heapBase())) {
            log.string("is the heap base");
            return true;
        }
        Pointer ptr = (Pointer) value;
        // The hub is printed only when the caller allows heap access and the pointer is at an
        // object header; otherwise only the region line is logged.
        if (printRegionLocation(log, ptr)) {
            if (allowJavaHeapAccess && objectHeader.pointsToObjectHeader(ptr)) {
                DynamicHub hub = objectHeader.readDynamicHubFromPointer(ptr);
                log.indent(true);
                log.string("hub=").string(hub.getName());
                log.redent(false);
            }
            return true;
        }
        return false;
    }

    private static boolean printRegionLocation(Log log, Pointer ptr) {
        G1CommittedMemoryProvider memoryProvider = ImageSingletons.lookup(G1CommittedMemoryProvider.class);
        SharedGCStructs.GCRegionInfo region = StackValue.get(SharedGCStructs.GCRegionInfo.class);
        // Scans every possible region index; indices for which getRegionInfo returns false are
        // skipped, and the first region that contains the pointer ends the scan.
        for (int i = 0; i < memoryProvider.getMaxRegionCount(); i++) {
            if (NativeAllocator.getRegionInfo(i, region) && ptr.aboveOrEqual(region.bottom())) {
                // Addresses in [bottom, top) are in the used part of the region; addresses in
                // [top, end) are in its unused tail.
                if (ptr.belowThan(region.top())) {
                    log.string("points into region ").signed(i).string(" (").string(RegionType.describe(region.regionType())).string(")");
                    return true;
                }
                if (ptr.belowThan(region.end())) {
                    log.string("points into unused space of region ").signed(i).string(" (").string(RegionType.describe(region.regionType())).string(")");
                    return true;
                }
            }
        }
        return false;
    }

    public void updateSizeParameters() {
        // Nothing to do.
    }

    public BarrierSet createBarrierSet(MetaAccessProvider metaAccess) {
        return newG1BarrierSet(metaAccess);
    }

    @Override
    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    public ObjectHeader getObjectHeader() {
        return getObjectHeaderImpl();
    }

    private static class RegionDiagnosticThunk extends SubstrateDiagnostics.DiagnosticThunk {
        @Override
        public int maxInvocationCount() {
            // Printed at most once per diagnostic run, as the region table can be long.
            return 1;
        }

        @Override
        @RestrictHeapAccess(access = RestrictHeapAccess.Access.NO_ALLOCATION, reason = "Must not allocate while printing diagnostics.")
        public void printDiagnostics(Log log, SubstrateDiagnostics.ErrorContext context, int maxDiagnosticLevel, int invocationCount) {
            G1CommittedMemoryProvider memoryProvider = ImageSingletons.lookup(G1CommittedMemoryProvider.class);
            SharedGCStructs.GCRegionInfo region = StackValue.get(SharedGCStructs.GCRegionInfo.class);

            // Each region the native side reports gets one row; indices without region info are
            // left out.
            for (int i = 0; i < memoryProvider.getMaxRegionCount(); ++i) {
                if (NativeAllocator.getRegionInfo(i, region)) {
                    printRegionRow(i, region);
                }
            }
        }

        private static void printRegionRow(int index, SharedGCStructs.GCRegionInfo region) {
            Log log = Log.log();
            log.string("|").unsigned(index, 4, 2);

            log.string("|").zhex(region.bottom()).string(", ").zhex(region.top()).string(", ").zhex(region.end());

            // Used bytes are top minus bottom and the region size is end minus bottom.
            UnsignedWord used = region.top().subtract(region.bottom());
            UnsignedWord size = region.end().subtract(region.bottom());
            // Integer percentage rounded down. Example: bottom 0x1000, top 0x1800, end 0x2000
            // gives used 0x800, size 0x1000, so 50.
            UnsignedWord usedPercentage = used.multiply(100).unsignedDivide(size);
            log.string("|").unsigned(usedPercentage, 3, 2).string("%");

            log.string("|").string(RegionType.describe(region.regionType()), 4, 2);

            // CS marks regions in the collection set; the blank keeps columns aligned for the
            // rest.
            if (region.inCollectionSet()) {
                log.string("|CS");
            } else {
                log.string("|  ");
            }

            // Prints the previous and next top-at-mark-start addresses of the region.
            log.string("|TAMS ").zhex(region.prevTopAtMarkStart()).string(", ").zhex(region.nextTopAtMarkStart());

            log.string("|").string(TrackingState.toDisplayName(region.rememberedSetState()), 9, 2);

            log.string("|").unsigned(region.pinnedObjectCount(), 3, 2);

            log.newline();
        }
    }

    private static class StatisticsDiagnosticThunk extends SubstrateDiagnostics.DiagnosticThunk {
        @Override
        public int maxInvocationCount() {
            // Statistics are printed once per diagnostic run.
            return 1;
        }

        @Override
        @RestrictHeapAccess(access = RestrictHeapAccess.Access.NO_ALLOCATION, reason = "Must not allocate while printing diagnostics.")
        public void printDiagnostics(Log log, SubstrateDiagnostics.ErrorContext context, int maxDiagnosticLevel, int invocationCount) {
            log.string("Heap settings and statistics:").indent(true);
            log.string("Supports isolates: ").bool(SubstrateOptions.SpawnIsolates.getValue()).newline();
            log.string("Heap base: ").zhex(KnownIntrinsics.heapBase()).newline();
            log.string("Object reference size: ").signed(ConfigurationValues.getObjectLayout().getReferenceSize()).newline();

            int statisticsSize = SizeOf.get(SharedGCStructs.GCStatistics.class);
            SharedGCStructs.GCStatistics statistics = StackValue.get(statisticsSize);
            // The struct is zero-filled before the native call, so any field the native side does
            // not write reads as zero.
            UnmanagedMemoryUtil.fill((Pointer) statistics, WordFactory.unsigned(statisticsSize), (byte) 0);
            NativeAllocator.getGCStatistics(statistics);
            log.string("Full collections: ").unsigned(statistics.fullCollections()).newline();
            log.string("Total collections: ").unsigned(statistics.totalCollections()).newline();

            // Undoes the indentation opened by the heading line.
            log.indent(false);
        }
    }
}
