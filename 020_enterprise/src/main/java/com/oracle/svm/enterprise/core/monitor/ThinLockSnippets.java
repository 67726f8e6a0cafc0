/*
 * Lowers monitor enter and exit nodes to thin-lock snippets in two steps. In the high tier,
 * FastPathLowering loads the monitor offset from the object's hub and attaches it as the node's
 * object data. In the low tier, it instantiates the enter or exit snippet with that object and
 * offset. The enter snippet falls back to the regular enter slow path, while the exit snippet
 * passes a status to slowPathMonitorExit, which either performs a full exit or wakes a successor.
 * When the fast path is off, or the method is a deoptimization target, the base lowering runs at
 * both tiers.
 */
package com.oracle.svm.enterprise.core.monitor;

import static jdk.graal.compiler.nodes.extended.BranchProbabilityNode.FAST_PATH_PROBABILITY;
import static jdk.graal.compiler.nodes.extended.BranchProbabilityNode.SLOW_PATH_PROBABILITY;
import static jdk.graal.compiler.nodes.extended.BranchProbabilityNode.probability;

import com.oracle.graal.virtual.enterprise.DeDuplicationPhase;
import com.oracle.svm.core.graal.snippets.NodeLoweringProvider;
import com.oracle.svm.core.hub.DynamicHub;
import com.oracle.svm.core.hub.DynamicHubCompanion;
import com.oracle.svm.core.meta.SharedMethod;
import com.oracle.svm.core.meta.SharedType;
import com.oracle.svm.core.monitor.MonitorSnippets;
import com.oracle.svm.core.snippets.SnippetRuntime;
import com.oracle.svm.core.util.VMError;
import com.oracle.svm.util.ReflectionUtil;

import java.util.Map;
import java.util.Objects;

import jdk.graal.compiler.api.replacements.Snippet;
import jdk.graal.compiler.core.common.spi.ForeignCallDescriptor;
import jdk.graal.compiler.graph.Node;
import jdk.graal.compiler.nodes.ConstantNode;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.extended.ForeignCallNode;
import jdk.graal.compiler.nodes.extended.LoadHubNode;
import jdk.graal.compiler.nodes.extended.MembarNode;
import jdk.graal.compiler.nodes.java.AccessMonitorNode;
import jdk.graal.compiler.nodes.java.LoadFieldNode;
import jdk.graal.compiler.nodes.java.MonitorEnterNode;
import jdk.graal.compiler.nodes.java.MonitorExitNode;
import jdk.graal.compiler.nodes.spi.CoreProviders;
import jdk.graal.compiler.nodes.spi.LoweringTool;
import jdk.graal.compiler.options.OptionValues;
import jdk.graal.compiler.phases.PhaseSuite;
import jdk.graal.compiler.phases.common.CanonicalizerPhase;
import jdk.graal.compiler.phases.util.Providers;
import jdk.graal.compiler.replacements.SnippetTemplate;
import jdk.graal.compiler.word.BarrieredAccess;
import jdk.vm.ci.meta.ResolvedJavaField;
import jdk.vm.ci.meta.ResolvedJavaType;

import org.graalvm.word.LocationIdentity;

/**
 * Lowers monitorenter and monitorexit to the thin-lock fast paths of
 * {@link ThinLockMonitorSupport}, which also handles the slow paths.
 */
public class ThinLockSnippets extends MonitorSnippets {

    /**
     * Looks up slowPathMonitorExit as a side-effecting foreign call that may touch any memory
     * location, so no memory values are kept across it.
     */
    protected static final SnippetRuntime.SubstrateForeignCallDescriptor slowPathExitDescriptor = SnippetRuntime.findForeignCall(ThinLockMonitorSupport.class,
                    "slowPathMonitorExit", ForeignCallDescriptor.CallSideEffect.HAS_SIDE_EFFECT, LocationIdentity.any());

    protected static final SnippetRuntime.SubstrateForeignCallDescriptor[] foreignCallDescriptors = {
                    slowPathExitDescriptor,
    };

    /**
     * The DynamicHub field holding each type's monitor field offset. An offset of zero sends both
     * snippets to their slow path.
     */
    private final ResolvedJavaField monitorOffsetField;

    private final SnippetTemplate.SnippetInfo monitorEnterTemplate;
    private final SnippetTemplate.SnippetInfo monitorExitTemplate;

    @SuppressWarnings("unused")
    @Snippet
    protected static void thinLockMonitorEnterSnippet(Object obj, int monitorOffset) {
        // A barrier with no fence instruction that kills every location, so no memory access moves
        // across the start of the lock operation.
        MembarNode.memoryBarrier(MembarNode.FenceKind.NONE, LocationIdentity.any());

        // allowAllocation is false, so when no lock record is available without allocating,
        // tryThinLockEnter fails and the slow path takes over.
        if (probability(SLOW_PATH_PROBABILITY, !ThinLockMonitorSupport.tryThinLockEnter(obj, monitorOffset, false))) {
            callSlowPath(SLOW_PATH_MONITOR_ENTER, obj);
        }
    }

    @SuppressWarnings("unused")
    @Snippet
    protected static void thinLockMonitorExitSnippet(Object obj, int monitorOffset) {
        MembarNode.memoryBarrier(MembarNode.FenceKind.NONE, LocationIdentity.any());

        /* 0: released on the fast path; -1: full slow-path exit; 1: wake a waiting successor. */
        int result = -1;
        // With offset zero the result stays -1, and the full slow-path exit runs.
        if (probability(FAST_PATH_PROBABILITY, monitorOffset != 0)) {
            Object field = BarrieredAccess.readObject(obj, monitorOffset);
            // This succeeds only when the field holds a lock record of the current thread and the
            // CAS installs that record's parent.
            if (probability(FAST_PATH_PROBABILITY, ThinLockMonitorSupport.tryThinLockExit(obj, monitorOffset, field))) {
                result = 0;
            } else {
                // The field is read again, as another thread may have inflated the lock since
                // the read above; the inflated monitor's release status becomes this snippet's
                // result.
                result = ThinLockMonitorSupport.exitInflated(BarrieredAccess.readObject(obj, monitorOffset));
            }
        }

        // A status of -1 makes handleExitStatus run a full monitorExit, and 1 makes it only wake a
        // successor of the already released monitor. A released inflated monitor without a
        // successor yields 0 and skips the call.
        if (probability(SLOW_PATH_PROBABILITY, result != 0)) {
            callSlowPathMonitorExit(slowPathExitDescriptor, obj, result);
        }
    }

    /**
     * Node intrinsic: each call becomes a ForeignCallNode whose constant first argument selects
     * the target.
     */
    @Node.NodeIntrinsic(ForeignCallNode.class)
    protected static native void callSlowPathMonitorExit(@Node.ConstantNodeParameter ForeignCallDescriptor descriptor, Object obj, int status);

    protected ThinLockSnippets(OptionValues options, Providers providers) {
        super(options, providers);

        monitorEnterTemplate = snippet(providers, ThinLockSnippets.class,
                        "thinLockMonitorEnterSnippet");
        monitorExitTemplate = snippet(providers, ThinLockSnippets.class,
                        "thinLockMonitorExitSnippet");
        // Resolved once, so every lowering can emit a plain field load of the hub's monitorOffset.
        monitorOffsetField = providers.getMetaAccess().lookupJavaField(ReflectionUtil.lookupField(DynamicHub.class, "monitorOffset"));
    }

    /**
     * One lowering object serves both node kinds and picks the snippet by node class.
     */
    protected void registerLowerings(Map<Class<? extends Node>, NodeLoweringProvider<?>> lowerings) {
        final MonitorSnippets.MonitorLowering monitorLowering = new FastPathLowering();

        lowerings.put(MonitorEnterNode.class, monitorLowering);
        lowerings.put(MonitorExitNode.class, monitorLowering);
    }

    /**
     * Canonicalizes, then runs DeDuplicationPhase with its own canonicalizer.
     */
    protected PhaseSuite<CoreProviders> createMidTierPostLoweringPhases() {
        PhaseSuite<CoreProviders> suite = new PhaseSuite<>();
        suite.appendPhase(CanonicalizerPhase.create());
        suite.appendPhase(new DeDuplicationPhase(CanonicalizerPhase.create()));
        return suite;
    }

    protected class FastPathLowering extends MonitorSnippets.MonitorLowering {
        protected FastPathLowering() {
            super(ThinLockSnippets.this);
        }

        @Override
        protected void lowerHighTier(AccessMonitorNode node, LoweringTool tool) {
            super.lowerHighTier(node, tool);

            // The object-data check makes this run once per node, because later high-tier passes
            // find the offset already attached.
            if (node.getObjectData() == null && useFastPath(node)) {
                /* A constant class object is locked through its hub companion. */
                if (node.object().isJavaConstant()) {
                    // asJavaType yields a type only when the constant is a class object, and other
                    // constants keep their node.
                    ResolvedJavaType objectType = tool.getConstantReflection().asJavaType(node.object().asJavaConstant());
                    if (objectType != null) {
                        DynamicHubCompanion companion = ((SharedType) objectType).getHub().getCompanion();
                        // Locking the class object is redirected to the companion, so the hub load
                        // below reads the companion's own hub.
                        node.setObject(ConstantNode.forConstant(tool.getSnippetReflection().forObject(companion), tool.getMetaAccess(), node.graph()));
                    }
                }
                // addOrUnique lets an identical hub load already in the graph be reused.
                ValueNode hub = node.graph().addOrUnique(
                                LoadHubNode.create(node.object(), tool.getStampProvider(), tool.getMetaAccess(), tool.getConstantReflection()));
                LoadFieldNode monitorOffset = node.graph().add(LoadFieldNode.create(node.graph().getAssumptions(), hub, monitorOffsetField));
                // The load is placed right before the monitor node so the offset is available to
                // the snippet, then lowered in place.
                node.graph().addBeforeFixed(node, monitorOffset);
                node.setObjectData(monitorOffset);
                monitorOffset.lower(tool);
            }
        }

        @Override
        protected void lowerLowTier(AccessMonitorNode node, LoweringTool tool) {
            // useFastPath gives the same answer as in the high tier, which is what attached the
            // offset; requireNonNull below catches a node that lacks it.
            if (useFastPath(node)) {
                SnippetTemplate.SnippetInfo snippet;
                if (node instanceof MonitorEnterNode) {
                    snippet = monitorEnterTemplate;
                } else if (node instanceof MonitorExitNode) {
                    snippet = monitorExitTemplate;
                } else {
                    // Only enter and exit nodes are registered with this lowering, so any other
                    // kind is an error.
                    throw VMError.shouldNotReachHereUnexpectedInput(node);
                }

                SnippetTemplate.Arguments arguments = new SnippetTemplate.Arguments(snippet, node.graph().getGuardsStage(), tool.getLoweringStage());
                arguments.add("obj", node.object());
                arguments.add("monitorOffset", Objects.requireNonNull(node.getObjectData()));
                template(tool, node, arguments).instantiate(tool.getMetaAccess(), node, SnippetTemplate.DEFAULT_REPLACER, arguments);
            } else {
                super.lowerLowTier(node, tool);
            }
        }

        private boolean useFastPath(AccessMonitorNode node) {
            // Checked per node: the option turns the fast path off everywhere, and deoptimization
            // target methods always keep the base lowering.
            return (boolean) ThinLockOptions.UseMonitorFastPath.getValue() && !((SharedMethod) node.graph().method()).isDeoptTarget();
        }
    }

}
