/*
 * Orders all given methods with a comparator built from name heuristics and the call-edge profile.
 * The constructor reads the call graph once and derives two sets from it: the direct callees of
 * methods whose name contains an init marker, and every method transitively reachable from those
 * callees. computeOrder sorts the whole method set with MethodOrderComparator. That comparator
 * tests, in turn, deopt-target status, declaring class name, factory-throw status, init markers in
 * the name, membership in the two sets, failure markers in the name, the method name and finally
 * the signature. Factory methods are judged by the constructor they target.
 */
package com.oracle.svm.enterprise.hosted.code.layout;

import com.oracle.graal.pointsto.infrastructure.OriginalClassProvider;
import com.oracle.svm.core.code.FactoryMethodHolder;
import com.oracle.svm.core.code.FactoryThrowMethodHolder;
import com.oracle.svm.hosted.code.FactoryMethod;
import com.oracle.svm.hosted.meta.HostedMethod;
import com.oracle.svm.hosted.meta.HostedType;
import com.oracle.svm.hosted.meta.HostedUniverse;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import jdk.vm.ci.meta.ResolvedJavaMethod;
import jdk.vm.ci.meta.Signature;

import org.graalvm.collections.UnmodifiableEconomicMap;
import org.graalvm.collections.UnmodifiableMapCursor;
import org.graalvm.nativeimage.ImageSingletons;

public final class InitFirstLayout implements Layout {

    Set<HostedMethod> methods;
    Set<HostedMethod> initMethods;
    Set<HostedMethod> initCallees;

    InitFirstLayout(Set<HostedMethod> methods) {
        this.methods = methods;
        // Only methods that are keys of this map act as callers in the two set computations below.
        var callEdges = ImageSingletons.lookup(CallEdgeProfiles.class).getCallEdges(methods);

        // The result holds the callees of init-named methods, not those methods themselves.
        initMethods = collectInitMethods(callEdges);
        // Must run after initMethods is assigned, since the traversal starts from that set.
        initCallees = collectInitCallees(callEdges);
    }

    @Override
    public List<HostedMethod> computeOrder() {
        ordered.addAll(methods.stream().sorted(new MethodOrderComparator(HostedUniverse.TYPE_COMPARATOR, initMethods, initCallees)).toList());
        assert (methods.size() == ordered.size());
        return ordered;
    }

    private final List<HostedMethod> ordered = new ArrayList<>();

    private static Set<HostedMethod> collectInitMethods(UnmodifiableEconomicMap<HostedMethod, UnmodifiableEconomicMap<HostedMethod, Long>> callGraph) {
        var collectedClasses = new HashSet<HostedMethod>();
        for (UnmodifiableMapCursor<HostedMethod, UnmodifiableEconomicMap<HostedMethod, Long>> cursor = callGraph.getEntries(); cursor.advance(); ) {
            // A substring match on the resolved name, so a name such as "initialize", or a factory
            // method resolving to a constructor, also qualifies.
            if (MethodOrderComparator.isInitMethod(cursor.getKey())) {
                var typeCalleeSet = cursor.getValue().getKeys();
                collectedClasses.addAll(toSet(typeCalleeSet));
            }
        }
        return collectedClasses;
    }

    /**
     * Returns all methods transitively called from the methods in {@link #initMethods}.
     */
    private Set<HostedMethod> collectInitCallees(UnmodifiableEconomicMap<HostedMethod, UnmodifiableEconomicMap<HostedMethod, Long>> callGraph) {
        // common data
        Set<HostedMethod> rootSet = new HashSet<>(this.initMethods);
        // Callees reached at the current depth while expanding rootSet.
        Set<HostedMethod> frontier = new HashSet<>();
        // Callers already expanded are deleted from callGraphNested, so each caller is expanded at
        // most once and the loop ends even on cyclic graphs.
        Set<HostedMethod> markForRemoval = new HashSet<>();

        // output data
        Set<HostedMethod> depthSet = new HashSet<>();

        // data structure - trade space for time
        Map<HostedMethod, Set<HostedMethod>> callGraphNested = new IdentityHashMap<>();
        // Copies each callee map's keys into a set, so callers can be looked up and removed
        // cheaply during the traversal.
        for (UnmodifiableMapCursor<HostedMethod, UnmodifiableEconomicMap<HostedMethod, Long>> cursor = callGraph.getEntries(); cursor.advance(); ) {
            callGraphNested.put(cursor.getKey(), toSet(cursor.getValue().getKeys()));
        }

        // Example with A->B and B->A starting from {A}: the first round yields {B} and drops A.
        // The second yields {A} and drops B. The third finds A gone, so the frontier stays empty
        // and the loop stops with {A, B}.
        while (rootSet.size() != 0) {
            // breadth-first expansion, one call depth per iteration
            for (HostedMethod caller : rootSet) {
                // Null means the method has no callee entry or was already expanded.
                var callees = callGraphNested.get(caller);

                // only callers that are still in the graph are expanded
                if (callees != null) {
                    markForRemoval.add(caller);
                    frontier.addAll(callees);
                }
            }
            for (HostedMethod toRemove : markForRemoval) { // early trim of already visited top-level methods
                callGraphNested.remove(toRemove);
            }
            // A starting method is added only if some expanded caller reaches it.
            depthSet.addAll(frontier);
            rootSet = new HashSet<>(frontier);
            frontier.clear();
        }

        return depthSet;
    }

    /**
     * Copies the elements into a new HashSet, dropping duplicates.
     */
    private static Set<HostedMethod> toSet(Iterable<HostedMethod> iterable) {
        Set<HostedMethod> result = new HashSet<>();
        for (var item : iterable) {
            result.add(item);
        }
        return result;
    }

    /**
     * Orders methods by deopt-target flag, declaring class name, factory-throw methods, init names,
     * init sets, failure names, method name and finally signature.
     */
    public static final class MethodOrderComparator implements Comparator {

        private final Comparator<HostedType> typeComparator;
        private final Set<HostedMethod> initSet;
        private final Set<HostedMethod> initCalleeSet;

        /**
         * Matched as substrings of the resolved method name by isInitMethod and compareSecondary,
         * in array order.
         */
        private static final String[] initNames = {"<clinit>", "<init>", "Init", "init"};
        private static final String[] failureNames = {"Error", "error", "Exception", "exception", "fail", "Fail"};

        public MethodOrderComparator(Comparator<HostedType> typeComparator, Set<HostedMethod> initSet, Set<HostedMethod> initCalleeSet) {
            this.typeComparator = typeComparator;
            this.initSet = initSet;
            this.initCalleeSet = initCalleeSet;
        }

        /**
         * A negative result places left first in the ascending sort.
         */
        public int compareMethods(HostedMethod left, HostedMethod right) {
            // shortcircuit
            if (left.equals(right)) {
                return 0;
            }
            // primary sorting
            int compDeopt = compareDeoptTarget(left, right);
            // Boolean.compare puts false before true, so methods that are not deopt targets come
            // first.
            if (compDeopt != 0) {
                return compDeopt;
            }
            // pre-secondary
            int compType = declaringClassName(left).compareTo(declaringClassName(right));
            // Later criteria apply only between methods with equal declaring class names, so
            // methods of one class end up adjacent.
            if (compType != 0) {
                return compType;
            }
            // secondary
            int compRemaining = compareSecondary(left, right);
            if (compRemaining != 0) {
                return compRemaining;
            }
            // fall off edge
            return compareSignatures(left, right, typeComparator);
        }

        private static int compareDeoptTarget(HostedMethod left, HostedMethod right) {
            return Boolean.compare(left.isDeoptTarget(), right.isDeoptTarget());
        }

        /**
         * For a factory method held in FactoryMethodHolder or FactoryThrowMethodHolder, returns
         * its target constructor, so ordering uses that constructor's class and name. Any other
         * method is returned unchanged.
         */
        private static ResolvedJavaMethod resolveTarget(HostedMethod original) {
            if (original.getWrapped().getWrapped() instanceof FactoryMethod method) {
                if (OriginalClassProvider.getJavaClass(method.getDeclaringClass()).equals(FactoryMethodHolder.class)) {
                    return method.getTargetConstructor();
                }
                if (OriginalClassProvider.getJavaClass(method.getDeclaringClass()).equals(FactoryThrowMethodHolder.class)) {
                    return method.getTargetConstructor();
                }
            }
            return original;
        }

        private static boolean isFactoryThrow(HostedMethod original) {
            if (original.getWrapped().getWrapped() instanceof FactoryMethod method) {
                return OriginalClassProvider.getJavaClass(method.getDeclaringClass()).equals(FactoryThrowMethodHolder.class);
            }
            return false;
        }

        private static String declaringClassName(HostedMethod hostedMethod) { return MethodOrderComparator.resolveTarget(hostedMethod).getDeclaringClass().getName(); }

        private static String methodName(HostedMethod hostedMethod) { return MethodOrderComparator.resolveTarget(hostedMethod).getName(); }

        private int compareSecondary(HostedMethod left, HostedMethod right) {
            // predicates.
            int result = 0;

            // Factory-throw methods sort after all other methods.
            result = compareFactoryThrow(left, right);
            if (result != 0) {
                return result;
            }

            for (var initMethod : initNames) {
                // Arguments are swapped relative to the other checks, so names containing the
                // marker come first; "<clinit>" is tried before "<init>".
                result = compareNameContains(right, left, initMethod);
                if (result != 0) {
                    return result;
                }
            }

            // Members of initSet sort after non-members, and the same holds for initCalleeSet,
            // which is checked next.
            result = compareInSet(left, right, initSet);
            if (result != 0) {
                return result;
            }

            result = compareInSet(left, right, initCalleeSet);
            if (result != 0) {
                return result;
            }

            for (var failureMethod : failureNames) {
                // Names containing a failure marker sort after those that do not.
                result = compareNameContains(left, right, failureMethod);
                if (result != 0) {
                    return result;
                }
            }

            // lexicographic default
            int compMethod = methodName(left).compareTo(methodName(right));
            return compMethod;
        }

        private static int compareInSet(HostedMethod left, HostedMethod right, Set<HostedMethod> precedenceSet) {
            return comparePredicate(precedenceSet::contains, left, right);
        }

        /**
         * Returns 1 when only left satisfies the predicate, -1 when only right does, and 0 when
         * both or neither do.
         */
        private static int comparePredicate(Predicate<HostedMethod> precedence, HostedMethod left, HostedMethod right) {
            if (precedence.test(left) && !precedence.test(right)) {
                return 1;
            } else if (!precedence.test(left) && precedence.test(right)) {
                return -1;
            }
            return 0;
        }

        private static int compareNameContains(HostedMethod left, HostedMethod right, String substring) {
            return comparePredicate(m -> methodName(m).contains(substring), left, right);
        }

        private static int compareFactoryThrow(HostedMethod left, HostedMethod right) {
            return comparePredicate(MethodOrderComparator::isFactoryThrow, left, right);
        }

        public static boolean isInitMethod(HostedMethod method) {
            for (var s : initNames) {
                if (methodName(method).contains(s)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Raw Comparator, so a non-HostedMethod element fails with a ClassCastException.
         */
        @Override
        public int compare(Object a, Object b) { return compareMethods((HostedMethod) a, (HostedMethod) b); }
    }

    /**
     * Compares parameter count, then each parameter type, then the return type.
     */
    private static int compareSignatures(HostedMethod a, HostedMethod b, Comparator<HostedType> typeComparator) {
        Signature sigA = a.getSignature();
        Signature sigB = b.getSignature();

        // Passing false excludes the receiver. Example: (int) against (int, long) returns -1 from
        // the count alone.
        int paramCount = sigA.getParameterCount(false);
        int compParamCount = Integer.compare(paramCount, sigB.getParameterCount(false));
        if (compParamCount != 0) {
            return compParamCount;
        }

        for (int i = 0; i < paramCount; i++) {
            // Parameter types are resolved with a null accessing class and cast to HostedType for
            // the type comparator.
            int compParam = typeComparator.compare((HostedType) sigA.getParameterType(i, null), (HostedType) sigB.getParameterType(i, null));
            if (compParam != 0) {
                return compParam;
            }
        }

        // Reached only when every parameter type ties.
        int compReturn = typeComparator.compare((HostedType) sigA.getReturnType(null), (HostedType) sigB.getReturnType(null));
        return compReturn;
    }
}
