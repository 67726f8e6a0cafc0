// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.nodes.loop;

public class LoopsData {

    public void detectCountedLoops() {
    }

    public Iterable<Loop> countedLoops() {
        return null;
    }

    public jdk.graal.compiler.nodes.StructuredGraph getCFG() {
        return null;
    }
}
