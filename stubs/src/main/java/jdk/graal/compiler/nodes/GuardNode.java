// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.nodes;

public class GuardNode {

    public void setAnchor(AbstractBeginNode arg0) {
    }

    public LogicNode getCondition() {
        return null;
    }

    public boolean isNegated() {
        return false;
    }

    public void replaceAtUsagesAndDelete(BeginNode arg0) {
    }

    public void replaceAtUsagesAndDelete(AbstractBeginNode arg0) {
    }

    public StructuredGraph graph() {
        return null;
    }

    public Object getNoDeoptSuccessorPosition() {
        return null;
    }
}
