// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.graph;

import jdk.vm.ci.meta.ResolvedJavaMethod;

/** The bytecode position a node comes from, with the positions of the callers it was inlined into. */
public class NodeSourcePosition {
    private final NodeSourcePosition caller;
    private final ResolvedJavaMethod method;
    private final int bci;

    public NodeSourcePosition(NodeSourcePosition caller, ResolvedJavaMethod method, int bci) {
        this.caller = caller;
        this.method = method;
        this.bci = bci;
    }

    public NodeSourcePosition getCaller() {
        return caller;
    }

    public ResolvedJavaMethod getMethod() {
        return method;
    }

    public int getBCI() {
        return bci;
    }

    public Object getMarker() {
        return null;
    }

    public Object getSourceLanguage() {
        return null;
    }
}
