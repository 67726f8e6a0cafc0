// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.graal.vector.replacements;

public class VectorIntrinsics {

    public static class Options {
    }
}
