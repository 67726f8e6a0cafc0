// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.feature;

import com.oracle.svm.core.ParsingReason;
import com.oracle.svm.core.graal.meta.RuntimeConfiguration;
import com.oracle.svm.core.graal.meta.SubstrateForeignCallsProvider;
import com.oracle.svm.core.graal.snippets.NodeLoweringProvider;
import java.util.Map;
import jdk.graal.compiler.api.replacements.SnippetReflectionProvider;
import jdk.graal.compiler.debug.DebugHandlersFactory;
import jdk.graal.compiler.graph.Node;
import jdk.graal.compiler.nodes.graphbuilderconf.GraphBuilderConfiguration;
import jdk.graal.compiler.options.OptionValues;
import jdk.graal.compiler.phases.tiers.Suites;
import jdk.graal.compiler.phases.util.Providers;

import org.graalvm.nativeimage.hosted.Feature;

/** A feature of the builder's own layers, with the hooks the public API does not offer. */
public interface InternalFeature extends Feature {

    interface AfterAbstractImageCreationAccess extends FeatureAccess {
    }

    /** A hidden feature is left out of the builder's list of features. */
    default boolean isHidden() {
        return false;
    }

    default void afterAbstractImageCreation(AfterAbstractImageCreationAccess access) {
    }

    default void registerForeignCalls(SubstrateForeignCallsProvider foreignCalls) {
    }

    default void registerGraalPhases(Providers providers, Suites suites, boolean hosted, boolean fallback) {
        registerGraalPhases(providers, suites, hosted);
    }

    /** The form of the hook without the fallback flag; the four-argument form hands on to it. */
    default void registerGraalPhases(Providers providers, Suites suites, boolean hosted) {
    }

    /** The older form of the hook, which also hands over the snippet reflection. */
    default void registerGraalPhases(Providers providers, SnippetReflectionProvider snippetReflection, Suites suites, boolean hosted) {
    }

    default void registerInvocationPlugins(Providers providers, GraphBuilderConfiguration.Plugins plugins, ParsingReason reason) {
    }

    /** The older form of the hook, which also hands over the snippet reflection. */
    default void registerInvocationPlugins(Providers providers, SnippetReflectionProvider snippetReflection, GraphBuilderConfiguration.Plugins plugins, ParsingReason reason) {
    }

    default void registerLowerings(RuntimeConfiguration runtimeConfig, OptionValues options, Providers providers, Map<Class<? extends Node>, NodeLoweringProvider<?>> lowerings, boolean hosted) {
    }

    default void registerCodeObserver(RuntimeConfiguration runtimeConfig) {
    }

    /** The older form of the hook, which also hands over the debug handlers and the snippet reflection. */
    default void registerLowerings(RuntimeConfiguration runtimeConfig, OptionValues options, Iterable<DebugHandlersFactory> factories, Providers providers, SnippetReflectionProvider snippetReflection,
                    Map<Class<? extends Node>, NodeLoweringProvider<?>> lowerings, boolean hosted) {
    }

    public static class OnRegistrationAccess {
    }

    /** Called when the feature is registered, before any other hook. */
    default void onRegistration(OnRegistrationAccess access) {
    }
}
