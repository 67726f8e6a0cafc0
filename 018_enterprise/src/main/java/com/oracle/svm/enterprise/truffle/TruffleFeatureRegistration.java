/*
 * Automatic image-build feature that wires enterprise Truffle support into the build only when
 * TruffleFeature is among the image singletons. It requires UnsafeAccessFeature and installs
 * TruffleSupportImpl as the TruffleSupport singleton after registration. It also adds the
 * enterprise invocation plugins, and before compilation it lets EnterpriseTruffleSupport prepare
 * and then marks it immutable.
 */
package com.oracle.svm.enterprise.truffle;

import com.oracle.svm.core.ParsingReason;
import com.oracle.svm.core.annotate.AutomaticFeature;
import com.oracle.svm.core.feature.InternalFeature;
import com.oracle.svm.truffle.TruffleFeature;
import com.oracle.svm.truffle.TruffleSupport;

import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import jdk.graal.compiler.api.replacements.SnippetReflectionProvider;
import jdk.graal.compiler.nodes.graphbuilderconf.GraphBuilderConfiguration;
import jdk.graal.compiler.phases.util.Providers;
import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.nativeimage.hosted.Feature;

@AutomaticFeature
public final class TruffleFeatureRegistration implements InternalFeature {
    static boolean isTruffleEnabled() {
        // The presence of the TruffleFeature singleton is the only test; each hook below returns
        // early without it.
        return ImageSingletons.contains(TruffleFeature.class);
    }

    /**
     * Boolean supplier that checks whether Truffle is enabled.
     */
    static final class TruffleEnabledCheck implements BooleanSupplier {
        @Override
        public boolean getAsBoolean() {
            return TruffleFeatureRegistration.isTruffleEnabled();
        }
    }

    @Override
    public List<Class<? extends Feature>> getRequiredFeatures() {
        // Makes UnsafeAccessFeature part of the build whenever this feature is.
        return Collections.singletonList(UnsafeAccessFeature.class);
    }

    @Override
    public void afterRegistration(Feature.AfterRegistrationAccess access) {
        if (!isTruffleEnabled()) {
            return;
        }

        // Adds the singleton under the TruffleSupport key; ImageSingletons rejects a second entry
        // for the same key.
        ImageSingletons.add(TruffleSupport.class, new TruffleSupportImpl());
    }

    @Override
    public void registerInvocationPlugins(Providers providers, SnippetReflectionProvider snippetReflection, GraphBuilderConfiguration.Plugins plugins, ParsingReason reason) {
        if (!isTruffleEnabled()) {
            return;
        }

        EnterpriseTruffleSupport.registerInvocationPlugins(plugins.getInvocationPlugins());
    }

    @Override
    public void beforeCompilation(Feature.BeforeCompilationAccess access) {
        if (!isTruffleEnabled()) {
            return;
        }

        EnterpriseTruffleSupport feature = EnterpriseTruffleSupport.singleton();
        feature.beforeCompilation(access);
        // Marked immutable only after its own beforeCompilation has run, so that step can still
        // change the object.
        access.registerAsImmutable(feature);
    }
}
