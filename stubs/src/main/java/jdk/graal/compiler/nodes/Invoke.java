// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.nodes;

public class Invoke {

    public Object getTargetMethod() {
        return null;
    }

    public Object predecessor() {
        return null;
    }

    public Object getReceiver() {
        return null;
    }

    public Object asFixedNode() {
        return null;
    }

    public Object bci() {
        return null;
    }

    public Object stateDuring() {
        return null;
    }

    public CallTargetNode callTarget() {
        return null;
    }

    public Object asNode() {
        return null;
    }
    public Object stateAfter() { return null; }
}
