// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.graal.pointsto.meta;

import com.oracle.graal.pointsto.flow.FieldTypeFlow;

import jdk.vm.ci.meta.ResolvedJavaField;
import jdk.vm.ci.meta.JavaConstant;
import com.oracle.graal.pointsto.typestate.TypeState;

/** A field as the analysis sees it, with its flows. */
public interface AnalysisField extends ResolvedJavaField {
    int getId();

    FieldTypeFlow getStaticFieldFlow();

    FieldTypeFlow getInstanceFieldFlow();

    public interface AnalysisFieldObserver {
        /** Called when the access info of the observed field changes. */
        void notifyUpdateAccessInfo(AnalysisField field);
    }

    /** The analysis type of the field's declared type. */
    @Override
    AnalysisType getType();

    default boolean isReachable() {
        return false;
    }
    default boolean isUnsafeAccessed() { return false; }
    ResolvedJavaField wrapped = null;

    /** The field that this analysis field wraps. */
    default ResolvedJavaField getWrapped() {
        return wrapped;
    }

    @Override
    AnalysisType getDeclaringClass();
    default void addAnalysisFieldObserver(Object arg0) {}
    default void removeAnalysisFieldObserver(Object arg0) {}
    default Object copyAccessInfos(AnalysisField arg0) { return null; }
    default TypeState getTypeState() { return null; }
    default boolean isJNIAccessed() { return false; }
    default void intersectAccessInfos(AnalysisField arg0) {}
}
