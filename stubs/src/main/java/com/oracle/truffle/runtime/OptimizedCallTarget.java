// Stand-in for the language framework's API: only the members this project calls.
package com.oracle.truffle.runtime;

import com.oracle.truffle.api.CallTarget;
import com.oracle.truffle.api.nodes.RootNode;

import java.util.Arrays;

import jdk.graal.compiler.options.OptionKey;

/** A call target that the runtime compiles when it is called often. */
public abstract class OptimizedCallTarget implements CallTarget {

    private final RootNode rootNode;
    private final ArgumentsProfile argumentsProfile = new ArgumentsProfile();
    private final ReturnProfile returnProfile = new ReturnProfile();

    protected OptimizedCallTarget(RootNode rootNode) {
        this.rootNode = rootNode;
    }

    /** Runs the root node, profiling the classes of the arguments and of the result. */
    @Override
    public Object call(Object... arguments) {
        argumentsProfile.profile(arguments);
        // This stub never compiles: every call runs the root node, however often the target is
        // called.
        Object result = rootNode.getCallTarget().call(arguments);
        returnProfile.profile(result);
        return result;
    }

    public String getName() {
        return rootNode.toString();
    }

    public ArgumentsProfile argumentsProfile() {
        return argumentsProfile;
    }

    public ReturnProfile returnProfile() {
        return returnProfile;
    }

    /** The engine's value of the option; the stand-in engine sets none, so it is the default. */
    public <T> T getOptionValue(OptionKey<T> key) {
        return key.getDefaultValue();
    }

    public void log(String message) {
        // Writes to standard error here; the runtime writes to the engine's log.
        System.err.println(message);
    }

    private static Class<?> classOf(Object value) {
        return value == null ? Object.class : value.getClass();
    }

    /** The class of each argument while every call passed the same classes; the assumption holds as long. */
    public static final class ArgumentsProfile {
        private final OptimizedAssumption assumption = new OptimizedAssumption("Profiled Argument Types");
        private Class<?>[] types;

        synchronized void profile(Object[] arguments) {
            Class<?>[] seen = Arrays.stream(arguments).map(OptimizedCallTarget::classOf).toArray(Class<?>[]::new);
            if (types == null && assumption.isValid()) {
                types = seen;
            } else if (types != null && !Arrays.equals(types, seen)) {
                types = null;
                assumption.invalidate();
            }
        }

        /** Null until the first call, and once calls passed other classes. */
        public synchronized Class<?>[] getTypes() {
            return types == null ? null : types.clone();
        }

        public OptimizedAssumption getAssumption() {
            return assumption;
        }
    }

    /** The class of the result while every call returned the same class; the assumption holds as long. */
    public static final class ReturnProfile {
        private final OptimizedAssumption assumption = new OptimizedAssumption("Profiled Return Type");
        private Class<?> type;

        synchronized void profile(Object result) {
            Class<?> seen = classOf(result);
            if (type == null && assumption.isValid()) {
                type = seen;
            } else if (type != null && type != seen) {
                type = null;
                assumption.invalidate();
            }
        }

        /** Null until the first call, and once calls returned another class. */
        public synchronized Class<?> getType() {
            return type;
        }

        public OptimizedAssumption getAssumption() {
            return assumption;
        }
    }
}
