/*
 * Provides allocation snippets for native images: TLAB allocation plus fast header initialization
 * for objects and arrays. Each snippet passes its inputs, together with the
 * SubstrateAllocationSnippets image singleton, on to a shared helper. AllocationSnippetTemplates
 * registers the three snippets into inherited slots, supplies the hub argument as a constant, and
 * reports the allocation prefetch step size.
 */
package com.oracle.svm.enterprise.core;

import com.oracle.svm.core.SubstrateOptions;
import com.oracle.svm.core.graal.snippets.SubstrateAllocationSnippets;
import com.oracle.svm.core.hub.DynamicHub;
import com.oracle.svm.core.meta.SharedType;
import com.oracle.svm.core.meta.SubstrateObjectConstant;

import jdk.vm.ci.code.TargetDescription;
import jdk.vm.ci.meta.ResolvedJavaType;

import jdk.graal.compiler.api.replacements.Snippet;
import jdk.graal.compiler.api.replacements.SnippetReflectionProvider;
import jdk.graal.compiler.debug.DebugHandlersFactory;
import jdk.graal.compiler.nodes.ConstantNode;
import jdk.graal.compiler.nodes.StructuredGraph;
import jdk.graal.compiler.options.OptionValues;
import jdk.graal.compiler.phases.util.Providers;
import jdk.graal.compiler.replacements.SnippetTemplate;
import jdk.graal.compiler.replacements.Snippets;
import jdk.graal.compiler.word.Word;
import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.word.WordFactory;

public class AllocationSnippets implements Snippets {

    @Snippet
    public static Word tlabAllocate(int size, @Snippet.ConstantParameter boolean forceSlowPath) {
        return com.oracle.graal.enterprise.a.a.a(allocationSnippets(), size, forceSlowPath);
    }

    /**
     * Looks up the allocation snippets singleton registered in the image; the cast assumes that is
     * its type.
     */
    private static SubstrateAllocationSnippets allocationSnippets() {
        return (SubstrateAllocationSnippets) ImageSingletons.lookup(SubstrateAllocationSnippets.class);
    }

    @Snippet
    public static void fastInitializeObject(Word memory, DynamicHub hub) {
        // The header is encoded from the hub after checkHub, and it is passed with the memory and
        // a null pointer.
        Word header = SubstrateAllocationSnippets.encodeAsTLABObjectHeader(SubstrateAllocationSnippets.checkHub(hub));
        com.oracle.graal.enterprise.a.a.a(allocationSnippets(), memory, header, WordFactory.nullPointer());
    }

    /**
     * Same as fastInitializeObject, except that the array length is passed as well.
     */
    @Snippet
    public static void fastInitializeArray(Word memory, DynamicHub hub, int length) {
        Word header = SubstrateAllocationSnippets.encodeAsTLABObjectHeader(SubstrateAllocationSnippets.checkHub(hub));
        com.oracle.graal.enterprise.a.a.a(allocationSnippets(), memory, header, WordFactory.nullPointer(), length);
    }

    public static class AllocationSnippetTemplates extends com.oracle.graal.enterprise.a.a {
        /**
         * tlabAllocate is registered together with the TLAB top and end location identities, while
         * the two initialization snippets take no location identities.
         */
        public AllocationSnippetTemplates(OptionValues options, Iterable<DebugHandlersFactory> factories, Providers providers, SnippetReflectionProvider snippetReflection, TargetDescription target) {
            super(options, factories, providers, snippetReflection, target);
            a = snippet(AllocationSnippets.class, "tlabAllocate", SubstrateAllocationSnippets.TLAB_TOP_IDENTITY, SubstrateAllocationSnippets.TLAB_END_IDENTITY);
            b = snippet(AllocationSnippets.class, "fastInitializeObject");
            c = snippet(AllocationSnippets.class, "fastInitializeArray");
        }

        @Override
        protected void a(StructuredGraph graph, ResolvedJavaType type, SnippetTemplate.Arguments args) {
            args.add("hub", ConstantNode.forConstant(SubstrateObjectConstant.forObject(((SharedType) type).getHub()), providers.getMetaAccess(), graph));
        }

        @Override
        protected int a() {
            return SubstrateOptions.AllocatePrefetchStepSize.getValue();
        }
    }
}
