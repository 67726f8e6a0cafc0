/*
 * Supplies a replacement function that pushes the AuxiliaryImageHeap singleton as an object
 * constant into the graph under construction and reports the call as handled.
 */
package com.oracle.svm.enterprise.core.auximage;

import com.oracle.svm.core.genscavenge.AuxiliaryImageHeap;

import jdk.vm.ci.meta.JavaKind;

import jdk.graal.compiler.api.replacements.SnippetReflectionProvider;
import jdk.graal.compiler.core.common.type.Stamp;
import jdk.graal.compiler.graph.NodeInputList;
import jdk.graal.compiler.nodes.ConstantNode;
import jdk.graal.compiler.nodes.PluginReplacementNode;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginInjectionProvider;
import jdk.graal.compiler.nodes.graphbuilderconf.GraphBuilderContext;

/**
 * Folds the call into a constant reference to the AuxiliaryImageHeap present while the graph is
 * built, so no lookup is done at run time.
 */
final class SingletonReplacement implements PluginReplacementNode.ReplacementFunction {

    static PluginReplacementNode.ReplacementFunction FUNCTION = new SingletonReplacement();

    @Override
    public boolean replace(GraphBuilderContext b, GeneratedPluginInjectionProvider injection, Stamp returnStamp, NodeInputList<ValueNode> args) {
        // Read at graph-building time; whichever heap singleton is current then is the one
        // embedded.
        Object singleton = AuxiliaryImageHeap.singleton();
        SnippetReflectionProvider snippetReflection = injection.getInjectedArgument(SnippetReflectionProvider.class);
        // forObject turns the host object into a JavaConstant that a ConstantNode can hold in this
        // graph.
        ConstantNode constantNode = ConstantNode.forConstant(snippetReflection.forObject(singleton), b.getMetaAccess(), b.getGraph());
        b.push(JavaKind.Object, constantNode);
        // Returning true tells the graph builder the call is fully replaced by the pushed value.
        return true;
    }
}
