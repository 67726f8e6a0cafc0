package com.oracle.svm.enterprise.hosted.webimage.codegen.type;

import com.oracle.svm.core.option.HostedOptionKey;
import com.oracle.svm.hosted.meta.HostedMethod;
import com.oracle.svm.hosted.meta.HostedType;
import com.oracle.svm.hosted.meta.HostedUniverse;
import com.oracle.svm.hosted.webimage.codegen.JSCodeGenTool;
import com.oracle.svm.hosted.webimage.codegen.WebImageCompilationResult;
import com.oracle.svm.hosted.webimage.codegen.WebImageJSProviders;
import com.oracle.svm.hosted.webimage.codegen.type.InvokeLoweringUtil;
import com.oracle.svm.hosted.webimage.metrickeys.ImageBreakdownMetricKeys;
import com.oracle.svm.hosted.webimage.util.metrics.CodeSizeCollector;
import com.oracle.svm.webimage.JSNameGenerator;
import com.oracle.svm.webimage.Labeler;
import com.oracle.svm.webimage.type.TypeControl;

import java.util.Map;

import jdk.graal.compiler.graph.Node;
import jdk.graal.compiler.nodes.Invoke;

import org.graalvm.collections.EconomicMap;
import org.graalvm.collections.EconomicSet;

/**
 * Support for emitting prototype calls through constants. A prototype call to a resolved method
 * repeats a reference like
 * 
 * <pre>
 * ResolvedMethod.prototype.call
 * </pre>
 * 
 * at each call site. For methods with many such call sites, a constant like
 * 
 * <pre>
 * const method = ResolvedMethod.prototype.call
 * </pre>
 * 
 * is declared once and the call sites call {@code method} instead, which reduces code size.
 * 
 * A constant is only used for methods for which {@link #countDynamicCalls} observed more than
 * {@link #REPEAT_THRESHOLD} call sites.
 */
public class PrototypeCallSupport {

    /**
     * Options of the constant prototype call support.
     */
    public static class PrototypeCallOptions {

        /**
         * Enabled by default. Debug option described by PrototypeCallOptionDescriptors.
         */
        protected static final HostedOptionKey<Boolean> ConstantPrototypeCalls = new HostedOptionKey<>(
                        true);
    }

    /**
     * Number of observed call sites per method, filled by {@link #countDynamicCalls}. Methods that
     * are invoked but never observed as the target of such a call map to 0.
     *
     * Methods with more than {@link #REPEAT_THRESHOLD} call sites are called through a constant,
     * named by {@link #requestPrototypeName} and declared by {@link #emitPrototypeDeclarations}.
     * Other methods are called through {@code ResolvedMethod.prototype.call} directly.
     */
    private static final EconomicMap<HostedMethod, Integer> callCounts = EconomicMap.create();

    /**
     * Maps each requested method to the generated constant name. The same name is returned at
     * every call site and again in the declaration.
     */
    private static final JSNameGenerator.NameCache<HostedMethod> nameCache = new JSNameGenerator.NameCache<>("hm");
    /**
     * Methods whose constants are declared by emitPrototypeDeclarations. Adding a method twice
     * keeps one entry, so each constant is declared only once.
     */
    private static final EconomicSet<HostedMethod> requestedMethods = EconomicSet.create();

    /**
     * Number of call sites a method must exceed to be called through a constant.
     */
    private static final int REPEAT_THRESHOLD = 1;

    public static boolean isEnabled() {
        return PrototypeCallOptions.ConstantPrototypeCalls.getValue();
    }

    /**
     * Returns true so it can be used inside an assert, and the check is skipped when assertions
     * are off.
     */
    private static boolean checkEnabled() {
        assert isEnabled() : "This method must not be called when " + PrototypeCallOptions.ConstantPrototypeCalls.getName() +
                        " is turned off.";
        return true;
    }

    /**
     * Whether the call target has been invoked using prototype calls more than
     * {@link #REPEAT_THRESHOLD}.
     */
    public static boolean isRepeatedlyCalled(HostedMethod m) {
        assert checkEnabled();
        assert m != null;
        // Unboxing throws NullPointerException if countDynamicCalls never saw m as an invoke
        // target, so counting must run before lowering. With threshold 1, a method needs at least
        // 2 call sites.
        return callCounts.get(m) > REPEAT_THRESHOLD;
    }

    /**
     * Requests a prototype name for the given {@code method} and returns a generated name to be
     * used when lowering the prototype call.
     */
    public static String requestPrototypeName(TypeControl typeControl, HostedMethod method) {
        assert checkEnabled();

        // The method is recorded here during lowering, so declarations emitted before lowering is
        // done would miss later requests.
        requestedMethods.add(method);

        /*
         * The declaration of the constant refers to the declaring class, so its name is requested
         * here.
         */
        typeControl.requestTypeName(method.getDeclaringClass());

        return nameCache.get(method);
    }

    /**
     * Emits all prototype declarations that were requested.
     *
     * This phase should be called after compilation of methods is done.
     */
    public static void emitPrototypeDeclarations(WebImageJSProviders providers, JSCodeGenTool jsLTools) {
        assert checkEnabled();

        try (Labeler.Injection injection = providers.labeler().injectMetricLabel(jsLTools.getCodeBuffer(), ImageBreakdownMetricKeys.TYPE_DECLARATIONS_SIZE);
                        CodeSizeCollector ignored = new CodeSizeCollector(ImageBreakdownMetricKeys.TYPE_DECLARATIONS_SIZE, jsLTools::getCodeSize)) {
            // Each requested method gets one const declaration that binds its cached name to the
            // method's prototype reference.
            jsLTools.getCodeBuffer().emitNewLine();
            for (HostedMethod m : requestedMethods) {
                jsLTools.genResolvedConstDeclPrefix(nameCache.get(m));
                jsLTools.genPrototypeMethodReference(m);
                jsLTools.genResolvedVarDeclPostfix(null);
            }
        }
    }

    /**
     * Counts number of dynamic calls to each method in the {@code compilations}.
     *
     * This method should be called after compilation of methods is done.
     */
    public static void countDynamicCalls(Map<HostedMethod, WebImageCompilationResult> compilations, HostedUniverse hUniverse) {
        assert checkEnabled();
        // Methods that have no compilation result are skipped.
        for (HostedMethod m : hUniverse.getMethods()) {
            if (compilations.get(m) == null) {
                continue;
            }
            for (Node node : compilations.get(m).getGraph().getNodes()) {
                if (node instanceof Invoke i) {
                    HostedMethod tm = (HostedMethod) i.getTargetMethod();
                    if (tm == null) {
                        continue;
                    }
                    // Only receiver calls lowered as DYNAMIC_EARLY count. For example, three such
                    // sites give a count of 3, which passes the threshold.
                    if (i.getInvokeKind().hasReceiver() && InvokeLoweringUtil.getCallType(tm, (HostedType) i.getReceiverType(), i) == InvokeLoweringUtil.WebImageCallType.DYNAMIC_EARLY) {
                        if (callCounts.containsKey(tm)) {
                            callCounts.put(tm, callCounts.get(tm) + 1);
                        } else {
                            callCounts.put(tm, 1);
                        }
                    }

                    // If the callee was not observed as the target of a virtual call, add it with
                    // 0 as its number of call sites. If the callee already exists, we do not
                    // overwrite its number of observed call sites.
                    callCounts.putIfAbsent(tm, 0);
                }
            }
        }
    }

}
