// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.webimage.hightiercodegen;

import java.util.List;

import com.oracle.svm.hosted.webimage.codegen.JSCodeGenTool;

import jdk.graal.compiler.nodes.ValueNode;

/** Emitters of literals, names, node values and argument lists. */
public final class Emitter implements IEmitter {
    private final java.util.function.Consumer<JSCodeGenTool> emit;

    private Emitter(java.util.function.Consumer<JSCodeGenTool> emit) {
        this.emit = emit;
    }

    @Override
    public void lower(JSCodeGenTool tool) {
        emit.accept(tool);
    }

    public static Emitter of(int value) {
        return new Emitter(tool -> tool.getCodeBuffer().emitIntLiteral(value));
    }

    /** A name or expression, written as it is. */
    public static Emitter of(String text) {
        return new Emitter(tool -> tool.getCodeBuffer().emitText(text));
    }

    public static Emitter of(ValueNode node) {
        return new Emitter(tool -> tool.lowerValue(node));
    }

    /** The values of the nodes, separated by commas. */
    public static Emitter of(List<? extends ValueNode> nodes) {
        return new Emitter(tool -> {
            for (int i = 0; i < nodes.size(); i++) {
                if (i > 0) {
                    tool.getCodeBuffer().emitText(", ");
                }
                tool.lowerValue(nodes.get(i));
            }
        });
    }
}
