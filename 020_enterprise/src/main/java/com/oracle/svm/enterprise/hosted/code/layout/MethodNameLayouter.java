/*
 * Orders methods by name-based rules, using the call-edge map only to classify methods, not to
 * weight them. First it collects the callees of initializer-like methods, then everything
 * reachable from them through further calls. Both sets feed a comparator that sorts all methods by
 * deopt-target status, then declaring class, then a chain of name rules, and finally signature.
 * Factory methods are compared as the constructor they target.
 */
package com.oracle.svm.enterprise.hosted.code.layout;

import com.oracle.graal.pointsto.infrastructure.OriginalClassProvider;
import com.oracle.graal.pointsto.infrastructure.ResolvedSignature;
import com.oracle.svm.core.code.FactoryMethodHolder;
import com.oracle.svm.core.code.FactoryThrowMethodHolder;
import com.oracle.svm.hosted.code.FactoryMethod;
import com.oracle.svm.hosted.meta.HostedMethod;
import com.oracle.svm.hosted.meta.HostedType;
import com.oracle.svm.hosted.meta.HostedUniverse;

import java.util.Comparator;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import jdk.vm.ci.meta.ResolvedJavaMethod;

import org.graalvm.collections.UnmodifiableEconomicMap;

public final class MethodNameLayouter extends BaseLayouter {

    @Override
    protected List<HostedMethod> layoutMethods(Set<HostedMethod> methods, UnmodifiableEconomicMap<HostedMethod, UnmodifiableEconomicMap<HostedMethod, Long>> callEdgeMap) {
        // Both sets only classify methods for the comparator; as compareNames shows, membership
        // pushes a method later within its class.
        Set<HostedMethod> explicitlySemanticMethods = semanticMethods(callEdgeMap);
        Set<HostedMethod> reachableMethods = reachableCallees(explicitlySemanticMethods, callEdgeMap);
        // Stream.toList returns an unmodifiable list, unlike the lists of the other layouters,
        // which they append to.
        List<HostedMethod> sorted = methods.stream()
                        .sorted(new MethodNameComparator(HostedUniverse.TYPE_COMPARATOR, explicitlySemanticMethods, reachableMethods))
                        .toList();

        assert methods.size() == sorted.size();
        return sorted;
    }

    private static Set<HostedMethod> semanticMethods(UnmodifiableEconomicMap<HostedMethod, UnmodifiableEconomicMap<HostedMethod, Long>> callEdgeMap) {
        Set<HostedMethod> semanticMethods = new HashSet<>();
        var fromEdgesCursor = callEdgeMap.getEntries();
        while (fromEdgesCursor.advance()) {
            /* Collect the direct callees of initialization methods. */
            if (MethodNameComparator.isInitMethod(fromEdgesCursor.getKey())) {
                Iterable<HostedMethod> callees = fromEdgesCursor.getValue().getKeys();
                semanticMethods.addAll(toSet(callees));
            }
        }
        return semanticMethods;
    }

    private static Set<HostedMethod> reachableCallees(Set<HostedMethod> baseCalleeSet, UnmodifiableEconomicMap<HostedMethod, UnmodifiableEconomicMap<HostedMethod, Long>> callEdgeMap) {
        // The result holds only methods reached through some edge, so a base method appears in it
        // only if something reachable calls it.
        Set<HostedMethod> frontier = new HashSet<>(baseCalleeSet);
        Set<HostedMethod> toAdd = new HashSet<>();
        Set<HostedMethod> toRemove = new HashSet<>();
        Set<HostedMethod> reachable = new HashSet<>();
        Map<HostedMethod, Set<HostedMethod>> directCallees = new IdentityHashMap<>();

        /* Convert map to a set-based representation */
        var cursor = callEdgeMap.getEntries();
        while (cursor.advance()) {
            var calleeSet = cursor.getValue().getKeys();
            // Copying the callee keys into a separate mutable map lets expanded callers be dropped
            // without touching the shared call-edge map.
            directCallees.put(cursor.getKey(), toSet(calleeSet));
        }

        while (!frontier.isEmpty()) {
            /* Expand each possible caller to the reached members */
            for (HostedMethod m : frontier) {
                Set<HostedMethod> called = directCallees.get(m);
                // A caller is expanded at most once because it is deleted from directCallees
                // afterwards, and that deletion ends the loop on cyclic graphs. Example: with base
                // {B}, where B calls C and C calls B, the loop expands B to {C}, then C to {B},
                // then finds B already removed. The frontier empties with reachable {B, C}.
                if (called != null) {
                    /* There is something to expand -- schedule removal of the caller */
                    toRemove.add(m);
                    toAdd.addAll(called);
                }
            }

            /* Remove each expanded member caller */
            for (HostedMethod m : toRemove) {
                directCallees.remove(m);
            }

            /* Mark all found callees as already known */
            reachable.addAll(toAdd);

            /* Prepare for next iteration */
            frontier = new HashSet<>(toAdd);
            // Clearing after the copy limits each round's frontier to the callees found in that
            // round.
            toAdd.clear();
        }

        return reachable;
    }

    private static Set<HostedMethod> toSet(Iterable<HostedMethod> methods) {
        Set<HostedMethod> methodSet = new HashSet<>();
        for (HostedMethod m : methods) {
            methodSet.add(m);
        }
        return methodSet;
    }

    /**
     * Comparator that sorts the methods according to their names. First applies semantic rules,
     * then falls back to lexicographical ordering.
     */
    public static final class MethodNameComparator implements Comparator<HostedMethod> {

        private final Comparator<HostedType> typeComparator;
        private final Set<HostedMethod> semanticSet;
        private final Set<HostedMethod> reachableSet;

        /**
         * Order matters: compareNames tests these markers in array order, and the first marker
         * that only one of the two methods contains decides. Matching is by substring, so <clinit>
         * also contains init.
         */
        private static final String[] initMethodNames = new String[]{"<clinit>", "<init>", "Init", "init"};
        /**
         * Tested in array order by substring; a method whose name contains any of these sorts
         * after one that does not, at the first marker where the two differ.
         */
        private static final String[] errorMethodNames = new String[]{"Error", "error", "Exception", "exception", "fail", "Fail"};

        public MethodNameComparator(Comparator<HostedType> typeComparator, Set<HostedMethod> semanticSet, Set<HostedMethod> reachableSet) {
            this.typeComparator = typeComparator;
            this.semanticSet = semanticSet;
            this.reachableSet = reachableSet;
        }

        public int compareMethods(HostedMethod first, HostedMethod second) {
            // Equal methods return 0 at once, before any unwrapping or name and signature work.
            if (first.equals(second)) {
                return 0;
            }

            // Boolean.compare puts methods that are not deoptimization targets before those that
            // are, ahead of any class or name rule.
            int ordering = compareDeoptTarget(first, second);
            if (ordering != 0) {
                return ordering;
            }

            // Comparing unwrapped declaring-class names keeps a factory method next to the class
            // whose constructor it targets.
            ordering = declaringClassName(first).compareTo(declaringClassName(second));
            if (ordering != 0) {
                return ordering;
            }

            ordering = compareNames(first, second);
            if (ordering != 0) {
                return ordering;
            }

            return compareSignatures(first, second, typeComparator);
        }

        private static int compareDeoptTarget(HostedMethod m1, HostedMethod m2) {
            return Boolean.compare(m1.isDeoptTarget(), m2.isDeoptTarget());
        }

        private static ResolvedJavaMethod unwrapFactory(HostedMethod hostedMethod) {
            // Two wrapper layers are removed to reach the underlying method. Only factory methods
            // declared in the two holder classes are replaced; anything else compares as itself.
            if (hostedMethod.getWrapped().getWrapped() instanceof FactoryMethod factoryMethod) {
                if (OriginalClassProvider.getJavaClass(factoryMethod.getDeclaringClass()).equals(FactoryMethodHolder.class)) {
                    /* A factory method. */
                    return factoryMethod.getTargetConstructor();
                }

                if (OriginalClassProvider.getJavaClass(factoryMethod.getDeclaringClass()).equals(FactoryThrowMethodHolder.class)) {
                    /* A factory error method. */
                    return factoryMethod.getTargetConstructor();
                }
            }
            return hostedMethod;
        }

        private static boolean isFactoryThrow(HostedMethod hostedMethod) {
            if (hostedMethod.getWrapped().getWrapped() instanceof FactoryMethod factoryMethod) {
                return OriginalClassProvider.getJavaClass(factoryMethod.getDeclaringClass()).equals(FactoryThrowMethodHolder.class);
            }

            return false;
        }

        private static String declaringClassName(HostedMethod hostedMethod) {
            return unwrapFactory(hostedMethod).getDeclaringClass().getName();
        }

        private static String methodName(HostedMethod hostedMethod) {
            return unwrapFactory(hostedMethod).getName();
        }

        private int compareNames(HostedMethod first, HostedMethod second) {
            int ordering;

            // This rule is checked first, so a throwing factory sorts after every other method of
            // its class, even though its unwrapped name is a constructor name.
            ordering = compareFactoryThrow(first, second);
            if (ordering != 0) {
                return ordering;
            }

            /* Place initializations and constructors as early as possible in compilation order. */
            for (String initName : initMethodNames) {
                // The arguments are swapped so that the method containing the marker ranks lower
                // and sorts earlier. For example, comparing foo with <init> gives 1, placing
                // <init> first.
                ordering = compareByNameContains(second, first, initName);
                if (ordering != 0) {
                    return ordering;
                }
            }

            /* Place methods called directly from initializers after the others. */
            ordering = compareBySet(first, second, semanticSet);
            if (ordering != 0) {
                return ordering;
            }

            /* Likewise for methods transitively reachable from those. */
            ordering = compareBySet(first, second, reachableSet);
            if (ordering != 0) {
                return ordering;
            }

            /* Place exceptions and the like to the end of the compilation order. */
            for (String errorName : errorMethodNames) {
                ordering = compareByNameContains(first, second, errorName);
                if (ordering != 0) {
                    return ordering;
                }
            }

            /* If all else fails, sort methods lexicographically. */
            return methodName(first).compareTo(methodName(second));
        }

        private static int compareBySet(HostedMethod first, HostedMethod second, Set<HostedMethod> set) {
            return comparePredicate(set::contains, first, second);
        }

        private static int comparePredicate(Predicate<HostedMethod> predicate, HostedMethod first, HostedMethod second) {
            // Returns 1 when only the first method satisfies the predicate, so satisfying methods
            // sort later; callers that want them earlier swap the arguments.
            if (predicate.test(first) && !predicate.test(second)) {
                return 1;
            }
            if (!predicate.test(first) && predicate.test(second)) {
                return -1;
            }
            return 0;
        }

        private static int compareByNameContains(HostedMethod first, HostedMethod second, String stringToLookFor) {
            return comparePredicate(hostedMethod -> methodName(hostedMethod).contains(stringToLookFor), first, second);
        }

        private static int compareFactoryThrow(HostedMethod first, HostedMethod second) {
            return comparePredicate(MethodNameComparator::isFactoryThrow, first, second);
        }

        public static boolean isInitMethod(HostedMethod method) {
            for (String initName : initMethodNames) {
                if (methodName(method).contains(initName)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public int compare(HostedMethod first, HostedMethod second) {
            return compareMethods(first, second);
        }
    }

    private static int compareSignatures(HostedMethod first, HostedMethod second, Comparator<HostedType> typeComparator) {
        ResolvedSignature<HostedType> sig1 = first.getSignature();
        ResolvedSignature<HostedType> sig2 = second.getSignature();

        int ordering;

        // Fewer parameters sort first, and the receiver is not counted. Only when the counts match
        // are the parameter types compared pair by pair, and then the return types.
        int count = sig1.getParameterCount(false);
        ordering = Integer.compare(count, sig2.getParameterCount(false));

        if (ordering != 0) {
            return ordering;
        }

        for (int i = 0; i < count; i++) {
            ordering = typeComparator.compare(sig1.getParameterType(i), sig2.getParameterType(i));
            if (ordering != 0) {
                return ordering;
            }
        }

        return typeComparator.compare(sig1.getReturnType(), sig2.getReturnType());
    }
}
