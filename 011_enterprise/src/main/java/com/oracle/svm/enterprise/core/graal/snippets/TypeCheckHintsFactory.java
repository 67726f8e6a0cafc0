/*
 * Lowers each InstanceOfNode into the instanceOfWithHints snippet. lower gathers the profile's
 * hints for the checked type within the probability and count limits of
 * OpenTypeWorldInstanceOfSnippets, converts them through create into parallel arrays of hubs and
 * outcomes, and passes these with the tested value and the constants 1 and 0 to the snippet; the
 * instantiated template then replaces the node. The snippet tests null first, then compares the
 * hint hubs by identity in order, and falls back to isAssignableFrom on the checked hub.
 */
package com.oracle.svm.enterprise.core.graal.snippets;

import com.oracle.svm.core.graal.snippets.NodeLoweringProvider;
import com.oracle.svm.core.graal.snippets.SubstrateIntrinsics;
import com.oracle.svm.core.graal.snippets.SubstrateTemplates;
import com.oracle.svm.core.hub.DynamicHub;
import com.oracle.svm.core.meta.SharedType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jdk.graal.compiler.api.replacements.Snippet;
import jdk.graal.compiler.core.common.type.StampFactory;
import jdk.graal.compiler.graph.Node;
import jdk.graal.compiler.nodes.ConstantNode;
import jdk.graal.compiler.nodes.PiNode;
import jdk.graal.compiler.nodes.SnippetAnchorNode;
import jdk.graal.compiler.nodes.StructuredGraph;
import jdk.graal.compiler.nodes.TypeCheckHints;
import jdk.graal.compiler.nodes.extended.BranchProbabilityNode;
import jdk.graal.compiler.nodes.java.InstanceOfNode;
import jdk.graal.compiler.nodes.spi.LoweringTool;
import jdk.graal.compiler.options.OptionValues;
import jdk.graal.compiler.phases.util.Providers;
import jdk.graal.compiler.replacements.SnippetTemplate;
import jdk.graal.compiler.replacements.nodes.ExplodeLoopNode;
import jdk.vm.ci.meta.JavaKind;
import jdk.vm.ci.meta.ResolvedJavaType;

/**
 * Instanceof checks of the closed type world with profile hints: the hubs that the profile saw
 * most are compared first, each with its known outcome, and only then the full check runs.
 * {@link #create} turns the compiler's hints into the hub constants and outcomes the snippets take.
 */
final class TypeCheckHintsFactory extends SubstrateTemplates {
    /**
     * Kept to read the hint probability and hint count limits at each lowering.
     */
    private final OptionValues options;
    private final SnippetTemplate.SnippetInfo instanceOfWithHintsSnippet;

    TypeCheckHintsFactory(OptionValues options, Providers providers) {
        super(options, providers);
        this.options = options;
        // Looked up once; every lowering instantiates this snippet.
        this.instanceOfWithHintsSnippet = snippet(providers, TypeCheckHintsFactory.class, "instanceOfWithHints");
    }

    void registerLowerings(Map<Class<? extends Node>, NodeLoweringProvider<?>> lowerings, Providers providers) {
        // Any earlier lowering stored for InstanceOfNode in the map is replaced by this one.
        lowerings.put(InstanceOfNode.class, (NodeLoweringProvider<InstanceOfNode>) this::lower);
    }

    @Snippet
    static SubstrateIntrinsics.Any instanceOfWithHints(@Snippet.VarargsParameter DynamicHub[] hints, @Snippet.VarargsParameter boolean[] hintIsPositive, Object object,
                    SubstrateIntrinsics.Any trueValue, SubstrateIntrinsics.Any falseValue, @Snippet.ConstantParameter boolean allowsNull, @Snippet.ConstantParameter DynamicHub checkedHub) {
        // A null object fails any type test, so the result depends only on allowsNull; this branch
        // is marked rare.
        if (BranchProbabilityNode.probability(BranchProbabilityNode.NOT_FREQUENT_PROBABILITY, object == null)) {
            return allowsNull ? trueValue : falseValue;
        }
        // The pi anchored below the null check records that object is non-null, so the hub load
        // needs no null check of its own.
        DynamicHub objHub = SubstrateIntrinsics.loadHub(PiNode.piCastNonNull(object, SnippetAnchorNode.anchor()));
        // The loop is unrolled at instantiation, since hints has a fixed length per lowering,
        // leaving one hub comparison per hint.
        ExplodeLoopNode.explodeLoop();
        for (int i = 0; i < hints.length; i++) {
            if (BranchProbabilityNode.probability(BranchProbabilityNode.LIKELY_PROBABILITY, objHub == hints[i])) {
                // A hint match decides the outcome with no subtype test.
                return BranchProbabilityNode.unknownProbability(hintIsPositive[i]) ? trueValue : falseValue;
            }
        }
        // Reached when no hint matches or there are none. Example: with hints [A, B] and an object
        // of class C, both comparisons fail and the assignability test decides.
        return checkedHub.isAssignableFrom(objHub) ? trueValue : falseValue;
    }

    private void lower(InstanceOfNode node, LoweringTool tool) {
        StructuredGraph graph = node.graph();
        // Interfaces may allow a different maximum number of hints than classes.
        boolean isInterface = node.getCheckedStamp().type().isInterface();
        TypeCheckHints typeCheckHints = new TypeCheckHints(node.type(), node.profile(), graph.getAssumptions(), OpenTypeWorldInstanceOfSnippets.getTypeCheckMinProfileHitProbability(options),
                        OpenTypeWorldInstanceOfSnippets.getTypeCheckMaxHints(isInterface, options));
        // false keeps negative hints too, so a profiled type known to fail also gets its answer
        // without the full check.
        TypeCheckHintsResult hints = create(typeCheckHints, false);
        SnippetTemplate.Arguments args = new SnippetTemplate.Arguments(instanceOfWithHintsSnippet, graph.getGuardsStage(), tool.getLoweringStage());
        // The lengths of these arrays fix how many comparisons the snippet unrolls.
        args.addVarargs("hints", DynamicHub.class, StampFactory.forKind(JavaKind.Object), hints.getHints());
        args.addVarargs("hintIsPositive", boolean.class, StampFactory.forKind(JavaKind.Boolean), hints.getHintIsPositive());
        args.add("object", node.getValue());
        // With 1 and 0 as the two values, the snippet yields 1 when the check holds and 0
        // otherwise.
        args.add("trueValue", ConstantNode.forInt(1, graph));
        args.add("falseValue", ConstantNode.forInt(0, graph));
        args.add("allowsNull", node.allowsNull());
        // Passed as a constant parameter, so the hub is folded into the template.
        args.add("checkedHub", hubOf(node.type().getType()));
        // template finds or builds the specialized template for these arguments; instantiate then
        // puts it in place of node.
        template(tool, node, args).instantiate(tool.getMetaAccess(), node, SnippetTemplate.DEFAULT_REPLACER, args);
    }

    /**
     * The hubs of the hints' types, in their order, with the outcome of the check for each; with
     * {@code positiveOnly} the hints whose type fails the check are left out.
     */
    static TypeCheckHintsResult create(TypeCheckHints typeCheckHints, boolean positiveOnly) {
        List<DynamicHub> hubs = new ArrayList<>();
        List<Boolean> positive = new ArrayList<>();
        // Keeps the hints' order, which is the order the snippet compares them in.
        for (TypeCheckHints.Hint hint : typeCheckHints.hints) {
            // Example: hints [A+, B-, C+] give hubs [A, B, C] with outcomes [true, false, true],
            // or [A, C] with [true, true] when positiveOnly is set.
            if (positiveOnly && !hint.positive) {
                continue;
            }
            hubs.add(hubOf(hint.type));
            positive.add(hint.positive);
        }
        // Unboxed into a primitive array, the form the boolean varargs argument takes.
        boolean[] hintIsPositive = new boolean[positive.size()];
        for (int i = 0; i < hintIsPositive.length; i++) {
            hintIsPositive[i] = positive.get(i);
        }
        return new TypeCheckHintsResult(hubs.toArray(new DynamicHub[0]), hintIsPositive);
    }

    private static DynamicHub hubOf(ResolvedJavaType type) {
        // A type that is not a SharedType makes this cast throw ClassCastException.
        return ((SharedType) type).getHub();
    }

    /** The hint hubs and, at the same index, whether the check holds for each. */
    static final class TypeCheckHintsResult {
        private final DynamicHub[] hints;
        private final boolean[] hintIsPositive;

        TypeCheckHintsResult(DynamicHub[] hints, boolean[] hintIsPositive) {
            this.hints = hints;
            this.hintIsPositive = hintIsPositive;
        }

        /**
         * Returns the array itself, not a copy.
         */
        DynamicHub[] getHints() {
            return hints;
        }

        boolean[] getHintIsPositive() {
            return hintIsPositive;
        }
    }
}
