// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.nodes.spi;

import jdk.graal.compiler.core.common.type.Stamp;

/** The compiler's snippets and substitutions; the compiler implements it. */
public interface Replacements {
    /** The object of the given type that the compiler injects into plugins. */
    <T> T getInjectedArgument(Class<T> type);

    /** The stamp the compiler injects for values of the given type. */
    Stamp getInjectedStamp(Class<?> type);

    /** Keeps the templates, to be found again by their class. */
    void registerSnippetTemplateCache(Object templates);
}
