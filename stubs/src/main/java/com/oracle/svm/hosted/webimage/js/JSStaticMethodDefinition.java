// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted.webimage.js;

import com.oracle.svm.hosted.meta.HostedMethod;
import com.oracle.svm.webimage.functionintrinsics.JSFunctionDefinition;

/** A static Java method as the generated code calls it: its class's name, a dot, its name. */
public class JSStaticMethodDefinition extends JSFunctionDefinition {
    private final HostedMethod method;

    public JSStaticMethodDefinition(HostedMethod method) {
        this.method = method;
    }

    @Override
    public String getFunctionName() {
        return method.getDeclaringClass().toJavaName(false) + "." + method.getName();
    }
}
