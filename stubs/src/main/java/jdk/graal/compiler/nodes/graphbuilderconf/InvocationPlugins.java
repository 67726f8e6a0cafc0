// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.nodes.graphbuilderconf;

import java.lang.reflect.Type;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class InvocationPlugins {

    private final Map<Class<?>, List<InvocationPlugin>> registrations = new LinkedHashMap<>();
    private final List<Runnable> deferred = new ArrayList<>();

    /** Registers a plugin for a method of the declaring class; the plugin's name is the method's name. */
    public void register(Class<?> declaringClass, InvocationPlugin plugin) {
        // Duplicates are just added here; Graal rejects a second plugin for one method unless
        // overwriting is allowed.
        registrations.computeIfAbsent(declaringClass, k -> new ArrayList<>()).add(plugin);
    }

    /** Registers a plugin under the method's name and argument types. */
    public void register(InvocationPlugin plugin, Class<?> declaringClass, String name, Type... argumentTypes) {
        plugin.name = name;
        plugin.argumentTypes = argumentTypes;
        register(declaringClass, plugin);
    }

    /** Keeps registrations that the compiler runs when it first needs the plugins. */
    public void defer(Runnable deferrable) {
        // Stored only, never run in this stub.
        deferred.add(deferrable);
    }

    /** Registers plugins for the methods of one declaring class. */
    public static class Registration {
        private final InvocationPlugins plugins;
        private final Class<?> declaringClass;

        public Registration(InvocationPlugins plugins, Class<?> declaringClass) {
            this.plugins = plugins;
            this.declaringClass = declaringClass;
        }

        public void register(InvocationPlugin plugin) {
            plugins.register(declaringClass, plugin);
        }

        /** The older form: the plugin takes the method's name and argument types from here. */
        private void register(String name, InvocationPlugin plugin, Type... argumentTypes) {
            plugin.name = name;
            plugin.argumentTypes = argumentTypes;
            register(plugin);
        }

        public void register3(String name, Type arg1, Type arg2, Type arg3, InvocationPlugin plugin) {
            register(name, plugin, arg1, arg2, arg3);
        }

        public void register5(String name, Type arg1, Type arg2, Type arg3, Type arg4, Type arg5, InvocationPlugin plugin) {
            register(name, plugin, arg1, arg2, arg3, arg4, arg5);
        }

        private boolean allowOverwrite;

        /** Whether these registrations may replace plugins registered before for the same methods. */
        public Registration setAllowOverwrite(boolean arg0) {
            this.allowOverwrite = arg0;
            return this;
        }
    }
}
