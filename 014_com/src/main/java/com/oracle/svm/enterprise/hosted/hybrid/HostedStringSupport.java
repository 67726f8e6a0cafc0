/*
 * Keeps three hosted-universe facts about strings, fixed by the constructor and returned unchanged
 * by the getters, next to name-only tests for the String class, its value field and its
 * constructors. Since the tests compare names, they accept a type, field or method of any universe
 * whose names match, not only hosted ones.
 */
package com.oracle.svm.enterprise.hosted.hybrid;

import org.graalvm.nativeimage.ImageSingletons;

import com.oracle.svm.hosted.meta.HostedField;
import com.oracle.svm.hosted.meta.HostedType;

import jdk.graal.compiler.core.common.type.Stamp;
import jdk.vm.ci.meta.ResolvedJavaField;
import jdk.vm.ci.meta.ResolvedJavaMethod;
import jdk.vm.ci.meta.ResolvedJavaType;

/**
 * What string inlining needs to know of java.lang.String in the hosted universe: its class, its
 * value field and the stamp of a non-null string. Registered as an image singleton once the
 * universe is built.
 */
public final class HostedStringSupport {
    /**
     * Descriptor form, which is what ResolvedJavaType.getName returns, so a dotted name like
     * java.lang.String would never match.
     */
    private static final String STRING_NAME = "Ljava/lang/String;";

    private final HostedType hostedStringClass;
    private final HostedField hostedStringValueField;
    private final Stamp nonNullStringStamp;

    public HostedStringSupport(HostedType hostedStringClass, HostedField hostedStringValueField, Stamp nonNullStringStamp) {
        this.hostedStringClass = hostedStringClass;
        this.hostedStringValueField = hostedStringValueField;
        this.nonNullStringStamp = nonNullStringStamp;
    }

    public static HostedStringSupport singleton() {
        return ImageSingletons.lookup(HostedStringSupport.class);
    }

    public boolean isStringClass(ResolvedJavaType type) {
        // A null type yields false rather than an exception.
        return type != null && STRING_NAME.equals(type.getName());
    }

    public boolean isStringValueField(ResolvedJavaField field) {
        // The field must be non-null; only its declaring class goes through the null check.
        return isStringClass(field.getDeclaringClass()) && "value".equals(field.getName());
    }

    public boolean isStringConstructor(ResolvedJavaMethod method) {
        return method.isConstructor() && isStringClass(method.getDeclaringClass());
    }

    public HostedType getHostedStringClass() {
        return hostedStringClass;
    }

    public HostedField getHostedStringValueField() {
        return hostedStringValueField;
    }

    public Stamp getNonNullStringStamp() {
        return nonNullStringStamp;
    }
}
