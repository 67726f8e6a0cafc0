// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted.jni;

import com.oracle.graal.pointsto.infrastructure.ResolvedSignature;
import com.oracle.graal.pointsto.meta.AnalysisType;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.word.WordTypes;
import jdk.vm.ci.meta.MetaAccessProvider;
import jdk.vm.ci.meta.ResolvedJavaMethod;
import jdk.vm.ci.meta.ResolvedJavaType;

public class JNIJavaCallWrapperMethod {
    public static class Factory {

        /**
         * Returns null here, and canInvokeConstructorOnObject always gives false; the builder's
         * factory makes the wrapper and checks the constructor.
         */
        public JNIJavaCallWrapperMethod create(ResolvedSignature<ResolvedJavaType> targetSignature, MetaAccessProvider originalMetaAccess, WordTypes wordTypes) {
            return null;
        }

        public boolean canInvokeConstructorOnObject(ResolvedJavaMethod constructor, MetaAccessProvider originalMetaAccess) {
            return false;
        }
    }

    protected ValueNode createConstructorCall(JNIGraphKit kit, ResolvedSignature<AnalysisType> invokeSignature, ValueNode methodId, ValueNode declaringClass, ValueNode receiverOrClass, ValueNode[] args) {
        return null;
    }

    public JNIJavaCallWrapperMethod(ResolvedSignature<ResolvedJavaType> arg0, MetaAccessProvider arg1, WordTypes arg2) { }
}
