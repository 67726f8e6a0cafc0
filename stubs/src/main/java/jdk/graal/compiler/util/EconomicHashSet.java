// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.util;

public class EconomicHashSet<E> extends java.util.LinkedHashSet<E> {
}
