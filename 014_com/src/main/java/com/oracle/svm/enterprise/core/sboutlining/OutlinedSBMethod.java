package com.oracle.svm.enterprise.core.sboutlining;

import com.oracle.graal.pointsto.meta.HostedProviders;
import com.oracle.svm.hosted.annotation.CustomSubstitutionMethod;

import java.lang.invoke.MethodType;

import jdk.graal.compiler.debug.DebugContext;
import jdk.graal.compiler.nodes.StructuredGraph;
import jdk.vm.ci.meta.ResolvedJavaMethod;

/**
 * A method that StringBuilder outlining creates for one shape of append sequence: it is declared
 * on {@link OutlinedSBMethodHolder} and takes and returns the types of its method type. A layered
 * image persists that method type, so that the next layer creates the same method again.
 */
public final class OutlinedSBMethod extends CustomSubstitutionMethod {
    private final MethodType methodType;

    OutlinedSBMethod(ResolvedJavaMethod holderDeclaration, MethodType methodType) {
        // The holder declaration supplies the method's identity, and the method type is kept so it
        // can be persisted with a layer.
        super(holderDeclaration);
        this.methodType = methodType;
    }

    public MethodType getMethodType() {
        // Read when a layer is persisted; the next layer rebuilds the same method from this type.
        return methodType;
    }

    /**
     * The graph of an outlined sequence comes from the outlining that creates the method; a method
     * made again from a persisted layer is compiled in its base layer, so here it builds none.
     */
    @Override
    public StructuredGraph buildGraph(DebugContext debug, ResolvedJavaMethod method, HostedProviders providers, Purpose purpose) {
        return null;
    }
}
