// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.lir;

public class LIRInstructionClass<T> {

    /**
     * Null here; the compiler's gives the description of the instruction class.
     */
    public static LIRInstructionClass create(Class arg0) {
        return null;
    }
}
