// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.replacements;

import java.lang.reflect.Type;
import jdk.vm.ci.meta.JavaKind;

import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.graphbuilderconf.GraphBuilderContext;
import jdk.graal.compiler.nodes.graphbuilderconf.InvocationPlugin;
import jdk.vm.ci.meta.ResolvedJavaMethod;

public class StandardGraphBuilderPlugins {

    public static StandardGraphBuilderPlugins STRING_VALUE_FIELD;

    public static class StringEqualsInvocationPlugin {

        public boolean apply(GraphBuilderContext b, ResolvedJavaMethod targetMethod, InvocationPlugin.Receiver receiver, ValueNode other) {
            return false;
        }
    }

    public static class ArrayEqualsInvocationPlugin {
        public ArrayEqualsInvocationPlugin() {
        }

        public ArrayEqualsInvocationPlugin(JavaKind arg0, Type[] arg1) {
        }


        public boolean apply(GraphBuilderContext b, ResolvedJavaMethod targetMethod, InvocationPlugin.Receiver receiver, ValueNode arg1, ValueNode arg2) {
            return false;
        }
    }
}
