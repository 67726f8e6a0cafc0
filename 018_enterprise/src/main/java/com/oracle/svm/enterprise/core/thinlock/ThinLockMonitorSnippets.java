/*
 * Lowers MonitorEnterNode and MonitorExitNode to thin-lock snippets when the fast path is enabled.
 * In the high tier each monitor gets a load of the hub's monitorOffset field, scheduled before the
 * monitor and stored as its object data. In the low tier that node is passed as an argument to the
 * enter or exit snippet. Each snippet tries ThinLockMonitorSupport's fast path and calls the slow
 * path only when it fails; with the fast path disabled, the inherited MonitorLowering handles both
 * tiers.
 */
package com.oracle.svm.enterprise.core.thinlock;

import com.oracle.graal.enterprise.phases.CanonicalizingPhase;
import com.oracle.graal.enterprise.simplification.CustomSimplifications;
import com.oracle.svm.core.graal.nodes.KillMemoryNode;
import com.oracle.svm.core.graal.snippets.NodeLoweringProvider;
import com.oracle.svm.core.hub.DynamicHub;
import com.oracle.svm.core.meta.SharedMethod;
import com.oracle.svm.core.monitor.MonitorSnippets;
import com.oracle.svm.core.util.VMError;
import com.oracle.svm.util.ReflectionUtil;

import java.util.Map;
import java.util.Objects;

import jdk.vm.ci.meta.ResolvedJavaField;

import jdk.graal.compiler.api.replacements.Snippet;
import jdk.graal.compiler.api.replacements.SnippetReflectionProvider;
import jdk.graal.compiler.debug.DebugHandlersFactory;
import jdk.graal.compiler.graph.Node;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.extended.BranchProbabilityNode;
import jdk.graal.compiler.nodes.extended.LoadHubNode;
import jdk.graal.compiler.nodes.java.AccessMonitorNode;
import jdk.graal.compiler.nodes.java.LoadFieldNode;
import jdk.graal.compiler.nodes.java.MonitorEnterNode;
import jdk.graal.compiler.nodes.java.MonitorExitNode;
import jdk.graal.compiler.nodes.spi.LoweringTool;
import jdk.graal.compiler.options.OptionValues;
import jdk.graal.compiler.phases.PhaseSuite;
import jdk.graal.compiler.phases.common.CanonicalizerPhase;
import jdk.graal.compiler.phases.util.Providers;
import jdk.graal.compiler.replacements.SnippetTemplate;
import org.graalvm.word.LocationIdentity;

public final class ThinLockMonitorSnippets extends MonitorSnippets {
    /**
     * JVMCI view of DynamicHub's monitorOffset field, read from the object's hub in the high tier.
     */
    private final ResolvedJavaField monitorOffsetField;

    @Snippet
    protected static void thinLockMonitorEnterSnippet(Object obj, int monitorOffset) {
        // Kills all memory locations, so memory accesses are not moved across the lock operation.
        KillMemoryNode.killMemory(LocationIdentity.any());
        // The slow path is marked as rarely taken and runs only when tryFastEnter returns false.
        if (BranchProbabilityNode.probability(0.010000000000000009, !ThinLockMonitorSupport.tryFastEnter(obj, monitorOffset, false))) {
            callSlowPath(SLOW_PATH_MONITOR_ENTER, obj);
        }
    }

    @Snippet
    protected static void thinLockMonitorExitSnippet(Object obj, int monitorOffset) {
        KillMemoryNode.killMemory(LocationIdentity.any());
        // Same shape as enter: the fast exit is tried first, and the slow-path call happens only
        // when it fails.
        if (BranchProbabilityNode.probability(0.010000000000000009, !ThinLockMonitorSupport.tryFastExit(obj, monitorOffset))) {
            callSlowPath(SLOW_PATH_MONITOR_EXIT, obj);
        }
    }

    protected ThinLockMonitorSnippets(OptionValues options, Iterable<DebugHandlersFactory> factories, Providers providers, SnippetReflectionProvider snippetReflection) {
        super(options, factories, providers, snippetReflection);
        // The field is found by the name "monitorOffset", so DynamicHub must keep a field of that
        // name.
        this.monitorOffsetField = providers.getMetaAccess().lookupJavaField(ReflectionUtil.lookupField(DynamicHub.class, "monitorOffset"));
    }

    /**
     * One lowering object serves both enter and exit nodes and tells them apart in lowerLowTier.
     */
    protected void registerLowerings(Map<Class<? extends Node>, NodeLoweringProvider<?>> lowerings) {
        ThinLockMonitorLowering monitorLowering = new ThinLockMonitorLowering();
        lowerings.put(MonitorEnterNode.class, monitorLowering);
        lowerings.put(MonitorExitNode.class, monitorLowering);
    }

    /**
     * Builds a suite of two canonicalizer phases that both use the custom simplifications, the
     * second wrapped in a CanonicalizingPhase.
     */
    protected PhaseSuite<Providers> createMidTierPhases() {
        var alloMinimalLoweringTier = new PhaseSuite<Providers>();
        alloMinimalLoweringTier.appendPhase(CanonicalizerPhase.create().copyWithCustomSimplification(CustomSimplifications.simplification()));
        alloMinimalLoweringTier.appendPhase(new CanonicalizingPhase(CanonicalizerPhase.create().copyWithCustomSimplification(CustomSimplifications.simplification())));
        return alloMinimalLoweringTier;
    }

    protected class ThinLockMonitorLowering extends MonitorLowering {

        /**
         * Snippet infos are looked up by method name, so these strings must match the snippet
         * methods above.
         */
        private final SnippetTemplate.SnippetInfo thinLockEnterInfo = snippet(ThinLockMonitorSnippets.class, "thinLockMonitorEnterSnippet");
        private final SnippetTemplate.SnippetInfo thinLockExitInfo = snippet(ThinLockMonitorSnippets.class, "thinLockMonitorExitSnippet");

        protected ThinLockMonitorLowering() {
            super(ThinLockMonitorSnippets.this);
        }

        @Override
        protected void lowerHighTier(AccessMonitorNode monitor, LoweringTool tool) {
            // Runs the inherited high-tier lowering first, then adds the monitor offset load.
            super.lowerHighTier(monitor, tool);
            // Skipped when object data is already set, so each monitor gets at most one offset
            // load.
            if (monitor.getObjectData() == null && isFastPathEnabled(monitor)) {
                /*
                 * Load the monitor offset from the hub and schedule it before the monitor node, so
                 * that the low tier lowering can pass it into the snippet.
                 */
                ValueNode hub = monitor.graph().addOrUnique(LoadHubNode.create(monitor.object(), tool.getStampProvider(), tool.getMetaAccess(), tool.getConstantReflection()));
                // Reads monitorOffset from the object's hub.
                LoadFieldNode monitorOffset = monitor.graph().add(LoadFieldNode.create(monitor.graph().getAssumptions(), hub, monitorOffsetField));
                monitor.graph().addBeforeFixed(monitor, monitorOffset);

                // The object data carries the offset node from the high tier to the low tier.
                monitor.setObjectData(monitorOffset);
                // Lowers the new field load with the same tool.
                monitorOffset.lower(tool);
            }
        }

        @Override
        protected void lowerLowTier(AccessMonitorNode node, LoweringTool tool) {
            // Must give the same answer as in the high tier; otherwise getObjectData is null here
            // and requireNonNull throws.
            if (isFastPathEnabled(node)) {
                SnippetTemplate.SnippetInfo snippet;
                if (node instanceof MonitorEnterNode) {
                    snippet = thinLockEnterInfo;
                } else if (node instanceof MonitorExitNode) {
                    snippet = thinLockExitInfo;
                } else {
                    // Only enter and exit nodes are registered for this lowering.
                    throw VMError.shouldNotReachHere();
                }

                // The high tier lowering has created and scheduled the monitorOffset, we just need
                // to pass it into the template
                SnippetTemplate.Arguments args = new SnippetTemplate.Arguments(snippet, node.graph().getGuardsStage(), tool.getLoweringStage());
                args.add("obj", node.object());
                args.add("monitorOffset", Objects.requireNonNull(node.getObjectData()));
                // Replaces the monitor node with the instantiated snippet graph.
                template(node, args).instantiate(providers.getMetaAccess(), node, SnippetTemplate.DEFAULT_REPLACER, args);

            } else {
                super.lowerLowTier(node, tool);
            }
        }

        private boolean isFastPathEnabled(AccessMonitorNode node) {
            // Deoptimization targets get the default lowering, as does every method when
            // UseMonitorFastPath is off.
            return CompilerOptions.UseMonitorFastPath.getValue() && !((SharedMethod) node.graph().method()).isDeoptTarget();
        }
    }
}
