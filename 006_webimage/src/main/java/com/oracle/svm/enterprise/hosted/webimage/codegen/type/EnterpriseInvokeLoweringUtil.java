/*
 * Emits a prototype call through its method's shared constant name when ConstPrototypeCallLowerer
 * is enabled and counts enough calls to the target, and otherwise uses the inherited emission.
 */
package com.oracle.svm.enterprise.hosted.webimage.codegen.type;

import com.oracle.svm.hosted.meta.HostedMethod;
import com.oracle.svm.hosted.webimage.codegen.JSCodeGenTool;
import com.oracle.svm.hosted.webimage.codegen.type.InvokeLoweringUtil;
import com.oracle.svm.webimage.hightiercodegen.Emitter;

import jdk.graal.compiler.nodes.Invoke;

/**
 * {@link InvokeLoweringUtil} that can additionally create constant definitions for prototype calls
 * if this optimization is enabled.
 */
public class EnterpriseInvokeLoweringUtil extends InvokeLoweringUtil {
    @Override
    protected void emitPrototypeCall(Invoke n, JSCodeGenTool jsLTools) {
        HostedMethod m = (HostedMethod) n.getTargetMethod();
        // isEnabled is checked first since shouldEmitConstant asserts the option is on;
        // shouldEmitConstant also expects countSpecialInvokes to have recorded m.
        if (ConstPrototypeCallLowerer.isEnabled() && ConstPrototypeCallLowerer.shouldEmitConstant(m)) {
            // requestName also records m so that lower later emits its constant declaration.
            jsLTools.genFunctionCall(null, Emitter.of(ConstPrototypeCallLowerer.requestName(jsLTools.getJSProviders().typeControl(), m)), Emitter.of(n.callTarget().arguments()));
        } else {
            super.emitPrototypeCall(n, jsLTools);
        }
    }
}
