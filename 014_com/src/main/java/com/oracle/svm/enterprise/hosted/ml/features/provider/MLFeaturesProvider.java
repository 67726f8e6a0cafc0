package com.oracle.svm.enterprise.hosted.ml.features.provider;

import com.oracle.graal.compiler.enterprise.ml.features.GraphMLFeatures;
import com.oracle.graal.compiler.enterprise.ml.features.provider.GraphMLFeaturesProvider;
import com.oracle.graal.pointsto.meta.AnalysisField;
import com.oracle.graal.pointsto.meta.AnalysisMethod;
import com.oracle.svm.enterprise.hosted.ml.features.AnalysisFieldFeatures;
import com.oracle.svm.enterprise.hosted.ml.features.AnalysisMethodFeatures;
import com.oracle.svm.shared.singletons.traits.BuiltinTraits;
import com.oracle.svm.shared.singletons.traits.SingletonTraits;

import jdk.graal.compiler.graph.Node;

import org.graalvm.nativeimage.ImageSingletons;

/**
 * Build-time singleton that holds the providers of the extracted ML features: control split
 * features of graph nodes and call graph features of methods and fields.
 */
@SingletonTraits(access = BuiltinTraits.BuildtimeAccessOnly.class, layeredCallbacks = BuiltinTraits.NoLayeredCallbacks.class)
public final class MLFeaturesProvider {
    /**
     * A provider is {@code null} when the extraction of its feature group is disabled.
     */
    private final GraphMLFeaturesProvider<Node, GraphMLFeatures> controlSplitProvider;
    /**
     * The methods and fields providers are created or left null together, both driven by the same
     * call graph flag.
     */
    private final GraphMLFeaturesProvider<AnalysisMethod, AnalysisMethodFeatures> methodsProvider;
    private final GraphMLFeaturesProvider<AnalysisField, AnalysisFieldFeatures> fieldsProvider;

    /**
     * Creates only the providers of the enabled feature groups.
     */
    public MLFeaturesProvider(boolean extractControlSplitFeatures, boolean extractCallGraphFeatures) {
        if (extractControlSplitFeatures) {
            controlSplitProvider = new GraphMLFeaturesProvider<>();
        } else {
            controlSplitProvider = null;
        }

        if (extractCallGraphFeatures) {
            methodsProvider = new GraphMLFeaturesProvider<>();
            fieldsProvider = new GraphMLFeaturesProvider<>();
        } else {
            methodsProvider = null;
            fieldsProvider = null;
        }
    }

    /**
     * In case the ML Features provider is enabled, please use the static function to get the extracted ML features
     * provided by the feature. The methods return <b>null</b> when the features provider is disabled.
     */
    public static MLFeaturesProvider instance() {
        // Returns null instead of throwing when the singleton was never registered, so callers
        // must check the result.
        return ImageSingletons.contains(MLFeaturesProvider.class) ? ImageSingletons.lookup(MLFeaturesProvider.class) : null;
    }

    /**
     * Returns the provider of the control split features of graph nodes.
     *
     * @return the provider
     * @throws IllegalStateException if the provider has not been initialized
     */
    public GraphMLFeaturesProvider<Node, GraphMLFeatures> getControlSplitProvider() throws IllegalStateException {
        // A disabled feature group is reported here as IllegalStateException; the clear methods
        // below do no such check.
        if (controlSplitProvider == null) {
            throw new IllegalStateException("Control split provider has not been initialized.");
        }
        return controlSplitProvider;
    }

    /**
     * Returns the provider of the method features.
     *
     * @return the provider
     * @throws IllegalStateException if the provider has not been initialized
     */
    public GraphMLFeaturesProvider<AnalysisMethod, AnalysisMethodFeatures> getMethodsProvider() throws IllegalStateException {
        if (methodsProvider == null) {
            throw new IllegalStateException("Methods provider has not been initialized.");
        }
        return methodsProvider;
    }

    /**
     * Returns the provider of the field features.
     *
     * @return the provider
     * @throws IllegalStateException if the provider has not been initialized
     */
    public GraphMLFeaturesProvider<AnalysisField, AnalysisFieldFeatures> getFieldsProvider() throws IllegalStateException {
        if (fieldsProvider == null) {
            throw new IllegalStateException("Fields provider has not been initialized.");
        }
        return fieldsProvider;
    }

    /**
     * Clear the method and field feature data.
     */
    public void clearCallGraphFeatures() throws NullPointerException {
        // Throws NullPointerException when call graph extraction is disabled, because both
        // providers are then null.
        methodsProvider.clear();
        fieldsProvider.clear();
    }

    public void clearControlSplitFeatures() throws NullPointerException {
        // Throws NullPointerException when control split extraction is disabled.
        controlSplitProvider.clear();
    }
}
