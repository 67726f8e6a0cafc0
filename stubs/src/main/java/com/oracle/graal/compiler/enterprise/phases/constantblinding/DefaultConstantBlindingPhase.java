// Stand-in for the compiler's API: only the members this project calls.
package com.oracle.graal.compiler.enterprise.phases.constantblinding;

public class DefaultConstantBlindingPhase {
    public DefaultConstantBlindingPhase(boolean arg0) { }
}
