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

    public int getId() {
        return 0;
    }

    public Node getEndNode() {
        return null;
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

    public int getLoop() {
        return 0;
    }

    public boolean isLoopHeader() {
        return false;
    }
}
