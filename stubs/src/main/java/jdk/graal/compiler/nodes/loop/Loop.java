// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.nodes.loop;

import jdk.graal.compiler.core.common.cfg.CFGLoop;

import jdk.graal.compiler.graph.Node;

public class Loop {

    /**
     * Never counted here, and most queries give null, false or zero.
     */
    public boolean isCounted() {
        return false;
    }

    public jdk.graal.compiler.nodes.LoopBeginNode loopBegin() {
        return null;
    }

    public int localLoopFrequency() {
        return 0;
    }

    public jdk.graal.compiler.nodes.loop.Loop parent() {
        return null;
    }

    public boolean isOutsideLoop(Node arg0) {
        return false;
    }

    public jdk.graal.compiler.nodes.FixedNode entryPoint() {
        return null;
    }

    public CountedLoopInfo counted() {
        return null;
    }

    public jdk.graal.compiler.core.common.cfg.CFGLoop<jdk.graal.compiler.nodes.cfg.HIRBlock> getCFGLoop() {
        return null;
    }

    public LoopsData loopsData() {
        return null;
    }

    /** The nodes inside the loop. */
    public LoopFragmentInside inside() {
        return new LoopFragmentInside(this);
    }

    /** The loop with its begin and exits. */
    public LoopFragmentWhole whole() {
        return new LoopFragmentWhole(this);
    }
}
