/*
 * Chooses and builds the code-section layouter, and reports the resulting order. The
 * CodeSectionLayoutOptimization option resolves to a strategy. The usesXxx predicates decide
 * whether that strategy applies, given PGO and the compiler configuration, and
 * createCodeSectionLayoutOptimizer maps the strategy to a layouter. The feature also owns the
 * CallEdgeMap singleton that BaseLayouter.layout reads: it is registered during setup and emptied
 * before heap layout. With PrintCodeLayout on, the final compilation order is written as a JSON
 * report after compilation.
 */
package com.oracle.svm.enterprise.hosted.code.layout;

import com.oracle.graal.pointsto.reports.ReportUtils;
import com.oracle.svm.core.SubstrateOptions;
import com.oracle.svm.core.feature.AutomaticallyRegisteredFeature;
import com.oracle.svm.core.option.HostedOptionKey;
import com.oracle.svm.core.option.SubstrateOptionsParser;
import com.oracle.svm.core.util.UserError;
import com.oracle.svm.core.util.VMError;
import com.oracle.svm.enterprise.hosted.pgo.features.PGOFeature;
import com.oracle.svm.enterprise.hosted.pgo.profiles.PGOProfilesLookup;
import com.oracle.svm.hosted.FeatureImpl;
import com.oracle.svm.hosted.code.CodeLayoutOptimizationFeature;
import com.oracle.svm.hosted.code.CodeSectionLayouter;
import com.oracle.svm.hosted.image.NativeImageCodeCache;
import com.oracle.svm.hosted.meta.HostedMethod;

import java.io.IOException;
import java.util.List;

import jdk.graal.compiler.code.CompilationResult;
import jdk.graal.compiler.debug.GraalError;
import jdk.graal.compiler.options.OptionKey;
import jdk.graal.compiler.options.OptionValues;
import jdk.graal.compiler.util.json.JsonPrettyWriter;

import org.graalvm.collections.Pair;
import org.graalvm.collections.UnmodifiableEconomicMap;
import org.graalvm.nativeimage.ImageSingletons;

import com.oracle.svm.enterprise.hosted.profilingframework.ProfilingOptions;

/**
 * Uses available profiling methods (call count, profiled caller-callee method relations (edges),
 * and first-call timestamp method profiles) and one of the code layout optimization algorithms to
 * rearrange the order in which method compilations are written into the native image code section.
 */
@AutomaticallyRegisteredFeature
public class CodeSectionLayoutOptimizationFeature extends CodeLayoutOptimizationFeature {
    /**
     * Strategies selectable through the CodeSectionLayoutOptimization option; each constant other
     * than NoOpt maps to one layouter in createCodeSectionLayoutOptimizer.
     */
    public enum Optimization {
        /**
         * Disables code-section layout optimization.
         */
        NoOpt,
        /**
         * Sorts methods by descending {@link PGOProfilesLookup#getCallCountProfile(HostedMethod)
         * various call count profiles} found for every method.
         * 
         * @see HotnessLayouter
         */
        SortByHotness,
        /**
         * Recursively merges hot profiled call edges into contiguous chains of methods.
         *
         * @see ClusterByEdgesLayouter
         */
        ClusterByEdges,
        /**
         * Closest-is-best code layout.
         * 
         * @see CodeSectionLayoutOptimizer
         */
        ClosestIsBest,
        /**
         * Sorts compilations based on method names.
         *
         * @see MethodNameLayouter
         */
        SortByMethodNameSemantics,
        /**
         * Sorts compilations according to the timestamps collected by
         * {@link ProfilingOptions#ProfileMethodTimestamps}
         *
         * @see FirstCallLayouter
         */
        SortByFirstCall;

        /**
         * The name must match a constant exactly, case included; Enum.valueOf throws
         * IllegalArgumentException otherwise.
         */
        public static Optimization parse(String value) {
            return Enum.valueOf(Optimization.class, value);
        }
    }

    /**
     * Contains options used for code-section layout optimization.
     */
    public static class Options {
        // @formatter:off
        public static final HostedOptionKey<Optimization> CodeSectionLayoutOptimization = new HostedOptionKey<Optimization>(null, Options::requirePgoForFirstCall) {

            // Resolution order: when LayerUse is set the result is NoOpt, even if the user chose a
            // strategy. Otherwise an explicit choice wins. Otherwise the result is ClusterByEdges
            // with PGO and SortByMethodNameSemantics without it, so the unset case never returns
            // the key's null default.
            public Optimization resolveMap(UnmodifiableEconomicMap<OptionKey<?>, Object> values) {
                if (SubstrateOptions.LayerUse.hasBeenSet()) {
                    return Optimization.NoOpt;
                } else if (values.containsKey(this)) {
                    // The call goes to super because this class's own getValueOrDefault calls back
                    // into resolveMap and would recurse.
                    return (Optimization) super.getValueOrDefault(values);
                } else {
                    // Code layout is by default turned on with PGO.
                    if (PGOFeature.isPGOEnabled(values)) {
                        return Optimization.ClusterByEdges;
                    } else {
                        return Optimization.SortByMethodNameSemantics;
                    }
                }
            }

            public Optimization resolveValues(OptionValues values) {
                // Routes OptionValues through the same resolution as raw maps, so both access
                // paths give the same strategy.
                return resolveMap(values.getMap());
            }

            // Overridden so that every read, including the default path, goes through resolveMap.
            @Override
            public Optimization getValueOrDefault(UnmodifiableEconomicMap<OptionKey<?>, Object> optionsValues) {
                return resolveMap(optionsValues);
            }

            @Override
            public Optimization getValue(OptionValues optionsValues) {
                return resolveValues(optionsValues);
            }

        };

        /**
         * Off by default; when on, afterCompilation writes the JSON layout report.
         */
        public static final HostedOptionKey<Boolean> PrintCodeLayout = new HostedOptionKey<>(false);


        // @formatter:on

        /**
         * {@link Optimization#SortByFirstCall} requires timestamp method profiles. Check that those
         * were properly supplied.
         */
        private static void requirePgoForFirstCall(HostedOptionKey<Optimization> option) {
            // Runs as the option's validation callback. Only SortByFirstCall is checked: the other
            // PGO strategies fall back to the inherited layouter when PGO is off (see
            // usesPgoLayout), while this one fails the build.
            if (option.getValue().equals(Optimization.SortByFirstCall)) {
                // UserError.guarantee aborts the image build with the formatted message when PGO
                // is not enabled; the message names both command-line steps.
                UserError.guarantee(PGOFeature.isPGOEnabled(),
                                "%s code section layout optimization requires PGO information." +
                                                "Please run native-image with `--pgo-instrument %s` " +
                                                "first to gather method call order timestamps and then with `--pgo %s`.",
                                Optimization.SortByFirstCall.name(),
                                SubstrateOptionsParser.commandArgument(ProfilingOptions.ProfileMethodTimestamps, "+"),
                                SubstrateOptionsParser.commandArgument(CodeSectionLayoutOptimization, Optimization.SortByFirstCall.name()));
            }
        }
    }

    public static boolean usesNameSemanticsLayout() {
        // True only for SortByMethodNameSemantics, which needs no profiles and so is used with or
        // without PGO.
        return Options.CodeSectionLayoutOptimization.getValue().equals(Optimization.SortByMethodNameSemantics);
    }

    /**
     * Example: ClusterByEdges without PGO gives false, so createCodeSectionLayoutOptimizer falls
     * back to the inherited layouter instead of building a PGO layouter that would have no
     * profiles.
     */
    public static boolean usesPgoLayout() {
        /*
         * We have a PGO optimization algorithm when either the optimization is enabled explicitly
         * or implicitly via PGO. In both cases, PGO must be enabled to provide the required
         * profiles.
         */
        return !Options.CodeSectionLayoutOptimization.getValue().equals(Optimization.NoOpt) &&
                        !Options.CodeSectionLayoutOptimization.getValue().equals(Optimization.SortByMethodNameSemantics) &&
                        PGOFeature.isPGOEnabled();

    }

    public static boolean usesLayoutOptimizer() {
        // The economy compiler configuration turns off every strategy here, name-based layout
        // included.
        return !SubstrateOptions.useEconomyCompilerConfig() && (usesPgoLayout() || usesNameSemanticsLayout());
    }

    @Override
    protected CodeSectionLayouter createCodeSectionLayoutOptimizer() {
        // Example: with PGO off and the option unset, the strategy resolves to
        // SortByMethodNameSemantics, so this is true and a MethodNameLayouter is returned. NoOpt
        // always makes this false.
        if (usesLayoutOptimizer()) {
            CodeSectionLayouter layouter;
            switch (Options.CodeSectionLayoutOptimization.getValue()) {
                case SortByHotness -> {
                    layouter = new HotnessLayouter();
                }
                case ClusterByEdges -> {
                    layouter = new ClusterByEdgesLayouter();
                }
                case ClosestIsBest -> {
                    layouter = new CodeSectionLayoutOptimizer();
                }
                case SortByMethodNameSemantics -> layouter = new MethodNameLayouter();
                case SortByFirstCall -> layouter = new FirstCallLayouter();

                // NoOpt is the only constant without a case, and usesLayoutOptimizer is false for
                // it, so reaching this throw means a broken invariant rather than bad user input.
                default -> {
                    throw VMError.shouldNotReachHere("Code layout optimization enabled, but a code layout optimizer is not set.");
                }
            }
            return layouter;
        }

        // Otherwise continue the default behavior.
        return super.createCodeSectionLayoutOptimizer();
    }

    @Override
    public void duringSetup(DuringSetupAccess access) {
        // Registered at setup so the singleton exists before BaseLayouter.layout looks it up
        // through ImageSingletons.
        ImageSingletons.add(CallEdgeMap.class, new CallEdgeMap());
    }

    @Override
    public void afterCompilation(AfterCompilationAccess access) {
        FeatureImpl.AfterCompilationAccessImpl accessImpl = (FeatureImpl.AfterCompilationAccessImpl) access;
        // The report is produced only on request; the cast above gives access to the code cache
        // that holds the final order.
        if (Options.PrintCodeLayout.getValue()) {
            writeLayoutReport(accessImpl.getCodeCache());
        }
    }

    @Override
    public void beforeHeapLayout(BeforeHeapLayoutAccess access) {
        // Empties the shared edge map; any lookup of call edges after this point sees none.
        ImageSingletons.lookup(CallEdgeMap.class).clear();
    }

    private static void writeLayoutReport(NativeImageCodeCache codeCache) {
        // The list follows the layout already applied, so each index and offset reflects the
        // method's final placement.
        List<Pair<HostedMethod, CompilationResult>> orderedCompilations = codeCache.getOrderedCompilations();
        // May be null when no PGO profiles are loaded; the per-method profile keys are then left
        // out.
        PGOProfilesLookup pgoProfilesLookup = PGOProfilesLookup.singletonOrNull();

        // The resolved strategy name becomes part of the report file name, e.g.
        // code-layout-ClusterByEdges with the json extension under the reports path.
        String layoutName = Options.CodeSectionLayoutOptimization.getValue().name();

        ReportUtils.report("Code section contents", SubstrateOptions.reportsPath(), "code-layout-" + layoutName, "json", writer -> {
            try (JsonPrettyWriter json = new JsonPrettyWriter(writer)) {
                json.appendArrayStart();
                for (int i = 0; i < orderedCompilations.size(); ++i) {
                    Pair<HostedMethod, CompilationResult> methodCompilationPair = orderedCompilations.get(i);
                    HostedMethod method = methodCompilationPair.getLeft();
                    CompilationResult compilation = methodCompilationPair.getRight();

                    // Separators are appended explicitly between keys; each optional key below
                    // adds its own separator before itself.
                    json.appendObjectStart()
                                    .appendKeyValue("index", i)
                                    .appendSeparator()
                                    .appendKeyValue("methodName", method.format("%H.%n(%p)"))
                                    .appendSeparator()
                                    .appendKeyValue("methodCodeSectionOffset", method.getCodeAddressOffset())
                                    .appendSeparator()
                                    .appendKeyValue("methodCodeSize", compilation.getTargetCodeSize());

                    if (pgoProfilesLookup != null) {
                        var callCounts = pgoProfilesLookup.getCallCountProfile(method);
                        // The key is written only when the method has a call-count profile, so
                        // entries can differ in shape.
                        if (callCounts.isPresent()) {
                            json.appendSeparator();
                            json.appendKeyValue("methodCallCount", callCounts.get().value());
                        }

                        var timestamp = pgoProfilesLookup.getFirstCallTimestampProfile(method);
                        if (timestamp.isPresent()) {
                            json.appendSeparator();
                            json.appendKeyValue("methodFirstCallTimestamp", timestamp.get().value());
                        }
                    }
                    json.appendObjectEnd();

                    // No separator follows the last object, which keeps the array valid JSON.
                    if (i < orderedCompilations.size() - 1) {
                        json.appendSeparator();
                    }
                }
                json.appendArrayEnd();
            } catch (IOException e) {
                // An IOException from the writer becomes an unchecked internal error, which fails
                // the report.
                throw GraalError.shouldNotReachHere(e);
            }
        });
    }
}
