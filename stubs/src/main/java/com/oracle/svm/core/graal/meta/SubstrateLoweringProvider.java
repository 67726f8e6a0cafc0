// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.graal.meta;

import com.oracle.svm.core.graal.snippets.NodeLoweringProvider;
import java.util.Map;
import jdk.graal.compiler.core.common.type.Stamp;
import jdk.graal.compiler.graph.Node;
import jdk.graal.compiler.options.OptionValues;
import jdk.graal.compiler.phases.util.Providers;
import jdk.vm.ci.meta.JavaKind;
import jdk.graal.compiler.nodes.StructuredGraph;
import jdk.graal.compiler.nodes.ValueNode;

public interface SubstrateLoweringProvider extends jdk.graal.compiler.nodes.spi.LoweringProvider {
    /** The image's target. */
    @Override
    default jdk.vm.ci.code.TargetDescription getTarget() {
        return com.oracle.svm.core.config.ConfigurationValues.getTarget();
    }


    default void setConfiguration(RuntimeConfiguration arg0, OptionValues arg1, Providers arg2) {
    }

    /**
     * This stub gives an empty, unmodifiable map, so no node finds a lowering in it, unlike the
     * real provider, which returns the lowerings registered with it.
     */
    default Map<Class<? extends Node>, NodeLoweringProvider<?>> getLowerings() {
        return java.util.Map.of();
    }

    default Stamp loadStamp(Stamp arg0, JavaKind arg1) {
        return null;
    }
}
