// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.graph;

import java.util.Iterator;
import java.util.NoSuchElementException;

import jdk.vm.ci.code.BytecodePosition;
import jdk.vm.ci.meta.ResolvedJavaMethod;

/** The bytecode position a node comes from, with the positions of the callers it was inlined into. */
public class NodeSourcePosition extends BytecodePosition implements Iterable<NodeSourcePosition> {
    public NodeSourcePosition(Object sourceLanguage, NodeSourcePosition caller, ResolvedJavaMethod method, int bci, Object marker) {
        this(caller, method, bci);
        this.sourceLanguage = sourceLanguage;
        this.marker = marker;
    }

    private final NodeSourcePosition caller;
    private final ResolvedJavaMethod method;
    private final int bci;
    private Object sourceLanguage;
    private Object marker;

    public NodeSourcePosition(NodeSourcePosition caller, ResolvedJavaMethod method, int bci) {
        super(caller, method, bci);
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
        return marker;
    }

    public Object getSourceLanguage() {
        return sourceLanguage;
    }

    /** This position, then the positions of its callers, innermost first. */
    @Override
    public Iterator<NodeSourcePosition> iterator() {
        return new Iterator<>() {
            private NodeSourcePosition next = NodeSourcePosition.this;

            @Override
            public boolean hasNext() {
                return next != null;
            }

            @Override
            public NodeSourcePosition next() {
                if (next == null) {
                    throw new NoSuchElementException();
                }
                NodeSourcePosition current = next;
                next = current.getCaller();
                return current;
            }
        };
    }
}
