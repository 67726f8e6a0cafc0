// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.nodes.graphbuilderconf;

import jdk.graal.compiler.core.common.type.Stamp;

/** Hands generated plugins the values and stamps that the compiler injects; the compiler implements it. */
public interface GeneratedPluginInjectionProvider {
    <T> T getInjectedArgument(Class<T> type);

    default Stamp getInjectedStamp(Class<?> type) {
        return getInjectedStamp(type, false);
    }

    Stamp getInjectedStamp(Class<?> type, boolean nonNull);
}
