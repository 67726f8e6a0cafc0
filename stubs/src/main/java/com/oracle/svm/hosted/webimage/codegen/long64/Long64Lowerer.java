// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted.webimage.codegen.long64;

import java.lang.reflect.Method;

import com.oracle.svm.hosted.meta.HostedMethod;
import com.oracle.svm.hosted.webimage.codegen.WebImageJSProviders;
import com.oracle.svm.hosted.webimage.js.JSStaticMethodDefinition;
import com.oracle.svm.webimage.longemulation.Long64;

import jdk.graal.compiler.nodes.BinaryOpLogicNode;
import jdk.graal.compiler.nodes.ValueNode;

/**
 * Which method of {@link Long64} stands for a long operation: the one named as the node's class
 * without its {@code Node} suffix ({@code AddNode} is {@code add}).
 */
public final class Long64Lowerer {
    private Long64Lowerer() {
    }

    public static JSStaticMethodDefinition getJSStaticMethodDefinition(HostedMethod method) {
        return new JSStaticMethodDefinition(method);
    }

    public static HostedMethod methodForArithmeticOperation(ValueNode node) {
        return methodFor(node);
    }

    public static HostedMethod getBinaryLogicMethod(BinaryOpLogicNode node) {
        return methodFor(node);
    }

    private static HostedMethod methodFor(ValueNode node) {
        String simpleName = node.getClass().getSimpleName();
        String name = Character.toLowerCase(simpleName.charAt(0)) + simpleName.substring(1, simpleName.length() - "Node".length());
        for (Method m : Long64.class.getDeclaredMethods()) {
            if (m.getName().equals(name)) {
                return WebImageJSProviders.singleton().getLong64Provider().getMethod(name, m.getParameterTypes());
            }
        }
        throw new IllegalArgumentException("no long emulation for " + node);
    }
}
