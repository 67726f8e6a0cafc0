// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.util;

public class EconomicHashMap<T, U> {

    public void put(int arg0, EconomicHashMap arg1) {
    }

    public void putIfAbsent(int arg0, EconomicHashMap arg1) {
    }

    public int getOrDefault(int arg0, int arg1) {
        return 0;
    }

    public void put(int arg0, int arg1) {
    }

    public Integer getOrDefault(Integer arg0, Integer arg1) {
        return null;
    }
}
