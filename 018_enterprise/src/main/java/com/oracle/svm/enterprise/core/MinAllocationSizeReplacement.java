/*
 * Computes the minimum allocation size constant when a deferred fold of that call is finally
 * applied, pushing it as an object constant just as the direct path of MinAllocationSizeFoldPlugin
 * does.
 */
package com.oracle.svm.enterprise.core;

import jdk.vm.ci.meta.JavaKind;

import jdk.graal.compiler.api.replacements.SnippetReflectionProvider;
import jdk.graal.compiler.core.common.type.Stamp;
import jdk.graal.compiler.graph.NodeInputList;
import jdk.graal.compiler.nodes.ConstantNode;
import jdk.graal.compiler.nodes.PluginReplacementNode;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginInjectionProvider;
import jdk.graal.compiler.nodes.graphbuilderconf.GraphBuilderContext;
import org.graalvm.word.UnsignedWord;

final class MinAllocationSizeReplacement implements PluginReplacementNode.ReplacementFunction {
    /**
     * Shared stateless instance that the fold plugin hands to replacePlugin.
     */
    static PluginReplacementNode.ReplacementFunction instance = new MinAllocationSizeReplacement();

    @Override
    public boolean replace(GraphBuilderContext b, GeneratedPluginInjectionProvider injection, Stamp returnStamp, NodeInputList<ValueNode> args) {
        UnsignedWord minAllocationSize = EnterpriseAddressRangeCommittedMemoryProvider.minAllocationSize();
        ConstantNode valueNode = ConstantNode.forConstant(
                        injection.getInjectedArgument(SnippetReflectionProvider.class).forObject(minAllocationSize),
                        b.getMetaAccess(),
                        b.getGraph());
        b.push(JavaKind.Object, valueNode);
        return true;
    }
}
