/*
 * Profiles which parts of the native image heap are touched at run time, using one counter area
 * indexed by each profiled object's heap-relative offset in 8-byte units. The build runs
 * beforeCompilation first, which reserves a provisional counter ID after any counters the subclass
 * lays out, and then afterHeapLayout, which records heap size and offset and commits enough
 * counter slots to cover the whole heap. Those two values reach generated code through 8-byte C
 * globals whose bytes are produced lazily, so they must be set before the globals are emitted.
 * Snippet lowerings turn the object-access, heap-size and heap-offset nodes into code that reads
 * the globals and updates the counters.
 */
package com.oracle.svm.enterprise.hosted.profilingframework.instrument;

import com.oracle.graal.pointsto.heap.ImageHeapConstant;
import com.oracle.svm.core.SubstrateTarget;
import com.oracle.svm.core.config.ObjectLayout;
import com.oracle.svm.core.graal.snippets.SubstrateTemplates;
import com.oracle.svm.core.heap.Heap;
import com.oracle.svm.core.util.UserError;
import com.oracle.svm.enterprise.hosted.profilingframework.ProfilingOptions;
import com.oracle.svm.enterprise.hosted.profilingframework.nodes.ImageHeapOffsetInAddressSpaceNode;
import com.oracle.svm.enterprise.hosted.profilingframework.nodes.ImageHeapSizeNode;
import com.oracle.svm.enterprise.hosted.profilingframework.nodes.ObjectAccessInstrumentationNode;
import com.oracle.svm.enterprise.profiling.framework.CommonInstrumentationData;
import com.oracle.svm.enterprise.profiling.framework.InstrumentationData;
import com.oracle.svm.enterprise.profiling.framework.Metadata;
import com.oracle.svm.enterprise.profiling.framework.PGOInstrumentationData;
import com.oracle.svm.enterprise.profiling.framework.ProfilingData;
import com.oracle.svm.guest.staging.c.CGlobalData;
import com.oracle.svm.guest.staging.c.CGlobalDataFactory;
import com.oracle.svm.hosted.FeatureImpl;
import com.oracle.svm.hosted.c.CGlobalDataFeature;
import com.oracle.svm.shared.Uninterruptible;

import java.nio.ByteBuffer;
import java.util.Map;

import jdk.graal.compiler.api.directives.GraalDirectives;
import jdk.graal.compiler.api.replacements.Fold;
import jdk.graal.compiler.api.replacements.Snippet;
import jdk.graal.compiler.graph.Node;
import jdk.graal.compiler.nodes.CompressionNode;
import jdk.graal.compiler.nodes.ConstantNode;
import jdk.graal.compiler.nodes.FixedWithNextNode;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.spi.LoweringTool;
import jdk.graal.compiler.options.OptionValues;
import jdk.graal.compiler.phases.util.Providers;
import jdk.graal.compiler.replacements.SnippetTemplate;
import jdk.graal.compiler.replacements.Snippets;
import jdk.vm.ci.meta.JavaKind;

import org.graalvm.nativeimage.c.type.CLongPointer;
import org.graalvm.word.impl.Word;

public abstract class ObjectAccessInstrumentation {

    /**
     * Gates symbol registration and the counter ID reservation; afterHeapLayout is gated
     * separately by the profiling option.
     */
    protected final boolean instrumentObjectAccessNodes;

    protected final InstrumentationData instrumentationData;
    private final Metadata.Builder metadataBuilder;

    /**
     * Largest heap whose counters fit: Integer.MAX_VALUE / 2 is 1073741823 eight-byte units at two
     * bytes each, so 8589934584 heap bytes need 2147483646 counter bytes, still within int range.
     */
    private static final long MAX_IMAGE_HEAP_SIZE_FOR_OBJECT_ACCESS_PROFILING = Integer.MAX_VALUE / JavaKind.Short.getByteCount() * 8L;
    /**
     * Stays -1 until afterHeapLayout; the deferred bytes assert a positive value, so emitting the
     * global earlier trips the assertion when assertions are on.
     */
    private long imageHeapSize = -1;
    private final CGlobalData<CLongPointer> imageHeapSizePointer;
    /**
     * Also -1 until afterHeapLayout, but zero is a valid offset, so its assertion only demands a
     * value of at least zero.
     */
    private long imageHeapOffsetInAddressSpace = -1;
    private final CGlobalData<CLongPointer> imageHeapOffsetInAddressSpacePointer;

    /**
     * Provisional ID from beforeCompilation; afterHeapLayout commits its slots, and each lowered
     * object access passes it to the counter update.
     */
    private int imageHeapCounterID;

    protected ObjectAccessInstrumentation(InstrumentationData instrumentationData, Metadata.Builder metadataBuilder, boolean instrumentObjectAccessNodes) {
        // The size supplier fixes the global at 8 bytes up front, while the content supplier runs
        // only when the bytes are needed, which lets the heap size be filled in after layout; the
        // target's byte order makes a native long read see the same value.
        this.imageHeapSizePointer = CGlobalDataFactory.deferredBytes(() -> {
            return 8;
        }, () -> {
            assert imageHeapSize > 0 : "Image heap size not set yet";
            return ByteBuffer.allocate(8).order(SubstrateTarget.getArchitecture().getByteOrder()).putLong(imageHeapSize).array();
        });
        // Same deferred scheme for the heap's offset in the address space.
        this.imageHeapOffsetInAddressSpacePointer = CGlobalDataFactory.deferredBytes(() -> {
            return 8;
        }, () -> {
            assert imageHeapOffsetInAddressSpace >= 0 : "Image heap offset in address space not set yet";
            return ByteBuffer.allocate(8).order(SubstrateTarget.getArchitecture().getByteOrder()).putLong(imageHeapOffsetInAddressSpace).array();
        });

        this.instrumentationData = instrumentationData;
        this.metadataBuilder = metadataBuilder;
        this.instrumentObjectAccessNodes = instrumentObjectAccessNodes;
    }

    protected Metadata.Builder metadataBuilder() {
        return metadataBuilder;
    }

    @Fold
    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    public CGlobalData<CLongPointer> imageHeapOffsetInAddressSpacePointer() {
        return imageHeapOffsetInAddressSpacePointer;
    }

    /**
     * Folded the same way as the offset accessor.
     */
    @Fold
    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    public CGlobalData<CLongPointer> imageHeapSizePointer() {
        return imageHeapSizePointer;
    }

    /**
     * Both globals are read only by the snippets below, so they are marked as accessed only when
     * object-access nodes are instrumented.
     */
    public void registerSymbolsAsReachable() {
        if (instrumentObjectAccessNodes) {
            CGlobalDataFeature cGlobalDataFeature = CGlobalDataFeature.singleton();
            // used by snippets
            cGlobalDataFeature.registerAsAccessedOrGet(imageHeapOffsetInAddressSpacePointer);
            // used by snippets
            cGlobalDataFeature.registerAsAccessedOrGet(imageHeapSizePointer);
        }
    }

    /**
     * Order matters: slots the subclass allocates come first in the counter layout, and only then
     * is the image-heap ID reserved provisionally, because its length depends on the heap size,
     * which is unknown until afterHeapLayout.
     */
    public void beforeCompilation(FeatureImpl.BeforeCompilationAccessImpl access) {
        // allocate method timestamp counters first
        allocateCounterSlotsBeforeImageHeapAlignments(access);

        if (instrumentObjectAccessNodes) {
            imageHeapCounterID = instrumentationData.reserveNonStripedUniqueCounterIDSlotsProvisional();
            metadataBuilder().setImageHeapCounterID(imageHeapCounterID);
        }
    }

    /**
     * Allocates counter slots that currently precede the image-heap access counters in the emitted
     * counter layout.
     */
    protected void allocateCounterSlotsBeforeImageHeapAlignments(FeatureImpl.BeforeCompilationAccessImpl access) {
    }

    /**
     * Records the heap's offset and size for the deferred globals, rejects heaps over the limit
     * with a user error, and commits counters for every object-alignment unit; for example a
     * 67108864-byte heap with 8-byte alignment gives 8388608 units.
     */
    public void afterHeapLayout(FeatureImpl.AfterHeapLayoutAccessImpl access) {
        if (!ProfilingOptions.isObjectAccessProfilingEnabled()) {
            return;
        }

        imageHeapOffsetInAddressSpace = Heap.getHeap().getImageHeapOffsetInAddressSpace();
        imageHeapSize = access.getHeapLayout().getSize();

        UserError.guarantee(imageHeapSize <= MAX_IMAGE_HEAP_SIZE_FOR_OBJECT_ACCESS_PROFILING,
                "Object-access profiling currently supports image heaps up to %d bytes, but the current image heap size is %d bytes.",
                MAX_IMAGE_HEAP_SIZE_FOR_OBJECT_ACCESS_PROFILING, imageHeapSize);

        // The limit check above keeps this quotient within int range before the cast.
        allocateCounterSlotsForImageHeapObjectAlignments((int) (access.getHeapLayout().getSize() / ObjectLayout.singleton().getAlignment()));
    }

    private void allocateCounterSlotsForImageHeapObjectAlignments(int imageHeapObjectAlignments) {
        ProfilingData profilingData = ProfilingData.singleton();
        CommonInstrumentationData commonInstrumentationData = profilingData.commonInstrumentationData();
        int counterByteCount = commonInstrumentationData.storage().counterWordSize().byteCount();
        // Two bytes per alignment unit, rounded up to whole counter words, plus one: 8388608 units
        // need 16777216 bytes, which with 8-byte counter words is 2097152 components, so 2097153
        // are committed. With 8-byte alignment the heap limit keeps the int product from
        // overflowing.
        int nCounterComponents = (int) Math.ceil((double) (imageHeapObjectAlignments * JavaKind.Short.getByteCount()) / counterByteCount) + 1;

        this.instrumentationData.commitNonStripedUniqueCounterIDSlots(imageHeapCounterID, nCounterComponents);
    }

    /**
     * Add a snippet and lowering provider for the node to enable node-specific instrumentation.
     */
    private void registerLowering(OptionValues options, Providers providers,
                                  Map<Class<? extends Node>, ? super Instrumentation.InstrumentationNodeLoweringProvider<?>> lowerings) {
        // Constructing the templates fills the map as a side effect; the instance itself is not
        // kept.
        new InstrumentationSnippets<>(options, providers, lowerings);
    }

    /**
     * Puts lowerings for the three node types into the given map, replacing any earlier entries
     * for those classes.
     */
    public void registerObjectAccessLowerings(OptionValues options, Providers providers,
                                              Map<Class<? extends Node>, ? super Instrumentation.InstrumentationNodeLoweringProvider<?>> lowerings) {
        registerLowering(options, providers, lowerings);
    }

    /**
     * Snippet for instrumentation.
     */
    final class InstrumentationSnippets<T extends FixedWithNextNode> extends SubstrateTemplates implements Snippets {
        /**
         * Each is looked up by method name, so these strings must match the static snippet methods
         * below.
         */
        private final SnippetTemplate.SnippetInfo profileObjectAccessSnippet;
        private final SnippetTemplate.SnippetInfo imageHeapOffsetInAddressSpaceSnippet;
        private final SnippetTemplate.SnippetInfo imageHeapSizeSnippet;

        /**
         * Create the snippets and add a lowering provider for each custom node type.
         */
        private InstrumentationSnippets(OptionValues options,
                                 Providers providers, Map<Class<? extends Node>, ? super Instrumentation.InstrumentationNodeLoweringProvider<?>> lowerings) {
            super(options, providers);

            profileObjectAccessSnippet = snippet(providers, InstrumentationSnippets.class, "profileObjectAccessSnippet");
            imageHeapOffsetInAddressSpaceSnippet = snippet(providers, InstrumentationSnippets.class, "getImageHeapOffsetInAddressSpaceSnippet");
            imageHeapSizeSnippet = snippet(providers, InstrumentationSnippets.class, "getImageHeapSizeSnippet");

            // The lowerings are inner instances, so they see this template's snippet infos and the
            // outer imageHeapCounterID.
            lowerings.put(ObjectAccessInstrumentationNode.class, new ObjectAccessInstrumentationNodeLowering());
            lowerings.put(ImageHeapSizeNode.class, new ImageHeapSizeNodeLowering());
            lowerings.put(ImageHeapOffsetInAddressSpaceNode.class, new ImageHeapOffsetInAddressSpaceNodeLowering());
        }

        @Snippet(allowMissingProbabilities = true)
        private static void profileObjectAccessSnippet(int counterID, long imageHeapBase, long imageHeapSize, boolean isImageHeapConstant, Object object) {
            long objectAddress = Word.objectToUntrackedPointer(object).rawValue();
            // An object below the base gives a negative difference, which the unsigned compare
            // below reads as a huge value, so one test rejects addresses both before and past the
            // heap.
            long heapRelativeOffset = objectAddress - imageHeapBase;
            // A known image-heap constant skips the range test entirely; otherwise the test is
            // hinted as passing one time in four.
            if (isImageHeapConstant || GraalDirectives.injectBranchProbability(0.25, Long.compareUnsigned(heapRelativeOffset, imageHeapSize) < 0)) {
                // Offset in 8-byte units, e.g. an object 64 bytes past the base yields index 8.
                int alignment = (int) (heapRelativeOffset >>> 3);
                PGOInstrumentationData instrumentationData = (PGOInstrumentationData) InstrumentationData.singleton();
                instrumentationData.objectAccessInstrumentationData().updateImageHeapAccessIndex(counterID, alignment);
            }
        }

        /**
         * Fills the snippet arguments from the node: the outer counter ID, the base and size
         * values the node carries, whether the object is a known image-heap constant, and the
         * object itself.
         */
        private final class ObjectAccessInstrumentationNodeLowering extends Instrumentation.InstrumentationNodeLoweringProvider<ObjectAccessInstrumentationNode> {
            @Override
            public void doLower(ObjectAccessInstrumentationNode node, LoweringTool tool) {
                ValueNode object = node.object();
                SnippetTemplate.Arguments args = new SnippetTemplate.Arguments(profileObjectAccessSnippet, node.graph(), tool.getLoweringStage());
                args.add("counterID", imageHeapCounterID);
                args.add("imageHeapBase", node.imageHeapBase());
                args.add("imageHeapSize", node.imageHeapSize());
                // Decided at lowering time, so the snippet's first test becomes a constant.
                args.add("isImageHeapConstant", isImageHeapConstant(object));
                args.add("object", object);

                SnippetTemplate template = template(tool, node, args);
                template.setMayRemoveLocation(true);
                template.instantiate(tool.getMetaAccess(), node, SnippetTemplate.DEFAULT_REPLACER, args);
            }

            /**
             * Looks through one compression node so a compressed reference to an image-heap
             * constant also counts; any non-constant yields false.
             */
            private static boolean isImageHeapConstant(ValueNode object) {
                ValueNode objectNode = object instanceof CompressionNode compressionNode ? compressionNode.getValue() : object;
                return objectNode instanceof ConstantNode c && c.getValue() instanceof ImageHeapConstant;
            }
        }

        @Snippet(allowMissingProbabilities = true)
        private static long getImageHeapOffsetInAddressSpaceSnippet() {
            HasObjectAccessInstrumentation instrumentation = (HasObjectAccessInstrumentation) Instrumentation.singleton();
            return instrumentation.objectAccessInstrumentation().imageHeapOffsetInAddressSpacePointer().get().read();
        }

        /**
         * Takes no arguments and replaces the node with the snippet's load of the offset global.
         */
        private final class ImageHeapOffsetInAddressSpaceNodeLowering extends Instrumentation.InstrumentationNodeLoweringProvider<ImageHeapOffsetInAddressSpaceNode> {
            @Override
            public void doLower(ImageHeapOffsetInAddressSpaceNode node, LoweringTool tool) {
                SnippetTemplate.Arguments args = new SnippetTemplate.Arguments(imageHeapOffsetInAddressSpaceSnippet, node.graph(), tool.getLoweringStage());

                SnippetTemplate template = template(tool, node, args);
                template.setMayRemoveLocation(true);
                template.instantiate(tool.getMetaAccess(), node, SnippetTemplate.DEFAULT_REPLACER, tool, args);
            }
        }

        /**
         * Same pattern for the heap size global.
         */
        @Snippet(allowMissingProbabilities = true)
        private static long getImageHeapSizeSnippet() {
            HasObjectAccessInstrumentation instrumentation = (HasObjectAccessInstrumentation) Instrumentation.singleton();
            return instrumentation.objectAccessInstrumentation().imageHeapSizePointer().get().read();
        }

        /**
         * Replaces the node with the snippet's load of the heap size global.
         */
        private final class ImageHeapSizeNodeLowering extends Instrumentation.InstrumentationNodeLoweringProvider<ImageHeapSizeNode> {
            @Override
            public void doLower(ImageHeapSizeNode node, LoweringTool tool) {
                SnippetTemplate.Arguments args = new SnippetTemplate.Arguments(imageHeapSizeSnippet, node.graph(), tool.getLoweringStage());

                SnippetTemplate template = template(tool, node, args);
                template.setMayRemoveLocation(true);
                template.instantiate(tool.getMetaAccess(), node, SnippetTemplate.DEFAULT_REPLACER, tool, args);
            }
        }
    }
}
