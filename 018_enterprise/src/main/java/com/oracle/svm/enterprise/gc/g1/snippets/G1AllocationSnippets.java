/*
 * Supplies the G1 heap's allocation hooks for compiled code. The inherited snippets use the TLAB
 * accessors here for the fast path and fall back to the two slow-path foreign calls that the stub
 * getters return. Each slow path first checks whether allocation is currently allowed. It then
 * calls the native allocator, and finally reads and clears the per-thread allocatedObject slot,
 * treating a null there as heap exhaustion. The foreign calls are registered through
 * registerForeignCalls, and the lowerings that use these snippets through
 * registerAllocationLowerings.
 */
package com.oracle.svm.enterprise.gc.g1.snippets;

import static jdk.graal.compiler.nodes.extended.BranchProbabilityNode.VERY_SLOW_PATH_PROBABILITY;
import static jdk.graal.compiler.nodes.extended.BranchProbabilityNode.probability;

import com.oracle.svm.core.graal.meta.SubstrateForeignCallsProvider;
import com.oracle.svm.core.graal.snippets.NodeLoweringProvider;
import com.oracle.svm.core.graal.snippets.SubstrateAllocationSnippets;
import com.oracle.svm.core.heap.NoAllocationVerifier;
import com.oracle.svm.core.hub.DynamicHub;
import com.oracle.svm.core.hub.LayoutEncoding;
import com.oracle.svm.core.snippets.SnippetRuntime;
import com.oracle.svm.core.snippets.SnippetRuntime.SubstrateForeignCallDescriptor;
import com.oracle.svm.core.snippets.SubstrateForeignCallTarget;
import com.oracle.svm.core.threadlocal.FastThreadLocalFactory;
import com.oracle.svm.core.threadlocal.FastThreadLocalObject;
import com.oracle.svm.core.util.VMError;
import com.oracle.svm.enterprise.gc.g1.AllocationState;
import com.oracle.svm.enterprise.gc.g1.GCOptions;
import com.oracle.svm.enterprise.gc.g1.G1ObjectHeader;
import com.oracle.svm.enterprise.gc.g1.G1Constants;
import com.oracle.svm.enterprise.gc.g1.nativelib.NativeAllocator;

import java.util.Map;

import jdk.graal.compiler.api.replacements.SnippetReflectionProvider;
import jdk.graal.compiler.debug.DebugHandlersFactory;
import jdk.graal.compiler.graph.Node;
import jdk.graal.compiler.options.OptionValues;
import jdk.graal.compiler.phases.util.Providers;
import jdk.graal.compiler.replacements.SnippetCounter;
import jdk.graal.compiler.word.Word;
import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.word.UnsignedWord;

/** Snippets that allocate objects/arrays in the G1GC heap. */
public final class G1AllocationSnippets extends SubstrateAllocationSnippets {
    /**
     * The foreign call is looked up by method name, so this string must keep matching
     * slowPathNewInstance; renaming the method breaks the lookup.
     */
    private static final SubstrateForeignCallDescriptor newInstanceStub = SnippetRuntime.findForeignCall(G1AllocationSnippets.class, "slowPathNewInstance", true);
    private static final SubstrateForeignCallDescriptor newArrayStub = SnippetRuntime.findForeignCall(G1AllocationSnippets.class, "slowPathNewArray", true);
    /**
     * Both descriptors sit in one array so registerForeignCalls can register them together.
     */
    private static final SubstrateForeignCallDescriptor[] foreignCallStubs = new SubstrateForeignCallDescriptor[]{newInstanceStub, newArrayStub};

    /**
     * Registers the base class's foreign calls first, then the two G1 slow paths.
     */
    public static void registerForeignCalls(SubstrateForeignCallsProvider foreignCalls) {
        SubstrateAllocationSnippets.registerForeignCalls(foreignCalls);
        foreignCalls.register(foreignCallStubs);
    }

    public static void registerAllocationLowerings(OptionValues options, Iterable<DebugHandlersFactory> factories, Providers providers,
                                          SnippetReflectionProvider snippetReflection, Map<Class<? extends Node>, NodeLoweringProvider<?>> lowerings) {
        // Uses the SubstrateAllocationSnippets instance installed as the image singleton and
        // passes the NullFactory counter group to the templates.
        var inst = (SubstrateAllocationSnippets) ImageSingletons.lookup(SubstrateAllocationSnippets.class);
        new AllocationTemplates(inst, options, factories, SnippetCounter.Group.NullFactory, providers, snippetReflection).registerLowerings(lowerings);
    }

    /**
     * Created once and shared, so the out-of-memory case can be thrown without allocating a new
     * exception object on a full heap.
     */
    private static final OutOfMemoryError outOfMemoryError = new OutOfMemoryError("Garbage-collected heap size exceeded.");
    /**
     * Per-thread slot from which both slow paths take the new object after the native call; null
     * there means no object was produced.
     */
    public static final FastThreadLocalObject<Object> allocatedObject = FastThreadLocalFactory.createObject(Object.class);

    @SubstrateForeignCallTarget(stubCallingConvention = false)
    private static Object slowPathNewInstance(Word objectHeader, UnsignedWord size) {
        /* Only the plain instance size of the hub is supported here. */
        DynamicHub hub = G1ObjectHeader.get().dynamicHubFromObjectHeader(objectHeader);
        // Only a request whose size equals the hub's fixed instance size is served. For example, a
        // hub encoding 24 bytes that is requested with size 40 is rejected.
        if (probability(VERY_SLOW_PATH_PROBABILITY, LayoutEncoding.getInstanceSize(hub.getLayoutEncoding()).notEqual(size))) {
            throw VMError.unsupportedFeature("G1GC does not support allocating `StoredContinuation` object.");
        }

        // Checked before the native call, so a disallowed allocation is reported with the class
        // name instead of going ahead.
        checkAllocationAllowed("allocateNewInstance", hub);
        NativeAllocator.allocateInstance(Word.objectToUntrackedPointer(hub));
        Object thrownObj = allocatedObject.get();
        // Cleared right after reading, so the thread-local neither keeps the object reachable nor
        // hands it to a later call that produced nothing.
        allocatedObject.set(null);
        // A null slot after the call is treated as heap exhaustion.
        if (probability(VERY_SLOW_PATH_PROBABILITY, thrownObj == null)) {
            throw outOfMemoryError;
        }
        return thrownObj;
    }

    @SubstrateForeignCallTarget(stubCallingConvention = false)
    private static Object slowPathNewArray(Word objectHeader, int length, int size) {
        // Checked before the hub is decoded or the allocator is called, so a negative length never
        // reaches NativeAllocator.allocateArray.
        if (probability(VERY_SLOW_PATH_PROBABILITY, length < 0)) {
            throw new NegativeArraySizeException();
        }

        DynamicHub hub = G1ObjectHeader.get().dynamicHubFromObjectHeader(objectHeader);
        checkAllocationAllowed("allocateNewArray", hub);
        NativeAllocator.allocateArray(Word.objectToUntrackedPointer(hub), length);
        // Performs the same read-and-clear of the per-thread slot as the instance path, again
        // mapping null to the shared OutOfMemoryError.
        Object thrownObj = allocatedObject.get();
        allocatedObject.set(null);
        if (probability(VERY_SLOW_PATH_PROBABILITY, thrownObj == null)) {
            throw outOfMemoryError;
        }
        return thrownObj;
    }

    private static void checkAllocationAllowed(String method, DynamicHub hub) {
        // Acts only when AllocationState reports allocation as disallowed; the method and class
        // names identify the offending allocation.
        if (probability(VERY_SLOW_PATH_PROBABILITY, AllocationState.get().isAllocationDisallowed())) {
            NoAllocationVerifier.exit(method, DynamicHub.toClass(hub).getName());
        }
    }

    @Override
    public void initializeObjectHeader(Word objectHeader, Word hub, Word length, boolean isArray) {
        // The header is built from the hub alone through G1ObjectHeader; no array length is
        // written here.
        G1ObjectHeader.get().initializeHeaderOfNewObject(objectHeader, hub);
    }

    @Override
    public boolean useTLAB() {
        // TLAB use follows the GCOptions.UseTLAB option.
        return GCOptions.UseTLAB.getValue();
    }

    @Override
    protected boolean shouldAllocateInTLAB(UnsignedWord size, boolean isArray) {
        // Returns true for every size and for both instances and arrays, so no kind of object is
        // excluded from TLAB allocation here.
        return true;
    }

    @Override
    public Word getTLABInfo() {
        // The TLAB fields live in AllocationState's thread-local byte block, and its address is
        // the base for the top and end offsets below.
        return (Word) AllocationState.javaThreadLocalBytes.getAddress();
    }

    @Override
    public Word readTlabTop(Word tlabInfo) {
        // Top and end are words at offsets given by G1Constants; the location identities tell the
        // compiler which memory each access touches.
        return (Word) tlabInfo.readWord(G1Constants.tlabTopOffset(), TLAB_TOP_IDENTITY);
    }

    @Override
    public Word readTlabEnd(Word tlabInfo) {
        return (Word) tlabInfo.readWord(G1Constants.tlabEndOffset(), TLAB_END_IDENTITY);
    }

    @Override
    public void writeTlabTop(Word tlabInfo, Word newTop) {
        // Only the top is written back; the end is read but never updated by these accessors.
        tlabInfo.writeWord(G1Constants.tlabTopOffset(), newTop, TLAB_TOP_IDENTITY);
    }

    @Override
    protected SubstrateForeignCallDescriptor getSlowNewInstanceStub() {
        return newInstanceStub;
    }

    @Override
    protected SubstrateForeignCallDescriptor getSlowNewArrayStub() {
        return newArrayStub;
    }

    /** The G1 allocation snippet templates. */
    public static class AllocationTemplates extends SubstrateAllocationSnippets.Templates {
        public AllocationTemplates(SubstrateAllocationSnippets inst, OptionValues options, Iterable<DebugHandlersFactory> factories, SnippetCounter.Group.Factory factory, Providers providers,
                        SnippetReflectionProvider snippetReflection) {
            super(inst, options, factories, factory, providers, snippetReflection);
        }
    }
}
