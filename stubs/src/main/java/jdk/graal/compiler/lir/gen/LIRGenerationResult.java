// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.lir.gen;

public class LIRGenerationResult {

    public Object getFrameMapBuilder() {
        return null;
    }
}
