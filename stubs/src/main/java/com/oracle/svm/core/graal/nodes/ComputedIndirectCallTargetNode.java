// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.graal.nodes;

import jdk.graal.compiler.core.common.type.StampPair;
import jdk.graal.compiler.graph.NodeClass;
import jdk.graal.compiler.nodeinfo.NodeInfo;
import jdk.graal.compiler.nodes.CallTargetNode;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.vm.ci.meta.JavaConstant;
import jdk.vm.ci.meta.JavaType;
import jdk.vm.ci.meta.ResolvedJavaField;
import jdk.vm.ci.meta.ResolvedJavaMethod;

/**
 * An indirect call whose address is computed from a base object by a chain of steps: each step
 * loads a field of what the step before gave.
 */
@NodeInfo
public final class ComputedIndirectCallTargetNode extends CallTargetNode {
    public static final NodeClass<ComputedIndirectCallTargetNode> TYPE = NodeClass.create(ComputedIndirectCallTargetNode.class);

    private final ValueNode addressBase;
    private final Computation[] addressComputation;
    private final JavaType[] signature;
    private final ResolvedJavaMethod targetMethod;

    public ComputedIndirectCallTargetNode(ValueNode addressBase, Computation[] addressComputation, ValueNode[] arguments, StampPair returnStamp, JavaType[] signature,
                    ResolvedJavaMethod targetMethod) {
        super(TYPE, returnStamp.getTrustedStamp());
        this.addressBase = addressBase;
        this.addressComputation = addressComputation;
        this.signature = signature;
        this.targetMethod = targetMethod;
        for (ValueNode argument : arguments) {
            this.arguments.add(argument);
        }
    }

    /** One step of the address computation. */
    public abstract static class Computation {
    }

    /** Loads the field of the value so far. */
    public static final class FieldLoad extends Computation {
        private final ResolvedJavaField field;

        public FieldLoad(ResolvedJavaField field) {
            this.field = field;
        }
    }

    /** When the value so far is zero, loads the field of the given object instead. */
    public static final class FieldLoadIfZero extends Computation {
        private final JavaConstant object;
        private final ResolvedJavaField field;

        public FieldLoadIfZero(JavaConstant object, ResolvedJavaField field) {
            this.object = object;
            this.field = field;
        }
    }
}
