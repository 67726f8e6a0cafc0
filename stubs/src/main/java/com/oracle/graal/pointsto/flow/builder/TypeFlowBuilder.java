// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.graal.pointsto.flow.builder;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Supplier;

/** Makes a type flow when it is first needed, and records the flows it depends on. */
public class TypeFlowBuilder<T extends com.oracle.graal.pointsto.flow.TypeFlow<?>> {
    private final Supplier<T> creator;
    private final Set<Object> observerDependencies = new LinkedHashSet<>();
    private T flow;

    public TypeFlowBuilder(Supplier<T> creator) {
        this.creator = creator;
    }

    /** A builder of the flow of the class for the source node, made by the creator. */
    public static <T extends com.oracle.graal.pointsto.flow.TypeFlow<?>> TypeFlowBuilder<T> create(com.oracle.graal.pointsto.PointsToAnalysis bb, com.oracle.graal.pointsto.meta.PointsToAnalysisMethod method, Object predicate, Object source,
                    Class<T> clazz, Supplier<T> creator) {
        return new TypeFlowBuilder<>(creator);
    }

    /** The flow, made on the first call. */
    public T get() {
        if (flow == null) {
            flow = creator.get();
        }
        return flow;
    }

    public void addObserverDependency(Object arg0) {
        observerDependencies.add(arg0);
    }
}
