/*
 * Lowers MonitorEnterNode and MonitorExitNode into inlined snippets that try a thin lock or an
 * already inflated monitor and fall back to foreign calls only when that attempt fails. High-tier
 * lowering attaches to each monitor node a load of DynamicHub's monitorOffset field from the
 * locked object's hub, stored as the node's object data. Low-tier lowering then instantiates the
 * enter or exit snippet with that offset. Nodes in deoptimization targets, or nodes handled with
 * UseMonitorFastPath off, get only the base MonitorSnippets lowering. The exit snippet's slow path
 * is a foreign call declared here and registered by the monitor feature.
 */
package com.oracle.svm.enterprise.core.monitor;

import com.oracle.graal.virtual.enterprise.DeDuplicationPhase;
import com.oracle.svm.core.SubstrateOptions;
import com.oracle.svm.core.graal.snippets.NodeLoweringProvider;
import com.oracle.svm.core.hub.DynamicHub;
import com.oracle.svm.core.hub.DynamicHubCompanion;
import com.oracle.svm.core.meta.SharedMethod;
import com.oracle.svm.core.meta.SharedType;
import com.oracle.svm.core.monitor.MonitorSnippets;
import com.oracle.svm.core.snippets.SnippetRuntime;
import com.oracle.svm.shared.util.ReflectionUtil;
import com.oracle.svm.shared.util.VMError;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.Objects;

import jdk.graal.compiler.api.replacements.Snippet;
import jdk.graal.compiler.core.common.spi.ForeignCallDescriptor;
import jdk.graal.compiler.graph.Node;
import jdk.graal.compiler.nodes.ConstantNode;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.extended.BranchProbabilityNode;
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
import jdk.vm.ci.meta.MetaAccessProvider;
import jdk.vm.ci.meta.ResolvedJavaField;
import jdk.vm.ci.meta.ResolvedJavaType;

import org.graalvm.word.LocationIdentity;
import org.graalvm.word.impl.BarrieredAccess;

public class EnterpriseMonitorSnippets extends MonitorSnippets {
    /**
     * The call is looked up by method name on EnterpriseMonitorSupport, so renaming
     * slowPathMonitorExit breaks the lookup. It is declared side-effecting and as killing any
     * memory location, so the compiler cannot move memory accesses across it.
     */
    protected static final SnippetRuntime.SubstrateForeignCallDescriptor SLOW_PATH_MONITOR_EXIT = SnippetRuntime.findForeignCall(
                    EnterpriseMonitorSupport.class, "slowPathMonitorExit", ForeignCallDescriptor.CallSideEffect.HAS_SIDE_EFFECT, LocationIdentity.any());

    /**
     * The monitor feature registers every descriptor in this array; a new foreign call used by
     * these snippets must be added here too.
     */
    protected static final SnippetRuntime.SubstrateForeignCallDescriptor[] FOREIGN_CALLS = new SnippetRuntime.SubstrateForeignCallDescriptor[]{
                    SLOW_PATH_MONITOR_EXIT
    };

    /**
     * With Ristretto, resolving the monitorOffset field is deferred, so each lowering tool's meta
     * access resolves it. Otherwise it is resolved once, when the instance is created.
     */
    private static final class MonitorOffsetFieldAccess {
        /**
         * The {@code monitorOffset} field of {@link DynamicHub}, represented as reflection field
         * or resolved field, depending on {@link SubstrateOptions#useRistretto()}.
         */
        private final Object monitorOffsetField;

        private MonitorOffsetFieldAccess(Object monitorOffsetField) {
            this.monitorOffsetField = monitorOffsetField;
        }

        /**
         * Creates an instance to access the {@code monitorOffset} field of {@link DynamicHub}.
         */
        static MonitorOffsetFieldAccess create(Providers providers) {
            final var javaField = ReflectionUtil.lookupField(DynamicHub.class, "monitorOffset");
            if (SubstrateOptions.useRistretto()) {
                return new MonitorOffsetFieldAccess(javaField);
            } else {
                return new MonitorOffsetFieldAccess(providers.getMetaAccess().lookupJavaField(javaField));
            }
        }

        /** Resolves the {@link #monitorOffsetField} to a
         * {@link ResolvedJavaField resolved field}. */
        ResolvedJavaField resolve(MetaAccessProvider metaAccess) {
            // The cast relies on create storing only a reflection Field or a resolved field.
            if (monitorOffsetField instanceof ResolvedJavaField resolvedJavaField) {
                return resolvedJavaField;
            } else {
                return metaAccess.lookupJavaField((Field) monitorOffsetField);
            }
        }
    }

    private final MonitorOffsetFieldAccess monitorOffsetFieldAccess;
    private final SnippetTemplate.SnippetInfo thinLockMonitorEnter;
    private final SnippetTemplate.SnippetInfo thinLockMonitorExit;

    @Snippet
    protected static void thinLockMonitorEnterSnippet(Object obj, int monitorOffset) {
        // With fence kind NONE this is a compiler-level ordering point over all memory rather than
        // a hardware fence.
        MembarNode.memoryBarrier(MembarNode.FenceKind.NONE, LocationIdentity.any());

        if (BranchProbabilityNode.probability(BranchProbabilityNode.SLOW_PATH_PROBABILITY, !EnterpriseMonitorSupport.tryThinLockOrInflatedMonitorEnter(obj, monitorOffset, false))) {
            /* The fast path failed, so enter the monitor via the slow path. */
            callSlowPath(SLOW_PATH_MONITOR_ENTER, obj);
        }
    }

    @Snippet
    protected static void thinLockMonitorExitSnippet(Object obj, int monitorOffset) {
        MembarNode.memoryBarrier(MembarNode.FenceKind.NONE, LocationIdentity.any());
        // The values -1 and 0 match FastMonitorExitStatus.USE_SLOW_PATH and SUCCESS. Starting at
        // -1 means an offset of 0 sends the exit straight to the slow path with status -1.
        int status = -1;
        if (BranchProbabilityNode.probability(BranchProbabilityNode.FAST_PATH_PROBABILITY, monitorOffset != 0)) {
            // The object slot at monitorOffset is read first and given to the thin-lock exit,
            // which decides from it whether a thin-lock release applies.
            Object existingMonitor = BarrieredAccess.readObject(obj, monitorOffset);
            if (BranchProbabilityNode.probability(BranchProbabilityNode.FAST_PATH_PROBABILITY, EnterpriseMonitorSupport.thinLockMonitorExit(obj, monitorOffset, existingMonitor))) {
                status = 0;
            } else {
                // Not released as a thin lock, so try the fast exit on the inflated monitor, read
                // again as another thread may have inflated the lock meanwhile; its nonzero status
                // forwards to the slow path.
                status = EnterpriseMonitorSupport.tryFastBalancedMonitorExit(BarrieredAccess.readObject(obj, monitorOffset));
            }
        }
        // Any nonzero status is forwarded unchanged to the slow-path exit. That includes -1 from
        // the cases above, and 1, MUST_SIGNAL_SUCCESSOR, when the last exit of an inflated monitor
        // found a release successor.
        if (BranchProbabilityNode.probability(BranchProbabilityNode.SLOW_PATH_PROBABILITY, status != 0)) {
            callSlowPathMonitorExit(SLOW_PATH_MONITOR_EXIT, obj, status);
        }
    }

    /**
     * This node intrinsic becomes a ForeignCallNode. The descriptor must be a compile-time
     * constant, and the object and status are passed as call arguments.
     */
    @Node.NodeIntrinsic(value = ForeignCallNode.class)
    protected static native void callSlowPathMonitorExit(@Node.ConstantNodeParameter ForeignCallDescriptor descriptor, Object value, int status);

    /**
     * The strings must match the snippet method names exactly, because the snippets are looked up
     * by name.
     */
    protected EnterpriseMonitorSnippets(OptionValues options, Providers providers) {
        super(options, providers);
        thinLockMonitorEnter = snippet(providers, EnterpriseMonitorSnippets.class, "thinLockMonitorEnterSnippet");
        thinLockMonitorExit = snippet(providers, EnterpriseMonitorSnippets.class, "thinLockMonitorExitSnippet");
        monitorOffsetFieldAccess = MonitorOffsetFieldAccess.create(providers);
    }

    /**
     * A single lowering instance serves both node classes.
     */
    protected void registerLowerings(Map<Class<? extends Node>, NodeLoweringProvider<?>> lowerings) {
        MonitorLowering lowering = new ThinLockMonitorLowering();
        lowerings.put(MonitorEnterNode.class, lowering);
        lowerings.put(MonitorExitNode.class, lowering);
    }

    /**
     * These mid-tier phases run after lowering: a canonicalizer, then a de-duplication phase that
     * gets its own canonicalizer.
     */
    protected PhaseSuite<CoreProviders> createMidTierPostLoweringPhases() {
        PhaseSuite<CoreProviders> result = new PhaseSuite<>();
        result.appendPhase(CanonicalizerPhase.create());
        result.appendPhase(new DeDuplicationPhase(CanonicalizerPhase.create()));
        return result;
    }

    protected class ThinLockMonitorLowering extends MonitorLowering {
        protected ThinLockMonitorLowering() {
            super();
        }

        @Override
        protected void lowerHighTier(AccessMonitorNode monitorNode, LoweringTool tool) {
            super.lowerHighTier(monitorNode, tool);

            // This block runs once per node: once the object data is set, any later high-tier
            // lowering of the same node skips it. The low-tier snippet lowering depends on the
            // object data set here.
            if (monitorNode.getObjectData() == null && useFastPath(monitorNode)) {
                /*
                 * When locking a constant type, lock the companion object of its hub instead.
                 */
                if (monitorNode.object().isJavaConstant()) {
                    // asJavaType yields a type only for constants that denote a class, so other
                    // constants keep their object. For a class constant the lock moves to its
                    // hub's companion. That swap must happen before the hub load below, so the
                    // offset is read from the companion's hub.
                    ResolvedJavaType constantType = tool.getConstantReflection().asJavaType(monitorNode.object().asJavaConstant());
                    if (constantType != null) {
                        DynamicHubCompanion replacedObject = ((SharedType) constantType).getHub().getCompanion();
                        monitorNode.setObject(ConstantNode.forConstant(tool.getSnippetReflection().forObject(replacedObject), tool.getMetaAccess(), monitorNode.graph()));
                    }
                }

                // addOrUnique reuses an equal hub load already in the graph instead of adding a
                // duplicate.
                ValueNode hub = (ValueNode) monitorNode.graph()
                                .addOrUnique(LoadHubNode.create(monitorNode.object(), tool.getStampProvider(), tool.getMetaAccess(), tool.getConstantReflection()));
                ResolvedJavaField effectiveMonitorOffsetField = monitorOffsetFieldAccess.resolve(tool.getMetaAccess());
                LoadFieldNode monitorOffset = (LoadFieldNode) monitorNode.graph().add(
                                LoadFieldNode.create(monitorNode.graph().getAssumptions(), hub, effectiveMonitorOffsetField));
                // The field load is a fixed node, so it is placed in control flow right before the
                // monitor node and the offset exists when the monitor operation runs.
                monitorNode.graph().addBeforeFixed(monitorNode, monitorOffset);
                monitorNode.setObjectData(monitorOffset);
                monitorOffset.lower(tool);
            }
        }

        @Override
        protected void lowerLowTier(AccessMonitorNode monitorNode, LoweringTool tool) {
            // useFastPath depends only on the option and the graph's method, so it answers the
            // same here as in high tier, and that is why the object data required below is
            // present.
            if (useFastPath(monitorNode)) {
                SnippetTemplate.SnippetInfo snippet;
                if (monitorNode instanceof MonitorEnterNode) {
                    snippet = thinLockMonitorEnter;
                } else if (monitorNode instanceof MonitorExitNode) {
                    snippet = thinLockMonitorExit;
                } else {
                    throw VMError.shouldNotReachHereUnexpectedInput(monitorNode);
                }

                SnippetTemplate.Arguments args = new SnippetTemplate.Arguments(snippet, monitorNode.graph(), tool.getLoweringStage());
                args.add("obj", monitorNode.object());
                // requireNonNull fails fast if high-tier lowering did not attach the offset load.
                // The names obj and monitorOffset must match the snippet's parameter names.
                args.add("monitorOffset", Objects.requireNonNull(monitorNode.getObjectData()));
                template(tool, monitorNode, args).instantiate(tool.getMetaAccess(), monitorNode, SnippetTemplate.DEFAULT_REPLACER, args);
            } else {
                super.lowerLowTier(monitorNode, tool);
            }
        }

        private boolean useFastPath(AccessMonitorNode monitorNode) {
            // Deoptimization target methods always take the base lowering, even when the option is
            // on.
            return ThinLockOptions.UseMonitorFastPath.getValue() && !((SharedMethod) monitorNode.graph().method()).isDeoptTarget();
        }
    }
}
