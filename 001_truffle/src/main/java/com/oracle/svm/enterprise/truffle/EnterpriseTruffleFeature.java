/*
 * Build-time feature that applies only when the optimizing Truffle runtime can be found and
 * TruffleFeature is in the configuration. It then makes EnterpriseSupport the TruffleSupport
 * singleton and registers the enterprise invocation plugins for the target architecture. The
 * features it requires are handled before it. Other code can use isRegistered, directly or through
 * EnterpriseTruffleRegistrationCheck, to ask whether this feature takes part in the build.
 */
package com.oracle.svm.enterprise.truffle;

import com.oracle.graal.compiler.enterprise.TruffleEnterpriseInvocationPlugins;
import com.oracle.svm.core.ParsingReason;
import com.oracle.svm.core.feature.InternalFeature;
import com.oracle.svm.enterprise.truffle.compiler.EnterpriseTruffleCompilerFeature;
import com.oracle.svm.shared.feature.AutomaticallyRegisteredFeature;
import com.oracle.svm.shared.singletons.traits.BuiltinTraits;
import com.oracle.svm.shared.singletons.traits.SingletonTraits;
import com.oracle.svm.truffle.TruffleFeature;
import com.oracle.svm.truffle.TruffleSupport;

import java.util.List;
import java.util.function.BooleanSupplier;

import jdk.graal.compiler.nodes.graphbuilderconf.GraphBuilderConfiguration;
import jdk.graal.compiler.phases.util.Providers;
import jdk.vm.ci.code.Architecture;

import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.nativeimage.hosted.Feature;

@AutomaticallyRegisteredFeature
@SingletonTraits(access = BuiltinTraits.BuildtimeAccessOnly.class, layeredCallbacks = BuiltinTraits.NoLayeredCallbacks.class, other = BuiltinTraits.DisallowLayered.class)
public final class EnterpriseTruffleFeature implements InternalFeature {

    /**
     * Tests whether the feature is present as an image singleton under its own class, which is
     * only available while building.
     */
    static boolean isRegistered() {
        return ImageSingletons.contains(EnterpriseTruffleFeature.class);
    }

    /**
     * Holds when this feature is registered in the image.
     */
    static final class EnterpriseTruffleRegistrationCheck implements BooleanSupplier {
        @Override
        public boolean getAsBoolean() {
            return EnterpriseTruffleFeature.isRegistered();
        }
    }

    @Override
    public String getDescription() {
        return "Provides the enterprise Truffle compiler and compiler-isolate lifecycle policy.";
    }

    @Override
    public boolean isInConfiguration(Feature.IsInConfigurationAccess access) {
        // findClassByName returns null when the Truffle runtime class is absent, and in that case
        // the feature stays out of the build.
        return access.findClassByName("com.oracle.truffle.runtime.OptimizedTruffleRuntime") != null &&
                        TruffleFeature.isInConfiguration();

    }

    @Override
    public List<Class<? extends Feature>> getRequiredFeatures() {
        // Forces TruffleFeature to register first, so the support singleton below is in place;
        // the compiler and base features add the typed entries and the substitutions' checks.
        return List.of(EnterpriseTruffleCompilerFeature.class, EnterpriseTruffleBaseFeature.class, TruffleFeature.class);
    }

    @Override
    public void afterRegistration(Feature.AfterRegistrationAccess access) {
        // From here on, lookups of TruffleSupport return EnterpriseSupport, whose overrides decide
        // which compiler and background queue the runtime gets.
        ImageSingletons.add(TruffleSupport.class, new EnterpriseSupport());
    }

    @Override
    public void registerInvocationPlugins(Providers providers, GraphBuilderConfiguration.Plugins plugins, ParsingReason reason) {
        // The architecture is taken from the lowerer's target, so the plugins match the code being
        // generated.
        Architecture arch = providers.getLowerer().getTarget().arch;
        TruffleEnterpriseInvocationPlugins.register(arch, plugins.getInvocationPlugins());
    }

}
