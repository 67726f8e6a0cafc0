// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.nodes.cfg;

import jdk.graal.compiler.graph.Node;
import jdk.graal.compiler.nodes.AbstractBeginNode;

import java.util.ArrayList;
import java.util.List;

import jdk.graal.compiler.nodes.FixedNode;

/** A basic block of a graph's control flow: its fixed nodes in order. */
public class HIRBlock {
    private final List<FixedNode> nodes = new ArrayList<>();

    public Iterable<FixedNode> getNodes() {
        return nodes;
    }

    /**
     * Always 0 here, while Graal gives each block its own id.
     */
    public int getId() {
        return 0;
    }

    protected jdk.graal.compiler.nodes.FixedNode endNode;

    public jdk.graal.compiler.nodes.FixedNode getEndNode() {
        return endNode;
    }

    public int getSuccessorCount() {
        return 0;
    }

    public HIRBlock getSuccessorAt(int arg0) {
        return null;
    }

    public AbstractBeginNode getBeginNode() {
        return null;
    }

    private double relativeFrequency = 1.0;

    /** How often the block runs for each run of the graph. */
    public double getRelativeFrequency() {
        return relativeFrequency;
    }

    public int getLoopDepth() {
        return 0;
    }

    public int getDominatorDepth() {
        return 0;
    }

    /**
     * Always false here, though Graal's blocks dominate themselves.
     */
    public boolean dominates(HIRBlock arg0) {
        return false;
    }

    public boolean isLoopEnd() {
        return false;
    }

    public int getPredecessorCount() {
        return 0;
    }

    public HIRBlock getPredecessorAt(int arg0) {
        return null;
    }

    public HIRBlock getFirstPredecessor() {
        return null;
    }

    protected jdk.graal.compiler.core.common.cfg.CFGLoop<HIRBlock> loop;

    /** The innermost loop the block is in, or null. */
    public jdk.graal.compiler.core.common.cfg.CFGLoop<HIRBlock> getLoop() {
        return loop;
    }

    public boolean isLoopHeader() {
        return false;
    }

    public HIRBlock getFirstSuccessor() {
        return getSuccessorAt(0);
    }

    public String toString(jdk.graal.compiler.nodeinfo.Verbosity verbosity) {
        return "B" + getId();
    }

    protected HIRBlock dominator;

    /** The block that immediately dominates this one; null for the start block. */
    public HIRBlock getDominator() {
        return dominator;
    }
}
