/*
 * Forces inlining before analysis for a fixed set of seven JDK helpers: three
 * Objects.requireNonNull overloads, Arrays.copyOf and copyOfRange for object arrays, and two Array
 * factory methods. The check maps the analysis method back to its reflective method and tests
 * membership in that set.
 */
package com.oracle.svm.enterprise.hosted.phases;

import com.oracle.graal.pointsto.meta.AnalysisMetaAccess;
import com.oracle.graal.pointsto.meta.AnalysisMethod;
import com.oracle.svm.hosted.phases.InlineBeforeAnalysisPolicyUtils;
import com.oracle.svm.shared.util.ReflectionUtil;
import com.oracle.svm.util.OriginalMethodProvider;

import java.lang.reflect.Array;
import java.lang.reflect.Executable;
import java.util.Arrays;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;

public class EnterpriseInlineBeforeAnalysisPolicyUtils extends InlineBeforeAnalysisPolicyUtils {

    /**
     * Built once in the static initializer. Each entry names exact parameter types, so for example
     * Arrays.copyOf(int[], int) is not in the set.
     */
    private static final Set<Executable> ALWAYS_INLINE_BEFORE_ANALYSIS = Set.of(
                    ReflectionUtil.lookupMethod(Objects.class, "requireNonNull", Object.class),
                    ReflectionUtil.lookupMethod(Objects.class, "requireNonNull", Object.class, String.class),
                    ReflectionUtil.lookupMethod(Objects.class, "requireNonNull", Object.class, Supplier.class),
                    ReflectionUtil.lookupMethod(Arrays.class, "copyOf", Object[].class, int.class),
                    ReflectionUtil.lookupMethod(Arrays.class, "copyOfRange", Object[].class, int.class, int.class),
                    ReflectionUtil.lookupMethod(Array.class, "newInstance", Class.class, int.class),
                    ReflectionUtil.lookupMethod(Array.class, "newArray", Class.class, int.class));

    @Override
    public boolean alwaysInlineInvoke(AnalysisMetaAccess metaAccess, AnalysisMethod method) {
        Executable javaMethod = OriginalMethodProvider.getJavaMethod(method);
        // A method with no reflective counterpart is never forced inline. Otherwise membership
        // relies on Method equality, which compares declaring class, name and parameter types.
        return javaMethod != null && ALWAYS_INLINE_BEFORE_ANALYSIS.contains(javaMethod);
    }
}
