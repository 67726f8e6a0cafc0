/*
 * Guards JNI constructor call wrappers when String inlining is enabled at build time and the
 * call's parameter types match a declared String constructor. The nested factory creates wrappers
 * of this subclass and rejects String constructors as calls on an existing object under inlining.
 * createConstructorCall first checks the build-time setting and hasMatchingStringConstructor. Only
 * when both hold does it insert a runtime branch that calls VMError.unimplemented and unwinds. In
 * every case it then emits the superclass's normal constructor call.
 */
package com.oracle.svm.enterprise.hosted.jni;

import com.oracle.graal.pointsto.infrastructure.ResolvedSignature;
import com.oracle.graal.pointsto.meta.AnalysisMethod;
import com.oracle.graal.pointsto.meta.AnalysisType;
import com.oracle.svm.core.util.VMError;
import com.oracle.svm.enterprise.core.EnterpriseCoreOptions;
import com.oracle.svm.enterprise.core.hybrid.HybridSingleton;
import com.oracle.svm.hosted.jni.JNIGraphKit;
import com.oracle.svm.hosted.jni.JNIJavaCallWrapperMethod;
import com.oracle.svm.util.ReflectionUtil;

import java.lang.reflect.Method;

import jdk.graal.compiler.nodes.CallTargetNode.InvokeKind;
import jdk.graal.compiler.nodes.ConstantNode;
import jdk.graal.compiler.nodes.InvokeWithExceptionNode;
import jdk.graal.compiler.nodes.LogicNode;
import jdk.graal.compiler.nodes.NodeView;
import jdk.graal.compiler.nodes.ProfileData.BranchProbabilityData;
import jdk.graal.compiler.nodes.UnwindNode;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.calc.IntegerEqualsNode;
import jdk.graal.compiler.nodes.calc.ObjectEqualsNode;
import jdk.graal.compiler.word.WordTypes;
import jdk.vm.ci.meta.JavaKind;
import jdk.vm.ci.meta.MetaAccessProvider;
import jdk.vm.ci.meta.ResolvedJavaMethod;
import jdk.vm.ci.meta.ResolvedJavaType;

public class StringInliningCallWrapperMethod extends JNIJavaCallWrapperMethod {

    public static class CallWrapperFactory extends JNIJavaCallWrapperMethod.Factory {
        @Override
        public JNIJavaCallWrapperMethod create(ResolvedSignature<ResolvedJavaType> signature, MetaAccessProvider aMetaAccess, WordTypes wordTypes) {
            return new StringInliningCallWrapperMethod(signature, aMetaAccess, wordTypes);
        }

        @Override
        public boolean canInvokeConstructorOnObject(ResolvedJavaMethod method, MetaAccessProvider aMetaAccess) {
            // False only when String inlining is on and the constructor is declared by String;
            // with inlining off, every constructor may be invoked on an object.
            return !HybridSingleton.useStringInlining() || !method.getDeclaringClass().equals(aMetaAccess.lookupJavaType(String.class));
        }
    }

    /**
     * Resolved once by reflection; createConstructorCall turns it into the static invoke target of
     * the failing branch.
     */
    private static final Method unimplementedMethod = ReflectionUtil.lookupMethod(VMError.class, "unimplemented", String.class);

    protected StringInliningCallWrapperMethod(ResolvedSignature<ResolvedJavaType> signature, MetaAccessProvider aMetaAccess, WordTypes wordTypes) {
        super(signature, aMetaAccess, wordTypes);
    }

    @Override
    protected ValueNode createConstructorCall(JNIGraphKit kit, ResolvedSignature<AnalysisType> signature,
                    ValueNode constructor, ValueNode thisArg, ValueNode parameterPtr, ValueNode[] args) {
        // Build-time gate: with inlining off or no String constructor of this parameter list, the
        // wrapper graph is exactly the superclass's.
        if (!HybridSingleton.useStringInlining() || !hasMatchingStringConstructor(kit, signature)) {
            return super.createConstructorCall(kit, signature, constructor, thisArg, parameterPtr, args);
        }

        // The first flag of LogicNode.and negates the integer test, so the branch is taken when
        // the invoke of useStringInlining() returns nonzero at run time and thisArg is the
        // constant hub of String.
        LogicNode cond = LogicNode.and((LogicNode) kit.unique(IntegerEqualsNode.create(
                         kit.createInvokeWithExceptionAndUnwind(HybridSingleton.class, "useStringInlining", InvokeKind.Static),
                         kit.createInt(0), NodeView.DEFAULT)),
                        true,
                        (LogicNode) kit.unique(ObjectEqualsNode.create(thisArg,
                                        kit.createConstant(kit.getConstantReflection().asObjectHub(kit.getMetaAccess().lookupJavaType(String.class)),
                                                        JavaKind.Object),
                                        kit.getConstantReflection(), NodeView.DEFAULT)),
                        false,
                        BranchProbabilityData.unknown());

        kit.startIf(cond, BranchProbabilityData.unknown());
        kit.thenPart();
        // The option name is taken from the option object itself, so the hint names whatever the
        // option is currently called.
        String errorMsg = "String constructors cannot be invoked like methods on existing String object if String inlining is enabled. " +
                        "If this functionality is needed, " +
                        "then it is necessary to disable String inlining by passing -H:-" + EnterpriseCoreOptions.IsolateAndStringOptions.UseStringInlining.getName() +
                        " at image build-time.";
        ConstantNode str = ConstantNode.forConstant(kit.getSnippetReflection().forObject(errorMsg), kit.getMetaAccess(), kit.getGraph());
        InvokeWithExceptionNode unimplemented = kit.createInvokeWithExceptionAndUnwind(kit.getMetaAccess().lookupJavaMethod(unimplementedMethod), InvokeKind.Static,
                        kit.getFrameState(),
                        kit.bci(), str);
        // Ends the then-branch by unwinding instead of falling through, so the failing path never
        // reaches the constructor call emitted after endIf.
        kit.append(new UnwindNode(unimplemented));
        kit.endIf();

        return super.createConstructorCall(kit, signature, constructor, thisArg, parameterPtr, args);
    }

    /**
     * True when some declared String constructor has the signature's parameter count (receiver
     * excluded) and equal types position by position. Example: for a signature (A, B), a
     * constructor (A, C) breaks at i = 1, while a constructor (A, B) reaches i = 1 = count - 1 and
     * returns true.
     */
    private static boolean hasMatchingStringConstructor(JNIGraphKit kit, ResolvedSignature<AnalysisType> signature) {
        int signatureParameterCount = signature.getParameterCount(false);
        AnalysisType stringType = kit.getMetaAccess().lookupJavaType(String.class);
        for (AnalysisMethod stringMethod : stringType.getDeclaredConstructors(false)) {
            ResolvedSignature<AnalysisType> stringMethodSignature = stringMethod.getSignature();
            int stringMethodParameterCount = stringMethodSignature.getParameterCount(false);
            if (stringMethodParameterCount != signatureParameterCount) {
                continue;
            }

            // A zero-parameter constructor never enters this loop, so a no-argument signature
            // is reported as a match here.
            if (stringMethodParameterCount == 0) {
                return true;
            }
            // Breaks on the first mismatch; reaching the last index without one means every type
            // matched.
            for (int i = 0; i < stringMethodParameterCount; ++i) {
                if (!stringMethodSignature.getParameterType(i).equals(signature.getParameterType(i))) {
                    break;
                }
                if (i == stringMethodParameterCount - 1) {
                    return true;
                }
            }
        }
        return false;
    }
}
