// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.graal.compiler.enterprise;

public class EnterpriseHighTier {

    public static class Options {
    }
}
