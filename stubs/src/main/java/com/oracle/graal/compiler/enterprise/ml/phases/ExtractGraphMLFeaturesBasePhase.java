// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.graal.compiler.enterprise.ml.phases;

import com.oracle.graal.compiler.enterprise.ml.features.GraphMLFeatures;
import com.oracle.graal.compiler.enterprise.ml.features.provider.GraphMLFeaturesConsumer;
import jdk.graal.compiler.graph.Node;

import jdk.graal.compiler.nodes.StructuredGraph;
import jdk.graal.compiler.nodes.spi.CoreProviders;

import java.util.List;
import jdk.graal.compiler.nodes.cfg.HIRBlock;
import org.graalvm.collections.EconomicMap;

public class ExtractGraphMLFeaturesBasePhase<T, U> {
    public ExtractGraphMLFeaturesBasePhase(GraphMLFeaturesConsumer arg0) {
    }


    public static class StaticEstimationsFeaturesRecord {

        public int assemblySize() {
            return 0;
        }

        public int cpuCycles() {
            return 0;
        }

        public int cpuCheap() {
            return 0;
        }

        public int cpuExpensive() {
            return 0;
        }
    }

    public static int getControlSplitDepth(HIRBlock arg0) {
        return 0;
    }

    public static EconomicMap<Class, Integer> getHistogramFeatures(List<HIRBlock> arg0, Object arg1, boolean arg2) {
        return null;
    }

    public static Object getStaticEstimationsFeatures(HIRBlock arg0, Object arg1) {
        return null;
    }

    public static void updateHistogramFeatures(Iterable arg0, EconomicMap arg1) {
    }

    protected void run(StructuredGraph graph, CoreProviders context) {
    }
}
