// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.nodes.graphbuilderconf;

/** Registers the plugins generated for the @Fold and @NodeIntrinsic methods of a class. */
public interface GeneratedPluginFactory {
    void registerPlugins(InvocationPlugins plugins, GeneratedPluginInjectionProvider injection);
}
