// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.nodes;

import java.util.List;

import jdk.graal.compiler.graph.NodeClass;
import jdk.vm.ci.meta.Assumptions;
import jdk.vm.ci.meta.ResolvedJavaMethod;

/** A graph in its compact form: the encoding bytes, the objects and node classes they index. */
public class EncodedGraph {
    private final byte[] encoding;
    private final int startOffset;
    private final Object[] objects;
    private final NodeClass<?>[] nodeClasses;
    private final Assumptions assumptions;
    private final List<ResolvedJavaMethod> inlinedMethods;
    private final boolean hasUnsafeAccess;
    private final boolean trackNodeSourcePosition;

    public EncodedGraph(byte[] encoding, int startOffset, Object[] objects, NodeClass<?>[] nodeClasses, Assumptions assumptions, List<ResolvedJavaMethod> inlinedMethods,
                    boolean hasUnsafeAccess, boolean trackNodeSourcePosition) {
        this.encoding = encoding;
        this.startOffset = startOffset;
        this.objects = objects;
        this.nodeClasses = nodeClasses;
        this.assumptions = assumptions;
        this.inlinedMethods = inlinedMethods;
        this.hasUnsafeAccess = hasUnsafeAccess;
        this.trackNodeSourcePosition = trackNodeSourcePosition;
    }

    public Object[] getObjects() {
        return objects;
    }

    public boolean trackNodeSourcePosition() {
        return trackNodeSourcePosition;
    }

    public boolean hasUnsafeAccess() {
        return hasUnsafeAccess;
    }

    public List<ResolvedJavaMethod> getInlinedMethods() {
        return inlinedMethods;
    }

    public Assumptions getAssumptions() {
        return assumptions;
    }

    public NodeClass<?>[] getNodeClasses() {
        return nodeClasses;
    }

    public int getStartOffset() {
        return startOffset;
    }

    public byte[] getEncoding() {
        return encoding;
    }

    /** The methods inlined into the graph are recorded when the graph names them. */
    public boolean isRecordingInlinedMethods() {
        return inlinedMethods != null;
    }
}
