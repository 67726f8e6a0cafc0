package com.oracle.svm.enterprise.hosted.ml.phases;

import com.oracle.graal.compiler.enterprise.ml.features.provider.FeatureStore;
import com.oracle.graal.pointsto.BigBang;
import com.oracle.graal.pointsto.meta.AnalysisMethod;
import com.oracle.graal.pointsto.meta.AnalysisUniverse;
import com.oracle.graal.pointsto.meta.InvokeInfo;
import com.oracle.svm.core.JavaMainWrapper;
import com.oracle.svm.core.thread.PlatformThreads;
import com.oracle.svm.enterprise.hosted.ml.features.AnalysisMethodFeatures;
import com.oracle.svm.enterprise.hosted.ml.features.InvokeSiteFeatures;
import com.oracle.svm.enterprise.hosted.ml.features.provider.DebugFormat;
import com.oracle.svm.enterprise.hosted.ml.features.provider.FeatureProviders;
import com.oracle.svm.util.LogUtils;
import com.oracle.svm.util.ReflectionUtil;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.graalvm.nativeimage.c.type.CCharPointerPointer;

public class CallGraphFeatureExtractor {

    /**
     * This function adds features to the feature provider for all implementation-invoked methods
     * in the universe.
     *
     * @throws NullPointerException if the analysis information is missing
     */
    public static void extractCallGraphFeatures(AnalysisUniverse aUniverse) throws NullPointerException, IllegalStateException {
        // Fails fast when the feature providers singleton is not registered.
        FeatureProviders featureStore = FeatureProviders.getInstance();
        if (featureStore == null) {
            throw new IllegalStateException("Cannot extract field features because the features provider is not available in the image singletons.");
        }
        FeatureStore provider = featureStore.getMethodProvider();
        // Built as hash sets up front, so the membership checks in the loop below are constant
        // time.
        Set<AnalysisMethod> callTreeRoots = callTreeRoots(aUniverse);
        Set<AnalysisMethod> threadEntryPoints = threadEntryPoints(aUniverse);

        int methodCount = 0;
        int threadCount = 0;
        for (AnalysisMethod aMethod : aUniverse.getMethods()) {
            // Only methods the analysis marks as implementation invoked get features, and only
            // these are counted.
            if (aMethod.isImplementationInvoked()) {
                AnalysisMethodFeatures methodFeatures = new AnalysisMethodFeatures(aMethod,
                                invokeFeatures(aUniverse, aMethod),
                                callTreeRoots.contains(aMethod),
                                threadEntryPoints.contains(aMethod), aUniverse.getBigbang());
                methodCount++;
                if (callTreeRoots.contains(aMethod)) {
                    threadCount++;
                }
                // Keyed by the method descriptor, so methods with the same descriptor share one
                // key.
                provider.record(DebugFormat.describeMethod(aMethod), aMethod, methodFeatures);
            }
        }
        LogUtils.info("Extracting call graph features - traversed: " + methodCount + " methods and: " + threadCount + " entry points.");
        LogUtils.info("Total number of methods: " + aUniverse.getMethods().size());
    }

    /**
     * Finds entry points in the universe and appends them to a HashSet.
     *
     * @param aUniverse is the analysis universe for the current image.
     *
     * @return a HashSet containing the call tree roots.
     */
    private static HashSet<AnalysisMethod> callTreeRoots(AnalysisUniverse aUniverse) {
        return new HashSet<>(AnalysisUniverse.getCallTreeRoots(aUniverse));
    }

    private static Set<AnalysisMethod> threadEntryPoints(AnalysisUniverse aUniverse) {
        BigBang bigbang = aUniverse.getBigbang();
        Set<AnalysisMethod> entryPoints = new HashSet<>();

        // Found by name through reflection, so renaming either method or changing its parameter
        // types breaks this lookup.
        Method threadStartRoutine = ReflectionUtil.lookupMethod(PlatformThreads.class, "threadStartRoutine", ReflectionUtil.lookupClass("com.oracle.svm.core.thread.PlatformThreads$ThreadStartData"));
        entryPoints.add(bigbang.getMetaAccess().lookupJavaMethod(threadStartRoutine));

        Method javaMainRoutine = ReflectionUtil.lookupMethod(JavaMainWrapper.class, "doRun", int.class, CCharPointerPointer.class);
        entryPoints.add(bigbang.getMetaAccess().lookupJavaMethod(javaMainRoutine));

        return entryPoints;
    }

    /**
     * Collects features for all invoke sites of a method.
     *
     * @param aUniverse is the analysis universe for the current image
     * @param aMethod is a method whose feature we are trying to fetch
     *
     * @return a list of features for all invoke sites of a given method
     */
    private static List<InvokeSiteFeatures> invokeFeatures(AnalysisUniverse aUniverse, AnalysisMethod aMethod) throws NullPointerException {
        List<InvokeSiteFeatures> invokeFeaturesList = new ArrayList<>();
        Iterable<InvokeInfo> invokeInfos = aMethod.getInvokes();
        // Throws NullPointerException with the method in the message if the analysis has no invoke
        // information for it. An empty iterable gives an empty list.
        Objects.requireNonNull(invokeInfos, "Missing invoke information for: " + aMethod);

        InvokeSiteFeatures invokeFeatures;
        for (InvokeInfo invokeInfo : invokeInfos) {
            invokeFeatures = new InvokeSiteFeatures(invokeInfo, aUniverse);
            invokeFeaturesList.add(invokeFeatures);
        }
        return invokeFeaturesList;
    }

}
