// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.lir.gen;

public class LIRGenerationResult {
    private jdk.graal.compiler.lir.LIR lir;

    /** The LIR that the generation fills. */
    public jdk.graal.compiler.lir.LIR getLIR() {
        // Always null here; the compiler's gives the LIR of the generation.
        return lir;
    }


    public Object getFrameMapBuilder() {
        return null;
    }
}
