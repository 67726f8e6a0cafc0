// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.nodes;

import jdk.vm.ci.meta.ResolvedJavaMethod;

import jdk.vm.ci.code.BytecodePosition;

public class FrameState {
    private ResolvedJavaMethod method;

    /** The method whose frame this state describes. */
    public ResolvedJavaMethod getMethod() {
        return method;
    }
    public FrameState(int arg0, Object arg1) {
    }

    public FrameState(int arg0) {
    }


    public Object duplicateWithVirtualState() {
        return null;
    }

    public static BytecodePosition toSourcePosition(Object arg0) {
        return null;
    }

    public int stackSize() {
        return 0;
    }

    public Object values() {
        return null;
    }

    public Object getStackState() {
        return null;
    }

    public void safeDelete() {
    }

    public boolean stackAt(int arg0) {
        return false;
    }
}
