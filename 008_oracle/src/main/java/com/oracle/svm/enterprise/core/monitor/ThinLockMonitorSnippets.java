/*
 * Lowers monitorenter and monitorexit nodes into inline thin-lock fast paths. In the high tier,
 * ThinLockLowering loads the object's hub, reads its monitorOffset field and stores that load as
 * the node's object data. In the low tier, the two snippets use this offset to try
 * ThinLockMonitorSupport's thin and inflated fast paths, calling out only when those fail. A
 * failed enter calls the inherited slow-path enter, and a failed exit calls slowPathMonitorExit
 * with a status code. Both tiers keep the inherited lowering when the fast-path option is off or
 * the method is a deoptimization target.
 */
package com.oracle.svm.enterprise.core.monitor;

import static com.oracle.svm.core.snippets.SnippetRuntime.findForeignCall;
import static jdk.graal.compiler.nodes.extended.BranchProbabilityNode.FAST_PATH_PROBABILITY;
import static jdk.graal.compiler.nodes.extended.BranchProbabilityNode.SLOW_PATH_PROBABILITY;
import static jdk.graal.compiler.nodes.extended.BranchProbabilityNode.probability;
import static jdk.graal.compiler.nodes.extended.MembarNode.memoryBarrier;
import static org.graalvm.word.LocationIdentity.any;

import com.oracle.graal.virtual.enterprise.DeDuplicationPhase;
import com.oracle.svm.common.meta.MultiMethod;
import com.oracle.svm.core.graal.snippets.NodeLoweringProvider;
import com.oracle.svm.core.hub.DynamicHub;
import com.oracle.svm.core.meta.SharedType;
import com.oracle.svm.core.monitor.MonitorSnippets;
import com.oracle.svm.core.snippets.SnippetRuntime.SubstrateForeignCallDescriptor;
import com.oracle.svm.core.util.VMError;
import com.oracle.svm.util.ReflectionUtil;

import java.util.Map;
import java.util.Objects;

import jdk.vm.ci.meta.ResolvedJavaField;
import jdk.vm.ci.meta.ResolvedJavaType;

import jdk.graal.compiler.api.replacements.Snippet;
import jdk.graal.compiler.api.replacements.SnippetReflectionProvider;
import jdk.graal.compiler.core.common.spi.ForeignCallDescriptor;
import jdk.graal.compiler.graph.Node;
import jdk.graal.compiler.graph.Node.ConstantNodeParameter;
import jdk.graal.compiler.graph.Node.NodeIntrinsic;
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
import jdk.graal.compiler.replacements.SnippetTemplate.Arguments;
import jdk.graal.compiler.replacements.SnippetTemplate.SnippetInfo;
import jdk.graal.compiler.word.BarrieredAccess;

public class ThinLockMonitorSnippets extends MonitorSnippets {

    /**
     * Links to ThinLockMonitorSupport.slowPathMonitorExit; the any() location tells the compiler
     * the call may touch any memory.
     */
    protected static final SubstrateForeignCallDescriptor SLOW_PATH_MONITOR_EXIT_DESCRIPTOR = findForeignCall(ThinLockMonitorSupport.class,
            "slowPathMonitorExit", false, any());

    /**
     * Registered by feature b so the exit snippet's foreign call can be linked.
     */
    protected static final SubstrateForeignCallDescriptor[] FOREIGN_CALL_DESCRIPTORS = new SubstrateForeignCallDescriptor[]{
            SLOW_PATH_MONITOR_EXIT_DESCRIPTOR
    };

    /**
     * Tries the thin or inflated fast path with isLeaf false and calls the generic enter stub only
     * on failure. The NONE barrier emits no hardware fence and serves only as a compiler-level
     * ordering point for any memory.
     */
    @Snippet
    protected static void thinLockMonitorEnterSnippet(Object obj, int monitorOffset) {
        memoryBarrier(MembarNode.FenceKind.NONE, any());
        if (probability(SLOW_PATH_PROBABILITY, !ThinLockMonitorSupport.tryThinLock(obj, monitorOffset, false))) {
            callSlowPath(SLOW_PATH_MONITOR_ENTER, obj);
        }
    }

    /**
     * localStatus starts at ACQUIRED so a zero monitorOffset goes straight to the slow path. A
     * successful thin unlock sets NOT_ACQUIRED and skips the call. Otherwise the inflated
     * monitor's releaseFast result decides whether the call runs: NOT_ACQUIRED skips it, and
     * RELEASE_SUCCESSOR makes it.
     */
    @Snippet
    protected static void thinLockMonitorExitSnippet(Object obj, int monitorOffset) {
        memoryBarrier(MembarNode.FenceKind.NONE, any());
        int localStatus = LightweightMonitor.StatusCodes.ACQUIRED;
        if (probability(FAST_PATH_PROBABILITY, monitorOffset != 0)) {
            Object currMonitor = BarrieredAccess.readObject(obj, monitorOffset);
            if (probability(FAST_PATH_PROBABILITY, ThinLockMonitorSupport.tryThinUnlock(obj, monitorOffset, currMonitor))) {
                localStatus = LightweightMonitor.StatusCodes.NOT_ACQUIRED;
            } else {
                // Reads the slot again rather than reusing currMonitor, because the thin unlock
                // may have failed on a lost CAS after the slot changed.
                localStatus = ThinLockMonitorSupport.releaseInflated(BarrieredAccess.readObject(obj, monitorOffset));
            }
        }
        if (probability(SLOW_PATH_PROBABILITY, localStatus != LightweightMonitor.StatusCodes.NOT_ACQUIRED)) {
            callSlowPathMonitorExit(SLOW_PATH_MONITOR_EXIT_DESCRIPTOR, obj, localStatus);
        }
    }

    /**
     * The graph builder replaces this call with a ForeignCallNode for the constant descriptor,
     * passing the object and status.
     */
    @NodeIntrinsic(ForeignCallNode.class)
    protected static native void callSlowPathMonitorExit(@ConstantNodeParameter ForeignCallDescriptor descriptor, Object object, int status);

    /**
     * Resolved DynamicHub.monitorOffset, so each high-tier lowering can emit a load of the
     * per-type offset of the monitor slot.
     */
    private final ResolvedJavaField monitorOffsetField;
    private final SnippetReflectionProvider snippetReflection;

    private final SnippetInfo monitorEnterSnippetInfo;
    private final SnippetInfo monitorExitSnippetInfo;

    protected ThinLockMonitorSnippets(OptionValues options, Providers providers) {
        super(options, providers);
        monitorEnterSnippetInfo = snippet(providers, ThinLockMonitorSnippets.class, "thinLockMonitorEnterSnippet");
        monitorExitSnippetInfo = snippet(providers, ThinLockMonitorSnippets.class, "thinLockMonitorExitSnippet");
        snippetReflection = providers.getSnippetReflection();
        monitorOffsetField = providers.getMetaAccess().lookupJavaField(ReflectionUtil.lookupField(DynamicHub.class, "monitorOffset"));
    }

    /**
     * One ThinLockLowering serves both enter and exit nodes; lowerLowTier tells them apart by node
     * class.
     */
    protected void registerLowerings(Map<Class<? extends Node>, NodeLoweringProvider<?>> lowerings) {
        ThinLockLowering lowering = new ThinLockLowering();
        lowerings.put(MonitorEnterNode.class, lowering);
        lowerings.put(MonitorExitNode.class, lowering);
    }

    /**
     * Phases run on the snippet graphs: canonicalization, then a deduplication pass that
     * canonicalizes again.
     */
    protected PhaseSuite<CoreProviders> createMidTierPhases() {
        PhaseSuite<CoreProviders> phases = new PhaseSuite<>();
        phases.appendPhase(CanonicalizerPhase.create());
        phases.appendPhase(new DeDuplicationPhase(CanonicalizerPhase.create()));
        return phases;
    }

    protected class ThinLockLowering extends MonitorLowering {

        protected ThinLockLowering() {
            super(ThinLockMonitorSnippets.this);
        }

        /**
         * After the inherited high-tier lowering, attaches the offset load only if no object data
         * is set yet. addOrUnique lets equal hub loads share a node. The field load is inserted
         * before the monitor node, so the offset exists when the low tier expands the snippet.
         */
        @Override
        protected void lowerHighTier(AccessMonitorNode monitor, LoweringTool tool) {
            super.lowerHighTier(monitor, tool);
            if (monitor.getObjectData() == null && isFastPathEnabled(monitor)) {
                if (monitor.object().isJavaConstant()) {
                    // asJavaType yields a type only for Class constants, so other constants keep
                    // their object.
                    ResolvedJavaType resolvedJavaType = tool.getConstantReflection().asJavaType(monitor.object().asJavaConstant());
                    if (resolvedJavaType != null) {
                        // Class constants lock on the companion of their hub
                        monitor.setObject(ConstantNode.forConstant(snippetReflection.forObject(((SharedType) resolvedJavaType).getHub().getCompanion()), tool.getMetaAccess(),
                                monitor.graph()));
                    }
                }

                ValueNode readHub = monitor.graph().addOrUnique(LoadHubNode.create(monitor.object(), tool.getStampProvider(), tool.getMetaAccess(), tool.getConstantReflection()));
                LoadFieldNode monitorOffset = monitor.graph().add(LoadFieldNode.create(monitor.graph().getAssumptions(), readHub, monitorOffsetField));
                monitor.graph().addBeforeFixed(monitor, monitorOffset);

                monitor.setObjectData(monitorOffset);
                // The inserted field load is lowered in this same pass rather than left for a
                // later one.
                monitorOffset.lower(tool);
            }
        }

        /**
         * Expands the matching snippet with the object and the offset attached in the high tier.
         * Both tiers use the same isFastPathEnabled test, and requireNonNull fails fast if the
         * offset is missing.
         */
        @Override
        protected void lowerLowTier(AccessMonitorNode monitor, LoweringTool tool) {
            if (isFastPathEnabled(monitor)) {
                SnippetInfo snippet;
                if (monitor instanceof MonitorEnterNode) {
                    snippet = monitorEnterSnippetInfo;
                } else if (monitor instanceof MonitorExitNode) {
                    snippet = monitorExitSnippetInfo;
                } else {
                    throw VMError.shouldNotReachHere();
                }

                Arguments args = new Arguments(snippet, monitor.graph().getGuardsStage(), tool.getLoweringStage());
                args.add("obj", monitor.object());
                args.add("monitorOffset", Objects.requireNonNull(monitor.getObjectData()));
                template(tool, monitor, args).instantiate(tool.getMetaAccess(), monitor, SnippetTemplate.DEFAULT_REPLACER, args);
            } else {
                super.lowerLowTier(monitor, tool);
            }
        }

        private boolean isFastPathEnabled(AccessMonitorNode monitor) {
            return ThinLockOptions.UseMonitorFastPath.getValue() && !MultiMethod.isDeoptTarget(monitor.graph().method());
        }
    }
}
