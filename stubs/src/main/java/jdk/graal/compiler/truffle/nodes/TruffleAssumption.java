// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.truffle.nodes;

import jdk.vm.ci.meta.Assumptions;
import jdk.vm.ci.meta.JavaConstant;

/** Compiled code stays valid only while the Truffle assumption, a constant of the code, holds. */
public final class TruffleAssumption extends Assumptions.Assumption {
    private final JavaConstant assumption;

    public TruffleAssumption(JavaConstant assumption) {
        this.assumption = assumption;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof TruffleAssumption other && other.assumption.equals(assumption);
    }

    @Override
    public int hashCode() {
        return assumption.hashCode();
    }

    @Override
    public String toString() {
        return "TruffleAssumption[" + assumption.toValueString() + "]";
    }
}
