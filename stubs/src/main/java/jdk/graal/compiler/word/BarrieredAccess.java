// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.word;

public class BarrieredAccess {
    public static Object readObject(Object arg0, int arg1) { return null; }
}
