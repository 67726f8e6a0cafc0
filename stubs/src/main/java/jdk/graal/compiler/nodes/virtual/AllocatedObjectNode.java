// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.nodes.virtual;

import jdk.graal.compiler.nodes.InvokeWithExceptionNode;

public class AllocatedObjectNode {

    public Object getCommit() {
        return null;
    }

    public Object getVirtualObject() {
        return null;
    }

    public boolean isAlive() {
        return false;
    }

    public boolean hasNoUsages() {
        return false;
    }

    public void safeDelete() {
    }

    public void replaceAtAllUsages(InvokeWithExceptionNode arg0, boolean arg1) {
    }
}
