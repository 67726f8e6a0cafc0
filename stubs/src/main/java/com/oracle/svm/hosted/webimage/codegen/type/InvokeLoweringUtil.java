// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted.webimage.codegen.type;

import com.oracle.svm.hosted.meta.HostedMethod;
import com.oracle.svm.hosted.meta.HostedType;
import com.oracle.svm.hosted.webimage.codegen.JSCodeGenTool;
import com.oracle.svm.webimage.hightiercodegen.Emitter;

import jdk.graal.compiler.nodes.Invoke;

/** How the JavaScript back end writes calls. */
public class InvokeLoweringUtil {

    /** How a call reaches its method. */
    public enum WebImageCallType {
        /** A static method, called by its name. */
        STATIC,
        /** A method with a receiver that is known at build time: called through its prototype. */
        DYNAMIC_EARLY,
        /** A method looked up on the receiver when the call runs. */
        DYNAMIC_LATE
    }

    public static WebImageCallType getCallType(HostedMethod targetMethod, HostedType receiverType, Invoke invoke) {
        if (!invoke.getInvokeKind().hasReceiver()) {
            return WebImageCallType.STATIC;
        }
        return invoke.getInvokeKind().isDirect() || targetMethod.canBeStaticallyBound() ? WebImageCallType.DYNAMIC_EARLY : WebImageCallType.DYNAMIC_LATE;
    }

    /** Writes {@code Type.prototype.method.call(receiver, arguments)}. */
    protected void emitPrototypeCall(Invoke n, JSCodeGenTool jsLTools) {
        HostedMethod m = (HostedMethod) n.getTargetMethod();
        jsLTools.genFunctionCall(null, tool -> tool.genPrototypeMethodReference(m), Emitter.of(n.callTarget().arguments()));
    }
}
