// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.nodes.graphbuilderconf;

public class GraphBuilderConfiguration {
    public static class Plugins {
        private final InvocationPlugins invocationPlugins;
        private final java.util.List<TypePlugin> typePlugins = new java.util.ArrayList<>();

        public Plugins(InvocationPlugins invocationPlugins) {
            this.invocationPlugins = invocationPlugins;
        }

        public InvocationPlugins getInvocationPlugins() { return invocationPlugins; }

        /**
         * Only stores the plugin; nothing in this stub reads it.
         */
        public void appendTypePlugin(TypePlugin plugin) {
            typePlugins.add(plugin);
        }
    }
}
