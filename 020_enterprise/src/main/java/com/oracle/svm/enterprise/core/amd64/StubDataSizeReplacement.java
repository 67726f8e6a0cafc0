/*
 * Folds, during graph building, a call whose first argument is a constant InterpreterStubData into
 * an int constant holding that object's allocateStubDataSize result. It resolves the object
 * through the SnippetReflectionProvider injected into the replacements. A non-constant argument
 * makes replace return false and push nothing.
 */
package com.oracle.svm.enterprise.core.amd64;

import jdk.graal.compiler.api.replacements.SnippetReflectionProvider;
import jdk.graal.compiler.core.common.type.Stamp;
import jdk.graal.compiler.graph.NodeInputList;
import jdk.graal.compiler.nodes.ConstantNode;
import jdk.graal.compiler.nodes.PluginReplacementNode;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.graphbuilderconf.GraphBuilderContext;
import jdk.graal.compiler.nodes.spi.Replacements;
import jdk.vm.ci.meta.JavaConstant;
import jdk.vm.ci.meta.JavaKind;

final class StubDataSizeReplacement implements PluginReplacementNode.ReplacementFunction {

    static PluginReplacementNode.ReplacementFunction FUNCTION = new StubDataSizeReplacement();

    @Override
    public boolean replace(GraphBuilderContext b, Replacements replacements, Stamp returnStamp, NodeInputList<ValueNode> args) {
        // Only the first argument is examined; any further arguments are ignored.
        ValueNode typesArg = args.get(0);
        // The size can be computed only when the stub data is known at build time; otherwise
        // nothing is pushed and false is returned.
        if (typesArg.isConstant()) {
            SnippetReflectionProvider snippetReflection = replacements.getInjectedArgument(SnippetReflectionProvider.class);
            // Converts the constant argument back into the host InterpreterStubData object so its
            // size method can be called directly.
            AMD64InterpreterStubs.InterpreterStubData stubData = snippetReflection.asObject(AMD64InterpreterStubs.InterpreterStubData.class, typesArg.asJavaConstant());
            assert stubData != null;
            // The size is computed once here, and the call is replaced by that fixed int value.
            JavaConstant size = JavaConstant.forInt(stubData.allocateStubDataSize());
            ConstantNode constantSize = ConstantNode.forConstant(size, b.getMetaAccess(), b.getGraph());
            b.push(JavaKind.Int, constantSize);
            return true;
        }
        return false;
    }
}
