/*
 * Builds JNI field getter graphs. When string inlining is on, a non-static object-field getter
 * returns the receiver's own handle if the receiver is a String, instead of reading a field from
 * it. JniFeature registers Factory, so JNI field accessors are created as this class. Setters,
 * static or primitive fields, a non-hosted meta access, or the option being off all use the
 * superclass graph. The built graph unboxes the receiver handle, branches on instanceof String,
 * and joins both results in a phi.
 */
package com.oracle.svm.enterprise.jni;

import com.oracle.svm.enterprise.core.DebugOptions;
import com.oracle.svm.hosted.meta.HostedMetaAccess;
import com.oracle.svm.jni.hosted.JNIFieldAccessorMethod;
import com.oracle.svm.jni.hosted.JNIGraphKit;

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
import jdk.graal.compiler.nodes.InvokeWithExceptionNode;
import jdk.graal.compiler.nodes.LogicNode;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.ValuePhiNode;
import jdk.graal.compiler.nodes.extended.BranchProbabilityNode;
import jdk.graal.compiler.nodes.extended.RawLoadNode;
import jdk.graal.compiler.nodes.java.InstanceOfNode;
import org.graalvm.word.LocationIdentity;

public class StringFieldAccessorMethod extends JNIFieldAccessorMethod {
    /**
     * Registered by JniFeature as the JNIFieldAccessorMethod.Factory singleton. It passes every
     * argument unchanged to the constructor below.
     */
    public static class Factory extends JNIFieldAccessorMethod.Factory {
        @Override
        public JNIFieldAccessorMethod create(JavaKind fieldKind, boolean isStatic, boolean isSetter, ResolvedJavaType holderClass, ConstantPool constantPool, MetaAccessProvider metaAccess) {
            return new StringFieldAccessorMethod(fieldKind, isStatic, isSetter, holderClass, constantPool, metaAccess);
        }
    }

    protected StringFieldAccessorMethod(JavaKind fieldKind, boolean isStatic, boolean isSetter, ResolvedJavaType holderClass, ConstantPool constantPool, MetaAccessProvider metaAccess) {
        super(fieldKind, isStatic, isSetter, holderClass, constantPool, metaAccess);
    }

    @Override
    protected ValueNode buildGraphBody(JNIGraphKit kit, List<ValueNode> args, FrameStateBuilder frameState, MetaAccessProvider metaAccess) {
        // The order of checks is cheap flags first. Any one failing condition sends the request to
        // the generic superclass body.
        if (!isStatic && fieldKind.isObject() && !isSetter && metaAccess instanceof HostedMetaAccess && DebugOptions.useStringInlining()) {
            // Argument 1 is used as the object's handle and argument 2 as the field ID. The handle
            // is unboxed once and the raw object is reused in both the type test and the field
            // load.
            ValueNode javaHandleParameter = args.get(1);
            InvokeWithExceptionNode receiverObject = kit.unboxHandle(javaHandleParameter);
            LogicNode receiverIsStringLogicNode = kit.unique(
                    InstanceOfNode.create(TypeReference.create(kit.getAssumptions(), metaAccess.lookupJavaType(String.class)), receiverObject));
            // The String branch is marked unlikely, so the ordinary field-read path gets the
            // higher probability.
            kit.startIf(receiverIsStringLogicNode, BranchProbabilityNode.NOT_LIKELY_PROFILE);
            kit.thenPart();
            // A String receiver yields its own handle unchanged. No field is read and no new local
            // handle is created on this path.
            ValueNode normalPathResult = javaHandleParameter;
            kit.elsePart();
            InvokeWithExceptionNode offset = kit.getFieldOffsetFromId(args.get(2));
            // For other receivers, the field ID is turned into an offset and the object field at
            // that offset is loaded raw. The loaded value is boxed into a new local handle,
            // because this path's result is a handle just like the String path's result.
            InvokeWithExceptionNode normalPathHandle = kit.boxObjectInLocalHandle(kit.append(new RawLoadNode(receiverObject, offset, fieldKind, LocationIdentity.ANY_LOCATION)));
            AbstractMergeNode merge = kit.endIf();
            // The merge after the if needs a frame state at the current bci so the graph stays
            // valid past it.
            merge.setStateAfter(frameState.create(kit.bci(), merge));
            Stamp resultStamp = StampFactory.forKind(JavaKind.Object);
            // The input order must match the merge ends: the then (String) value first, the loaded
            // handle second.
            return kit.unique(new ValuePhiNode(resultStamp, merge, normalPathResult, normalPathHandle));
        } else {
            return super.buildGraphBody(kit, args, frameState, metaAccess);
        }
    }
}
