package com.oracle.svm.enterprise.hosted.code.layout;

import com.oracle.graal.pointsto.infrastructure.ResolvedSignature;
import com.oracle.svm.core.code.FactoryMethodHolder;
import com.oracle.svm.core.code.FactoryThrowMethodHolder;
import com.oracle.svm.hosted.code.FactoryMethod;
import com.oracle.svm.hosted.meta.HostedMethod;
import com.oracle.svm.hosted.meta.HostedType;
import com.oracle.svm.hosted.meta.HostedUniverse;
import com.oracle.svm.shared.singletons.traits.BuiltinTraits;
import com.oracle.svm.shared.singletons.traits.SingletonTraits;
import com.oracle.svm.util.OriginalClassProvider;

import java.util.Comparator;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import jdk.vm.ci.meta.ResolvedJavaMethod;

import org.graalvm.collections.UnmodifiableEconomicMap;

/**
 * Orders methods by deoptimization target status, then by class name, then by semantical
 * information within a class (special method names, callees of init methods and their transitive
 * callees, method name), and finally by comparing their signatures.
 */
@SingletonTraits(access = BuiltinTraits.BuildtimeAccessOnly.class, layeredCallbacks = BuiltinTraits.NoLayeredCallbacks.class, other = BuiltinTraits.PartiallyLayerAware.class)
public final class OrderByMethodNameAndSemanticsCodeSectionLayouter extends EnterpriseCodeSectionLayoutOptimizerBase {
    @Override
    protected List<HostedMethod> layout(Set<HostedMethod> hostedMethods,
                    UnmodifiableEconomicMap<HostedMethod, UnmodifiableEconomicMap<HostedMethod, Long>> callEdgeInfoMap) {
        // A caller counts as init when its name contains any special name, so a method such as
        // "initialize" qualifies.
        Set<HostedMethod> initCallees = filterInitCallees(callEdgeInfoMap);
        /* Off of the list of methods called from init, include direct and indirect callees */
        Set<HostedMethod> directCallees = filterDirectCallees(initCallees, callEdgeInfoMap);

        // The comparator uses the init-callee set and the transitive-callee set as its second and
        // third groups.
        List<HostedMethod> orderedMethods = hostedMethods.stream()
                        /* Sort methods first by class and then by signature */
                        .sorted(new MethodNameComparator(HostedUniverse.TYPE_COMPARATOR, initCallees, directCallees))
                        .toList();
        // The sort neither drops nor merges methods, because the comparator returns 0 only for
        // equal methods.
        assert hostedMethods.size() == orderedMethods.size();
        return orderedMethods;
    }

    private static Set<HostedMethod> filterInitCallees(UnmodifiableEconomicMap<HostedMethod, UnmodifiableEconomicMap<HostedMethod, Long>> callEdgeInfoMap) {
        Set<HostedMethod> callees = new HashSet<>();
        var caller = callEdgeInfoMap.getEntries();
        while (caller.advance()) {
            /* Retain only callees of init methods */
            if (MethodNameComparator.isInitName(caller.getKey())) {
                callees.addAll(getCallees(caller.getValue().getKeys()));
            }
        }
        return callees;
    }

    /**
     * Breadth-first walk from the init callees. The result holds every method reachable in one or
     * more calls, but not the starting methods unless they are reached again.
     */
    private static Set<HostedMethod> filterDirectCallees(Set<HostedMethod> initCallees, UnmodifiableEconomicMap<HostedMethod, UnmodifiableEconomicMap<HostedMethod, Long>> callEdgeInfoMap) {
        /* Caller of this iteration */
        Set<HostedMethod> callers = new HashSet<>(initCallees);
        /* Callees of the caller of this iteration */
        Set<HostedMethod> callees = new HashSet<>();
        Set<HostedMethod> removeCallers = new HashSet<>();
        Set<HostedMethod> result = new HashSet<>();

        /* A copy of the call graph that can be mutated */
        Map<HostedMethod, Set<HostedMethod>> callEdgeInfoMapCopy = new IdentityHashMap<>();
        var entry = callEdgeInfoMap.getEntries();
        while (entry.advance()) {
            callEdgeInfoMapCopy.put(entry.getKey(), getCallees(entry.getValue().getKeys()));
        }
        /* Iterate over successive calls in the call graph */
        while (!callers.isEmpty()) {
            /* At every iteration, the caller set is composed of previous callees */
            for (HostedMethod hostedMethod : callers) {
                // A null means the method is not a caller or was already expanded, so it
                // contributes nothing.
                Set<HostedMethod> currentDirectCallees = callEdgeInfoMapCopy.get(hostedMethod);
                if (currentDirectCallees != null) {
                    removeCallers.add(hostedMethod);
                    callees.addAll(currentDirectCallees);
                }
            }
            /* Acts as a "seen hashmap" */
            for (HostedMethod hostedMethod : removeCallers) {
                callEdgeInfoMapCopy.remove(hostedMethod);
            }

            result.addAll(callees);
            callers.clear();
            // The next round expands only the callees just found. The loop ends once a round finds
            // no unvisited callers.
            callers.addAll(callees);
            callees.clear();
        }
        return result;
    }

    private static Set<HostedMethod> getCallees(Iterable<HostedMethod> callees) {
        Set<HostedMethod> result = new HashSet<>();
        for (HostedMethod hostedMethod : callees) {
            result.add(hostedMethod);
        }
        return result;
    }

    /**
     * Comparator that will sort methods firstly by their class, then by the methods within every
     * individual class, and finally by their signatures.
     */
    public static final class MethodNameComparator implements Comparator<HostedMethod> {

        private final Comparator<HostedType> typeComparator;
        private final Set<HostedMethod> secondGroup;
        private final Set<HostedMethod> thirdGroup;

        public MethodNameComparator(Comparator<HostedType> typeComparator, Set<HostedMethod> secondGroup, Set<HostedMethod> thirdGroup) {

            this.typeComparator = typeComparator;
            this.secondGroup = secondGroup;
            this.thirdGroup = thirdGroup;
        }

        /**
         * The comparing rule is the following: (0) Equal HostedMethods compare as equal (1)
         * Non-deopt targets come first (2) Compare by class name (3) Compare within the class (4)
         * If (3) finds no difference, compare their signature (parameter count, parameter types
         * and return type).
         */
        @Override
        public int compare(HostedMethod m1, HostedMethod m2) {
            // Returning 0 only for equal methods keeps distinct methods apart when they share
            // class, name and signature ordering.
            if (m1.equals(m2)) {
                return 0;
            }

            int result = initialComparison(m1, m2);
            if (result != 0) {
                return result;
            }

            /* Ascending in class name */
            result = getClassName(m1).compareTo(getClassName(m2));
            if (result != 0) {
                return result;
            }

            result = compareMethodsWithinClass(m1, m2);
            if (result != 0) {
                return result;
            }
            /* If names match we use signatures */
            return compareSignatures(m1, m2, typeComparator);
        }

        private static int initialComparison(HostedMethod o1, HostedMethod o2) {
            /* Sort non-deopt targets first. */
            return Boolean.compare(o1.isDeoptTarget(), o2.isDeoptTarget());
        }

        /**
         * Special names of methods that will be placed at the beginning of a class. Order in this
         * list determines order of aforementioned methods.
         */
        private static final String[] NAMES_AT_BEGINNING = {"<clinit>", "<init>", "Init", "init"};

        /**
         * Returns the method used for naming a hosted method: for factory methods declared in
         * {@link FactoryMethodHolder} or {@link FactoryThrowMethodHolder} this is the target
         * constructor, otherwise it is the hosted method itself.
         */
        private static ResolvedJavaMethod getTargetMethod(HostedMethod hostedMethod) {
            // Factory methods are named after their target constructor, so they sort next to that
            // constructor's class.
            if (hostedMethod.getWrapped().getWrapped() instanceof FactoryMethod factoryMethod) {
                if (OriginalClassProvider.getJavaClass(factoryMethod.getDeclaringClass()).equals(FactoryMethodHolder.class)) {
                    return factoryMethod.getTargetConstructor();
                } else if (OriginalClassProvider.getJavaClass(factoryMethod.getDeclaringClass()).equals(FactoryThrowMethodHolder.class)) {
                    return factoryMethod.getTargetConstructor();
                }
            }
            return hostedMethod;
        }

        private static boolean isFromThrowMethodHolder(HostedMethod hostedMethod) {
            if (hostedMethod.getWrapped().getWrapped() instanceof FactoryMethod factoryMethod) {
                return OriginalClassProvider.getJavaClass(factoryMethod.getDeclaringClass()).equals(FactoryThrowMethodHolder.class);
            }
            return false;

        }

        private static String getClassName(HostedMethod hostedMethod) {
            return getTargetMethod(hostedMethod).getDeclaringClass().getName();
        }

        private static String getMethodName(HostedMethod hostedMethod) {
            return getTargetMethod(hostedMethod).getName();
        }

        /**
         * Compare methods of the same class. Methods from {@link FactoryThrowMethodHolder} are
         * placed last, methods with special names first. Then methods contained in the second and
         * third group are placed after the ones that are not, and the remaining ones are ordered
         * alphabetically by name.
         */
        private int compareMethodsWithinClass(HostedMethod m1, HostedMethod m2) {
            int result = compareThrowMethodHolder(m1, m2);
            if (result != 0) {
                return result;
            }

            /* Arguments are swapped so that methods with special names come first */
            for (String name : NAMES_AT_BEGINNING) {
                // m2 and m1 are swapped, so a method whose name contains the special name sorts
                // first. Matching uses contains, so "<init>" also matches inside "<clinit>", but
                // "<clinit>" is tested first.
                result = compareSpecialMethodNames(m2, m1, name);
                if (result != 0) {
                    return result;
                }
            }
            // Methods in a group sort after those outside it, so init callees come after the other
            // methods of the class.
            result = compareContainment(m1, m2, secondGroup);
            if (result != 0) {
                return result;
            }
            result = compareContainment(m1, m2, thirdGroup);
            if (result != 0) {
                return result;
            }

            // Factory methods share the name of their target constructor, so ties fall through to
            // signature comparison.
            return getMethodName(m1).compareTo(getMethodName(m2));

        }

        private static int compareContainment(HostedMethod m1, HostedMethod m2, Set<HostedMethod> callees) {
            return compareMethods(callees::contains, m1, m2);
        }

        /**
         * Returns 1 when only m1 matches, which places matching methods later.
         */
        private static int compareMethods(Predicate<HostedMethod> comparator, HostedMethod m1, HostedMethod m2) {
            /* If m1 matches and m2 does not, m1 is ordered after m2 */
            if (comparator.test(m1) && !comparator.test(m2)) {
                return 1;
                /* Else, if m2 matches and m1 does not, m1 is ordered before m2 */
            } else if (!comparator.test(m1) && comparator.test(m2)) {
                return -1;
            }
            /* No swap otherwise */
            return 0;
        }

        private static int compareSpecialMethodNames(HostedMethod m1, HostedMethod m2, String name) {
            return compareMethods(hm -> getMethodName(hm).contains(name), m1, m2);
        }

        private static int compareThrowMethodHolder(HostedMethod m1, HostedMethod m2) {
            return compareMethods(MethodNameComparator::isFromThrowMethodHolder, m1, m2);
        }

        public static boolean isInitName(HostedMethod hostedMethod) {
            for (String name : NAMES_AT_BEGINNING) {
                if (getMethodName(hostedMethod).contains(name)) {
                    return true;
                }
            }
            return false;
        }

    }

    private static int compareSignatures(HostedMethod m1, HostedMethod m2, Comparator<HostedType> typeComparator) {
        ResolvedSignature<HostedType> signature1 = m1.getSignature();
        ResolvedSignature<HostedType> signature2 = m2.getSignature();
        // Counts exclude the receiver. Fewer parameters sort first, then parameter types in
        // position order, then the return type.
        int parameterCount1 = signature1.getParameterCount(false);
        int result = Integer.compare(parameterCount1, signature2.getParameterCount(false));
        if (result != 0) {
            return result;
        }
        for (int i = 0; i < parameterCount1; i++) {
            result = typeComparator.compare(signature1.getParameterType(i), signature2.getParameterType(i));
            if (result != 0) {
                return result;
            }
        }

        return typeComparator.compare(signature1.getReturnType(), signature2.getReturnType());
    }
}
