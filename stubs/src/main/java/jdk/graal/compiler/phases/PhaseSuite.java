// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.phases;

import java.util.ListIterator;
import jdk.graal.compiler.phases.tiers.LowTierContext;

import jdk.graal.compiler.phases.common.AbstractInliningPhase;
import jdk.graal.compiler.phases.common.BoxNodeIdentityPhase;
import jdk.graal.compiler.phases.tiers.HighTierContext;

import jdk.graal.compiler.phases.common.HighTierLoweringPhase;
import jdk.graal.compiler.phases.common.WriteBarrierAdditionPhase;

public class PhaseSuite<T> {

    public ListIterator<BasePhase<? super LowTierContext>> findPhase(Class arg0) {
        return null;
    }

    public void prependPhase(Object arg0) {
    }

    public void removePhase(Class arg0) {
    }

    public Iterable<BasePhase<? super HighTierContext>> getPhases() {
        return null;
    }

    public void removeSubTypePhases(Class arg0) {
    }

    public void appendPhase(Object arg0) {
    }

    public void insertAtIndex(int arg0, Object arg1) {
    }
}
