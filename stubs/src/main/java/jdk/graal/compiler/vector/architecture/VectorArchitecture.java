// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.vector.architecture;

public class VectorArchitecture {

    public int getMaxVectorLength(Object arg0) {
        return 0;
    }
}
