// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.graal.pointsto.flow;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import com.oracle.graal.pointsto.BigBang;
import com.oracle.graal.pointsto.PointsToAnalysis;
import com.oracle.graal.pointsto.meta.AnalysisType;
import com.oracle.graal.pointsto.typestate.TypeState;

/**
 * One node of the type-flow graph: its source, declared type and state, the method graph that owns
 * it, and the flows it is linked with.
 */
public class TypeFlow<T> {
    private static final AtomicInteger nextId = new AtomicInteger();

    private final int id = nextId.incrementAndGet();
    protected T source;
    protected AnalysisType declaredType;
    protected TypeState state = new TypeState();
    protected MethodFlowsGraph graphRef;
    protected int slot;
    protected boolean saturated;
    protected TypeFlow<?> receiver;
    protected final Set<TypeFlow<?>> uses = new LinkedHashSet<>();
    protected final Set<TypeFlow<?>> inputs = new LinkedHashSet<>();
    protected final Set<TypeFlow<?>> observers = new LinkedHashSet<>();

    public int id() {
        return id;
    }

    public int getSlot() {
        return slot;
    }

    public T getSource() {
        return source;
    }

    public AnalysisType getDeclaredType() {
        return declaredType;
    }

    public TypeState getState() {
        return state;
    }

    public MethodFlowsGraph graphRef() {
        return graphRef;
    }

    /** The context of the method graph that owns this flow, or null outside a method graph. */
    public Object context() {
        return graphRef != null ? graphRef.context() : null;
    }

    public TypeFlow<?> receiver() {
        return receiver;
    }

    public boolean isSaturated() {
        return saturated;
    }

    public boolean isAllInstantiated() {
        return this instanceof AllInstantiatedTypeFlow;
    }

    /** The older form, on the analysis by its general type. */
    public boolean isCloseToAllInstantiated(BigBang bb) {
        return isCloseToAllInstantiated((PointsToAnalysis) bb);
    }

    /** True for the all-instantiated flow and for the flows it feeds directly. */
    public boolean isCloseToAllInstantiated(PointsToAnalysis bb) {
        return isAllInstantiated() || inputs.contains(bb.getAllInstantiatedTypeFlow());
    }

    public Collection<TypeFlow<?>> getUses() {
        return uses;
    }

    public Collection<TypeFlow<?>> getInputs() {
        return inputs;
    }

    public Collection<TypeFlow<?>> getObservers() {
        return observers;
    }

    public boolean isPrimitiveFlow() {
        return false;
    }

    public boolean isFlowEnabled() {
        return false;
    }
}
