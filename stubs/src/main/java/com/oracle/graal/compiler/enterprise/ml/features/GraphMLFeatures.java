// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.graal.compiler.enterprise.ml.features;

import java.util.List;
import org.graalvm.collections.EconomicMap;

public class GraphMLFeatures {

    public List<Float> toModel(EconomicMap<String, List<String>> encoders) {
        return null;
    }
}
