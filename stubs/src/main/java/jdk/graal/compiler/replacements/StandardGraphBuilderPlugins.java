// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.replacements;

import java.lang.reflect.Type;
import jdk.vm.ci.meta.JavaKind;

import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.graphbuilderconf.GraphBuilderContext;
import jdk.graal.compiler.nodes.graphbuilderconf.InvocationPlugin;
import jdk.vm.ci.meta.ResolvedJavaMethod;

public class StandardGraphBuilderPlugins {

    /** The field of a string that holds its characters. */
    public static final java.lang.reflect.Field STRING_VALUE_FIELD = stringValueField();

    private static java.lang.reflect.Field stringValueField() {
        try {
            return String.class.getDeclaredField("value");
        } catch (NoSuchFieldException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Intrinsifies String.equals(Object). */
    public static class StringEqualsInvocationPlugin extends InvocationPlugin {
        public StringEqualsInvocationPlugin() {
            super("equals", InvocationPlugin.Receiver.class, Object.class);
        }

        @Override

        public boolean apply(GraphBuilderContext b, ResolvedJavaMethod targetMethod, InvocationPlugin.Receiver receiver, ValueNode other) {
            // Always false here, so the call is left as is; the compiler's plugin builds the
            // comparison in the graph and returns true.
            return false;
        }
    }

    /** Intrinsifies Arrays.equals of two arrays of the kind. */
    public static class ArrayEqualsInvocationPlugin extends InvocationPlugin {
        private final JavaKind kind;

        public ArrayEqualsInvocationPlugin() {
            this(null);
        }

        public ArrayEqualsInvocationPlugin(JavaKind arg0, Type... arg1) {
            super("equals", arg1);
            this.kind = arg0;
        }

        public JavaKind getKind() {
            return kind;
        }

        @Override

        public boolean apply(GraphBuilderContext b, ResolvedJavaMethod targetMethod, InvocationPlugin.Receiver receiver, ValueNode arg1, ValueNode arg2) {
            // Likewise false, so no array comparison is built.
            return false;
        }
    }
}
