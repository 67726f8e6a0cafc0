// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.phases;

import java.util.function.Supplier;
import com.oracle.graal.guards.optimistic.memory.OptimisticAliasingAnalysisPhase;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import jdk.graal.compiler.phases.tiers.LowTierContext;

import jdk.graal.compiler.phases.common.AbstractInliningPhase;
import jdk.graal.compiler.phases.common.BoxNodeIdentityPhase;
import jdk.graal.compiler.phases.tiers.HighTierContext;

import jdk.graal.compiler.phases.common.HighTierLoweringPhase;
import jdk.graal.compiler.phases.common.WriteBarrierAdditionPhase;

/** An ordered list of phases run one after the other. */
public class PhaseSuite<T> extends BasePhase<T> {
    /**
     * No run is defined, so applying this suite runs none of its phases; the compiler's suite
     * applies each phase in order.
     */
    private final List<BasePhase<? super T>> phases = new ArrayList<>();

    /**
     * An iterator over the phases, placed right after the first phase of the given class, so that
     * {@code add} inserts after it and {@code previous} steps back onto it; null when there is
     * none. A recursive search also looks into nested suites.
     */
    public ListIterator<BasePhase<? super T>> findPhase(Class<?> phaseClass) {
        return findPhase(phaseClass, false);
    }

    @SuppressWarnings("unchecked")
    public ListIterator<BasePhase<? super T>> findPhase(Class<?> phaseClass, boolean recursive) {
        ListIterator<BasePhase<? super T>> it = phases.listIterator();
        while (it.hasNext()) {
            BasePhase<? super T> phase = it.next();
            if (phaseClass.isInstance(phase)) {
                return it;
            }
            if (recursive && phase instanceof PhaseSuite<?> suite) {
                ListIterator<BasePhase<? super T>> nested = ((PhaseSuite<T>) suite).findPhase(phaseClass, true);
                if (nested != null) {
                    return nested;
                }
            }
        }
        return null;
    }

    public void prependPhase(BasePhase<? super T> phase) {
        phases.add(0, phase);
    }

    public void appendPhase(BasePhase<? super T> phase) {
        phases.add(phase);
    }

    public void insertAtIndex(int index, BasePhase<? super T> phase) {
        phases.add(index, phase);
    }

    /** Removes the first phase of exactly the given class. */
    public boolean removePhase(Class<?> phaseClass) {
        for (int i = 0; i < phases.size(); i++) {
            if (phases.get(i).getClass() == phaseClass) {
                phases.remove(i);
                return true;
            }
        }
        return false;
    }

    /** Puts the phase in the place of the first phase of exactly the given class; whether there was one. */
    public boolean replacePhase(Class<?> phaseClass, BasePhase<? super T> phase) {
        for (int i = 0; i < phases.size(); i++) {
            if (phases.get(i).getClass() == phaseClass) {
                phases.set(i, phase);
                return true;
            }
        }
        return false;
    }

    /** Removes every phase that is an instance of the given class. */
    public void removeSubTypePhases(Class<?> phaseClass) {
        phases.removeIf(phaseClass::isInstance);
    }

    public List<BasePhase<? super T>> getPhases() {
        return phases;
    }

    public PhaseSuite<T> copy() {
        PhaseSuite<T> suite = new PhaseSuite<>();
        suite.phases.addAll(phases);
        return suite;
    }

    /** Puts a new phase from the supplier in the place of each phase of exactly the given class. */
    public void replaceAllPhases(Class<? extends BasePhase<? super T>> phaseClass, Supplier<? extends BasePhase<? super T>> supplier) {
        for (int i = 0; i < phases.size(); i++) {
            if (phases.get(i).getClass() == phaseClass) {
                phases.set(i, supplier.get());
            }
        }
    }
}
