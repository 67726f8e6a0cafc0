// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted.meta;

import com.oracle.graal.pointsto.infrastructure.DelegatingJavaField;

import com.oracle.graal.pointsto.meta.AnalysisField;

import jdk.vm.ci.meta.JavaKind;

/** A field as the image's compiler sees it, wrapping the analysis's field. */
public class HostedField implements DelegatingJavaField, com.oracle.svm.core.meta.SharedField {
    protected final HostedUniverse universe;
    public final AnalysisField wrapped;

    public HostedField(HostedUniverse universe, AnalysisField wrapped) {
        this.universe = universe;
        this.wrapped = wrapped;
    }

    @Override
    public HostedType getDeclaringClass() {
        return universe.lookup(wrapped.getDeclaringClass());
    }

    @Override
    public HostedType getType() {
        return universe.lookup(wrapped.getType());
    }

    /** The kind the value is stored as: the Java kind, as the stand-in has no word types. */
    public JavaKind getStorageKind() {
        return getJavaKind();
    }

    public AnalysisField getWrapped() {
        return wrapped;
    }

    /**
     * Whether the field has a place in the image's objects: instance fields are laid out as in the
     * builder's JVM; static fields have none, as the stand-in's image heap holds no objects.
     */
    public boolean hasLocation() {
        return !java.lang.reflect.Modifier.isStatic(getModifiers());
    }

    /** Where the field is in its object, or -1 when it has no place there. */
    @Override
    public int getLocation() {
        return hasLocation() ? getOffset() : -1;
    }

    /** Whether the image writes the field: with no analysis, every reachable field counts as written. */
    @Override
    public boolean isWritten() {
        return wrapped.isReachable();
    }

    /** Whether the image reads or writes the field: with no analysis, every reachable field counts as accessed. */
    @Override
    public boolean isAccessed() {
        return wrapped.isReachable();
    }

    /** The value of the field in the object, or of the static field: its class is initialized first. */
    public jdk.vm.ci.meta.JavaConstant readValue(jdk.vm.ci.meta.JavaConstant receiver) {
        if (receiver == null) {
            wrapped.getDeclaringClass().initialize();
        }
        return jdk.vm.ci.runtime.JVMCI.getRuntime().getHostJVMCIBackend().getConstantReflection().readFieldValue(wrapped.wrapped, receiver);
    }

    @Override
    public String toString() {
        return "HostedField<" + format("%H.%n") + ">";
    }
}
