/*
 * Collects call-graph features for an analysed universe. It optionally records every reachable
 * field, then every method whose implementation is invoked, each stored in the providers held by
 * the MLFeaturesProvider singleton under IDs from MLIDProvider. For each such method it gathers
 * its invokes and marks two things: whether it is a call tree root, and whether it is one of two
 * fixed main entry points, the platform thread start routine or the main wrapper's doRun. The
 * provider must be registered before the call, or an IllegalStateException is thrown. The pass
 * ends by logging method and entry point counts.
 */
package com.oracle.svm.enterprise.hosted.ml.phases;

import com.oracle.graal.compiler.enterprise.ml.features.provider.GraphMLFeaturesProvider;
import com.oracle.graal.pointsto.BigBang;
import com.oracle.graal.pointsto.meta.AnalysisField;
import com.oracle.graal.pointsto.meta.AnalysisMethod;
import com.oracle.graal.pointsto.meta.AnalysisUniverse;
import com.oracle.graal.pointsto.meta.InvokeInfo;
import com.oracle.svm.core.JavaMainWrapper;
import com.oracle.svm.core.thread.PlatformThreads;
import com.oracle.svm.enterprise.hosted.ml.features.AnalysisFieldFeatures;
import com.oracle.svm.enterprise.hosted.ml.features.AnalysisMethodFeatures;
import com.oracle.svm.enterprise.hosted.ml.features.MethodInvokeMLInfo;
import com.oracle.svm.enterprise.hosted.ml.features.provider.MLFeaturesProvider;
import com.oracle.svm.enterprise.hosted.ml.features.provider.MLIDProvider;
import com.oracle.svm.shared.util.LogUtils;
import com.oracle.svm.shared.util.ReflectionUtil;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.graalvm.nativeimage.c.type.CCharPointerPointer;

public class ExtractCallGraphFeatures {

    /**
     * Computes the features of all invoked methods, including their invokes, and optionally of all
     * reachable fields, and stores them in the features provider.
     *
     * @param extractFieldsFeatures specifies whether the fields of each class should be finally
     *            included in the features map.
     */
    @SuppressWarnings("unchecked")
    public static void extractCallGraphFeatures(AnalysisUniverse universe, boolean extractFieldsFeatures) throws NullPointerException, IllegalStateException {
        MLFeaturesProvider featuresProvider = MLFeaturesProvider.instance();
        if (featuresProvider == null) {
            // Checked first so nothing is stored when the provider is missing.
            throw new IllegalStateException("Cannot extract field features because the features provider is not available in the image singletons.");
        }

        if (extractFieldsFeatures) {
            GraphMLFeaturesProvider<AnalysisField, AnalysisFieldFeatures> fieldsProvider = featuresProvider.getFieldsProvider();
            for (AnalysisField field : universe.getFields()) {
                // Fields the analysis did not mark reachable are skipped.
                if (field.isReachable()) {
                    fieldsProvider.putFeatures(MLIDProvider.getFieldID(field), field, new AnalysisFieldFeatures(field));
                }
            }
        }
        GraphMLFeaturesProvider<AnalysisMethod, AnalysisMethodFeatures> methodsProvider = featuresProvider.getMethodsProvider();

        // Both sets are built once and then only queried for each method.
        Set<AnalysisMethod> roots = computeEntryPoints(universe);
        Set<AnalysisMethod> mainEntryPoints = computeMainEntryPoints(universe);

        // Traverse all invoked methods and compute their invokes.
        int totalMethods = 0;
        int entryPoints = 0;
        for (AnalysisMethod method : universe.getMethods()) {
            // Methods not invoked as implementations get no features, so totalMethods can be
            // smaller than the universe total logged below.
            if (method.isImplementationInvoked()) {
                AnalysisMethodFeatures methodFeatures = new AnalysisMethodFeatures(method, computeInvokes(universe, method),
                                roots.contains(method),
                                mainEntryPoints.contains(method), universe.getBigbang());
                totalMethods++;
                // Only roots among invoked methods are counted; a root that is never
                // implementation-invoked does not add to entryPoints.
                if (roots.contains(method)) {
                    entryPoints++;
                }
                methodsProvider.putFeatures(MLIDProvider.getMethodID(method), method, methodFeatures);
            }

        }

        LogUtils.info("Extracting call graph features - traversed: " + totalMethods + " methods and: " + entryPoints + " entry points.");
        LogUtils.info("Total number of methods: " + universe.getMethods().size());
    }

    private static HashSet<AnalysisMethod> computeEntryPoints(AnalysisUniverse universe) {
        // Copied into a HashSet so each per-method contains check is constant time.
        return new HashSet<>(AnalysisUniverse.getCallTreeRoots(universe));
    }

    /**
     * Returns the thread start routine and the main wrapper's run method as main entry points.
     */
    private static Set<AnalysisMethod> computeMainEntryPoints(AnalysisUniverse universe) {
        BigBang bb = universe.getBigbang();
        HashSet<AnalysisMethod> entryPoints = new HashSet<>();

        // The method is found by name and exact parameter types, and the nested parameter class is
        // looked up by its binary name.
        Method threadStartRoutineMethod = ReflectionUtil.lookupMethod(
                        PlatformThreads.class, "threadStartRoutine",
                        ReflectionUtil.lookupClass("com.oracle.svm.core.thread.PlatformThreads$ThreadStartData"));

        // Maps the reflective method to its AnalysisMethod so it can match the instances iterated
        // in the universe.
        AnalysisMethod threadStartRoutineJavaMethod = bb.getMetaAccess().lookupJavaMethod(threadStartRoutineMethod);
        entryPoints.add(threadStartRoutineJavaMethod);

        Method doRunMethod = ReflectionUtil.lookupMethod(
                        JavaMainWrapper.class, "doRun",
                        int.class, CCharPointerPointer.class);
        AnalysisMethod doRunJavaMethod = bb.getMetaAccess().lookupJavaMethod(doRunMethod);
        entryPoints.add(doRunJavaMethod);

        return entryPoints;
    }

    private static List<MethodInvokeMLInfo> computeInvokes(AnalysisUniverse universe, AnalysisMethod current) throws NullPointerException {
        List<MethodInvokeMLInfo> invokesData = new ArrayList<>();
        Iterable<? extends InvokeInfo> invokesIterable = current.getInvokes();
        // A method without invoke information aborts the whole extraction with a
        // NullPointerException naming that method.
        Objects.requireNonNull(invokesIterable, "Missing invoke information for: " + current);
        for (InvokeInfo invoke : invokesIterable) {
            invokesData.add(new MethodInvokeMLInfo(invoke, universe));
        }
        return invokesData;
    }
}
