/*
 * Picks the code section layout strategy for the native image and supplies the matching layouter,
 * falling back to the superclass layouter when layout optimization is off. The strategy comes from
 * a hosted option whose effective value depends on layered image use, on an explicit setting and
 * on whether PGO is enabled. During setup it registers the CallEdgeInfoSupport singleton that
 * holds per-caller edge counts, and clears it again before heap layout. After compilation it can
 * write a JSON report of the final method order with offsets, sizes and profile values.
 */
package com.oracle.svm.enterprise.hosted.code.layout;

import com.oracle.graal.pointsto.reports.ReportUtils;
import com.oracle.svm.core.SubstrateOptions;
import com.oracle.svm.core.imagelayer.LayeredImageOptions;
import com.oracle.svm.core.util.UserError;
import com.oracle.svm.enterprise.hosted.pgo.features.PGOFeature;
import com.oracle.svm.enterprise.hosted.profilingframework.ProfilingOptions;
import com.oracle.svm.hosted.FeatureImpl;
import com.oracle.svm.hosted.code.CodeLayoutOptimizationFeature;
import com.oracle.svm.hosted.code.CodeSectionLayouter;
import com.oracle.svm.hosted.image.NativeImageCodeCache;
import com.oracle.svm.hosted.meta.HostedMethod;
import com.oracle.svm.hosted.pgo.profiles.PGOProfilesLookup;
import com.oracle.svm.core.feature.AutomaticallyRegisteredFeature;
import com.oracle.svm.core.option.HostedOptionKey;
import com.oracle.svm.shared.option.SubstrateOptionsParser;
import com.oracle.svm.shared.util.VMError;

import java.io.IOException;
import java.util.Optional;

import jdk.graal.compiler.code.CompilationResult;
import jdk.graal.compiler.debug.GraalError;
import jdk.graal.compiler.options.OptionValues;
import jdk.graal.compiler.util.json.JsonPrettyWriter;

import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.nativeimage.hosted.Feature;

@AutomaticallyRegisteredFeature
public class EnterpriseCodeLayoutOptimizationFeature extends CodeLayoutOptimizationFeature {

    public enum CodeSectionLayoutOptimizationKind {
        /*
         * Leave the code section layout as is (i.e. as in the '.text' section non-layered images).
         */
        NoOpt,
        /*
         * Order the code section layout based on the hotness(number of calls) of a method.
         */
        OrderByHotness,
        /*
         * Order the code section layout based on the hotness main of the method and the callee
         * frequency and its hotness.
         */
        OrderByEdges,
        /*
         * Order the code section layout based on the similarity of callers and callees. The
         * similarity score of a caller<->callee pair is defined as the sum of all of their similar
         * callers( {@code callerSimilarity(caller, m1, m2)}) multiplied by the sum of all of their
         * similar callees({@code calleeSimilarity(callee, m1, m2)}).
         */
        OrderByCallGraph,
        /*
         * Order the code section layout based on the similarity of the method names and the sorted
         * order of methods with the same name from different packages.
         */
        OrderByMethodNameAndSemantics,
        /*
         * Order the code section layout by the recorded order method were called during the
         * instrumentation run. The order in this strategy is defined by
         * `ProfileMethodTimestamps=+` profiling option.
         */
        OrderByFirstCall
    }

    public static class Options {

        /**
         * The option has no default value; the effective value is derived in getValue, and verify
         * checks the chosen strategy against PGO availability.
         */
        @SuppressWarnings("all")
        public static final HostedOptionKey<CodeSectionLayoutOptimizationKind> CodeSectionLayoutOptimization = new HostedOptionKey<>(null, Options::verify) {
            @Override
            public CodeSectionLayoutOptimizationKind getValue(OptionValues values) {
                // Layered image use overrides everything, even an explicitly set strategy.
                if (LayeredImageOptions.LayerUse.hasBeenSet()) {
                    /* Currently code-layout optimization is not supported for layered images. */
                    return CodeSectionLayoutOptimizationKind.NoOpt;
                }

                // An explicit setting wins; otherwise PGO builds default to edge ordering and
                // other builds to name-based ordering, so getValue never falls back to the null
                // default.
                if (hasBeenSet(values)) {
                    return super.getValue(values);
                } else if (PGOFeature.isPGOEnabled(values.getMap())) {
                    /* Default code layout optimization strategy when PGO is enabled. */
                    return CodeSectionLayoutOptimizationKind.OrderByEdges;
                } else {
                    return CodeSectionLayoutOptimizationKind.OrderByMethodNameAndSemantics;
                }
            }
        };

        /**
         * Controls whether afterCompilation writes the code layout JSON report.
         */
        @SuppressWarnings("all")
        public static final HostedOptionKey<Boolean> PrintCodeLayout = new HostedOptionKey<>(false);

        /**
         * OrderByFirstCall needs first-call timestamps from a PGO profile, so choosing it without
         * PGO is a user error whose message gives both command lines to run.
         */
        private static void verify(HostedOptionKey<CodeSectionLayoutOptimizationKind> option) {
            if (option.getValue().equals(CodeSectionLayoutOptimizationKind.OrderByFirstCall)) {
                UserError.guarantee(PGOFeature.isPGOEnabled(),
                                "%s code section layout optimization requires PGO information." +
                                                "Please run native-image with `--pgo-instrument %s` first to gather method call order timestamps and then with `--pgo %s`.",
                                CodeSectionLayoutOptimizationKind.OrderByFirstCall.name(),
                                SubstrateOptionsParser.commandArgument(ProfilingOptions.ProfileMethodTimestamps, "+"),
                                SubstrateOptionsParser.commandArgument(Options.CodeSectionLayoutOptimization, CodeSectionLayoutOptimizationKind.OrderByFirstCall.name()));
            }
        }
    }

    /**
     * Name-based ordering is the only strategy that needs no profiles.
     */
    public static boolean shouldOptimizeCodeSectionLayoutWithoutProfilesAvailable() {
        return Options.CodeSectionLayoutOptimization.getValue().equals(CodeSectionLayoutOptimizationKind.OrderByMethodNameAndSemantics);
    }

    /**
     * True for OrderByHotness, OrderByEdges, OrderByCallGraph and OrderByFirstCall, but only with
     * PGO enabled; for example OrderByEdges chosen without PGO yields false, so the superclass
     * layouter is used.
     */
    public static boolean shouldOptimizeCodeSectionLayoutWithProfilesAvailable() {
        return !Options.CodeSectionLayoutOptimization.getValue().equals(CodeSectionLayoutOptimizationKind.NoOpt) &&
                        !Options.CodeSectionLayoutOptimization.getValue().equals(CodeSectionLayoutOptimizationKind.OrderByMethodNameAndSemantics) &&
                        PGOFeature.isPGOEnabled();
    }

    /**
     * The economy compiler configuration turns off every strategy; NoOpt makes both checks false.
     */
    public static boolean shouldOptimizeCodeSectionLayout() {
        return !SubstrateOptions.useEconomyCompilerConfig() &&
                        (shouldOptimizeCodeSectionLayoutWithProfilesAvailable() || shouldOptimizeCodeSectionLayoutWithoutProfilesAvailable());
    }

    @Override
    protected CodeSectionLayouter createCodeSectionLayoutOptimizer() {
        if (shouldOptimizeCodeSectionLayout()) {
            CodeSectionLayouter layouter;
            // NoOpt can reach only the default branch, and shouldOptimizeCodeSectionLayout already
            // excludes it, so the error marks a strategy with no layouter.
            switch (Options.CodeSectionLayoutOptimization.getValue()) {
                case OrderByHotness -> layouter = new OrderByHotnessCodeSectionLayouter();
                case OrderByEdges -> layouter = new OrderByEdgesCodeSectionLayouter();
                case OrderByCallGraph -> layouter = new OrderByCallGraphCodeSectionLayouter();
                case OrderByMethodNameAndSemantics -> layouter = new OrderByMethodNameAndSemanticsCodeSectionLayouter();
                case OrderByFirstCall -> layouter = new OrderByFirstCallCodeSectionLayouter();
                default -> throw VMError.shouldNotReachHere("Code layout optimization enabled, but a code layout optimizer is not set.");
            }

            return layouter;
        }

        // With optimization off, the superclass decides the layouter.
        return super.createCodeSectionLayoutOptimizer();
    }

    @Override
    public void duringSetup(DuringSetupAccess access) {
        // Registered during setup so the singleton exists before compilation fills it and before
        // beforeHeapLayout looks it up.
        ImageSingletons.add(CallEdgeInfoSupport.class, new CallEdgeInfoSupport());
    }

    @Override
    public void afterCompilation(Feature.AfterCompilationAccess afterCompilationAccess) {
        FeatureImpl.AfterCompilationAccessImpl access = (FeatureImpl.AfterCompilationAccessImpl) afterCompilationAccess;

        if (Options.PrintCodeLayout.getValue()) {
            printCodeLayout(access.getCodeCache());
        }
    }

    /**
     * Edge counts are cleared before heap layout, so anything needing them must run earlier.
     */
    @Override
    public void beforeHeapLayout(BeforeHeapLayoutAccess access) {
        ((CallEdgeInfoSupport) ImageSingletons.lookup(CallEdgeInfoSupport.class)).clear();
    }

    /**
     * Writes one JSON object per compilation, in the code cache's ordered compilation list, with
     * index, formatted method name, code section offset and code size, plus profile values when
     * present.
     */
    @SuppressWarnings("unused")
    private static void printCodeLayout(NativeImageCodeCache codeCache) {
        var compilations = codeCache.getOrderedCompilations();
        // Null when no PGO lookup is registered; the profile keys are then left out of every
        // object.
        var pgoProfilesLookup = PGOProfilesLookup.singletonOrNull();
        String layoutOptimizationName = Options.CodeSectionLayoutOptimization.getValue().name();
        // The report name combines "code-layout-" with the strategy name, e.g.
        // code-layout-OrderByEdges with the json extension.
        ReportUtils.report("Code section contents", SubstrateOptions.reportsPath(), "code-layout-%s".formatted(layoutOptimizationName), "json", writer -> {
            try (JsonPrettyWriter json = new JsonPrettyWriter(writer)) {
                json.appendArrayStart();
                for (int i = 0; i < compilations.size(); i++) {
                    var compilation = compilations.get(i);
                    HostedMethod method = compilation.getLeft();
                    CompilationResult compilationResult = compilation.getRight();
                    // The writer does not insert separators, so each optional key below writes its
                    // own separator before itself to keep the object valid JSON.
                    json.appendObjectStart().appendKeyValue("index", i).appendSeparator()
                                    .appendKeyValue("methodName", method.format("%H.%n(%p)")).appendSeparator()
                                    .appendKeyValue("methodCodeSectionOffset", method.getCodeAddressOffset()).appendSeparator()
                                    .appendKeyValue("methodCodeSize", compilationResult.getTargetCodeSize());

                    if (pgoProfilesLookup != null) {
                        Optional<PGOProfilesLookup.ProfiledValue<Long>> callCount = pgoProfilesLookup.getCallCountProfile(method);
                        if (callCount.isPresent()) {
                            json.appendSeparator();
                            json.appendKeyValue("methodCallCount", callCount.get().value());
                        }

                        Optional<PGOProfilesLookup.ProfiledValue<Long>> timeStamp = pgoProfilesLookup.getFirstCallTimestampProfile(method);
                        if (timeStamp.isPresent()) {
                            json.appendSeparator();
                            json.appendKeyValue("methodFirstCallTimestamp", timeStamp.get().value());
                        }
                    }
                    json.appendObjectEnd();

                    // A separator after the last object would leave a trailing comma before the
                    // closing bracket.
                    if (i < compilations.size() - 1) {
                        /* Not last element, needs separation from next element. */
                        json.appendSeparator();
                    }
                }
                json.appendArrayEnd();
            } catch (IOException e) {
                // IOException is rethrown as a GraalError, so a failed write aborts the build.
                throw GraalError.shouldNotReachHere(e);
            }

        });
    }
}
