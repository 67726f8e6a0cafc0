// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.nodes.loop;

public class LoopsData {
    private final jdk.graal.compiler.nodes.cfg.ControlFlowGraph cfg;

    public LoopsData(jdk.graal.compiler.nodes.cfg.ControlFlowGraph cfg) {
        this.cfg = cfg;
    }

    public void detectCountedLoops() {
    }

    /**
     * Null here; the compiler's gives the counted loops.
     */
    public Iterable<Loop> countedLoops() {
        return null;
    }

    public jdk.graal.compiler.nodes.cfg.ControlFlowGraph getCFG() {
        return cfg;
    }
}
