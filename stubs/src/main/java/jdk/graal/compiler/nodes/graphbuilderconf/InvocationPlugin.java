// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.nodes.graphbuilderconf;

import java.lang.reflect.Type;

import jdk.graal.compiler.nodes.ValueNode;
import jdk.vm.ci.meta.ResolvedJavaMethod;

/**
 * Replaces a call of the method with the plugin's name while the compiler builds a graph from
 * bytecode. The compiler calls {@link #execute}, which passes the arguments to the {@code apply}
 * form that takes as many; a plugin that does not handle the call returns false.
 */
public abstract class InvocationPlugin {
    protected String name;
    protected Type[] argumentTypes;

    /** The older form: the registration gives the name and the argument types. */
    protected InvocationPlugin() {
        this(null);
    }

    public InvocationPlugin(String name, Type... argumentTypes) {
        this.name = name;
        this.argumentTypes = argumentTypes;
    }

    /** The receiver of a non-static method the plugin handles. */
    public interface Receiver {
        ValueNode get(boolean performNullCheck);
    }

    public boolean execute(GraphBuilderContext b, ResolvedJavaMethod targetMethod, Receiver receiver, ValueNode[] args) {
        return switch (args.length) {
            case 0 -> apply(b, targetMethod, receiver);
            case 1 -> apply(b, targetMethod, receiver, args[0]);
            case 2 -> apply(b, targetMethod, receiver, args[0], args[1]);
            case 3 -> apply(b, targetMethod, receiver, args[0], args[1], args[2]);
            case 4 -> apply(b, targetMethod, receiver, args[0], args[1], args[2], args[3]);
            case 5 -> apply(b, targetMethod, receiver, args[0], args[1], args[2], args[3], args[4]);
            // More than five arguments give false here; Graal dispatches up to seven and throws
            // beyond that.
            default -> false;
        };
    }

    public boolean apply(GraphBuilderContext b, ResolvedJavaMethod targetMethod, Receiver receiver) {
        return false;
    }

    public boolean apply(GraphBuilderContext b, ResolvedJavaMethod targetMethod, Receiver receiver, ValueNode arg) {
        return false;
    }

    public boolean apply(GraphBuilderContext b, ResolvedJavaMethod targetMethod, Receiver receiver, ValueNode arg1, ValueNode arg2) {
        return false;
    }

    public boolean apply(GraphBuilderContext b, ResolvedJavaMethod targetMethod, Receiver receiver, ValueNode arg1, ValueNode arg2, ValueNode arg3) {
        return false;
    }

    public boolean apply(GraphBuilderContext b, ResolvedJavaMethod targetMethod, Receiver receiver, ValueNode arg1, ValueNode arg2, ValueNode arg3, ValueNode arg4) {
        return false;
    }

    public boolean apply(GraphBuilderContext b, ResolvedJavaMethod targetMethod, Receiver receiver, ValueNode arg1, ValueNode arg2, ValueNode arg3, ValueNode arg4, ValueNode arg5) {
        return false;
    }

    /** A plugin whose method must be handled: the compiler reports a call it does not replace. */
    public abstract static class RequiredInvocationPlugin extends InvocationPlugin {
        public RequiredInvocationPlugin(String name, Type... argumentTypes) {
            super(name, argumentTypes);
        }
    }
}
