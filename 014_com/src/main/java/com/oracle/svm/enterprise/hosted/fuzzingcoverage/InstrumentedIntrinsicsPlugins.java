/*
 * Replaces the graph-builder intrinsics for String.equals and for the primitive Arrays.equals
 * overloads with subclasses. Each subclass first adds a fuzzing instrumentation node that carries
 * the compared operands, then delegates to the standard intrinsic. register() queues both sets of
 * registrations. Each plugin asks shouldInstrument about the method being parsed, which checks the
 * method's deopt and runtime-compiled status and the ProfilingPackagePrefixes option.
 */
package com.oracle.svm.enterprise.hosted.fuzzingcoverage;

import com.oracle.svm.core.SubstrateOptions;
import com.oracle.svm.core.SubstrateTarget;
import com.oracle.svm.enterprise.hosted.fuzzingcoverage.nodes.ArrayEqualsInstrumentationNode;
import com.oracle.svm.enterprise.hosted.fuzzingcoverage.nodes.StringEqualsInstrumentationNode;
import com.oracle.svm.enterprise.hosted.profilingframework.ProfilingOptions;
import com.oracle.svm.hosted.code.SubstrateCompilationDirectives;
import com.oracle.svm.shared.util.LogUtils;

import java.lang.reflect.Type;
import java.util.Arrays;

import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.graphbuilderconf.GraphBuilderConfiguration;
import jdk.graal.compiler.nodes.graphbuilderconf.GraphBuilderContext;
import jdk.graal.compiler.nodes.graphbuilderconf.InvocationPlugin;
import jdk.graal.compiler.nodes.graphbuilderconf.InvocationPlugins;
import jdk.graal.compiler.replacements.StandardGraphBuilderPlugins;
import jdk.vm.ci.amd64.AMD64;
import jdk.vm.ci.code.Architecture;
import jdk.vm.ci.meta.JavaKind;
import jdk.vm.ci.meta.ResolvedJavaMethod;
import jdk.vm.ci.meta.ResolvedJavaType;

public class InstrumentedIntrinsicsPlugins {

    /**
     * Intrinsic for String.equals that adds a StringEqualsInstrumentationNode over the receiver
     * and the argument when the parsed method qualifies, and then builds the standard intrinsic.
     */
    static class StringEqualsInstrumentedInvocationPlugin extends StandardGraphBuilderPlugins.StringEqualsInvocationPlugin {

        @Override
        public boolean apply(GraphBuilderContext b, ResolvedJavaMethod targetMethod, InvocationPlugin.Receiver receiver, ValueNode other) {
            // b.getMethod() is the method whose bytecode is being parsed, that is, the caller of
            // equals. The node is added before super.apply, so it precedes the comparison, and
            // super's return value alone decides whether the call is intrinsified.
            if (shouldInstrument(b.getMethod())) {
                // receiver.get(true) requests the receiver with a null check, so the node sees the
                // null-checked receiver.
                b.add(new StringEqualsInstrumentationNode(receiver.get(true), other));
            }
            return super.apply(b, targetMethod, receiver, other);
        }
    }

    /**
     * One instance exists per primitive element kind; getKind() passes that kind to the node, and
     * lowering uses it to choose the array base offset.
     */
    static class ArrayEqualsInstrumentedInvocationPlugin extends StandardGraphBuilderPlugins.ArrayEqualsInvocationPlugin {
        ArrayEqualsInstrumentedInvocationPlugin(JavaKind kind, Type... argumentTypes) {
            super(kind, argumentTypes);
        }

        @Override
        public boolean apply(GraphBuilderContext b, ResolvedJavaMethod targetMethod, InvocationPlugin.Receiver receiver, ValueNode arg1, ValueNode arg2) {
            // Same gate as for strings. The receiver is unused because Arrays.equals is static.
            // Both array operands are passed as they are, because lowering turns a null array into
            // length zero.
            if (shouldInstrument(b.getMethod())) {
                b.add(new ArrayEqualsInstrumentationNode(arg1, arg2, getKind()));
            }
            return super.apply(b, targetMethod, receiver, arg1, arg2);
        }
    }

    /**
     * Both registration methods run inside defer(), so they execute when the deferred
     * registrations are processed rather than during this call.
     */
    public static void register(GraphBuilderConfiguration.Plugins plugins) {
        InvocationPlugins invocationPlugins = plugins.getInvocationPlugins();
        invocationPlugins.defer(() -> {
            registerStringPlugins(invocationPlugins);
            registerArraysPlugins(invocationPlugins);
        });
    }

    private static void registerArraysPlugins(InvocationPlugins plugins) {
        // setAllowOverwrite(true) lets these plugins take the place of any plugin already
        // registered for the same Arrays.equals signatures.
        InvocationPlugins.Registration r = new InvocationPlugins.Registration(plugins, Arrays.class).setAllowOverwrite(true);
        r.register(new ArrayEqualsInstrumentedInvocationPlugin(JavaKind.Boolean, boolean[].class, boolean[].class));
        r.register(new ArrayEqualsInstrumentedInvocationPlugin(JavaKind.Byte, byte[].class, byte[].class));
        r.register(new ArrayEqualsInstrumentedInvocationPlugin(JavaKind.Short, short[].class, short[].class));
        r.register(new ArrayEqualsInstrumentedInvocationPlugin(JavaKind.Char, char[].class, char[].class));
        r.register(new ArrayEqualsInstrumentedInvocationPlugin(JavaKind.Int, int[].class, int[].class));
        r.register(new ArrayEqualsInstrumentedInvocationPlugin(JavaKind.Long, long[].class, long[].class));
        // float and double arrays are only instrumented on AMD64 without the LLVM backend
        Architecture arch = SubstrateTarget.getArchitecture();
        // On any other architecture, or with the LLVM backend, only the six integral-kind
        // overloads above are replaced, and an info message is logged instead.
        if (!(arch instanceof AMD64) || SubstrateOptions.useLLVMBackend()) {
            LogUtils.info("Unable to instrument array equality for Float and Double base types");
        } else {
            r.register(new ArrayEqualsInstrumentedInvocationPlugin(JavaKind.Float, float[].class, float[].class));
            r.register(new ArrayEqualsInstrumentedInvocationPlugin(JavaKind.Double, double[].class, double[].class));
        }
    }

    private static void registerStringPlugins(InvocationPlugins plugins) {
        // Same overwrite rule as for Arrays, applied to String.equals.
        InvocationPlugins.Registration r = new InvocationPlugins.Registration(plugins, String.class).setAllowOverwrite(true);
        r.register(new StringEqualsInstrumentedInvocationPlugin());
    }

    /**
     * We should instrument only if caller type is in the set of allowed packages (or if none are
     * set).
     */
    static boolean shouldInstrumentType(ResolvedJavaType type) {
        // Prefix test on the fully qualified Java name. With the prefixes "com.a,org.b", com.a.Foo
        // matches and net.C does not. Matching is plain startsWith, so "com.a" also accepts
        // com.ab.X.
        String className = type.toJavaName();

        if (ProfilingOptions.ProfilingPackagePrefixes.hasBeenSet()) {
            return Arrays.stream(ProfilingOptions.ProfilingPackagePrefixes.getValue().split(","))
                            .anyMatch(pkg -> className.startsWith(pkg));
        }
        return true;
    }

    /**
     * We first ensure that this instrumentation is not active during the compilation of runtime
     * compiled methods or when the target method is being deoptimized into.
     * 
     * Additionally, we only instrument when the caller type is either unset or part of the set of
     * prefixes provided by the {@link ProfilingOptions#ProfilingPackagePrefixes} option.
     */
    public static boolean shouldInstrument(ResolvedJavaMethod method) {
        // A null method is never instrumented; all three remaining conditions must hold for the
        // result to be true.
        if (method != null &&
                        !SubstrateCompilationDirectives.isDeoptTarget(method) &&
                        !SubstrateCompilationDirectives.isRuntimeCompiledMethod(method) &&
                        shouldInstrumentType(method.getDeclaringClass())) {
            return true;
        }
        return false;
    }

}
