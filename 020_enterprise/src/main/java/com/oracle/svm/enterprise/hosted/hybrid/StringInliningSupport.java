/*
 * Serves as the lookup point for the String type and the String.value field during both analysis
 * and hosted compilation. The analysis type and field are resolved eagerly in the constructor. The
 * hosted versions are resolved lazily and cached, once setMetaAccess has supplied the hosted meta
 * access. Type and field queries take either universe: hosted objects are compared through the
 * analysis object they wrap, so those checks work even before the hosted meta access exists.
 */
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
 * Support class for String inlining.
 */
public final class StringInliningSupport {

    /**
     * This is the reflective handle for String.value. It is used for both the analysis and the
     * hosted field lookups.
     */
    private final Field stringValueField;
    private final AnalysisType stringType;
    private final AnalysisField analysisValueField;

    /**
     * This stays null until setMetaAccess runs.
     */
    private HostedMetaAccess hostedMetaAccess;

    /**
     * These two caches are filled on first use by their getters.
     */
    private HostedType hostedStringType;
    private HostedField hostedValueField;

    public StringInliningSupport(AnalysisMetaAccess aMetaAccess) {
        stringValueField = getStringValueField();
        stringType = aMetaAccess.lookupJavaType(String.class);
        analysisValueField = aMetaAccess.lookupJavaField(stringValueField);
    }

    public static StringInliningSupport getInstance() {
        return ImageSingletons.lookup(StringInliningSupport.class);
    }

    public void setMetaAccess(HostedMetaAccess sharedMetaAccess) {
        this.hostedMetaAccess = sharedMetaAccess;
    }

    /**
     * Only analysis and hosted types are accepted. Any other ResolvedJavaType implementation fails
     * with shouldNotReachHere.
     */
    public boolean isStringType(ResolvedJavaType type) {
        if (type instanceof AnalysisType) {
            return isAnalysisStringType((AnalysisType) type);
        } else if (type instanceof HostedType) {
            return isHostedStringType((HostedType) type);
        }
        throw GraalError.shouldNotReachHere("Unexpected type: " + type.getClass());
    }

    public boolean isAnalysisStringType(AnalysisType type) {
        return stringType.equals(type);
    }

    public boolean isHostedStringType(HostedType type) {
        // Comparing the wrapped analysis type needs no hosted meta access.
        return type.getWrapped().equals(stringType);
    }

    public boolean isStringConstructor(HostedMethod method) {
        return method.isConstructor() && isHostedStringType(method.getDeclaringClass());
    }

    public boolean isStringValueField(ResolvedJavaField field) {
        if (field instanceof AnalysisField) {
            return isAnalysisValueField((AnalysisField) field);
        } else if (field instanceof HostedField) {
            return isHostedValueField((HostedField) field);
        }
        throw GraalError.shouldNotReachHere("Unexpected type: " + field.getClass());
    }

    public boolean isAnalysisValueField(AnalysisField field) {
        return analysisValueField.equals(field);
    }

    public boolean isHostedValueField(HostedField field) {
        // This compares the analysis field that the hosted field wraps.
        return analysisValueField.equals(field.wrapped);
    }

    public AnalysisField getAnalysisValueField() {
        return analysisValueField;
    }

    public AnalysisMethod[] getStringConstructors() {
        AnalysisType analysisStringType = stringType;
        return analysisStringType.getDeclaredConstructors(false);
    }

    public HostedField getHostedValueField() {
        // Once cached, later calls skip the lookup. If this is called before setMetaAccess,
        // hostedMetaAccess is null and the lookup throws a NullPointerException.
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
        // This gives a non-null, trusted object stamp of the hosted String type, built with no
        // assumptions.
        return StampFactory.forDeclaredType(null, getHostedStringType(), true).getTrustedStamp();
    }

    private static Field getStringValueField() {
        try {
            return String.class.getDeclaredField("value");
        } catch (NoSuchFieldException e) { // cannot happen
            throw GraalError.shouldNotReachHere("Expected to be able to find the String.value field");
        }
    }
}
