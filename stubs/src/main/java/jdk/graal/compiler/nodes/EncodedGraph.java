// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.nodes;

public class EncodedGraph {

    public Object[] getObjects() {
        return null;
    }

    public Object trackNodeSourcePosition() {
        return null;
    }

    public Object hasUnsafeAccess() {
        return null;
    }

    public Object getInlinedMethods() {
        return null;
    }

    public Object getAssumptions() {
        return null;
    }

    public Object getNodeClasses() {
        return null;
    }

    public Object getStartOffset() {
        return null;
    }

    public Object getEncoding() {
        return null;
    }

    public Object isRecordingInlinedMethods() {
        return null;
    }
}
