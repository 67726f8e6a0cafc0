// Stand-in for the compiler's API: only the members this project calls.
package com.oracle.graal.virtual.enterprise;

public class DeDuplicationPhase {
    public DeDuplicationPhase(Object arg0) { }
}
