/*
 * Builds JNI call wrapper graphs that differ from the base wrapper only when String inlining is
 * enabled. The nested Factory, registered by EnterpriseJNIFeature, creates these wrappers and
 * reports which constructors may be invoked on an existing object. When a wrapper's parameter
 * types match a String constructor, it emits a run-time test. If the test finds String inlining in
 * use and the declaring class is String, the wrapper calls VMError.unimplemented with an
 * explanatory message and unwinds. Otherwise it continues to the normal constructor call.
 */
package com.oracle.svm.enterprise.hosted.jni;

import com.oracle.graal.pointsto.infrastructure.ResolvedSignature;
import com.oracle.graal.pointsto.meta.AnalysisMethod;
import com.oracle.graal.pointsto.meta.AnalysisType;
import com.oracle.svm.enterprise.core.SubstrateEnterpriseOptions;
import com.oracle.svm.enterprise.core.hybrid.StringInliningSupport;
import com.oracle.svm.hosted.jni.JNIGraphKit;
import com.oracle.svm.hosted.jni.JNIJavaCallWrapperMethod;
import com.oracle.svm.shared.singletons.traits.BuiltinTraits;
import com.oracle.svm.shared.singletons.traits.SingletonTraits;
import com.oracle.svm.shared.util.ReflectionUtil;
import com.oracle.svm.shared.util.VMError;

import java.lang.reflect.Method;

import jdk.graal.compiler.nodes.CallTargetNode;
import jdk.graal.compiler.nodes.ConstantNode;
import jdk.graal.compiler.nodes.LogicNode;
import jdk.graal.compiler.nodes.NodeView;
import jdk.graal.compiler.nodes.ProfileData;
import jdk.graal.compiler.nodes.UnwindNode;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.calc.IntegerEqualsNode;
import jdk.graal.compiler.nodes.calc.ObjectEqualsNode;
import jdk.graal.compiler.word.WordTypes;
import jdk.vm.ci.meta.JavaKind;
import jdk.vm.ci.meta.MetaAccessProvider;
import jdk.vm.ci.meta.ResolvedJavaMethod;
import jdk.vm.ci.meta.ResolvedJavaType;

/**
 * Differs from {@link JNIJavaCallWrapperMethod} only for constructor calls: if String inlining is
 * enabled, a String constructor invoked on an existing String object fails at run time.
 */
public class EnterpriseJNIJavaCallWrapperMethod extends JNIJavaCallWrapperMethod {
    @SingletonTraits(access = BuiltinTraits.BuildtimeAccessOnly.class, layeredCallbacks = BuiltinTraits.NoLayeredCallbacks.class)
    public static class Factory extends JNIJavaCallWrapperMethod.Factory {
        @Override
        public JNIJavaCallWrapperMethod create(ResolvedSignature<ResolvedJavaType> targetSignature, MetaAccessProvider originalMetaAccess, WordTypes wordTypes) {
            return new EnterpriseJNIJavaCallWrapperMethod(targetSignature, originalMetaAccess, wordTypes);
        }

        /**
         * For example, with String inlining on, a String constructor gives false, while an Integer
         * constructor gives true; with inlining off, every constructor gives true.
         */
        @Override
        public boolean canInvokeConstructorOnObject(ResolvedJavaMethod constructor, MetaAccessProvider originalMetaAccess) {
            /*
             * If String inlining is enabled, a String constructor cannot be invoked on an existing
             * String object.
             */
            return !StringInliningSupport.useStringInlining() ||
                            !constructor.getDeclaringClass().equals(originalMetaAccess.lookupJavaType(String.class));
        }
    }

    /**
     * VMError.unimplemented(String) is resolved once, when the class is initialized; the graph
     * below invokes it to produce the run-time error.
     */
    private static final Method REPORT_NOT_EXECUTABLE_METHOD = ReflectionUtil.lookupMethod(VMError.class, "unimplemented", String.class);

    protected EnterpriseJNIJavaCallWrapperMethod(ResolvedSignature<ResolvedJavaType> targetSignature, MetaAccessProvider originalMetaAccess, WordTypes wordTypes) {
        super(targetSignature, originalMetaAccess, wordTypes);
    }

    @Override
    protected ValueNode createConstructorCall(JNIGraphKit kit, ResolvedSignature<AnalysisType> invokeSignature, ValueNode methodId, ValueNode declaringClass, ValueNode receiverOrClass,
                    ValueNode[] args) {
        // Do not support String constructor call if enabling StringInlining
        if (StringInliningSupport.useStringInlining() && matchesAnyStringConstructor(kit, invokeSignature)) {
            // At run time, fail if String inlining is in use and the declaring class is String.
            ValueNode invokeUseStringInlining = kit.createInvokeWithExceptionAndUnwind(StringInliningSupport.class, "useStringInlining", CallTargetNode.InvokeKind.Static);
            // The invoke result is compared with zero because the boolean comes back as an int.
            ValueNode zero = kit.createInt(0);
            LogicNode notUseStringInlining = (LogicNode) kit.unique(IntegerEqualsNode.create(invokeUseStringInlining, zero, NodeView.DEFAULT));
            // The declaring class value is compared by identity with String's hub, embedded as a
            // constant.
            ConstantNode stringHub = kit.createConstant(kit.getConstantReflection().asObjectHub(kit.getMetaAccess().lookupJavaType(String.class)), JavaKind.Object);
            LogicNode declaringIsString = (LogicNode) kit.unique(ObjectEqualsNode.create(declaringClass, stringHub, kit.getConstantReflection(), NodeView.DEFAULT));
            // The first operand is negated and the second is not, so the condition is
            // "useStringInlining() is true and declaringClass is String".
            LogicNode condition = LogicNode.and(notUseStringInlining, true, declaringIsString, false, ProfileData.BranchProbabilityData.unknown());
            kit.startIf(condition, ProfileData.BranchProbabilityData.unknown());
            kit.thenPart();
            String errorMsg = "String constructors cannot be invoked like methods on existing String object if String inlining is enabled. If this functionality is needed, then it is " +
                            "necessary to disable String inlining by passing -H:-" + SubstrateEnterpriseOptions.ConcealedOptions.UseStringInlining.getName() + " at image build-time.";
            ValueNode msgNode = ConstantNode.forConstant(kit.getSnippetReflection().forObject(errorMsg), kit.getMetaAccess(), kit.getGraph());
            // The UnwindNode throws the value this call produces, so the then-branch ends there
            // and never reaches the constructor call.
            ValueNode exceptionNode = kit.createInvokeWithExceptionAndUnwind(kit.getMetaAccess().lookupJavaMethod(REPORT_NOT_EXECUTABLE_METHOD), CallTargetNode.InvokeKind.Static, kit.getFrameState(), kit.bci(), msgNode);
            kit.append(new UnwindNode(exceptionNode));
            kit.endIf();
            // After endIf, only the path where the condition was false continues, and the base
            // constructor call is built on it.
            return super.createConstructorCall(kit, invokeSignature, methodId, declaringClass, receiverOrClass, args);

        }
        // Without String inlining, or with no matching String constructor signature, the graph is
        // exactly what the base wrapper builds.
        return super.createConstructorCall(kit, invokeSignature, methodId, declaringClass, receiverOrClass, args);
    }

    /**
     * The match is only a filter on parameter types. A constructor of another class with the same
     * parameters, such as (char[]), also matches, and the run-time hub test then decides. Every
     * no-argument constructor matches String(), so it gets the test as well. Counts use false to
     * exclude the receiver.
     */
    private static boolean matchesAnyStringConstructor(JNIGraphKit kit, ResolvedSignature<AnalysisType> invokeSignature) {
        int paramCount = invokeSignature.getParameterCount(false);
        for (AnalysisMethod ctor : kit.getMetaAccess().lookupJavaType(String.class).getDeclaredConstructors(false)) {
            ResolvedSignature<AnalysisType> signature = ctor.getSignature();
            if (signature.getParameterCount(false) == paramCount) {
                // With zero parameters the loop body never runs, so that case is reported here.
                if (paramCount == 0) {
                    return true;
                }
                for (int i = 0; i < paramCount; ++i) {
                    if (!signature.getParameterType(i).equals(invokeSignature.getParameterType(i))) {
                        // On the first differing parameter, the inner loop stops and the next
                        // String constructor is tried.
                        break;
                    }
                    // A match is reported only when the last index is reached.
                    if (i == paramCount - 1) {
                        return true;
                    }
                }
            }
        }
        // This is reached only when no String constructor has both the same count and the same
        // parameter types in order.
        return false;
    }
}
