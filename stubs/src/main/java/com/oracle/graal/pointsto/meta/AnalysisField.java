// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.graal.pointsto.meta;

import com.oracle.graal.pointsto.infrastructure.DelegatingJavaField;

import com.oracle.graal.pointsto.flow.FieldTypeFlow;

import jdk.vm.ci.meta.ResolvedJavaField;
import com.oracle.graal.pointsto.typestate.TypeState;

/** A field as the analysis sees it, with its flows: it wraps the host's JVMCI field. */
public class AnalysisField implements DelegatingJavaField {
    protected final AnalysisUniverse universe;
    public final ResolvedJavaField wrapped;
    private final int id;
    private final FieldTypeFlow staticFieldFlow = new FieldTypeFlow(this);
    private final FieldTypeFlow instanceFieldFlow = new FieldTypeFlow(this);
    private boolean reachable;

    public AnalysisField(AnalysisUniverse universe, ResolvedJavaField wrapped, int id) {
        this.universe = universe;
        this.wrapped = wrapped;
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public FieldTypeFlow getStaticFieldFlow() {
        return staticFieldFlow;
    }

    public FieldTypeFlow getInstanceFieldFlow() {
        return instanceFieldFlow;
    }

    public interface AnalysisFieldObserver {
        /** Called when the access info of the observed field changes. */
        void notifyUpdateAccessInfo(AnalysisField field);
    }

    /** The analysis type of the field's declared type, resolved as the analysis does; null when it cannot be loaded. */
    @Override
    public AnalysisType getType() {
        try {
            return universe.lookup(wrapped.getType().resolve(wrapped.getDeclaringClass()));
        } catch (LinkageError e) {
            return null;
        }
    }

    public boolean isReachable() {
        return reachable;
    }

    /** Marks the field as reachable for the analysis, with the class that declares it and the type of the objects it holds. */
    public void registerAsReachable() {
        reachable = true;
        getDeclaringClass().registerAsReachable();
        if (getType() != null && !getType().isPrimitive()) {
            getType().registerAsReachable();
        }
    }

    public boolean isUnsafeAccessed() {
        // Always false in this stub; the builder's field reports whether it was registered for
        // unsafe access.
        return false;
    }

    /** The field that this analysis field wraps. */
    public ResolvedJavaField getWrapped() {
        return wrapped;
    }

    @Override
    public AnalysisType getDeclaringClass() {
        return universe.lookup(wrapped.getDeclaringClass());
    }

    /**
     * The observer is not kept in this stub, so none is ever notified of access changes.
     */
    public void addAnalysisFieldObserver(Object arg0) {
    }

    public void removeAnalysisFieldObserver(Object arg0) {
    }

    public Object copyAccessInfos(AnalysisField arg0) {
        return null;
    }

    public TypeState getTypeState() {
        return null;
    }

    public boolean isJNIAccessed() {
        return false;
    }

    public void intersectAccessInfos(AnalysisField arg0) {
    }

    @Override
    public String toString() {
        return "AnalysisField<" + format("%H.%n") + ">";
    }
}
