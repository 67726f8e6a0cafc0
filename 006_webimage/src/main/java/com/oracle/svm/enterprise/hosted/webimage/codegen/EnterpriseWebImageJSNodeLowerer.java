/*
 * Lowers the Long64 helper nodes to JavaScript, handling five node kinds before falling back to
 * the base lowerer. Wrap and unwrap nodes emit no code of their own: they lower the value they
 * hold, so both print as that inner expression. Low-bits loads, high-bits loads and
 * materialization become calls to the Long64 emulation's lowBits, highBits and fromTwoInt static
 * methods. The constructor looks these up once through the Long64 provider and keeps them in
 * fields.
 */
package com.oracle.svm.enterprise.hosted.webimage.codegen;

import com.oracle.svm.enterprise.hosted.webimage.codegen.type.long64.Long64LoadHighBitsNode;
import com.oracle.svm.enterprise.hosted.webimage.codegen.type.long64.Long64LoadLowBitsNode;
import com.oracle.svm.enterprise.hosted.webimage.codegen.type.long64.Long64MaterializationNode;
import com.oracle.svm.enterprise.hosted.webimage.codegen.type.long64.Long64UnwrapNode;
import com.oracle.svm.enterprise.hosted.webimage.codegen.type.long64.Long64WrapNode;
import com.oracle.svm.hosted.meta.HostedMethod;
import com.oracle.svm.hosted.webimage.codegen.JSCodeGenTool;
import com.oracle.svm.hosted.webimage.codegen.WebImageJSNodeLowerer;
import com.oracle.svm.hosted.webimage.codegen.long64.Long64Lowerer;
import com.oracle.svm.hosted.webimage.codegen.long64.Long64Provider;
import com.oracle.svm.hosted.webimage.js.JSStaticMethodDefinition;
import com.oracle.svm.webimage.hightiercodegen.Emitter;
import com.oracle.svm.webimage.hightiercodegen.IEmitter;
import com.oracle.svm.webimage.longemulation.Long64;

import jdk.graal.compiler.graph.Node;

/**
 * Enterprise specific lowerer for some new nodes introduced for Long64.
 */
public class EnterpriseWebImageJSNodeLowerer extends WebImageJSNodeLowerer {

    /**
     * Resolved once at construction and reused for every matching node: lowBits and highBits take
     * one Long64, and fromTwoInt takes two ints.
     */
    private final HostedMethod lowBits;
    private final HostedMethod highBits;
    private final HostedMethod fromTwoInt;

    public EnterpriseWebImageJSNodeLowerer(JSCodeGenTool jsLTools) {
        super(jsLTools);

        // The lookups need the providers of the tool given to super, so they run after the super
        // call.
        Long64Provider long64Provider = jsLTools.getJSProviders().getLong64Provider();

        lowBits = long64Provider.getMethod("lowBits", new Class<?>[]{Long64.class});
        highBits = long64Provider.getMethod("highBits", new Class<?>[]{Long64.class});
        fromTwoInt = long64Provider.getMethod("fromTwoInt", new Class<?>[]{int.class, int.class});
    }

    @Override
    protected void dispatch(Node node) {
        if (node instanceof Long64WrapNode) {
            lowerValue(((Long64WrapNode) node).getWrappedNode());
        } else if (node instanceof Long64UnwrapNode) {
            lowerValue(((Long64UnwrapNode) node).getLong64Emulation());
        } else if (node instanceof Long64LoadLowBitsNode loadLowBitsNode) {
            // Each bits load emits a call to the JavaScript definition of the looked-up method,
            // with the node's single input as the only argument.
            JSStaticMethodDefinition hostedMethod = Long64Lowerer.getJSStaticMethodDefinition(lowBits);
            hostedMethod.emitCall(codeGenTool, new IEmitter[]{Emitter.of(loadLowBitsNode.getInput())});
        } else if (node instanceof Long64LoadHighBitsNode loadHighBitsNode) {
            JSStaticMethodDefinition hostedMethod = Long64Lowerer.getJSStaticMethodDefinition(highBits);
            hostedMethod.emitCall(codeGenTool, new IEmitter[]{Emitter.of(loadHighBitsNode.getInput())});
        } else if (node instanceof Long64MaterializationNode materializationNode) {
            JSStaticMethodDefinition hostedFunction = Long64Lowerer.getJSStaticMethodDefinition(fromTwoInt);
            // The low-bits input is passed first and the high-bits input second, matching the
            // (int, int) signature looked up for fromTwoInt.
            hostedFunction.emitCall(codeGenTool, new IEmitter[]{Emitter.of(materializationNode.getLowBits()), Emitter.of(materializationNode.getHighBits())});
        } else {
            // Any node that is not one of the five Long64 kinds above goes to the base lowerer.
            super.dispatch(node);
        }
    }
}
