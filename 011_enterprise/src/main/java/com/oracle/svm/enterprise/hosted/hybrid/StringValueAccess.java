package com.oracle.svm.enterprise.hosted.hybrid;

import com.oracle.graal.pointsto.meta.AnalysisField;
import com.oracle.graal.pointsto.meta.AnalysisMetaAccess;
import com.oracle.graal.pointsto.meta.AnalysisMethod;
import com.oracle.graal.pointsto.meta.AnalysisType;
import com.oracle.svm.hosted.meta.HostedField;
import com.oracle.svm.hosted.meta.HostedMetaAccess;
import com.oracle.svm.hosted.meta.HostedMethod;
import com.oracle.svm.hosted.meta.HostedType;

import java.lang.reflect.Field;

import jdk.graal.compiler.core.common.type.Stamp;
import jdk.graal.compiler.core.common.type.StampFactory;
import jdk.graal.compiler.debug.GraalError;
import jdk.vm.ci.meta.ResolvedJavaField;
import jdk.vm.ci.meta.ResolvedJavaType;

import org.graalvm.nativeimage.ImageSingletons;

/**
 * Resolves String and String.value in the analysis universe at construction. Hosted lookups are
 * deferred until setHostedMetaAccess is called and are cached on first use.
 */
public final class StringValueAccess {

    private final Field valueField;
    private final AnalysisType stringType;
    private final AnalysisField analysisValueField;

    /**
     * Null until setHostedMetaAccess; calling a hosted getter before that fails.
     */
    private HostedMetaAccess hostedMetaAccess;
    private HostedType hostedStringType;
    private HostedField hostedValueField;

    public StringValueAccess(AnalysisMetaAccess aMetaAccess) {
        this.valueField = StringValueAccess.readValueField();
        this.stringType = aMetaAccess.lookupJavaType(String.class);
        this.analysisValueField = aMetaAccess.lookupJavaField(valueField);
    }

    public static StringValueAccess getInstance() {
        return ImageSingletons.lookup(StringValueAccess.class);
    }

    public void setHostedMetaAccess(HostedMetaAccess hostedMetaAccess) {
        this.hostedMetaAccess = hostedMetaAccess;
    }

    /**
     * Checks whether the {@code type} represents {@link java.lang.String}.
     *
     * This check is aware of {@link AnalysisType} and {@link HostedType}.
     *
     * @return true, if {@code type} represents {@link java.lang.String}.
     */
    public boolean isStringType(ResolvedJavaType type) {
        if (type instanceof AnalysisType) {
            return matchesAnalysisStringType((AnalysisType) type);
        }
        if (type instanceof HostedType) {
            return matchesHostedStringType((HostedType) type);
        }
        // Any other JVMCI type kind is not expected here and fails the build rather than returning
        // false.
        throw GraalError.shouldNotReachHere("Unexpected type: " + type.getClass());
    }

    /**
     * Checks whether the {@code type} is {@link AnalysisType} that represents
     * {@link java.lang.String}.
     *
     * @return true, if {@code type} represents {@link java.lang.String}.
     */
    public boolean matchesAnalysisStringType(AnalysisType type) {
        return stringType.equals(type);
    }

    /**
     * Checks whether the {@code type} is {@link HostedType} that represents
     * {@link java.lang.String}.
     *
     * @return true, if {@code type} represents {@link java.lang.String}.
     */
    public boolean matchesHostedStringType(HostedType type) {
        // A hosted type is compared through the analysis type it wraps, so both universes share
        // one identity for String.
        return type.getWrapped().equals(stringType);
    }

    /**
     * Checks whether the {@code method} is {@link HostedMethod} that represents a constructor of
     * {@link java.lang.String}.
     *
     * The check is lenient and treats any parameter signature as constructor of
     * {@link java.lang.String}.
     *
     * @return true, if the {@code method} represents a constructor of
     *         {@link java.lang.String}.
     */
    public boolean isStringConstructor(HostedMethod method) {
        return method.isConstructor() && matchesHostedStringType(method.getDeclaringClass());
    }

    /**
     * Checks whether the {@code field} represents {@link java.lang.String#value} field.
     *
     * This check is aware of {@link AnalysisField} and {@link HostedField}.
     *
     * @return true, if {@code field} represents {@link java.lang.String#value} field.
     */
    public boolean isStringValueField(ResolvedJavaField field) {
        if (field instanceof AnalysisField) {
            return matchesAnalysisValueField((AnalysisField) field);
        }
        if (field instanceof HostedField) {
            return matchesHostedValueField((HostedField) field);
        }
        throw GraalError.shouldNotReachHere("Unexpected type: " + field.getClass());
    }

    /**
     * Checks whether the {@code field} is {@link AnalysisField} that represents
     * {@link java.lang.String#value}.
     *
     * @return true, if {@code field} represents {@link java.lang.String#value}.
     */
    public boolean matchesAnalysisValueField(AnalysisField field) {
        return analysisValueField.equals(field);
    }

    /**
     * Checks whether the {@code field} is {@link HostedField} that represents
     * {@link java.lang.String#value}.
     *
     * @return true, if {@code field} represents {@link java.lang.String#value}.
     */
    public boolean matchesHostedValueField(HostedField field) {
        // Compared via the wrapped analysis field, as with hosted types.
        return analysisValueField.equals(field.wrapped);
    }

    public AnalysisField getAnalysisValueField() {
        return analysisValueField;
    }

    /**
     * Returns all {@link AnalysisMethod}s that represent a {@link java.lang.String}
     * constructor.
     */
    public AnalysisMethod[] getStringConstructors() {
        // The false argument excludes class initialization from lookup.
        return stringType.getDeclaredConstructors(false);
    }

    public HostedField getHostedValueField() {
        // Lazy cache: the hosted universe exists only once universe building has begun.
        if (hostedValueField != null) {
            return hostedValueField;
        }
        hostedValueField = hostedMetaAccess.lookupJavaField(valueField);
        return hostedValueField;
    }

    public HostedType getHostedStringType() {
        if (hostedStringType != null) {
            return hostedStringType;
        }
        hostedStringType = hostedMetaAccess.lookupJavaType(String.class);
        return hostedStringType;
    }

    public Stamp getStringStamp() {
        // Declared String stamp, non-null, made trusted so it is taken without a type check.
        return StampFactory.forDeclaredType(null, getHostedStringType(), true).getTrustedStamp();
    }

    private static Field readValueField() {
        try {
            // Looked up by name in the hosting JDK's String; if the field is absent, the build
            // fails.
            return String.class.getDeclaredField("value");
        } catch (NoSuchFieldException e) {
            throw GraalError.shouldNotReachHere("Expected to be able to find the String.value field");
        }
    }
}
