// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.nodes;

/** A node that has the frame state after it. */
public interface StateSplit {
    FrameState stateAfter();

    void setStateAfter(FrameState x);
}
