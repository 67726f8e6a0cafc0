/*
 * Resolves String and its value field through the analysis meta access when constructed, and
 * resolves the hosted counterparts lazily once setMetaAccess has supplied a hosted meta access.
 * The generic overloads pick the analysis or hosted variant by the runtime class of their
 * argument. The hosted variants compare the wrapped analysis element, so both layers match the
 * same identity. Methods that produce hosted values need setMetaAccess to have run first.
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

/**
 * Registered in {@link ImageSingletons}; answers queries about String and its value field for both
 * analysis and hosted types and fields.
 */
public final class StringValueAccess {

    private final Field stringValueField;
    private final AnalysisType stringType;
    private final AnalysisField stringValueAnalysisField;
    /**
     * Null until setMetaAccess is called, and every hosted lookup below depends on it.
     */
    private HostedMetaAccess hostedMetaAccess;
    private HostedType hostedStringType;
    /**
     * Caches the first hosted lookup, and later calls reuse it.
     */
    private HostedField hostedValueField;

    public StringValueAccess(AnalysisMetaAccess metaAccess) {
        // The reflective field is kept so that the analysis field here and the hosted field later
        // resolve from the same source.
        this.stringValueField = readStringValueField();
        this.stringType = metaAccess.lookupJavaType(String.class);
        this.stringValueAnalysisField = metaAccess.lookupJavaField(this.stringValueField);
    }

    public static StringValueAccess getInstance() {
        return ImageSingletons.lookup(StringValueAccess.class);
    }

    public void setMetaAccess(HostedMetaAccess hostedMetaAccess) {
        this.hostedMetaAccess = hostedMetaAccess;
    }

    public boolean isStringType(ResolvedJavaType type) {
        // Only analysis and hosted types are accepted, and any other ResolvedJavaType ends in a
        // shouldNotReachHere error.
        if (type instanceof AnalysisType) {
            return isStringType(((AnalysisType) type));
        } else if (type instanceof HostedType) {
            return isStringType((HostedType) type);
        } else {
            throw GraalError.shouldNotReachHere("Unexpected type: " + type.getClass());
        }
    }

    public boolean isStringType(AnalysisType type) {
        return stringType.equals(type);
    }

    public boolean isStringType(HostedType type) {
        // A hosted type matches when the analysis type it wraps is the String analysis type.
        return type.getWrapped().equals(stringType);
    }

    public boolean isStringConstructor(HostedMethod method) {
        return method.isConstructor() && isStringType(method.getDeclaringClass());
    }

    public boolean isStringValueField(ResolvedJavaField field) {
        if (field instanceof AnalysisField) {
            return isStringValueField(((AnalysisField) field));
        } else if (field instanceof HostedField) {
            return isStringValueField((HostedField) field);
        } else {
            throw GraalError.shouldNotReachHere("Unexpected type: " + field.getClass());
        }
    }

    public boolean isStringValueField(AnalysisField field) {
        return stringValueAnalysisField.equals(field);
    }

    public boolean isStringValueField(HostedField field) {
        // The hosted field matches through the analysis field it wraps.
        return stringValueAnalysisField.equals(field.wrapped);
    }

    public AnalysisField getAnalysisValueField() {
        return stringValueAnalysisField;
    }

    public HostedField getHostedValueField() {
        // If setMetaAccess has not run, hostedMetaAccess is null and the lookup below throws
        // NullPointerException.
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
        // Builds a non-null declared-type stamp for the hosted String type, with no assumptions,
        // and returns its trusted part.
        return StampFactory.forDeclaredType(null, getHostedStringType(), true).getTrustedStamp();
    }

    private static Field readStringValueField() {
        try {
            // getDeclaredField finds only a field declared directly on String, not an inherited
            // one.
            return String.class.getDeclaredField("value");
        } catch (NoSuchFieldException e) {
            throw GraalError.shouldNotReachHere("Expected to be able to find the String.value field");
        }
    }
}
