// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.nodes.loop;

import jdk.graal.compiler.nodes.LogicNode;

/**
 * Returns fixed false or null, not the compiler's computed answers.
 */
public class CountedLoopInfo {

    public boolean counterNeverOverflows() {
        return false;
    }

    public boolean isInverted() {
        return false;
    }

    public Object getCountedExit() {
        return null;
    }

    public InductionVariable getLimitCheckedIV() {
        return null;
    }

    public jdk.graal.compiler.nodes.AbstractBeginNode getBody() {
        return null;
    }

    public LogicNode createOverflowGuardCondition() {
        return null;
    }

    public Object getOverFlowGuard() {
        return null;
    }
}
