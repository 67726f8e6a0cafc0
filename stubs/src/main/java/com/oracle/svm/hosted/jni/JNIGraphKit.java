// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted.jni;

import com.oracle.graal.pointsto.meta.HostedProviders;
import com.oracle.svm.hosted.phases.HostedGraphKit;

import jdk.graal.compiler.debug.DebugContext;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.LogicNode;
import jdk.vm.ci.meta.ResolvedJavaMethod;

public class JNIGraphKit extends HostedGraphKit {

    public JNIGraphKit(DebugContext debug, HostedProviders providers, ResolvedJavaMethod method) {
        super(debug, providers, method);
    }

    /** JNI wrappers are built during the analysis, on its meta access. */
    @Override
    public com.oracle.graal.pointsto.meta.AnalysisMetaAccess getMetaAccess() {
        return (com.oracle.graal.pointsto.meta.AnalysisMetaAccess) super.getMetaAccess();
    }

    public jdk.graal.compiler.api.replacements.SnippetReflectionProvider getSnippetReflection() {
        return providers.getSnippetReflection();
    }

    /**
     * createInt and the node helpers below build nothing and return null, and startIf does
     * nothing, unlike the builder's kit, which adds the nodes.
     */
    public ValueNode createInt(int arg0) {
        return null;
    }

    public void startIf(LogicNode arg0, Object arg1) {}
    public ValueNode unboxHandle(ValueNode arg0) { return null; }
    public Object getAssumptions() { return null; }
    public ValueNode getFieldOffsetFromId(ValueNode arg0) { return null; }
    public ValueNode boxObjectInLocalHandle(ValueNode arg0) { return null; }

    public ValueNode createInvokeWithExceptionAndUnwind(Class arg0, String arg1, Object arg2) {
        return null;
    }
}
