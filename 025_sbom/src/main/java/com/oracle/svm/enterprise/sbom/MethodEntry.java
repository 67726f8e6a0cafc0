/*
 * Lists the methods of an analyzed type that the analysis found used, as entries of kind method.
 * collectMethods gathers the declared methods plus a reachable class initializer, then keeps those
 * that pass a test depending on the type's kind. getValue renders each kept method as
 * holder.name(params):return, for example java.lang.String.valueOf(int):java.lang.String.
 */
package com.oracle.svm.enterprise.sbom;

import com.oracle.graal.pointsto.constraints.UnsupportedFeatureException;
import com.oracle.graal.pointsto.meta.AnalysisMethod;
import com.oracle.graal.pointsto.meta.AnalysisType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Represents a reachable method of an analyzed type.
 */
final class MethodEntry implements CycloneDxWriter.NamedValue {

    private final AnalysisMethod target;
    static final String KIND = "method";

    MethodEntry(AnalysisMethod method) {
        target = method;
    }

    static Set<MethodEntry> collectMethods(AnalysisType owner) {
        try {
            List<AnalysisMethod> declared = Arrays.stream(owner.getDeclaredMethods(false)).toList();
            List<AnalysisMethod> methods = new ArrayList<>(declared);
            AnalysisMethod initializer = owner.getClassInitializer();
            if (initializer != null && initializer.isReachable()) {
                methods.add(initializer);
            }
            return methods
                    .stream()
                    .filter(m -> {
                        if (owner.isAnnotation()) {
                            // Annotation methods count when invoked as well as when reachable.
                            return m.isReachable() || m.isInvoked();
                        }
                        // A method of an abstract class or interface counts when any
                        // implementation the analysis collected is reachable, even if the
                        // declaration itself is not.
                        if (owner.isInterface() || owner.isAbstract()) {
                            return m.collectMethodImplementations(true)
                                    .stream()
                                    .anyMatch(AnalysisMethod::isReachable);
                        }
                        return m.isReachable();
                    })
                    .map(MethodEntry::new)
                    .collect(Collectors.toSet());
        } catch (UnsupportedOperationException | UnsupportedFeatureException e) {
            return Set.of();
        }
    }

    @Override
    public String getName() {
        return KIND;
    }

    @Override
    public String getValue() {
        return target.format("%H.%n(%P):%R");
    }

}
