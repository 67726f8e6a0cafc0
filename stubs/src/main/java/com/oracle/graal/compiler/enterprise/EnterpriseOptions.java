// Stand-in for the compiler's API: only the members this project calls.
package com.oracle.graal.compiler.enterprise;

public class EnterpriseOptions {
    public static Object verifierFor(Object arg0) { return null; }
}
