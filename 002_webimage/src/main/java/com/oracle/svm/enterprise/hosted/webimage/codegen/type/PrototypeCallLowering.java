package com.oracle.svm.enterprise.hosted.webimage.codegen.type;

import com.oracle.svm.hosted.meta.HostedMethod;
import com.oracle.svm.hosted.webimage.codegen.JSCodeGenTool;
import com.oracle.svm.hosted.webimage.codegen.type.InvokeLoweringUtil;

import jdk.graal.compiler.hightiercodegen.Emitter;
import jdk.graal.compiler.nodes.Invoke;

/**
 * Lowers prototype calls to repeatedly called methods as calls to the constant named by
 * {@link PrototypeCallSupport#requestPrototypeName} instead of putting the whole
 * {@code prototype.call} reference each time in the code. Other prototype calls are lowered as
 * usual.
 */
public class PrototypeCallLowering extends InvokeLoweringUtil {

    @Override
    protected void emitPrototypeCall(Invoke n, JSCodeGenTool jsLTools) {
        HostedMethod m = (HostedMethod) n.getTargetMethod();
        // isEnabled is checked first because isRepeatedlyCalled asserts that the option is
        // enabled. Requesting the name here also queues the constant's declaration.
        if (PrototypeCallSupport.isEnabled() && PrototypeCallSupport.isRepeatedlyCalled(m)) {
            // The arguments are passed unchanged, with the receiver included, because the constant
            // holds the prototype call function itself.
            jsLTools.genFunctionCall(null, Emitter.of(PrototypeCallSupport.requestPrototypeName(jsLTools.getJSProviders().typeControl(), m)), Emitter.of(n.callTarget().arguments()));
        } else {
            super.emitPrototypeCall(n, jsLTools);
        }
    }
}
