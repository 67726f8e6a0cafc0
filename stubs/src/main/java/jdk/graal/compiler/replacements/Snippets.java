// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.replacements;

/** A class whose snippets the compiler uses to lower nodes. */
public interface Snippets {
}
