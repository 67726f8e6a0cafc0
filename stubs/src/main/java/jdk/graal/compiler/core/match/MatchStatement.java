// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.core.match;

/** One rule of a match rule class. */
public class MatchStatement {
}
