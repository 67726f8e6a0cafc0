/*
 * Replaces the compiler's String.equals and Arrays.equals invocation plugins with subclasses that
 * insert a coverage node carrying both compared operands and then delegate to the standard plugin.
 * registerPlugins defers the registration; the register helpers then install one string plugin and
 * one plugin per primitive array kind. Each plugin asks shouldInstrument whether the method being
 * parsed qualifies, and that check applies the package-prefix filter of the profiling options.
 */
package com.oracle.svm.enterprise.hosted.fuzzingcoverage;

import com.oracle.svm.core.config.ConfigurationValues;
import com.oracle.svm.enterprise.hosted.fuzzingcoverage.nodes.ArrayCoverageNode;
import com.oracle.svm.enterprise.hosted.fuzzingcoverage.nodes.StringCoverageNode;
import com.oracle.svm.enterprise.hosted.profilingframework.PgoInstrumentationFeature;
import com.oracle.svm.hosted.code.SubstrateCompilationDirectives;
import com.oracle.svm.util.LogUtils;

import java.lang.reflect.Type;
import java.util.Arrays;

import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.graphbuilderconf.GraphBuilderConfiguration;
import jdk.graal.compiler.nodes.graphbuilderconf.GraphBuilderContext;
import jdk.graal.compiler.nodes.graphbuilderconf.InvocationPlugin;
import jdk.graal.compiler.nodes.graphbuilderconf.InvocationPlugins;
import jdk.graal.compiler.nodes.spi.Replacements;
import jdk.graal.compiler.replacements.StandardGraphBuilderPlugins;
import jdk.vm.ci.aarch64.AArch64;
import jdk.vm.ci.amd64.AMD64;
import jdk.vm.ci.meta.JavaKind;
import jdk.vm.ci.meta.ResolvedJavaMethod;
import jdk.vm.ci.meta.ResolvedJavaType;

/** Plugins to instrument equality. */
public class EqualsPlugins {

    /**
     * The two register helpers run only when the deferred registrations are processed, not during
     * this call.
     */
    public static void registerPlugins(GraphBuilderConfiguration.Plugins plugins, Replacements replacements) {
        InvocationPlugins invocationPlugins = plugins.getInvocationPlugins();
        invocationPlugins.defer(() -> {
            registerStringPlugins(invocationPlugins, replacements);
            registerArrayPlugins(invocationPlugins, replacements);
        });
    }

    private static void registerStringPlugins(InvocationPlugins invocationPlugins, Replacements replacements) {
        // setAllowOverwrite(true) lets this plugin take the place of a plugin already registered
        // for the same String method.
        InvocationPlugins.Registration r = new InvocationPlugins.Registration(invocationPlugins, String.class, replacements).setAllowOverwrite(true);
        r.register(new StringEqualsPlugin());
    }

    private static void registerArrayPlugins(InvocationPlugins invocationPlugins, Replacements replacements) {
        InvocationPlugins.Registration r = new InvocationPlugins.Registration(invocationPlugins, Arrays.class, replacements).setAllowOverwrite(true);
        // One plugin per primitive array kind, each matching Arrays.equals on two arrays of that
        // kind; object arrays get no plugin here.
        r.register(new ArrayEqualsPlugin(JavaKind.Boolean, boolean[].class, boolean[].class));
        r.register(new ArrayEqualsPlugin(JavaKind.Byte, byte[].class, byte[].class));
        r.register(new ArrayEqualsPlugin(JavaKind.Short, short[].class, short[].class));
        r.register(new ArrayEqualsPlugin(JavaKind.Char, char[].class, char[].class));
        r.register(new ArrayEqualsPlugin(JavaKind.Int, int[].class, int[].class));
        r.register(new ArrayEqualsPlugin(JavaKind.Long, long[].class, long[].class));

        // Float and double arrays are instrumented only on AMD64; on AArch64 a notice is logged
        // instead, and on any other architecture they are skipped without a message.
        if (ConfigurationValues.getTarget().arch instanceof AMD64) {
            r.register(new ArrayEqualsPlugin(JavaKind.Float, float[].class, float[].class));
            r.register(new ArrayEqualsPlugin(JavaKind.Double, double[].class, double[].class));
        } else if (ConfigurationValues.getTarget().arch instanceof AArch64) {
            LogUtils.info("Unable to instrument array equality for Float and Double base types");
        }
    }

    /**
     * The prefix list is split on commas with no trimming and matched with startsWith on the raw
     * name, so with "com.foo,org.bar" both com.foo.Util and com.food.X match. When the option is
     * unset, every type counts as profiled.
     */
    static boolean isInProfiledPackage(ResolvedJavaType type) {
        String javaName = type.toJavaName();
        if (PgoInstrumentationFeature.ProfilingOptions.ProfilingPackagePrefixes.hasBeenSet()) {
            String[] limits = PgoInstrumentationFeature.ProfilingOptions.ProfilingPackagePrefixes.getValue().split(",");
            return Arrays.stream(limits).anyMatch(p -> javaName.startsWith(p));
        } else {
            return true;
        }
    }

    /**
     * Instruments only when the graph is built for a known method that is neither a deoptimization
     * target nor a runtime-compiled variant, and whose declaring class passes the package filter.
     */
    public static boolean shouldInstrument(ResolvedJavaMethod contextMethod) {
        return contextMethod != null && !SubstrateCompilationDirectives.isDeoptTarget(contextMethod) &&
                        !SubstrateCompilationDirectives.isRuntimeCompiledMethod(contextMethod) &&
                        isInProfiledPackage(contextMethod.getDeclaringClass());
    }

    static class StringEqualsPlugin extends StandardGraphBuilderPlugins.StringEqualsInvocationPlugin {
        @Override
        public boolean apply(GraphBuilderContext b, ResolvedJavaMethod targetMethod, InvocationPlugin.Receiver receiver, ValueNode arg) {
            // The coverage node is added before delegating and records the receiver and the
            // argument; the standard plugin's result is still what this method returns.
            if (shouldInstrument(b.getMethod())) {
                ValueNode a = receiver.get(true);
                ValueNode c = arg;
                b.add(new StringCoverageNode(a, c));
            }
            return super.apply(b, targetMethod, receiver, arg);
        }
    }

    static class ArrayEqualsPlugin extends StandardGraphBuilderPlugins.ArrayEqualsInvocationPlugin {

        ArrayEqualsPlugin(JavaKind kind, Type... argumentTypes) {
            super(kind, argumentTypes);
        }

        @Override
        public boolean apply(GraphBuilderContext b, ResolvedJavaMethod method, InvocationPlugin.Receiver receiver, ValueNode array1, ValueNode array2) {
            if (shouldInstrument(b.getMethod())) {
                // Passes the element kind given at construction on to the coverage node, then
                // delegates to the standard array-equals plugin.
                b.add(new ArrayCoverageNode(array1, array2, getKind()));
            }
            return super.apply(b, method, receiver, array1, array2);
        }
    }
}
