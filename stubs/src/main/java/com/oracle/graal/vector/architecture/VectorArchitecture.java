// Stand-in for the compiler's API: only the members this project calls.
package com.oracle.graal.vector.architecture;

public class VectorArchitecture {
}
