/*
 * Wraps analysis methods of one type as report entries of kind "method". collectMethods takes the
 * type's declared methods and its reachable class initializer, keeps the ones the analysis found
 * used, and wraps each of them. getName and getLabel then give the kind and a formatted signature
 * for the report.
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

final class ConstructorInfo implements SbomUtils.Named {

    private final AnalysisMethod target;
    static final String methodKind = "method";

    ConstructorInfo(AnalysisMethod target) {
        this.target = target;
    }

    static Set<ConstructorInfo> collectMethods(AnalysisType type) {
        try {
            List<AnalysisMethod> declaredMethodsList = Arrays.stream(type.getDeclaredMethods(false)).toList();
            List<AnalysisMethod> methods = new ArrayList<>(declaredMethodsList);

            AnalysisMethod clinit = type.getClassInitializer();
            // The class initializer is added separately and only when reachable, so an unreachable
            // initializer never shows up in the set.
            if (clinit != null && clinit.isReachable()) {
                methods.add(clinit);
            }

            return methods.stream().filter(m -> {
                if (type.isAnnotation()) {
                    /*
                     * Annotation methods also count when they are only invoked.
                     */
                    return m.isReachable() || m.isInvoked();
                } else if (type.isInterface() || type.isAbstract()) {
                    // An interface or abstract method counts as used when at least one method
                    // among its collected implementations is reachable, even if the method itself
                    // is not.
                    var implementations = m.collectMethodImplementations(true);
                    return implementations.stream().anyMatch(AnalysisMethod::isReachable);
                }
                return m.isReachable();
            }).map(ConstructorInfo::new).collect(Collectors.toSet());
        } catch (UnsupportedOperationException | UnsupportedFeatureException e) {
            /*
             * Types whose methods cannot be queried contribute no methods.
             */
            return Set.of();
        }
    }

    @Override
    public String getName() {
        return methodKind;
    }

    @Override
    public String getLabel() {
        // Gives the holder's qualified name, the method name, the parameter types and the return
        // type, e.g. p.C.run(int):void.
        return target.format("%H.%n(%P):%R");
    }
}
