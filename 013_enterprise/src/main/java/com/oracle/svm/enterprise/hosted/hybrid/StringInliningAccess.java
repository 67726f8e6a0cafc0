/*
 * Resolves the String type and its value field once and answers whether a given type, field or
 * constructor refers to them. It works on both the analysis and the hosted meta-access views.
 * Analysis-side values are fixed at construction. Hosted-side values are looked up lazily and
 * cached once setHostedMetaAccess has supplied the hosted meta access. A single instance is kept
 * as an image singleton and reached through getInstance.
 */
package com.oracle.svm.enterprise.hosted.hybrid;

import com.oracle.graal.pointsto.meta.AnalysisField;
import com.oracle.graal.pointsto.meta.AnalysisMetaAccess;
import com.oracle.graal.pointsto.meta.AnalysisType;
import com.oracle.svm.hosted.meta.HostedField;
import com.oracle.svm.hosted.meta.HostedMetaAccess;
import com.oracle.svm.hosted.meta.HostedMethod;
import com.oracle.svm.hosted.meta.HostedType;

import java.lang.reflect.Field;

import jdk.vm.ci.meta.ResolvedJavaField;
import jdk.vm.ci.meta.ResolvedJavaType;

import jdk.graal.compiler.core.common.type.Stamp;
import jdk.graal.compiler.core.common.type.StampFactory;
import jdk.graal.compiler.debug.GraalError;
import org.graalvm.nativeimage.ImageSingletons;

public final class StringInliningAccess {

    private final Field stringValueField;
    private final AnalysisType stringType;
    /**
     * The analysis value field is the reference used to recognise the field in both views.
     */
    private final AnalysisField analysisValueField;

    /**
     * Must be set before getHostedValueField, getHostedStringType or getStringStamp is first
     * called, because all of them look up through it.
     */
    private HostedMetaAccess hostedMetaAccess;
    private HostedType hostedStringType;
    private HostedField hostedValueField;

    public StringInliningAccess(AnalysisMetaAccess analysisMetaAccess) {
        stringValueField = lookupValueField();
        stringType = analysisMetaAccess.lookupJavaType(String.class);
        analysisValueField = analysisMetaAccess.lookupJavaField(stringValueField);
    }

    public static StringInliningAccess getInstance() {
        return ImageSingletons.lookup(StringInliningAccess.class);
    }

    public void setHostedMetaAccess(HostedMetaAccess hostedMetaAccess) {
        this.hostedMetaAccess = hostedMetaAccess;
    }

    public boolean isStringType(ResolvedJavaType type) {
        if (type instanceof AnalysisType) {
            return isStringType((AnalysisType) type);
        } else if (type instanceof HostedType) {
            return isStringType((HostedType) type);
        }
        // Only analysis and hosted types are accepted; any other implementation is an internal
        // error.
        throw GraalError.shouldNotReachHere("Unexpected type: " + type.getClass());
    }

    public boolean isStringType(AnalysisType type) {
        return stringType.equals(type);
    }

    public boolean isStringType(HostedType type) {
        // A hosted type is matched through the analysis type it wraps.
        return type.getWrapped().equals(stringType);
    }

    public boolean isStringConstructor(HostedMethod method) {
        return method.isConstructor() && isStringType(method.getDeclaringClass());
    }

    public boolean isStringValueField(ResolvedJavaField field) {
        if (field instanceof AnalysisField) {
            return isStringValueField((AnalysisField) field);
        } else if (field instanceof HostedField) {
            return isStringValueField((HostedField) field);
        }
        throw GraalError.shouldNotReachHere("Unexpected type: " + field.getClass());
    }

    public boolean isStringValueField(AnalysisField field) {
        return analysisValueField.equals(field);
    }

    public boolean isStringValueField(HostedField field) {
        // As with types, a hosted field is matched by its wrapped analysis field.
        return analysisValueField.equals(field.wrapped);
    }

    public AnalysisField getAnalysisValueField() {
        return analysisValueField;
    }

    public HostedField getHostedValueField() {
        // The first call performs the lookup, and later calls return the cached field.
        if (hostedValueField != null) {
            return hostedValueField;
        }
        hostedValueField = hostedMetaAccess.lookupJavaField(stringValueField);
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
        // Builds a non-null stamp of the hosted String type without assumptions, then takes its
        // trusted form.
        return StampFactory.forDeclaredType(null, getHostedStringType(), true).getTrustedStamp();
    }

    private static Field lookupValueField() {
        try {
            // Failing to find the field is treated as an internal error, since the class depends
            // on its existence.
            return String.class.getDeclaredField("value");
        } catch (NoSuchFieldException e) {
            throw GraalError.shouldNotReachHere("Expected to be able to find the String.value field");
        }
    }
}
