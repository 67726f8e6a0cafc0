package com.oracle.svm.enterprise.truffle.compiler;

import com.oracle.svm.core.ParsingReason;
import com.oracle.svm.core.feature.InternalFeature;
import com.oracle.svm.hosted.FeatureImpl;
import com.oracle.svm.truffle.TruffleFeature;

import jdk.graal.compiler.nodes.graphbuilderconf.GraphBuilderConfiguration;
import jdk.graal.compiler.phases.util.Providers;

/**
 * Installs the typed entries of call targets: their roots and fields for the analysis, the
 * plugins through which compiled code calls them, and the address of the untyped interpreter
 * entry.
 */
public final class EnterpriseTruffleCompilerFeature implements InternalFeature {

    @Override
    public String getDescription() {
        return "Provides typed entry points and adapters for compiled Truffle call targets.";
    }

    @Override
    public boolean isInConfiguration(IsInConfigurationAccess access) {
        // Present only in images that contain the Truffle runtime.
        return TruffleFeature.isInConfiguration();
    }

    @Override
    public void registerInvocationPlugins(Providers providers, GraphBuilderConfiguration.Plugins plugins, ParsingReason reason) {
        // Typed entries exist only in code compiled at run time, so the image's own code keeps
        // the plain calls.
        TruffleCallTargetSupport.registerInvocationPlugins(plugins.getInvocationPlugins(), reason.isForHosted());
    }

    @Override
    public void beforeAnalysis(BeforeAnalysisAccess access) {
        FeatureImpl.BeforeAnalysisAccessImpl impl = (FeatureImpl.BeforeAnalysisAccessImpl) access;
        // install comes first because registerEntryRoots and lookupEntryFields both read the
        // singleton through singleton().
        TruffleCallTargetSupport.install(impl.getMetaAccess());
        TruffleCallTargetSupport.singleton().registerEntryRoots(access);
        TruffleCallTargetSupport.singleton().lookupEntryFields(impl);
    }

    @Override
    public void beforeCompilation(BeforeCompilationAccess access) {
        // Runs before compilation, when the address of the interpreter entry can be taken; a zero
        // fromCompiledUnspecializedEntryPoint calls that entry.
        TruffleCallTargetSupport.singleton().setUnspecializedEntryAddress(access);
    }
}
