/*
 * Lowers the nodes that stand for emulated 64-bit long values to JavaScript. Nodes that carry a
 * value are lowered as that underlying value. The bit-extraction and combine nodes become calls to
 * the JavaScript definitions of the matching static Long64 methods, obtained through
 * Long64Lowerer. Any other node falls through to the superclass lowering.
 */
package com.oracle.svm.enterprise.hosted.webimage.codegen;

import com.oracle.svm.enterprise.hosted.webimage.codegen.type.long64.Long64FromTwoIntNode;
import com.oracle.svm.enterprise.hosted.webimage.codegen.type.long64.Long64HighBitsNode;
import com.oracle.svm.enterprise.hosted.webimage.codegen.type.long64.Long64LowBitsNode;
import com.oracle.svm.enterprise.hosted.webimage.codegen.type.long64.Long64ValueNode;
import com.oracle.svm.enterprise.hosted.webimage.codegen.type.long64.NewLong64Node;
import com.oracle.svm.hosted.webimage.codegen.JSCodeGenTool;
import com.oracle.svm.hosted.webimage.codegen.WebImageJSNodeLowerer;
import com.oracle.svm.hosted.webimage.codegen.long64.Long64Lowerer;
import com.oracle.svm.webimage.longemulation.Long64;

import java.lang.reflect.Method;

import jdk.graal.compiler.graph.Node;
import jdk.graal.compiler.hightiercodegen.Emitter;

/**
 * Lowers {@link Long64} related nodes.
 */
public class Long64NodeLowerer extends WebImageJSNodeLowerer {

    /**
     * Reflective handles to the static Long64 helpers, looked up once when the class loads; each
     * use turns one into a JavaScript method definition before emitting the call.
     */
    private static Method lowBitsMethod = WebImageJSNodeLowerer.getMethod(Long64.class, "lowBits", Long64.class);
    private static Method highBitsMethod = WebImageJSNodeLowerer.getMethod(Long64.class, "highBits", Long64.class);
    private static Method fromTwoIntMethod = WebImageJSNodeLowerer.getMethod(Long64.class, "fromTwoInt", int.class, int.class);

    public Long64NodeLowerer(JSCodeGenTool jsLTools) {
        super(jsLTools);
    }

    @Override
    protected void dispatch(Node node) {
        // NewLong64Node and Long64ValueNode emit no call of their own; only their wrapped value
        // expression is lowered.
        if (node instanceof NewLong64Node) {
            lowerValue(((NewLong64Node) node).getValue());
        } else if (node instanceof Long64ValueNode) {
            lowerValue(((Long64ValueNode) node).getLongValue());
        } else if (node instanceof Long64LowBitsNode) {
            // The input node is wrapped as an emitter and passed as the single argument of the
            // lowBits call; the highBits branch below does the same.
            Long64Lowerer.getJSStaticMethodDefinition(lowBitsMethod, codeGenTool).emitCall(codeGenTool, Emitter.of(((Long64LowBitsNode) node).getInput()));
        } else if (node instanceof Long64HighBitsNode) {
            Long64Lowerer.getJSStaticMethodDefinition(highBitsMethod, codeGenTool).emitCall(codeGenTool, Emitter.of(((Long64HighBitsNode) node).getInput()));
        } else if (node instanceof Long64FromTwoIntNode) {
            Long64FromTwoIntNode fromTwoIntNode = (Long64FromTwoIntNode) node;
            // Arguments follow the (int, int) parameter order of fromTwoInt: low bits first, then
            // high bits.
            Long64Lowerer.getJSStaticMethodDefinition(fromTwoIntMethod, codeGenTool).emitCall(codeGenTool, Emitter.of(fromTwoIntNode.getLowBits()), Emitter.of(fromTwoIntNode.getHighBits()));
        } else {
            // Node types not handled above keep the default JavaScript lowering.
            super.dispatch(node);
        }
    }
}
