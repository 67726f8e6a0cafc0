/*
 * Names java.awt.Window and lists five of its fields plus two of its methods, each method paired
 * with its JVM type descriptor.
 */
package com.oracle.svm.hosted.jdk.jniRegistration;

import java.util.List;

public class ClassJavaAwtWindowRegistration extends BaseClassMemberRegistration {
    @Override
    public String getClassName() {
        return "java.awt.Window";
    }

    @Override
    public String[] getFields() {
        return new String[]{
                "autoRequestFocus",
                "locationByPlatform",
                "securityWarningHeight",
                "securityWarningWidth",
                "warningString",
        };
    }

    @Override
    public List<MethodSignature> getMethods() {
        // A descriptor lists parameter types in parentheses, then the return type: (DDDD) takes
        // four doubles and returns a Point2D.
        return List.of(
                new MethodSignature("getWarningString", "()Ljava/lang/String;"),
                new MethodSignature("calculateSecurityWarningPosition", "(DDDD)Ljava/awt/geom/Point2D;")
        );
    }
}
