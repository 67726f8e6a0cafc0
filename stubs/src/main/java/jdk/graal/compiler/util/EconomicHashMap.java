// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.util;

/** A hash map of the compiler's utilities: the JDK's hash map serves. */
public class EconomicHashMap<T, U> extends java.util.HashMap<T, U> {

    public EconomicHashMap() {
    }

    public EconomicHashMap(int initialCapacity) {
        super(initialCapacity);
    }
}
