/*
 * Turns string inlining on only when its debug option is set. The build may switch the option off
 * later: before analysis when deoptimization support is enabled, and after analysis when
 * String.value is found to be accessed through unsafe. If the option is still on before the
 * universe is built, a StringValueLookup bound to the hosted meta access is registered as an image
 * singleton for the plugins to query.
 */
package com.oracle.svm.enterprise.hosted.stringinlining;

import com.oracle.svm.core.ParsingReason;
import com.oracle.svm.core.annotate.AutomaticFeature;
import com.oracle.svm.core.deopt.DeoptimizationSupport;
import com.oracle.svm.core.feature.InternalFeature;
import com.oracle.svm.enterprise.core.DebugOptions;
import com.oracle.svm.hosted.FeatureImpl;
import com.oracle.svm.hosted.meta.HostedMetaAccess;

import jdk.graal.compiler.nodes.graphbuilderconf.GraphBuilderConfiguration;
import jdk.graal.compiler.phases.util.Providers;
import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.nativeimage.hosted.Feature;

@AutomaticFeature
final class StringInliningFeature implements InternalFeature {

    @Override
    public boolean isInConfiguration(Feature.IsInConfigurationAccess access) {
        return DebugOptions.useStringInlining();
    }

    @Override
    public void registerGraphBuilderPlugins(Providers providers, GraphBuilderConfiguration.Plugins plugins, ParsingReason reason) {
        // Plugins are skipped for points-to parsing, because they cast to hosted metadata and use
        // the StringValueLookup singleton, which exists only after beforeUniverseBuilding.
        // Rechecking the option honours any disable that happened before this call.
        if (reason != ParsingReason.PointsToAnalysis && DebugOptions.useStringInlining()) {
            plugins.prependInlineInvokePlugin(new StringInliningPlugin());
            plugins.appendNodePlugin(new StringNewInstancePlugin());
        }
    }

    /*
     * String inlining is turned off when deoptimization support is enabled.
     */
    @Override
    public void beforeAnalysis(Feature.BeforeAnalysisAccess access) {
        if (DeoptimizationSupport.enabled()) {
            DebugOptions.disableStringInlining();
        }
    }

    @Override
    public void afterAnalysis(Feature.AfterAnalysisAccess access) {
        // getStringValueField is static, so this check works before the lookup singleton exists.
        if (((FeatureImpl.AfterAnalysisAccessImpl) access).getMetaAccess().lookupJavaField(StringValueLookup.getStringValueField()).isUnsafeAccessed()) {
            DebugOptions.disableStringInlining();
        }
    }

    @Override
    public void beforeUniverseBuilding(Feature.BeforeUniverseBuildingAccess access) {
        if (DebugOptions.useStringInlining()) {
            HostedMetaAccess metaAccess = ((FeatureImpl.BeforeUniverseBuildingAccessImpl) access).getMetaAccess();
            ImageSingletons.add(StringValueLookup.class, new StringValueLookup(metaAccess));
        }
    }

}
