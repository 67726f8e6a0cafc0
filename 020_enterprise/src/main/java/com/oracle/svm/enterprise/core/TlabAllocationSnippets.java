/*
 * Supplies fast TLAB allocation and header initialization snippets, plus the templates that lower
 * allocations with them. Each snippet is a thin entry point to the static routines of
 * EnterpriseAllocationSnippets. It passes along the image's SubstrateAllocationSnippets singleton,
 * obtained through the folded alloc(), and an encoded TLAB header where one is needed.
 * TlabSnippetLowering binds the three snippet methods by name, supplies each type's hub as the hub
 * argument, and reads the prefetch step size from the hosted options.
 */
package com.oracle.svm.enterprise.core;

import com.oracle.graal.compiler.enterprise.EnterpriseAllocationSnippets;
import com.oracle.svm.core.SubstrateOptions;
import com.oracle.svm.core.graal.snippets.SubstrateAllocationSnippets;
import com.oracle.svm.core.hub.DynamicHub;
import com.oracle.svm.core.meta.SharedType;

import jdk.graal.compiler.api.replacements.Fold;
import jdk.graal.compiler.api.replacements.Snippet;
import jdk.graal.compiler.nodes.ConstantNode;
import jdk.graal.compiler.nodes.StructuredGraph;
import jdk.graal.compiler.options.OptionValues;
import jdk.graal.compiler.phases.util.Providers;
import jdk.graal.compiler.replacements.SnippetTemplate;
import jdk.graal.compiler.replacements.Snippets;
import jdk.graal.compiler.word.Word;
import jdk.vm.ci.meta.MetaAccessProvider;
import jdk.vm.ci.meta.ResolvedJavaType;

import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.word.LocationIdentity;

/**
 * TLAB allocation and object/array initialization snippets that delegate to the shared
 * enterprise allocation code using the image's {@link SubstrateAllocationSnippets}.
 */
public class TlabAllocationSnippets implements Snippets {

    /**
     * disableBulkZeroing is a constant parameter, so each template instance is specialized for one
     * value of it instead of testing it at run time.
     */
    @Snippet
    public static Word tlabAllocate(int size, @Snippet.ConstantParameter boolean disableBulkZeroing) {
        return EnterpriseAllocationSnippets.allocate(alloc(), size, disableBulkZeroing);
    }

    @Snippet
    public static void fastInitializeObject(Word memory, @Snippet.NonNullParameter DynamicHub hub) {
        EnterpriseAllocationSnippets.initializeObject(alloc(), memory, SubstrateAllocationSnippets.encodeAsTLABObjectHeader(hub));
    }

    @Snippet
    public static void fastInitializeArray(Word memory, @Snippet.NonNullParameter DynamicHub hub, int length) {
        EnterpriseAllocationSnippets.initializeArray(alloc(), memory, SubstrateAllocationSnippets.encodeAsTLABObjectHeader(hub), length);
    }

    /**
     * This method is folded while snippets are built, so the three snippets get the singleton as a
     * constant instead of calling the lookup.
     */
    @Fold
    static SubstrateAllocationSnippets alloc() {
        return ImageSingletons.lookup(SubstrateAllocationSnippets.class);
    }

    /** Templates binding the snippets above and supplying the hub argument for each type. */
    public static class TlabSnippetLowering extends EnterpriseAllocationSnippets {
        public TlabSnippetLowering(OptionValues optionValues, Providers p) {
            super(optionValues, p);
            // The snippet names must match the method names above exactly. The TLAB top and end
            // locations are declared only for tlabAllocate; the two initialization snippets
            // declare none.
            this.tlabAllocateSnippet = snippet(p, TlabAllocationSnippets.class, "tlabAllocate",
                    SubstrateAllocationSnippets.TLAB_TOP_IDENTITY, SubstrateAllocationSnippets.TLAB_END_IDENTITY);
            this.fastInitializeObjectSnippet = snippet(p, TlabAllocationSnippets.class, "fastInitializeObject");
            this.fastInitializeArraySnippet = snippet(p, TlabAllocationSnippets.class, "fastInitializeArray");
        }

        @Override
        protected void addHubArgument(MetaAccessProvider metaAccessProvider, StructuredGraph graph, ResolvedJavaType type, SnippetTemplate.Arguments args) {
            // The cast requires every type reaching this lowering to be a SharedType. The hub is
            // marked as instantiated before it becomes the constant hub argument.
            DynamicHub hub = SubstrateAllocationSnippets.ensureMarkedAsInstantiated(((SharedType) type).getHub());
            args.add("hub", ConstantNode.forConstant(snippetReflection.forObject(hub), metaAccessProvider, graph));
        }

        @Override
        protected int getPrefetchStepSize() {
            return SubstrateOptions.AllocatePrefetchStepSize.getValue();
        }
    }
}
