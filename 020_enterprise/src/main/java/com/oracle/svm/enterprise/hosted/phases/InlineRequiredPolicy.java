/*
 * Marks a fixed set of JDK methods as calls that are always inlined before analysis: the three
 * Objects.requireNonNull overloads, and the Object[] forms of Arrays.copyOf and
 * Arrays.copyOfRange. The set is resolved by reflection once, during class initialization. Each
 * query maps the analysis method back to its Java Executable and tests membership.
 */
package com.oracle.svm.enterprise.hosted.phases;

import com.oracle.svm.util.OriginalMethodProvider;
import com.oracle.graal.pointsto.meta.AnalysisMetaAccess;
import com.oracle.graal.pointsto.meta.AnalysisMethod;
import com.oracle.svm.hosted.phases.InlineBeforeAnalysisPolicyUtils;
import com.oracle.svm.util.ReflectionUtil;

import java.lang.reflect.Executable;
import java.util.Arrays;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;

/** Policy to control methods that should always be inlined into the image. */
public class InlineRequiredPolicy extends InlineBeforeAnalysisPolicyUtils {

    /**
     * Built once during static initialization. Set.of rejects duplicate elements, so each
     * signature may appear only once.
     */
    private static final Set<Executable> inlineExecutables = Set.of(
            ReflectionUtil.lookupMethod(Objects.class, "requireNonNull", Object.class),
            ReflectionUtil.lookupMethod(Objects.class, "requireNonNull", Object.class, String.class),
            ReflectionUtil.lookupMethod(Objects.class, "requireNonNull", Object.class, Supplier.class),
            ReflectionUtil.lookupMethod(Arrays.class, "copyOf", Object[].class, int.class),
            ReflectionUtil.lookupMethod(Arrays.class, "copyOfRange", Object[].class, int.class, int.class));

    public boolean alwaysInlineInvoke(AnalysisMetaAccess metaAccess, AnalysisMethod method) {
        Executable executable = OriginalMethodProvider.getJavaMethod(method);
        // A method without a Java Executable is never matched by this rule. The metaAccess
        // parameter is not used.
        return executable != null && inlineExecutables.contains(executable);
    }
}
