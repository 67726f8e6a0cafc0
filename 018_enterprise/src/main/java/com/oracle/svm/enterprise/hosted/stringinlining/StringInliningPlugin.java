/*
 * Graph builder plugin that requests standard inlining for calls that construct strings or that
 * receive the String.value array as an argument. Its decisions rely on the StringValueLookup
 * singleton and on hosted metadata, so it applies only while parsing hosted methods.
 */
package com.oracle.svm.enterprise.hosted.stringinlining;

import com.oracle.svm.hosted.meta.HostedField;
import com.oracle.svm.hosted.meta.HostedMethod;

import java.util.Arrays;

import jdk.vm.ci.meta.ResolvedJavaMethod;

import jdk.graal.compiler.nodes.PiNode;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.graphbuilderconf.GraphBuilderContext;
import jdk.graal.compiler.nodes.graphbuilderconf.InlineInvokePlugin;
import jdk.graal.compiler.nodes.java.LoadFieldNode;

public final class StringInliningPlugin implements InlineInvokePlugin {

    @Override
    public InlineInfo shouldInlineInvoke(GraphBuilderContext context, ResolvedJavaMethod method, ValueNode[] nodes) {
        if (method instanceof HostedMethod) {
            if (shouldInlineStringMethod((HostedMethod) method, nodes)) {
                return InlineInfo.createStandardInlineInfo(method);
            }
        }
        // Returning null leaves the decision to other plugins and to the default inlining policy.
        return null;
    }

    private static boolean shouldInlineStringMethod(HostedMethod method, ValueNode[] nodes) {
        if (StringValueLookup.getInstance().isStringConstructor(method)) {
            return true;
        }

        /*
         * Other calls are only inlined when one of their arguments is a load of String.value.
         */
        return Arrays.stream(nodes).anyMatch(StringInliningPlugin::isStringValueLoad);
    }

    /**
     * Follows a chain of PiNodes back to the value they guard, and the first node that is not a
     * PiNode decides. A field load counts only if it reads String.value, and anything else yields
     * false. The field is cast to HostedField, which holds during hosted parsing.
     */
    private static boolean isStringValueLoad(ValueNode node) {
        ValueNode valueNode = node;
        while (valueNode instanceof PiNode || valueNode instanceof LoadFieldNode) {
            if (valueNode instanceof PiNode) {
                valueNode = ((PiNode) valueNode).getOriginalNode();
            } else {
                HostedField field = (HostedField) ((LoadFieldNode) valueNode).field();
                return StringValueLookup.getInstance().isStringValueField(field);
            }
        }
        return false;
    }

}
