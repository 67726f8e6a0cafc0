package com.oracle.svm.enterprise.hosted.ml.features.provider;

import com.oracle.graal.compiler.enterprise.ml.features.ControlSplitFeatures;
import com.oracle.graal.compiler.enterprise.ml.features.provider.FeaturesProvider;
import com.oracle.graal.pointsto.meta.AnalysisField;
import com.oracle.graal.pointsto.meta.AnalysisMethod;
import com.oracle.svm.enterprise.hosted.ml.features.AnalysisFieldFeatures;
import com.oracle.svm.enterprise.hosted.ml.features.AnalysisMethodFeatures;

import jdk.graal.compiler.graph.Node;

import org.graalvm.nativeimage.ImageSingletons;

/**
 * Singleton that holds the feature providers for control splits, methods, and fields.
 */
public final class FeatureProviders {

    /**
     * Null unless feature extraction was enabled at construction; the getter throws and the clear
     * method fails when it is null.
     */
    private final FeaturesProvider<Node, ControlSplitFeatures> controlSplitProvider;
    /**
     * Set together with fieldProvider: both exist only when inference is enabled, so they are
     * either both null or both non-null.
     */
    private final FeaturesProvider<AnalysisMethod, AnalysisMethodFeatures> methodProvider;
    private final FeaturesProvider<AnalysisField, AnalysisFieldFeatures> fieldProvider;

    /**
     * Creates only the providers that are requested.
     *
     * @param isFeatureExtractionEnabled Create the control split provider.
     * @param isInferenceEnabled         Create the method and field providers.
     */
    public FeatureProviders(boolean isFeatureExtractionEnabled, boolean isInferenceEnabled) {
        if (isFeatureExtractionEnabled) {
            controlSplitProvider = new FeaturesProvider<Node, ControlSplitFeatures>();
        } else {
            controlSplitProvider = null;
        }
        if (isInferenceEnabled) {
            methodProvider = new FeaturesProvider<AnalysisMethod, AnalysisMethodFeatures>();
            fieldProvider = new FeaturesProvider<AnalysisField, AnalysisFieldFeatures>();
        } else {
            methodProvider = null;
            fieldProvider = null;
        }
    }

    /**
     * Returns null rather than throwing when no instance was registered, so callers must check for
     * null before use.
     */
    public static FeatureProviders getInstance() {
        return ImageSingletons.contains(FeatureProviders.class) ? ImageSingletons.lookup(FeatureProviders.class) : null;
    }

    /**
     * Throws instead of returning null so a caller that assumes extraction is enabled fails with a
     * clear message.
     */
    public FeaturesProvider<Node, ControlSplitFeatures> getControlSplitProvider() throws IllegalStateException {
        if (controlSplitProvider == null) {
            throw new IllegalStateException("Control split provider has not been initialized.");
        }
        return controlSplitProvider;
    }

    /**
     * Present only when inference was enabled at construction.
     */
    public FeaturesProvider<AnalysisMethod, AnalysisMethodFeatures> getMethodProvider() throws IllegalStateException {
        if (methodProvider == null) {
            throw new IllegalStateException("Methods provider has not been initialized.");
        }
        return methodProvider;
    }

    /**
     * Present only when inference was enabled at construction; see the method provider.
     */
    public FeaturesProvider<AnalysisField, AnalysisFieldFeatures> getFieldProvider() throws IllegalStateException {
        if (fieldProvider == null) {
            throw new IllegalStateException("Fields provider has not been initialized.");
        }
        return fieldProvider;
    }

    /**
     * Clears the method and field providers.
     *
     * @throws NullPointerException if any of the providers are null.
     */
    public void clearMethodAndFieldProviders() throws NullPointerException {
        // Dereferences both fields without a check, so this must only be called when inference was
        // enabled; otherwise the first line throws and neither provider is cleared.
        methodProvider.clear();
        fieldProvider.clear();
    }

    /**
     * Clears the control split provider.
     *
     * @throws NullPointerException if the control split provider is null.
     */
    public void clearControlSplitProvider() throws NullPointerException {
        // Only valid when feature extraction was enabled; otherwise this throws
        // NullPointerException.
        controlSplitProvider.clear();
    }
}
