/*
 * Generates JNI call-wrapper graphs that, when String inlining is enabled at build time, put a
 * runtime guard in front of constructor calls whose signature fits a String constructor.
 * createConstructorCall first asks hasMatchingConstructor whether the declared JNI parameter types
 * equal those of some String constructor. Only then does it emit an If that calls
 * VMError.unimplemented with an explanatory message and unwinds when the runtime flag is set and
 * the callee is the String hub. The normal constructor call from the superclass follows on the
 * remaining path. The nested factory creates these wrappers and forbids constructor-on-object
 * calls of String constructors while inlining is on.
 */
package com.oracle.svm.enterprise.hosted.jni;

import com.oracle.svm.core.meta.SubstrateObjectConstant;
import com.oracle.svm.core.util.VMError;
import com.oracle.svm.enterprise.core.EnterpriseOptions;
import com.oracle.svm.enterprise.core.hybrid.HybridState;
import com.oracle.svm.hosted.code.SimpleSignature;
import com.oracle.svm.hosted.jni.JNIGraphKit;
import com.oracle.svm.hosted.jni.JNIJavaCallWrapperMethod;
import com.oracle.svm.util.ReflectionUtil;

import java.lang.reflect.Method;

import jdk.vm.ci.meta.JavaKind;
import jdk.vm.ci.meta.MetaAccessProvider;
import jdk.vm.ci.meta.ResolvedJavaMethod;
import jdk.vm.ci.meta.Signature;

import jdk.graal.compiler.nodes.CallTargetNode;
import jdk.graal.compiler.nodes.ConstantNode;
import jdk.graal.compiler.nodes.InvokeWithExceptionNode;
import jdk.graal.compiler.nodes.LogicNode;
import jdk.graal.compiler.nodes.NodeView;
import jdk.graal.compiler.nodes.ProfileData;
import jdk.graal.compiler.nodes.UnwindNode;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.calc.IntegerEqualsNode;
import jdk.graal.compiler.nodes.calc.ObjectEqualsNode;
import jdk.graal.compiler.word.WordTypes;

/**
 * This class overrides {@link JNIJavaCallWrapperMethod#createConstructorCall(JNIGraphKit, Signature, ValueNode, ValueNode, ValueNode, ValueNode[])}
 * to fail when a String constructor is invoked like a method on an existing String object while String inlining is enabled.
 */
public class StringConstructorCallWrapper extends JNIJavaCallWrapperMethod {

    public static class CallWrapperFactory extends Factory {

        @Override
        public JNIJavaCallWrapperMethod create(SimpleSignature signature, MetaAccessProvider metaAccessProvider, WordTypes wordTypes) {
            return new StringConstructorCallWrapper(signature, metaAccessProvider, wordTypes);
        }

        /*
         * If String inlining is enabled, String constructors cannot be invoked on an existing object.
         */
        @Override
        public boolean canInvokeConstructorOnObject(ResolvedJavaMethod method, MetaAccessProvider metaAccess) {
            // Example: with inlining off this is true for every method; with it on, it is false
            // only for methods whose declaring class is String.
            return !HybridState.useStringInlining() || !method.getDeclaringClass().equals(metaAccess.lookupJavaType(String.class));
        }
    }

    /**
     * Looked up once, reflectively, when the class initializes; it becomes the static target of
     * the invoke in the guard's failing branch.
     */
    private static final Method unimplementedMethod = ReflectionUtil.lookupMethod(VMError.class, "unimplemented", String.class);

    protected StringConstructorCallWrapper(SimpleSignature signature, MetaAccessProvider metaAccessProvider, WordTypes wordTypes) {
        super(signature, metaAccessProvider, wordTypes);
    }

    /* Override createConstructorCall to guard String constructor calls in JNIJavaCallWrapper */

    @Override
    protected ValueNode createConstructorCall(JNIGraphKit kit, Signature declared, ValueNode newInstance, ValueNode callee,
            ValueNode constructor, ValueNode[] args) {
        // Both tests run at build time: with inlining off, or with no String constructor of this
        // parameter list, no guard is emitted at all.
        if (HybridState.useStringInlining() && hasMatchingConstructor(kit, declared)) {
            // Emits a runtime call of useStringInlining and compares its int result with 0, so the
            // generated wrapper also rechecks the flag when it executes.
            LogicNode useStringInliningCmp = kit.unique(IntegerEqualsNode.create(
                    kit.createInvokeWithExceptionAndUnwind(HybridState.class, "useStringInlining", CallTargetNode.InvokeKind.Static), kit.createInt(0), NodeView.DEFAULT));
            LogicNode calleeIsString = kit.unique(ObjectEqualsNode.create(callee, kit.createConstant(
                    kit.getConstantReflection().asObjectHub(kit.getMetaAccess().lookupJavaType(String.class)), JavaKind.Object), kit.getConstantReflection(), NodeView.DEFAULT));
            // The negation flags make this (flag != 0) && calleeIsString: the first operand is
            // inverted, the second is used as is.
            LogicNode condition = LogicNode.and(
                    useStringInliningCmp, true,
                    calleeIsString, false,
                    ProfileData.BranchProbabilityData.unknown());

            kit.startIf(condition, ProfileData.BranchProbabilityData.unknown());
            kit.thenPart();
            // The message embeds the option name from EnterpriseOptions, so the suggested -H:-
            // flag follows that option's name.
            ConstantNode message = ConstantNode.forConstant(SubstrateObjectConstant.forObject("String constructors cannot be invoked like methods on existing String object if String inlining is enabled. If this functionality is needed, then it is necessary to disable String inlining by passing -H:-" + EnterpriseOptions.ExperimentalOptions.UseStringInlining.getName() + " at image build-time."), kit.getMetaAccess(), kit.getGraph());
            InvokeWithExceptionNode createInvoke = kit.createInvokeWithExceptionAndUnwind(kit.getMetaAccess().lookupJavaMethod(unimplementedMethod), CallTargetNode.InvokeKind.Static, kit.getFrameState(), kit.bci(), message);
            // The unwind ends the failing branch by propagating the exception from the invoke, so
            // control never reaches the constructor call on that path.
            kit.append(new UnwindNode(createInvoke));
            kit.endIf();
            // Emitted after endIf, so only the branch that did not fail reaches the normal
            // constructor call.
            return super.createConstructorCall(kit, declared, newInstance, callee, constructor, args);
        } else {
            return super.createConstructorCall(kit, declared, newInstance, callee, constructor, args);
        }
    }

    /**
     * Returns true at the first String constructor whose parameter count and every parameter type,
     * compared in order, equal those of the declared signature; counts exclude the receiver.
     * Example: a declared (int, int) matches only a constructor with exactly two int parameters in
     * that order.
     */
    private static boolean hasMatchingConstructor(JNIGraphKit kit, Signature declared) {
        int declaredArgCount = declared.getParameterCount(false);
        ResolvedJavaMethod[] stringConstructors = kit.getMetaAccess().lookupJavaType(String.class).getDeclaredConstructors();
        for (ResolvedJavaMethod constructor : stringConstructors) {
            Signature constructorSignature = constructor.getSignature();
            int constructorArgCount = constructorSignature.getParameterCount(false);
            // A constructor with no parameters matches a signature with none, though the inner
            // loop runs zero times.
            if (constructorArgCount == declaredArgCount) {
                if (declaredArgCount == 0) {
                    return true;
                }
                for (int i = 0; i < declaredArgCount; i++) {
                    if (!constructorSignature.getParameterType(i, null).equals(declared.getParameterType(i, null))) {
                        // A mismatch abandons this constructor; the outer loop moves on to the
                        // next one.
                        break;
                    }
                    // Reaching the last index means every earlier position matched as well.
                    if (i == declaredArgCount - 1) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
