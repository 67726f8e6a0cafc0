/*
 * Builds the body of JNI object-field getters for instance fields so that, with String inlining
 * enabled, the field load happens only on a guarded path. Static fields, setters, non-object
 * fields and builds with inlining off get the superclass graph unchanged. Otherwise the graph
 * checks the runtime flag and the receiver's type, performs a raw load and returns a new local
 * handle on one path, and returns the receiver handle itself on the other, joined by a phi.
 */
package com.oracle.svm.enterprise.hosted.jni;

import com.oracle.svm.enterprise.core.hybrid.HybridSingleton;
import com.oracle.svm.hosted.jni.JNIFieldAccessorMethod;
import com.oracle.svm.hosted.jni.JNIGraphKit;

import java.util.List;

import jdk.vm.ci.meta.ConstantPool;
import jdk.vm.ci.meta.JavaKind;
import jdk.vm.ci.meta.MetaAccessProvider;
import jdk.vm.ci.meta.ResolvedJavaType;

import jdk.graal.compiler.core.common.type.Stamp;
import jdk.graal.compiler.core.common.type.StampFactory;
import jdk.graal.compiler.core.common.type.TypeReference;
import jdk.graal.compiler.java.FrameStateBuilder;
import jdk.graal.compiler.nodes.AbstractMergeNode;
import jdk.graal.compiler.nodes.CallTargetNode;
import jdk.graal.compiler.nodes.LogicNode;
import jdk.graal.compiler.nodes.NodeView;
import jdk.graal.compiler.nodes.ProfileData;
import jdk.graal.compiler.nodes.ShortCircuitOrNode;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.ValuePhiNode;
import jdk.graal.compiler.nodes.calc.IntegerEqualsNode;
import jdk.graal.compiler.nodes.extended.BranchProbabilityNode;
import jdk.graal.compiler.nodes.extended.RawLoadNode;
import jdk.graal.compiler.nodes.java.InstanceOfNode;
import org.graalvm.word.LocationIdentity;

/**
 * This class overrides {@link JNIFieldAccessorMethod#buildGraphBody(JNIGraphKit, List, FrameStateBuilder, MetaAccessProvider)}
 * to emit a node graph that accounts for String receivers when String inlining is enabled.
 */
public class StringInliningFieldAccessor extends JNIFieldAccessorMethod {

    public static class FieldAccessorFactory extends Factory {

        @Override
        public JNIFieldAccessorMethod create(JavaKind kind, boolean isStatic, boolean isSetter, ResolvedJavaType field, ConstantPool constantPool, MetaAccessProvider metaAccess) {
            return new StringInliningFieldAccessor(kind, isStatic, isSetter, field, constantPool, metaAccess);
        }
    }

    protected StringInliningFieldAccessor(JavaKind kind, boolean isStatic, boolean isSetter, ResolvedJavaType field, ConstantPool constantPool, MetaAccessProvider metaAccess) {
        super(kind, isStatic, isSetter, field, constantPool, metaAccess);
    }

    @Override
    protected ValueNode buildGraphBody(JNIGraphKit kit, List<ValueNode> args, FrameStateBuilder state, MetaAccessProvider metaAccess) {
        // Any one of these four tests sends generation back to the superclass, so the guarded
        // graph exists only for non-static object getters with inlining on at build time.
        if (isStatic || !fieldKind.isObject() || isSetter || !HybridSingleton.useStringInlining()) {
            return super.buildGraphBody(kit, args, state, metaAccess);
        }

        /* if (!HybridSingleton.useStringInlining() || receiver instanceof String) then load the field directly */
        LogicNode useStringInliningCmp = kit.unique(IntegerEqualsNode.create(
                kit.createInvokeWithExceptionAndUnwind(HybridSingleton.class, "useStringInlining", CallTargetNode.InvokeKind.Static), kit.createInt(0), NodeView.DEFAULT));
        // Index 1 is the receiver handle and index 2 the field ID; the handle is kept boxed for
        // the phi and unboxed for the type test and the load.
        ValueNode receiver = args.get(1);
        ValueNode unboxedReceiver = kit.unboxHandle(receiver);
        LogicNode receiverIsString = kit.unique(InstanceOfNode.create(
                TypeReference.create(kit.getAssumptions(), metaAccess.lookupJavaType(String.class)), unboxedReceiver));
        // The second operand is negated, so the then-branch runs when the runtime flag is 0 or the
        // unboxed receiver is not a String; LIKELY_PROFILE marks that branch as the common one.
        LogicNode condition = kit.unique(ShortCircuitOrNode.create(useStringInliningCmp, false, receiverIsString, true, ProfileData.BranchProbabilityData.unknown()));
        kit.startIf(condition, BranchProbabilityNode.LIKELY_PROFILE);
        kit.thenPart();

        /* create field accessor graph with a raw load */
        ValueNode field = args.get(2);
        // The field ID from the JNI caller is turned into an offset, and the raw load reads the
        // object slot there with ANY_LOCATION as its memory identity.
        ValueNode fieldOffset = kit.getFieldOffsetFromId(field);
        ValueNode load = kit.append(new RawLoadNode(unboxedReceiver, fieldOffset, fieldKind, LocationIdentity.ANY_LOCATION));
        ValueNode accessorResult = kit.boxObjectInLocalHandle(load);

        // The else-branch is left empty; endIf joins it with the then-branch, and the merge, being
        // a state split, gets a frame state at the current bci.
        kit.elsePart();
        AbstractMergeNode merge = kit.endIf();
        merge.setStateAfter(state.create(kit.bci(), merge));

        /* create phi node to handle both control flows at the return */
        Stamp stamp = StampFactory.forKind(JavaKind.Long);
        // Phi inputs follow the merge's predecessor order: the new handle from the load path, then
        // the untouched receiver handle from the else path. Both are handle words, hence the long
        // stamp.
        return kit.unique(new ValuePhiNode(stamp, merge, new ValueNode[]{accessorResult, receiver}));
    }
}
