// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted.jni;

import java.util.List;
import jdk.graal.compiler.java.FrameStateBuilder;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.vm.ci.meta.ConstantPool;
import jdk.vm.ci.meta.JavaKind;
import jdk.vm.ci.meta.MetaAccessProvider;
import jdk.vm.ci.meta.ResolvedJavaType;

public class JNIFieldAccessorMethod {
    public static class Factory {
        /**
         * Returns null in this stub, unlike the builder's factory, which makes the accessor
         * method.
         */
        public JNIFieldAccessorMethod create(JavaKind kind,  boolean isStatic,  boolean isSetter,  ResolvedJavaType field,  ConstantPool constantPool,  MetaAccessProvider metaAccess) { return null; }
    }
    protected final JavaKind fieldKind;
    protected final boolean isStatic;
    protected final boolean isSetter;

    public JNIFieldAccessorMethod(JavaKind fieldKind, boolean isStatic, boolean isSetter, ResolvedJavaType arg3, ConstantPool arg4, MetaAccessProvider arg5) {
        this.fieldKind = fieldKind;
        this.isStatic = isStatic;
        this.isSetter = isSetter;
    }
    protected ValueNode buildGraphBody(JNIGraphKit kit,  List<ValueNode> args,  FrameStateBuilder state,  MetaAccessProvider metaAccess) { return null; }
}
