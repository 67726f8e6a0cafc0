// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.vector.architecture;

public class VectorLoweringProvider {

    public VectorArchitecture getVectorArchitecture() {
        return null;
    }
}
