package com.oracle.svm.enterprise.core;

import com.oracle.graal.compiler.enterprise.BulkAllocationSnippetTemplates;
import com.oracle.graal.nodes.enterprise.FastInitializeInstanceNode;
import com.oracle.graal.nodes.enterprise.TLABAllocateNode;
import com.oracle.graal.nodes.enterprise.gc.FastInitializeArrayNode;
import com.oracle.svm.core.SubstrateOptions;
import com.oracle.svm.core.graal.snippets.SubstrateAllocationSnippets;
import com.oracle.svm.core.hub.DynamicHub;
import com.oracle.svm.core.meta.SharedType;

import jdk.graal.compiler.api.replacements.Fold;
import jdk.graal.compiler.api.replacements.Snippet;
import jdk.graal.compiler.nodes.ConstantNode;
import jdk.graal.compiler.nodes.StructuredGraph;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.spi.LoweringTool;
import jdk.graal.compiler.options.OptionValues;
import jdk.graal.compiler.phases.util.Providers;
import jdk.graal.compiler.replacements.SnippetTemplate;
import jdk.graal.compiler.replacements.Snippets;
import jdk.vm.ci.meta.MetaAccessProvider;
import jdk.vm.ci.meta.ResolvedJavaType;

import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.word.impl.Word;

/**
 * Contains versions of allocation snippets that:
 *
 * <ul>
 *
 * <li>do not attempt to identity-hash arrays</li>
 *
 * <li>optionally take a pre-computed object header</li>
 *
 * </ul>
 */
public class SubstrateBulkAllocationSnippets implements Snippets {

    /**
     * Snippet that reserves the raw memory for an allocation; useTLAB and useArrayPrefetch are
     * folded into the snippet as constants, so each combination gets its own specialized template.
     */
    @Snippet
    public static Word tlabAllocate(int size, @Snippet.ConstantParameter boolean useTLAB, @Snippet.ConstantParameter boolean useArrayPrefetch) {
        return BulkAllocationSnippetTemplates.tlabAllocate(alloc(), size, useTLAB, useArrayPrefetch);
    }

    /**
     * Writes the header computed at run time from the hub. Lowering falls back to this form only
     * when no constant header can be built for the hub.
     */
    @Snippet
    public static void fastInitializeObject(Word memory, @Snippet.NonNullParameter DynamicHub hub) {
        BulkAllocationSnippetTemplates.fastInitializeObject(alloc(), memory, SubstrateAllocationSnippets.encodeAsTLABObjectHeader(hub));
    }

    /**
     * Same as fastInitializeObject, but the header arrives as a precomputed value, so the snippet
     * does no header encoding.
     */
    @Snippet
    public static void fastInitializeObjectConstantHeader(Word memory, long objectHeader) {
        BulkAllocationSnippetTemplates.fastInitializeObject(alloc(), memory, (Word) Word.unsigned(objectHeader));
    }

    @Snippet
    public static void fastInitializeArray(Word memory, @Snippet.NonNullParameter DynamicHub hub, int length) {
        BulkAllocationSnippetTemplates.fastInitializeArray(alloc(), memory, SubstrateAllocationSnippets.encodeAsTLABObjectHeader(hub), length);
    }

    /**
     * Array counterpart of fastInitializeObjectConstantHeader; length is passed separately because
     * the header does not carry it.
     */
    @Snippet
    public static void fastInitializeArrayConstantHeader(Word memory, long objectHeader, int length) {
        BulkAllocationSnippetTemplates.fastInitializeArray(alloc(), memory, (Word) Word.unsigned(objectHeader), length);
    }

    /**
     * Folded while the snippet is built, so the singleton lookup leaves no call in the compiled
     * code.
     */
    @Fold
    static SubstrateAllocationSnippets alloc() {
        return ImageSingletons.lookup(SubstrateAllocationSnippets.class);
    }

    /**
     * Binds the snippets above into the shared bulk-allocation templates and adds the two
     * constant-header variants, which only this class uses.
     */
    public static class Templates extends BulkAllocationSnippetTemplates {

        private final SnippetTemplate.SnippetInfo fastInitializeObjectConstantHeader;
        private final SnippetTemplate.SnippetInfo fastInitializeArrayConstantHeader;

        public Templates(OptionValues options, Providers providers) {
            super(options, providers);

            // The TLAB top and end location identities are passed so the graph tracks this
            // snippet's reads and writes of those fields as memory effects.
            tlabAllocate = snippet(providers, SubstrateBulkAllocationSnippets.class, "tlabAllocate",
                            SubstrateAllocationSnippets.TLAB_TOP_IDENTITY, SubstrateAllocationSnippets.TLAB_END_IDENTITY);
            fastInitializeObject = snippet(providers, SubstrateBulkAllocationSnippets.class, "fastInitializeObject");
            fastInitializeObjectConstantHeader = snippet(providers, SubstrateBulkAllocationSnippets.class, "fastInitializeObjectConstantHeader");
            fastInitializeArray = snippet(providers, SubstrateBulkAllocationSnippets.class, "fastInitializeArray");
            fastInitializeArrayConstantHeader = snippet(providers, SubstrateBulkAllocationSnippets.class, "fastInitializeArrayConstantHeader");
        }

        /**
         * Supplies the hub argument to the hub-taking snippets as an image-heap constant for the
         * allocated type.
         */
        protected void addTypeArguments(MetaAccessProvider metaAccess, StructuredGraph graph, ResolvedJavaType t, SnippetTemplate.Arguments args) {
            SharedType type = (SharedType) t;
            /*
             * Check that the hub will be instantiated, i.e., it will be written into the heap
             * image, and wire that to the node. This ensure that any metadata reachable from the
             * node is also added to the image heap, and therefore will also be reachable at run
             * time.
             */
            DynamicHub hub = SubstrateAllocationSnippets.ensureMarkedAsInstantiated(type.getHub());

            args.add("hub", ConstantNode.forConstant(snippetReflection.forObject(hub), metaAccess, graph));
        }

        /**
         * The option value is narrowed to int, so a value outside the int range would be
         * truncated.
         */
        protected int allocatePrefetchStepSize() {
            return (int) SubstrateOptions.AllocatePrefetchStepSize.getValue();
        }

        protected boolean shouldUseTLAB(TLABAllocateNode node) {
            return SubstrateAllocationSnippets.Templates.shouldUseTLAB(node.graph());
        }

        /**
         * Tries the constant-header snippet first and lowers through the superclass when no
         * constant header exists for the hub.
         */
        @Override
        public void lower(FastInitializeInstanceNode initializeNode, LoweringTool tool) {
            SharedType type = (SharedType) initializeNode.getType();
            assert !type.isArray() : "Type must not be array " + type;
            StructuredGraph graph = initializeNode.graph();
            /*
             * Check that the hub will be instantiated, i.e., it will be written into the heap
             * image, and wire that to the node. This ensure that any metadata reachable from the
             * node is also added to the image heap, and therefore will also be reachable at run
             * time.
             */
            DynamicHub hub = SubstrateAllocationSnippets.ensureMarkedAsInstantiated(type.getHub());
            // A null result means no header constant is available, and the runtime-encoding
            // snippet must be used instead.
            ValueNode objectHeaderConstant = snippetReflection.forTLABObjectHeader(hub, graph);
            if (objectHeaderConstant == null) {
                super.lower(initializeNode, tool);
                return;
            }

            SnippetTemplate.Arguments args = new SnippetTemplate.Arguments(fastInitializeObjectConstantHeader, graph, tool.getLoweringStage());
            args.add("memory", initializeNode.getMemory());
            args.add("objectHeader", objectHeaderConstant);

            SnippetTemplate template = template(tool, initializeNode, args);
            initializeNode.getDebug().log("Lowering fastInitializeObjectConstantHeader in %s: node=%s, template=%s, arguments=%s", graph, initializeNode, template, args);

            template.instantiate(tool.getMetaAccess(), initializeNode, SnippetTemplate.DEFAULT_REPLACER, args);
        }

        /**
         * Same scheme as the instance lowering. The array length comes from the node as a
         * compile-time int and is baked in as a constant.
         */
        @Override
        public void lower(FastInitializeArrayNode initializeNode, LoweringTool tool) {
            SharedType type = (SharedType) initializeNode.getType();
            assert type.getComponentType() != null;

            StructuredGraph graph = initializeNode.graph();
            /*
             * Check that the hub will be instantiated, i.e., it will be written into the heap
             * image, and wire that to the node. This ensure that any metadata reachable from the
             * node is also added to the image heap, and therefore will also be reachable at run
             * time.
             */
            DynamicHub hub = SubstrateAllocationSnippets.ensureMarkedAsInstantiated(type.getHub());
            ValueNode objectHeaderConstant = snippetReflection.forTLABObjectHeader(hub, graph);
            if (objectHeaderConstant == null) {
                super.lower(initializeNode, tool);
                return;
            }

            SnippetTemplate.Arguments args = new SnippetTemplate.Arguments(fastInitializeArrayConstantHeader, graph, tool.getLoweringStage());
            args.add("memory", initializeNode.getMemory());
            args.add("objectHeader", objectHeaderConstant);
            args.add("length", ConstantNode.forInt(initializeNode.getLength(), graph));

            SnippetTemplate template = template(tool, initializeNode, args);
            initializeNode.getDebug().log("Lowering fastInitializeArrayConstantHeader in %s: node=%s, template=%s, arguments=%s", graph, initializeNode, template, args);

            template.instantiate(tool.getMetaAccess(), initializeNode, SnippetTemplate.DEFAULT_REPLACER, args);
        }
    }
}
