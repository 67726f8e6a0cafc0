/*
 * Defines allocation snippets that pass the SubstrateAllocationSnippets singleton, together with
 * their arguments, into enterprise allocation helpers. AllocationSnippetLowering prepares these
 * snippets by method name, storing three in inherited fields and two constant-header variants in
 * its own fields. Its instance and array lowerings use a constant-header variant whenever a TLAB
 * header for the hub can be expressed as a graph value, and otherwise defer to the superclass
 * lowering. The hub for each allocated type is marked as instantiated before any header is formed.
 */
package com.oracle.svm.enterprise.core;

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
import jdk.graal.compiler.word.Word;
import jdk.vm.ci.meta.JavaConstant;
import jdk.vm.ci.meta.MetaAccessProvider;
import jdk.vm.ci.meta.ResolvedJavaType;

import org.graalvm.nativeimage.ImageSingletons;

public class TlabAllocationSnippets implements Snippets {
    @Fold
    static SubstrateAllocationSnippets alloc() {
        return ImageSingletons.lookup(SubstrateAllocationSnippets.class);
    }

    @Snippet
    public static Word tlabAllocate(int size, @Snippet.ConstantParameter boolean zeroMemory) {
        return com.oracle.graal.compiler.enterprise.a.a(alloc(), size, zeroMemory);
    }

    @Snippet
    public static void fastInitializeObject(Word memory, @Snippet.NonNullParameter DynamicHub hub) {
        com.oracle.graal.compiler.enterprise.a.a(alloc(), memory, SubstrateAllocationSnippets.encodeAsTLABObjectHeader(hub));
    }

    @Snippet
    public static void fastInitializeObjectConstantHeader(Word memory, long objectHeader) {
        com.oracle.graal.compiler.enterprise.a.a(alloc(), memory, Word.unsigned(objectHeader));
    }

    @Snippet
    public static void fastInitializeArray(Word memory, @Snippet.NonNullParameter DynamicHub hub, int length) {
        com.oracle.graal.compiler.enterprise.a.a(alloc(), memory, SubstrateAllocationSnippets.encodeAsTLABObjectHeader(hub), length);
    }

    @Snippet
    public static void fastInitializeArrayConstantHeader(Word memory, long objectHeader, int length) {
        com.oracle.graal.compiler.enterprise.a.a(alloc(), memory, Word.unsigned(objectHeader), length);
    }

    public static class AllocationSnippetLowering extends com.oracle.graal.compiler.enterprise.a {
        private final SnippetTemplate.SnippetInfo constantHeaderSnippet;
        private final SnippetTemplate.SnippetInfo constantHeaderArraySnippet;

        /**
         * Each snippet is looked up by its method name as a string, so renaming a snippet method
         * above requires updating the matching name here.
         */
        public AllocationSnippetLowering(OptionValues options, Providers providers) {
            super(options, providers);

            // The TLAB top and end identities are declared as the memory locations of the
            // allocation snippet.
            a = snippet(providers, TlabAllocationSnippets.class, "tlabAllocate", SubstrateAllocationSnippets.TLAB_TOP_IDENTITY, SubstrateAllocationSnippets.TLAB_END_IDENTITY);

            b = snippet(providers, TlabAllocationSnippets.class, "fastInitializeObject");
            constantHeaderSnippet = snippet(providers, TlabAllocationSnippets.class, "fastInitializeObjectConstantHeader");

            c = snippet(providers, TlabAllocationSnippets.class, "fastInitializeArray");
            constantHeaderArraySnippet = snippet(providers, TlabAllocationSnippets.class, "fastInitializeArrayConstantHeader");
        }

        /**
         * Adds the hub as a constant under the parameter name "hub", which must match the snippet
         * parameter. The type must be a SharedType.
         */
        protected void a(MetaAccessProvider metaAccess, StructuredGraph graph, ResolvedJavaType type, SnippetTemplate.Arguments args) {
            DynamicHub hub = SubstrateAllocationSnippets.ensureMarkedAsInstantiated(((SharedType) type).getHub());
            JavaConstant hubConstant = snippetReflection.forObject(hub);
            args.add("hub", ConstantNode.forConstant(hubConstant, metaAccess, graph));
        }

        /**
         * Returns the value of the AllocatePrefetchStepSize option.
         */
        protected int a() {
            return SubstrateOptions.AllocatePrefetchStepSize.getValue();
        }

        @Override
        public void a(com.oracle.graal.nodes.enterprise.c newInstance, LoweringTool tool) {
            // The type is cast to SharedType; arrays are lowered by the overload that follows.
            SharedType instanceType = (SharedType) newInstance.dH();
            assert !instanceType.isArray() : "Type must not be array " + instanceType;

            StructuredGraph graph = newInstance.graph();
            DynamicHub hub = SubstrateAllocationSnippets.ensureMarkedAsInstantiated(instanceType.getHub());
            // A null result means no header value can be formed for this hub, and the superclass
            // path handles the node instead.
            ValueNode objectHeader = snippetReflection.forTLABObjectHeader(hub, graph);
            if (objectHeader == null) {
                super.a(newInstance, tool);
                return;
            }

            // The guards stage and the lowering stage are part of the argument key, so a template
            // is chosen for the current point in compilation.
            SnippetTemplate.Arguments args = new SnippetTemplate.Arguments(constantHeaderSnippet, graph.getGuardsStage(), tool.getLoweringStage());

            args.add("memory", newInstance.dG());
            args.add("objectHeader", objectHeader);

            // The template comes from the cache or is built for these arguments. Instantiation
            // then replaces the node with the snippet body.
            SnippetTemplate template = template(tool, newInstance, args);
            newInstance.getDebug().log("Lowering fastInitializeObjectConstantHeader in %s: node=%s, template=%s, arguments=%s", graph, newInstance, template, args);

            template.instantiate(tool.getMetaAccess(), newInstance, SnippetTemplate.DEFAULT_REPLACER, args);
        }

        @Override
        public void a(com.oracle.graal.nodes.enterprise.gc.a newArray, LoweringTool tool) {
            // The component-type assertion guards against an instance type reaching the array
            // path.
            SharedType arrayType = (SharedType) newArray.dH();
            assert arrayType.getComponentType() != null;

            StructuredGraph graph = newArray.graph();
            DynamicHub hub = SubstrateAllocationSnippets.ensureMarkedAsInstantiated(arrayType.getHub());
            // As with instances, a null header sends the node to the superclass lowering.
            ValueNode objectHeader = snippetReflection.forTLABObjectHeader(hub, graph);
            if (objectHeader == null) {
                super.a(newArray, tool);
                return;
            }

            SnippetTemplate.Arguments args = new SnippetTemplate.Arguments(constantHeaderArraySnippet, graph.getGuardsStage(), tool.getLoweringStage());

            args.add("memory", newArray.dG());
            args.add("objectHeader", objectHeader);
            // The length is an int read from the node at lowering time and embedded as a constant
            // for the snippet's "length" parameter.
            args.add("length", ConstantNode.forInt(newArray.dJ(), graph));

            SnippetTemplate template = template(tool, newArray, args);
            newArray.getDebug().log("Lowering fastInitializeArrayConstantHeader in %s: node=%s, template=%s, arguments=%s", graph, newArray, template,
                            args);

            template.instantiate(tool.getMetaAccess(), newArray, SnippetTemplate.DEFAULT_REPLACER, args);
        }
    }
}
