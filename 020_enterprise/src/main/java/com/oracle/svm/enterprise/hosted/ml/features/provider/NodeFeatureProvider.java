package com.oracle.svm.enterprise.hosted.ml.features.provider;

import com.oracle.graal.compiler.enterprise.ml.features.MLFeatures;
import com.oracle.graal.compiler.enterprise.ml.features.provider.FeatureProvider;

import jdk.graal.compiler.graph.Node;

import org.graalvm.nativeimage.ImageSingletons;

/**
 * Concrete implementation of the node feature provider for the GraalVM Native Image.
 */
public class NodeFeatureProvider extends FeatureProvider<Node, MLFeatures> {

    /**
     * Returns null when no provider has been registered as an image singleton, so callers must
     * check for null. Checking contains first avoids the exception that lookup raises for a
     * missing key.
     */
    public static NodeFeatureProvider current() {
        return ImageSingletons.contains(NodeFeatureProvider.class) ? ImageSingletons.lookup(NodeFeatureProvider.class) : null;
    }
}
