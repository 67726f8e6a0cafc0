// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.nodes.spi;

/** The compiler's snippets and substitutions; the compiler implements it. */
public interface Replacements {
    /** The object of the given type that the compiler injects into plugins. */
    <T> T getInjectedArgument(Class<T> type);
}
