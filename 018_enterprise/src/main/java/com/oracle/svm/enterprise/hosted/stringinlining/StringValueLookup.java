/*
 * Caches the hosted String type and the String.value field, so plugins can test types, methods,
 * fields and reflective members against them by equality. The hosted lookups run lazily on the
 * first query instead of in the constructor. The instance is reached through the image singleton
 * that the feature registers.
 */
package com.oracle.svm.enterprise.hosted.stringinlining;

import com.oracle.svm.hosted.meta.HostedField;
import com.oracle.svm.hosted.meta.HostedMetaAccess;
import com.oracle.svm.hosted.meta.HostedMethod;
import com.oracle.svm.hosted.meta.HostedType;

import java.lang.reflect.Field;
import java.lang.reflect.Member;

import jdk.vm.ci.meta.ResolvedJavaType;

import jdk.graal.compiler.debug.GraalError;
import org.graalvm.nativeimage.ImageSingletons;

public final class StringValueLookup {
    private final HostedMetaAccess metaAccess;
    /**
     * These three stay null until ensureInitialized runs, and stringType doubles as the
     * initialized flag.
     */
    private ResolvedJavaType stringType;
    private Field stringValueField;
    private HostedField hostedStringValueField;

    StringValueLookup(HostedMetaAccess metaAccess) {
        this.metaAccess = metaAccess;
    }

    /**
     * All three fields are filled together, so testing stringType alone is enough.
     * isStringConstructor reaches this through isStringType, and only the static methods skip it.
     */
    private void ensureInitialized() {
        if (stringType == null) {
            stringType = metaAccess.lookupJavaType(String.class);
            stringValueField = getStringValueField();
            hostedStringValueField = metaAccess.lookupJavaField(stringValueField);

            assert stringType != null;
            assert stringValueField != null;
            assert hostedStringValueField != null;
        }
    }

    /**
     * Reflective lookup of String's declared value field. Being static, it works without an
     * instance, as in the feature's afterAnalysis check.
     */
    static Field getStringValueField() {
        try {
            return String.class.getDeclaredField("value");
        } catch (NoSuchFieldException e) {
            // We know that String.value exists.
            throw GraalError.shouldNotReachHere("Expected to be able to find the String.value field");
        }
    }

    public static StringValueLookup getInstance() {
        return ImageSingletons.lookup(StringValueLookup.class);
    }

    public boolean isStringType(HostedType type) {
        ensureInitialized();
        return stringType.equals(type);
    }

    /**
     * Static and needs no initialization; a null class gives false.
     */
    public static boolean isStringClass(Class<?> c) {
        return c != null && c.equals(String.class);
    }

    public boolean isStringConstructor(HostedMethod method) {
        return method.isConstructor() && isStringType(method.getDeclaringClass());
    }

    public boolean isStringValueField(HostedField field) {
        ensureInitialized();
        return hostedStringValueField.equals(field);
    }

    public boolean isStringValueMember(Member member) {
        ensureInitialized();
        return stringValueField.equals(member);
    }

    public ResolvedJavaType getStringType() {
        ensureInitialized();
        return stringType;
    }

    public HostedField getHostedStringValueField() {
        ensureInitialized();
        return hostedStringValueField;
    }
}
