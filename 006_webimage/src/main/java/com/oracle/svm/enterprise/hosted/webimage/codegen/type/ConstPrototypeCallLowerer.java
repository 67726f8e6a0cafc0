package com.oracle.svm.enterprise.hosted.webimage.codegen.type;

import com.oracle.svm.hosted.meta.HostedMethod;
import com.oracle.svm.hosted.meta.HostedType;
import com.oracle.svm.hosted.meta.HostedUniverse;
import com.oracle.svm.hosted.webimage.codegen.JSCodeGenTool;
import com.oracle.svm.hosted.webimage.codegen.WebImageCompilationResult;
import com.oracle.svm.hosted.webimage.codegen.WebImageJSProviders;
import com.oracle.svm.hosted.webimage.codegen.type.InvokeLoweringUtil;
import com.oracle.svm.hosted.webimage.metrickeys.ImageBreakdownMetricKeys;
import com.oracle.svm.hosted.webimage.util.metrics.CodeSizeCollector;
import com.oracle.svm.core.option.HostedOptionKey;
import com.oracle.svm.webimage.JSNameGenerator;
import com.oracle.svm.webimage.type.TypeControl;

import java.util.Map;

import jdk.graal.compiler.graph.Node;
import jdk.graal.compiler.nodes.Invoke;
import jdk.graal.compiler.options.Option;
import jdk.graal.compiler.options.OptionType;

import org.graalvm.collections.EconomicMap;
import org.graalvm.collections.EconomicSet;

/**
 * Methods for lowering "prototype calls" (static calls) to constants in the javascript.
 * <p>
 * This class allows injecting statements of the following form into the javascript code: <code>
 *  const hm125 = Foo.prototype.fn;
 * </code> The special constant name ({@code hm125}) can be requested for a given method. This name
 * can then be used at call sites to call that method: <code>
 *  hm125.call()
 * </code>
 * <p>
 * Using constants instead of directly calling a function over a long name reduces code size.
 */
public class ConstPrototypeCallLowerer {
    public static class Options {
        @Option(help = "Create constants for some prototype calls. Results in smaller code size.", type = OptionType.Debug)//
        protected static final HostedOptionKey<Boolean> ConstantPrototypeCalls = new HostedOptionKey<>(true);
    }

    public static boolean isEnabled() {
        return ConstPrototypeCallLowerer.Options.ConstantPrototypeCalls.getValue();
    }

    /**
     * Asserts that this class is enabled.
     */
    private static boolean checkEnabled() {
        // Returns true so the call can sit inside an assert and vanish when assertions are off.
        assert isEnabled() : "This method must not be called when " + ConstPrototypeCallLowerer.Options.ConstantPrototypeCalls.getName() + " is turned off.";
        return true;
    }

    /**
     * Counts how often each dynamically early bound call appears.
     *
     * We assume that dynamically early bound methods are the prototype methods.
     */
    private static final EconomicMap<HostedMethod, Integer> specialInvokeCount = EconomicMap.create();

    /**
     * Name cache for the constants of the methods in {@link #specialInvokeCount}.
     */
    private static final JSNameGenerator.NameCache<HostedMethod> nameCache = new JSNameGenerator.NameCache<>("hm");

    /**
     * Contains all methods whose constant declarations have been requested.
     *
     * We later emit a constant declaration for all contained methods.
     */
    private static final EconomicSet<HostedMethod> constantsEmitted = EconomicSet.create();

    private static final int INVOCATION_COUNTER_THRESHOLD = 1;

    /**
     * Checks whether the given method is a good candidate to be emitted as a constant.
     *
     * A method qualifies if it is the target of more than {@link #INVOCATION_COUNTER_THRESHOLD}
     * prototype calls.
     */
    public static boolean shouldEmitConstant(HostedMethod m) {
        // Only valid after countSpecialInvokes has run, since the lookup below relies on every
        // invoked method having an entry.
        assert checkEnabled();
        assert m != null;

        // A missing key would unboxing a null Integer and throw, which is why countSpecialInvokes
        // seeds every target with 0. With the threshold at 1, a method needs at least two
        // prototype calls before a shared constant pays for its declaration.
        return specialInvokeCount.get(m) > INVOCATION_COUNTER_THRESHOLD;
    }

    /**
     * Requests the name of a constant for the given method.
     *
     * This name (and the method) then need to be used in {@link #lower} to correctly emit the
     * constant.
     */
    public static String requestName(TypeControl typeControl, HostedMethod method) {
        assert checkEnabled();

        /*
         * We record the method in a set of methods whose constants should be emitted.
         */
        constantsEmitted.add(method);

        /*
         * Ensure that the declaring class's name is available for the prototype reference.
         */
        typeControl.requestTypeName(method.getDeclaringClass());

        // The cache returns the same name for the same method, so repeated requests at different
        // call sites share one constant.
        return nameCache.get(method);
    }

    /**
     * Emits the declaration for the constants.
     */
    public static void lower(WebImageJSProviders providers, JSCodeGenTool jsLTools) {
        assert checkEnabled();

        // Both resources attribute the emitted declarations to the type declarations size metric;
        // closing them ends the measurement.
        try (var injection = providers.labeler().injectMetricLabel(jsLTools.getCodeBuffer(), ImageBreakdownMetricKeys.TYPE_DECLARATIONS_SIZE);
                        var metric = new CodeSizeCollector(ImageBreakdownMetricKeys.TYPE_DECLARATIONS_SIZE, jsLTools::getCodeSize)) {

            jsLTools.getCodeBuffer().emitNewLine();
            // Must run after all call sites have requested names, because only methods already in
            // the set get a declaration.
            for (HostedMethod m : constantsEmitted) {
                jsLTools.genResolvedConstDeclPrefix(nameCache.get(m));
                jsLTools.genPrototypeMethodReference(m);
                jsLTools.genResolvedVarDeclPostfix(null);
            }
        }
    }

    /**
     * Looks for special invocations in the compiled graphs and records for each called method how
     * often a prototype call is made.
     */
    public static void countSpecialInvokes(Map<HostedMethod, WebImageCompilationResult> compilations, HostedUniverse hUniverse) {
        assert checkEnabled();

        for (HostedMethod m : hUniverse.getMethods()) {

            // Methods without a compilation result have no graph to scan.
            if (compilations.get(m) == null) {
                // the method was not compiled
                continue;
            }

            for (Node node : compilations.get(m).getGraph().getNodes()) {

                if (node instanceof Invoke) {
                    Invoke invoke = (Invoke) node;

                    HostedMethod targetMethod = (HostedMethod) invoke.getTargetMethod();
                    if (targetMethod == null) {
                        continue;
                    }

                    // Only calls with a receiver can be bound early to a prototype method; static
                    // calls are skipped for counting but still registered below.
                    if (invoke.getInvokeKind().hasReceiver()) {
                        // only increase the counter if it's a statically bound call
                        InvokeLoweringUtil.WebImageCallType type = InvokeLoweringUtil.getCallType(targetMethod, (HostedType) invoke.getReceiverType(), invoke);
                        if (type == InvokeLoweringUtil.WebImageCallType.DYNAMIC_EARLY) {
                            if (specialInvokeCount.containsKey(targetMethod)) {
                                specialInvokeCount.put(targetMethod, specialInvokeCount.get(targetMethod) + 1);
                            } else {
                                specialInvokeCount.put(targetMethod, 1);
                            }
                        }
                    }

                    /*
                     * Ensures that each method can appear as a key in this map.
                     *
                     * This is important since shouldEmitConstant looks up this map.
                     */
                    specialInvokeCount.putIfAbsent(targetMethod, 0);
                }
            }
        }
    }
}
