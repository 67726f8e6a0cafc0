// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.nodes;

import jdk.graal.compiler.graph.NodeInputList;
import jdk.vm.ci.meta.JavaKind;
import jdk.graal.compiler.graph.NodeClass;
import java.util.List;
import jdk.vm.ci.meta.ResolvedJavaMethod;

import jdk.vm.ci.code.BytecodePosition;

public class FrameState extends VirtualState {
    public static final NodeClass<FrameState> TYPE = NodeClass.create(FrameState.class);

    /** Where the stack of the state stands relative to the instruction. */
    public enum StackState {
        BeforePop,
        AfterPop,
        Rethrow
    }

    /**
     * A copy of this state at the bci, with popKind popped from the stack and the values pushed;
     * the compiler builds the full state.
     */
    public FrameState duplicateModified(StructuredGraph graph, int newBci, StackState stackState, JavaKind popKind, JavaKind[] pushedSlotKinds, ValueNode[] pushedValues,
                    List<?> pushedVirtualObjectMappings, boolean rethrowException) {
        return graph.add(new FrameState(newBci));
    }
    private ResolvedJavaMethod method;

    /** The method whose frame this state describes. */
    public ResolvedJavaMethod getMethod() {
        return method;
    }
    public FrameState(int arg0, Object arg1) {
        super(TYPE);
        this.bci = arg0;
    }

    public FrameState(int arg0) {
        super(TYPE);
        this.bci = arg0;
    }

    /** The bytecode index the state belongs to. */
    public final int bci;

    /** The locals, then the stack, then the locks. */
    private final NodeInputList<ValueNode> values = new NodeInputList<>();
    private final NodeInputList<jdk.graal.compiler.nodes.virtual.EscapeObjectState> virtualObjectMappings = new NodeInputList<>();
    private int stackSize;
    private StackState stackState = StackState.BeforePop;

    public NodeInputList<jdk.graal.compiler.nodes.virtual.EscapeObjectState> virtualObjectMappings() {
        return virtualObjectMappings;
    }

    public int virtualObjectMappingCount() {
        return virtualObjectMappings.size();
    }

    public jdk.graal.compiler.nodes.virtual.EscapeObjectState virtualObjectMappingAt(int i) {
        return virtualObjectMappings.get(i);
    }


    /**
     * Null here; the compiler returns a copy with the virtual object mappings.
     */
    public FrameState duplicateWithVirtualState() {
        return null;
    }

    /**
     * Null here, unlike the compiler.
     */
    public static BytecodePosition toSourcePosition(Object arg0) {
        return null;
    }

    public int stackSize() {
        return stackSize;
    }

    public NodeInputList<ValueNode> values() {
        return values;
    }

    public StackState getStackState() {
        return stackState;
    }

    /**
     * Deletes nothing here, unlike the compiler.
     */
    public void safeDelete() {
    }

    /** The stack slot, counted from the bottom of the stack, which follows the locals. */
    public ValueNode stackAt(int arg0) {
        return values.get(values.size() - stackSize + arg0);
    }

    private boolean validForDeoptimization = true;

    /** Marks the state as one that deoptimization may not go back to. */
    public void invalidateForDeoptimization() {
        validForDeoptimization = false;
    }
}
