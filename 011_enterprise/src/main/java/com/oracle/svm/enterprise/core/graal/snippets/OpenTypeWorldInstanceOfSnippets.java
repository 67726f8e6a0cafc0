/*
 * Lowers InstanceOfNode in the open type world by first comparing the object's hub against hint
 * hubs taken from the node's type profile, then falling back to the inherited type-ID class or
 * interface check. registerLowerings installs ProfiledInstanceOfLowering, replacing any
 * InstanceOfNode entry the superclass put into the map. The constructor resolves
 * instanceOfWithProfileSnippet, and the lowering builds that snippet's Arguments. Nodes without a
 * profile keep the inherited argument construction. The hint count and the minimum hit probability
 * come from the node's option values.
 */
package com.oracle.svm.enterprise.core.graal.snippets;

import com.oracle.svm.core.graal.snippets.NodeLoweringProvider;
import com.oracle.svm.core.graal.snippets.OpenTypeWorldSnippets;
import com.oracle.svm.core.graal.snippets.SubstrateIntrinsics;
import com.oracle.svm.core.hub.DynamicHub;
import com.oracle.svm.core.meta.SharedType;

import java.util.Map;

import jdk.graal.compiler.api.replacements.Snippet;
import jdk.graal.compiler.core.common.GraalOptions;
import jdk.graal.compiler.core.common.type.StampFactory;
import jdk.graal.compiler.graph.Node;
import jdk.graal.compiler.nodes.PiNode;
import jdk.graal.compiler.nodes.SnippetAnchorNode;
import jdk.graal.compiler.nodes.TypeCheckHints;
import jdk.graal.compiler.nodes.extended.BranchProbabilityNode;
import jdk.graal.compiler.nodes.java.InstanceOfNode;
import jdk.graal.compiler.nodes.spi.LoweringTool;
import jdk.graal.compiler.options.OptionValues;
import jdk.graal.compiler.phases.util.Providers;
import jdk.graal.compiler.replacements.InstanceOfSnippetsTemplates;
import jdk.graal.compiler.replacements.SnippetTemplate;
import jdk.graal.compiler.replacements.nodes.ExplodeLoopNode;
import jdk.vm.ci.meta.Assumptions;
import jdk.vm.ci.meta.JavaKind;
import jdk.vm.ci.meta.JavaTypeProfile;

/**
 * Variant of {@link com.oracle.svm.core.graal.snippets.OpenTypeWorldSnippets} that lowers instanceof checks
 * using profile-based type check hints.
 */
public final class OpenTypeWorldInstanceOfSnippets extends OpenTypeWorldSnippets {
    @Override
    public void registerLowerings(Map<Class<? extends Node>, NodeLoweringProvider<?>> lowerings, Providers providers) {
        // The superclass lowerings go in first so that the put below overrides any InstanceOfNode
        // lowering among them.
        super.registerLowerings(lowerings, providers);
        lowerings.put(InstanceOfNode.class, new ProfiledInstanceOfLowering(options, providers));
    }

    final SnippetTemplate.SnippetInfo instanceOfSnippet;

    protected OpenTypeWorldInstanceOfSnippets(OptionValues options, Providers providers) {
        super(options, providers);
        // Looked up by method name, so this string must match the snippet method's name exactly.
        instanceOfSnippet = snippet(providers, OpenTypeWorldInstanceOfSnippets.class, "instanceOfWithProfileSnippet");
    }

    public static double getTypeCheckMinProfileHitProbability(OptionValues options) {
        return GraalOptions.TypeCheckMinProfileHitProbability.getValue(options);
    }

    /**
     * The option is used only when it was set explicitly; otherwise interfaces get 5 hints and
     * classes 2, so an unset option with an interface target yields 5.
     */
    public static int getTypeCheckMaxHints(boolean isInterface, OptionValues options) {
        if (!GraalOptions.TypeCheckMaxHints.hasBeenSet(options)) {
            return isInterface ? 5 : 2;
        }
        return GraalOptions.TypeCheckMaxHints.getValue(options);
    }

    /* Tests the profiled hub hints first and falls back to the type ID check. */
    @Snippet
    protected static SubstrateIntrinsics.Any instanceOfWithProfileSnippet(@Snippet.VarargsParameter DynamicHub[] hints, @Snippet.VarargsParameter boolean[] hintIsPositive,
                                                      Object object,
                                                      SubstrateIntrinsics.Any trueValue,
                                                      SubstrateIntrinsics.Any falseValue,
                                                      @Snippet.ConstantParameter boolean allowsNull,
                                                      @Snippet.ConstantParameter int typeID,
                                                      @Snippet.ConstantParameter int typeIDDepth) {
        // A null object has no hub to compare, so allowsNull alone decides the result: trueValue
        // when null is accepted, otherwise falseValue. The branch is marked infrequent.
        if (BranchProbabilityNode.probability(BranchProbabilityNode.NOT_FREQUENT_PROBABILITY, object == null)) {
            return (allowsNull ? trueValue : falseValue);
        } else {
            // The pi cast, anchored here, records that object is non-null past the null test, so
            // the hub load needs no null check of its own.
            DynamicHub objHub = SubstrateIntrinsics.loadHub(PiNode.piCastNonNull(object, SnippetAnchorNode.anchor()));
            // The hint arrays have a fixed length in each template, so exploding the loop turns
            // each hint into a straight-line hub comparison.
            ExplodeLoopNode.explodeLoop();
            for (int i = 0; i < hints.length; i++) {
                boolean hintIsTrue = hintIsPositive[i];
                // A hub match settles the result from the profile: a positive hint yields
                // trueValue and a negative one yields falseValue. For example, hints [A, B] with
                // flags [true, false] and an object whose hub is B returns falseValue.
                if (BranchProbabilityNode.probability(BranchProbabilityNode.LIKELY_PROBABILITY, objHub == hints[i])) {
                    return BranchProbabilityNode.unknownProbability(hintIsTrue) ? trueValue : falseValue;
                }
            }

            // A non-negative depth selects the class check at that depth, and a negative depth
            // selects the interface check.
            if (typeIDDepth >= 0) {
                return classTypeCheck(typeID, typeIDDepth, objHub, trueValue, falseValue);
            } else {
                return interfaceTypeCheck(typeID, objHub, trueValue, falseValue);
            }
        }
    }

    protected class ProfiledInstanceOfLowering extends OpenTypeWorldSnippets.InstanceOfLowering {
        public ProfiledInstanceOfLowering(OptionValues options, Providers providers) {
            super(options, providers);
        }

        @Override
        protected SnippetTemplate.Arguments makeArgumentsForInexactType(InstanceOfSnippetsTemplates.InstanceOfUsageReplacer replacer, LoweringTool tool, InstanceOfNode node, SharedType toType, DynamicHub hub) {
            // Without a profile there is nothing to derive hints from, so the inherited arguments
            // are used unchanged.
            if (node.profile() == null) {
                return super.makeArgumentsForInexactType(replacer, tool, node, toType, hub);
            }

            JavaTypeProfile profile = node.profile();
            OptionValues options = node.getOptions();

            Assumptions assumptions = node.graph().getAssumptions();
            // Interface targets get the larger default hint budget in getTypeCheckMaxHints.
            boolean isInterface = node.getCheckedStamp().type().isInterface();
            int maxHints = getTypeCheckMaxHints(isInterface, options);
            // Hints are built from the node's target type, its profile and the graph's
            // assumptions, bounded by the minimum hit probability and by maxHints.
            TypeCheckHintsFactory.TypeCheckHintsResult hints = TypeCheckHintsFactory.create(new TypeCheckHints(node.type(), profile, assumptions, getTypeCheckMinProfileHitProbability(options), maxHints), false);
            SnippetTemplate.Arguments args = new SnippetTemplate.Arguments(instanceOfSnippet, node.graph().getGuardsStage(), tool.getLoweringStage());
            // The two varargs arrays are index-aligned: hintIsPositive[i] is the answer for
            // hints[i], which is how the snippet loop reads them.
            args.addVarargs("hints", DynamicHub.class, StampFactory.forKind(JavaKind.Object), hints.getHints());
            args.addVarargs("hintIsPositive", boolean.class, StampFactory.forKind(JavaKind.Boolean), hints.getHintIsPositive());
            args.add("object", node.getValue());
            args.add("trueValue", replacer.trueValue);
            args.add("falseValue", replacer.falseValue);
            args.add("allowsNull", node.allowsNull());
            // typeID and typeIDDepth are constant parameters, so each target type gets its own
            // specialized template, and the sign of the depth fixes which check the snippet keeps.
            args.add("typeID", hub.getTypeID());
            args.add("typeIDDepth", hub.getTypeIDDepth());
            return args;
        }
    }
}
