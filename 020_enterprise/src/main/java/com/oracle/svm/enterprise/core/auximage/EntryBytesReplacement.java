/*
 * Graph-builder replacement that folds a call into the int constant giving how many bytes one
 * persisted continuation entry covers.
 */
package com.oracle.svm.enterprise.core.auximage;

import jdk.graal.compiler.core.common.type.Stamp;
import jdk.graal.compiler.graph.NodeInputList;
import jdk.graal.compiler.nodes.ConstantNode;
import jdk.graal.compiler.nodes.PluginReplacementNode;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.graphbuilderconf.GraphBuilderContext;
import jdk.graal.compiler.nodes.spi.Replacements;
import jdk.vm.ci.meta.JavaConstant;
import jdk.vm.ci.meta.JavaKind;

final class EntryBytesReplacement implements PluginReplacementNode.ReplacementFunction {
    static PluginReplacementNode.ReplacementFunction FUNCTION = new EntryBytesReplacement();

    @Override
    public boolean replace(GraphBuilderContext b, Replacements replacements, Stamp returnStamp, NodeInputList<ValueNode> args) {
        // The size is computed once, during graph building, and no call remains in the compiled
        // code. The arguments are ignored, and true reports that the replacement was made.
        ConstantNode node = ConstantNode.forConstant(JavaConstant.forInt(PersistedContinuationSupport.PersistedContinuationEntry.bytesCoveredByEntry()), b.getMetaAccess(), b.getGraph());
        b.push(JavaKind.Int, node);
        return true;
    }
}
