/*
 * Rewrites a compiler graph so that 64-bit integer work is done by calls into LongEmulationRuntime
 * methods on wrapped values instead of by primitive long nodes. Narrows, sign and zero extends and
 * long/float conversions are first split so that 64-bit values only convert to or from 32-bit ints
 * or doubles. Next a schedule is computed, and each long-producing source gets a wrap followed by
 * an unwrap. Long arithmetic, comparisons and signed normalize-compares are then replaced by
 * LongEmulationOpNode macro nodes that take wrapped inputs and are followed by an unwrap. After
 * that, 64-bit phis are made to merge wrapped values, wrap/unwrap pairs that cancel out are
 * removed, and the macro nodes become invokes. The schedule, the first FrameState, the
 * insertion-point map and the lists of created wrap/unwrap nodes are shared by all these steps, so
 * they must run in the order used by emulate.
 */
package com.oracle.svm.enterprise.hosted.aotjs.phases;

import com.oracle.svm.aotjs.longemulation.LongEmulationRuntime;
import com.oracle.svm.enterprise.hosted.aotjs.codegen.type.long64.LongEmulationOpNode;
import com.oracle.svm.enterprise.hosted.aotjs.codegen.type.long64.UnwrapLongNode;
import com.oracle.svm.enterprise.hosted.aotjs.codegen.type.long64.WrapLongNode;
import com.oracle.svm.hosted.aotjs.codegen.long64.LongEmulationLookup;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import jdk.graal.compiler.core.common.NumUtil;
import jdk.graal.compiler.core.common.calc.FloatConvert;
import jdk.graal.compiler.core.common.type.FloatStamp;
import jdk.graal.compiler.core.common.type.IntegerStamp;
import jdk.graal.compiler.core.common.type.Stamp;
import jdk.graal.compiler.debug.DebugContext;
import jdk.graal.compiler.graph.Node;
import jdk.graal.compiler.nodes.AbstractMergeNode;
import jdk.graal.compiler.nodes.ArithmeticOperation;
import jdk.graal.compiler.nodes.BinaryOpLogicNode;
import jdk.graal.compiler.nodes.ConstantNode;
import jdk.graal.compiler.nodes.FixedNode;
import jdk.graal.compiler.nodes.FixedWithNextNode;
import jdk.graal.compiler.nodes.FrameState;
import jdk.graal.compiler.nodes.InvokeNode;
import jdk.graal.compiler.nodes.InvokeWithExceptionNode;
import jdk.graal.compiler.nodes.LogicNode;
import jdk.graal.compiler.nodes.NodeView;
import jdk.graal.compiler.nodes.ParameterNode;
import jdk.graal.compiler.nodes.PhiNode;
import jdk.graal.compiler.nodes.ProxyNode;
import jdk.graal.compiler.nodes.StructuredGraph;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.ValuePhiNode;
import jdk.graal.compiler.nodes.ValueProxyNode;
import jdk.graal.compiler.nodes.VirtualState;
import jdk.graal.compiler.nodes.calc.BinaryArithmeticNode;
import jdk.graal.compiler.nodes.calc.BinaryNode;
import jdk.graal.compiler.nodes.calc.CompareNode;
import jdk.graal.compiler.nodes.calc.FloatConvertNode;
import jdk.graal.compiler.nodes.calc.IntegerConvertNode;
import jdk.graal.compiler.nodes.calc.IntegerDivRemNode;
import jdk.graal.compiler.nodes.calc.IntegerEqualsNode;
import jdk.graal.compiler.nodes.calc.IntegerNormalizeCompareNode;
import jdk.graal.compiler.nodes.calc.IntegerTestNode;
import jdk.graal.compiler.nodes.calc.NarrowNode;
import jdk.graal.compiler.nodes.calc.ReinterpretNode;
import jdk.graal.compiler.nodes.calc.ShiftNode;
import jdk.graal.compiler.nodes.calc.SignExtendNode;
import jdk.graal.compiler.nodes.calc.UnaryArithmeticNode;
import jdk.graal.compiler.nodes.calc.UnaryNode;
import jdk.graal.compiler.nodes.calc.ZeroExtendNode;
import jdk.graal.compiler.nodes.cfg.HIRBlock;
import jdk.graal.compiler.nodes.java.LoadFieldNode;
import jdk.graal.compiler.nodes.java.LoadIndexedNode;
import jdk.graal.compiler.nodes.spi.CoreProviders;
import jdk.graal.compiler.phases.BasePhase;
import jdk.graal.compiler.phases.schedule.SchedulePhase;
import jdk.vm.ci.common.JVMCIError;
import jdk.vm.ci.meta.JavaKind;
import jdk.vm.ci.meta.MetaAccessProvider;

import org.graalvm.collections.EconomicMap;

/**
 * Graph phase whose run only delegates to emulateLongs with the graph and providers it is given.
 */
public class LongEmulationPhase extends BasePhase<CoreProviders> {

    /**
     * A new LongEmulator is built for each call, so its schedule, insertion map and node lists
     * cover exactly one graph.
     */
    protected void emulateLongs(StructuredGraph graph, CoreProviders context) {
        LongEmulator longEmulator = new LongEmulator(graph, context);
        longEmulator.emulate();
    }

    @Override
    protected void run(StructuredGraph graph, CoreProviders context) {
        emulateLongs(graph, context);
    }

    /**
     * Holds the per-graph state of one emulation run; emulate is its only entry point and drives
     * every other method.
     */
    private static final class LongEmulator {
        private final CoreProviders providers;
        private final MetaAccessProvider metaAccess;
        /**
         * Maps an anchor fixed node to the last node inserted after it, so repeated insertions
         * after the same anchor keep their call order: inserting a wrap and then an unwrap after
         * anchor A yields A, wrap, unwrap rather than A, unwrap, wrap.
         */
        private final EconomicMap<FixedWithNextNode, FixedWithNextNode> insertionPoints = EconomicMap.create();
        private final StructuredGraph graph;
        /**
         * Every WrapLongNode created here is recorded so removeWrapUnwrapPairs can inspect exactly
         * the nodes this phase added.
         */
        private final List<WrapLongNode> wrapNodes = new ArrayList<>();
        /**
         * Every UnwrapLongNode created here, including those added for phis and proxies, is
         * recorded for removeWrapUnwrapPairs.
         */
        private final List<UnwrapLongNode> unwrapNodes = new ArrayList<>();
        /**
         * Set once in emulate after SchedulePhase runs; findPrevFixed, wrapLongSources,
         * wrapPhiInput and flipPhis read it, so it must be set before any of them is called.
         */
        private StructuredGraph.ScheduleResult schedule;
        /**
         * The first FrameState node of the graph, used by attachStateAfter as the template for
         * each macro node's state; it is set before the replacement loop that needs it.
         */
        private FrameState frameState;

        LongEmulator(StructuredGraph graph, CoreProviders context) {
            this.providers = context;
            this.metaAccess = context.getMetaAccess();
            this.graph = graph;
        }

        /**
         * Decides from the node's stamp whether it must be emulated. Binary, shift, div/rem and
         * unary nodes count when their result is 64 bits wide. Integer converts count when either
         * side is 64 bits, so both SignExtend 32->64 and Narrow 64->32 are emulated. Reinterprets
         * never count. With a float stamp, only a FloatConvertNode whose input is a long counts,
         * such as L2D. Any other arithmetic subclass with an integer stamp is reported through
         * shouldNotReachHere.
         */
        private static boolean isLong64Operation(ValueNode n) {
            assert n instanceof ArithmeticOperation || n instanceof IntegerDivRemNode : n;
            if (n.stamp(NodeView.DEFAULT) instanceof IntegerStamp) {
                if (n instanceof BinaryArithmeticNode || n instanceof ShiftNode || n instanceof IntegerDivRemNode) {
                    return IntegerStamp.getBits(n.stamp(NodeView.DEFAULT)) == 64;
                } else if (n instanceof UnaryArithmeticNode) {
                    return IntegerStamp.getBits(n.stamp(NodeView.DEFAULT)) == 64;
                } else if (n instanceof IntegerConvertNode) {
                    return ((IntegerConvertNode<?>) n).getInputBits() == 64 || ((IntegerConvertNode<?>) n).getResultBits() == 64;
                } else if (n instanceof ReinterpretNode) {
                    return false;
                } else {
                    JVMCIError.shouldNotReachHere("unexpected sub class of ArithmeticOperation " + n);
                }
            } else if (n.stamp(NodeView.DEFAULT) instanceof FloatStamp) {
                if (n instanceof FloatConvertNode) {
                    return ((FloatConvertNode) n).getValue().getStackKind() == JavaKind.Long;
                }
            }
            return false;
        }

        /**
         * Resolved once when the class is initialised; a missing
         * LongEmulationRuntime.compare(LongEmulationRuntime, LongEmulationRuntime) is reported as
         * a JVMCIError at that point rather than when a graph is processed.
         */
        private static Method compareMethod;

        static {
            try {
                compareMethod = LongEmulationRuntime.class.getMethod("compare", LongEmulationRuntime.class, LongEmulationRuntime.class);
            } catch (NoSuchMethodException e) {
                JVMCIError.shouldNotReachHere(e);
            }
        }

        private void emulate() {
            // Split 64-bit narrows to other widths than 32 bits into two narrows
            normalizeNarrows();
            // Split sign extends to 64 bits from other widths than 32 bits into two extends
            normalizeSignExtends();
            // Split zero extends to 64 bits from other widths than 32 bits into two extends
            normalizeZeroExtends();
            // Route conversions between long and float through double
            normalizeFloatConverts();

            // Get the schedule
            new SchedulePhase(SchedulePhase.SchedulingStrategy.LATEST_OUT_OF_LOOPS).apply(graph, providers);
            // The schedule is computed once here and reused by every later step; the
            // normalizations above run first so that the nodes they add appear in it.
            schedule = graph.getLastSchedule();

            // Go over all the nodes that have a long match the constant, parameter, invoke ,
            // loadindexed, loadfield... of type long and wrap them.
            wrapLongSources();
            // Each stage below is dumped at debug level 5 so the graph can be inspected between
            // steps.
            DebugContext debugContext = graph.getDebug();
            debugContext.dump(5, graph, "Long emulation intr. - wrapped long producing nodes");

            // Find the FrameState node to be used when emulating a node as runtime call
            frameState = graph.getNodes(FrameState.TYPE).first();

            // We iterate primitive long nodes and offending nodes and rewire them to the
            // LongEmulationRuntime class. This is necessary for all operation that have a long
            // operand.
            for (HIRBlock block : schedule.getCFG().reversePostOrder()) {
                // Blocks are taken in reverse postorder and nodes in scheduled order, which is the
                // order findPrevFixed relies on when it looks for an insertion anchor.
                for (Node n : schedule.getBlockToNodesMap().get(block)) {
                    // Replace a long primitive or a long magnitude arithmetic node with a
                    // runtime call
                    if (((n instanceof ArithmeticOperation) || (n instanceof IntegerDivRemNode)) && isLong64Operation((ValueNode) n)) {
                        // The runtime method is chosen from the node itself; operands are passed
                        // below in the node's own order, x before y.
                        Method m = LongEmulationLookup.lookupArithmetic((ValueNode) n);
                        // Binary and shift nodes pass both operands; for a long shift the int
                        // shift count stays unwrapped because wrapInputs only wraps long inputs.
                        if (n instanceof BinaryArithmeticNode || n instanceof ShiftNode) {
                            replaceWithRuntimeCall(block, (ValueNode) n, new ValueNode[]{((BinaryNode) n).getX(), ((BinaryNode) n).getY()}, m);
                        } else if (n instanceof UnaryArithmeticNode || n instanceof IntegerConvertNode) {
                            replaceWithRuntimeCall(block, (ValueNode) n, new ValueNode[]{((UnaryNode) n).getValue()}, m);
                        } else {
                            assert n instanceof IntegerDivRemNode : "unexpected subclass of ArithmeticOperation " + n;
                            replaceWithRuntimeCall(block, (ValueNode) n, new ValueNode[]{((IntegerDivRemNode) n).getX(), ((IntegerDivRemNode) n).getY()}, m);
                        }
                    } else if (n instanceof CompareNode || n instanceof IntegerTestNode) {
                        // A comparison or test is emulated as soon as one operand is a long; the
                        // asserts then require both operands to be 64-bit integers, for example a
                        // long == long IntegerEqualsNode.
                        if (((BinaryOpLogicNode) n).getX().getStackKind() == JavaKind.Long ||
                                        ((BinaryOpLogicNode) n).getY().getStackKind() == JavaKind.Long) {
                            assert ((BinaryOpLogicNode) n).getX().stamp(NodeView.DEFAULT) instanceof IntegerStamp && ((IntegerStamp) ((BinaryOpLogicNode) n).getX().stamp(NodeView.DEFAULT)).getBits() == 64
                                            : ((BinaryOpLogicNode) n).getX().stamp(NodeView.DEFAULT);
                            assert ((BinaryOpLogicNode) n).getY().stamp(NodeView.DEFAULT) instanceof IntegerStamp && ((IntegerStamp) ((BinaryOpLogicNode) n).getY().stamp(NodeView.DEFAULT)).getBits() == 64
                                            : ((BinaryOpLogicNode) n).getY().stamp(NodeView.DEFAULT);
                            Method m = LongEmulationLookup.lookupCompare((BinaryOpLogicNode) n);
                            replaceWithRuntimeCall(block, (ValueNode) n, new ValueNode[]{((BinaryOpLogicNode) n).getX(), ((BinaryOpLogicNode) n).getY()}, m);
                        }
                    } else if (n instanceof IntegerNormalizeCompareNode) {
                        lowerNormalizeCompare(block, (IntegerNormalizeCompareNode) n);
                    }
                }
            }
            debugContext.dump(5, graph, "Long emulation intr. - replaced primitive long operations");

            // Prepare phis of wrap/unwrap pattern to an unwrap -> flip -> wrap pattern
            preparePhis();
            debugContext.dump(5, graph, "Long emulation intr. - prepared phi nodes");

            // Remove wrapping of phis
            flipPhis();
            debugContext.dump(5, graph, "Long emulation intr. - flipped phi nodes");

            // Go over all new nodes and remove unnecessary pairs of wrap/unwrap
            removeWrapUnwrapPairs();
            debugContext.dump(5, graph, "Long emulation intr. - remove wrap/unwrap pattern");

            // Replace macro nodes
            replaceMacroNodes();
            debugContext.dump(5, graph, "Long emulation intr. - replace MacroNodes with invokes");
        }

        /**
         * Only a signed compare whose x is a long is replaced, with y asserted to be a long too.
         * Unsigned compares and int compares are left unchanged. The result comes from
         * compareMethod instead of a lookup.
         */
        private void lowerNormalizeCompare(HIRBlock block, IntegerNormalizeCompareNode node) {
            if (!node.isUnsigned()) {
                if (node.getX().getStackKind() == JavaKind.Long) {
                    assert node.getY().getStackKind() == JavaKind.Long : node.getX().getStackKind();
                    replaceWithRuntimeCall(block, node, new ValueNode[]{node.getX(), node.getY()}, compareMethod);
                }
            }
        }

        /**
         * Splits each narrow from 64 bits to a width other than 32. For example, Narrow 64->8
         * becomes Narrow 64->32 followed by Narrow 32->8, while Narrow 64->32 is kept. The
         * snapshot lets the graph change during iteration. addOrUnique lets two narrows of the
         * same value share one 32-bit node.
         */
        private void normalizeNarrows() {
            for (NarrowNode node : graph.getNodes().filter(NarrowNode.class).snapshot()) {
                if (node.getInputBits() == 64) {
                    if (node.getResultBits() != 32) {
                        ValueNode value = node.getValue();
                        NarrowNode normalizeNode = graph.addOrUnique(new NarrowNode(value, 32));
                        NarrowNode longNormalizeNode = graph.addOrUnique(new NarrowNode(normalizeNode, node.getResultBits()));
                        node.replaceAtUsages(longNormalizeNode);
                        node.safeDelete();
                    }
                }
            }
        }

        /**
         * Splits each sign extend to 64 bits whose input is not 32 bits wide: SignExtend 8->64
         * becomes SignExtend 8->32 followed by SignExtend 32->64, so the 64-bit step always starts
         * from an int.
         */
        private void normalizeSignExtends() {
            for (SignExtendNode node : graph.getNodes().filter(SignExtendNode.class).snapshot()) {
                if (node.getInputBits() != 32) {
                    if (node.getResultBits() == 64) {
                        ValueNode value = node.getValue();
                        SignExtendNode normalizeNode = graph.addOrUnique(new SignExtendNode(value, 32));
                        SignExtendNode longNormalizeNode = graph.addOrUnique(new SignExtendNode(normalizeNode, node.getResultBits()));
                        node.replaceAtUsages(longNormalizeNode);
                        node.safeDelete();
                    }
                }
            }
        }

        /**
         * Same split as for sign extends: ZeroExtend 16->64 becomes ZeroExtend 16->32 followed by
         * ZeroExtend 32->64, and inputs already 32 bits wide are untouched.
         */
        private void normalizeZeroExtends() {
            for (ZeroExtendNode node : graph.getNodes().filter(ZeroExtendNode.class).snapshot()) {
                if (node.getInputBits() != 32) {
                    if (node.getResultBits() == 64) {
                        ValueNode value = node.getValue();
                        ZeroExtendNode normalizeNode = graph.addOrUnique(new ZeroExtendNode(value, 32));
                        ZeroExtendNode longNormalizeNode = graph.addOrUnique(new ZeroExtendNode(normalizeNode, node.getResultBits()));
                        node.replaceAtUsages(longNormalizeNode);
                        node.safeDelete();
                    }
                }
            }
        }

        /**
         * Routes long/float conversions through double: L2F becomes L2D then D2F, and F2L becomes
         * F2D then D2L, so the only conversions left between long and floating point involve
         * double. Conversions between long and double are left unchanged.
         */
        private void normalizeFloatConverts() {
            for (FloatConvertNode node : graph.getNodes().filter(FloatConvertNode.class).snapshot()) {
                if (node.getValue().getStackKind() == JavaKind.Long && node.getStackKind() == JavaKind.Float) {
                    ValueNode value = node.getValue();
                    ValueNode longToDouble = graph.addOrUnique(FloatConvertNode.create(FloatConvert.L2D, value, NodeView.DEFAULT));
                    ValueNode doubleToFloat = graph.addOrUnique(FloatConvertNode.create(FloatConvert.D2F, longToDouble, NodeView.DEFAULT));
                    node.replaceAtUsagesAndDelete(doubleToFloat);
                } else if (node.getValue().getStackKind() == JavaKind.Float && node.getStackKind() == JavaKind.Long) {
                    ValueNode value = node.getValue();
                    ValueNode floatToDouble = graph.addOrUnique(FloatConvertNode.create(FloatConvert.F2D, value, NodeView.DEFAULT));
                    ValueNode doubleToLong = graph.addOrUnique(FloatConvertNode.create(FloatConvert.D2L, floatToDouble, NodeView.DEFAULT));
                    node.replaceAtUsagesAndDelete(doubleToLong);
                }
            }
        }

        /**
         * For every 64-bit value phi, each input that is not already an UnwrapLongNode is given a
         * wrap/unwrap pair, and the phi then reads the unwrap. Afterwards every input of such a
         * phi is an UnwrapLongNode, which flipPhis asserts. Because the phi is updated before the
         * next indexOf, a value that appears at two indices is found at its remaining index on the
         * second pass.
         */
        private void preparePhis() {
            for (AbstractMergeNode merge : graph.getNodes(AbstractMergeNode.TYPE)) {
                for (ValuePhiNode phi : merge.valuePhis()) {
                    Stamp phiStamp = phi.stamp(NodeView.DEFAULT);
                    if (phiStamp instanceof IntegerStamp && ((IntegerStamp) phiStamp).getBits() == 64) {
                        for (ValueNode input : phi.values().snapshot()) {
                            if (!(input instanceof UnwrapLongNode)) {
                                int i = phi.values().indexOf(input);
                                wrapPhiInput(input, phi, i);
                            }
                        }
                    }
                }
            }
        }

        /**
         * The pair goes after the fixed node that precedes the input in its block: wrap first,
         * then unwrap, since both use the same anchor in insertAfter. Only the phi's input at the
         * given index is redirected; other usages of the input keep the primitive value.
         */
        private void wrapPhiInput(ValueNode input, ValuePhiNode phi, int index) {
            assert input.stamp(NodeView.DEFAULT) instanceof IntegerStamp && ((IntegerStamp) input.stamp(NodeView.DEFAULT)).getBits() == 64 : input.stamp(NodeView.DEFAULT);

            // find last fixedNode in the block
            HIRBlock block = schedule.getCFG().blockFor(input);
            FixedNode lastFixed = findPrevFixed(block, input);

            WrapLongNode wrapNode = WrapLongNode.create(input, metaAccess);
            wrapNodes.add(wrapNode);
            insertAfter(lastFixed, wrapNode);
            UnwrapLongNode unwrapNode = UnwrapLongNode.create(wrapNode, metaAccess, (IntegerStamp) input.stamp(NodeView.DEFAULT));
            unwrapNodes.add(unwrapNode);
            insertAfter(lastFixed, unwrapNode);
            phi.setValueAt(index, unwrapNode);
        }

        /**
         * Moves the usages of a primitive long to its unwrap. The unwrap itself is excluded, since
         * it would otherwise read itself. Value proxies are excluded because they are rebuilt
         * below. For phis, frame states and other virtual states are excluded too, so they keep
         * the phi. Each proxy is replaced by a proxy of the wrapped value at the same proxy point,
         * followed by an unwrap. Proxies of that proxy are then handled by the recursive call.
         */
        private void rewireUsages(ValueNode primitiveLongNode, UnwrapLongNode unwrapNode) {
            // Some usages have to be rewired differently in case of phis
            // Replace the usages of primitive
            if (primitiveLongNode instanceof PhiNode) {
                // safe from frame state updates and phi proxies
                primitiveLongNode.replaceAtUsages(unwrapNode, n -> !(n instanceof ValueProxyNode) && n != unwrapNode && !(n instanceof VirtualState));
            } else {
                primitiveLongNode.replaceAtUsages(unwrapNode, n -> !(n instanceof ValueProxyNode) && n != unwrapNode);
            }
            // Recompute the stamp after rewiring
            primitiveLongNode.inferStamp();
            // Proxies of the primitive long get a proxy of the wrapped value followed by an unwrap
            for (ValueProxyNode proxy : primitiveLongNode.usages().filter(ValueProxyNode.class).snapshot()) {
                ValueProxyNode newProxyNode = new ValueProxyNode(unwrapNode.getWrappedValue(), proxy.proxyPoint());
                newProxyNode = graph.addOrUnique(newProxyNode);
                UnwrapLongNode unwrapProxy = UnwrapLongNode.create(newProxyNode, metaAccess, (IntegerStamp) proxy.stamp(NodeView.DEFAULT));
                unwrapNodes.add(unwrapProxy);
                insertAfter(proxy.proxyPoint(), unwrapProxy);
                rewireUsages(proxy, unwrapProxy);
                proxy.safeDelete();
            }
        }

        /**
         * Runs last, after the wrap/unwrap cleanup, and calls replaceWithInvoke on each
         * LongEmulationOpNode in the graph.
         */
        private void replaceMacroNodes() {
            for (LongEmulationOpNode longEmulation : graph.getNodes().filter(LongEmulationOpNode.class)) {
                longEmulation.replaceWithInvoke();
            }
        }

        /**
         * Constants, parameters, indexed and field loads and invokes whose stamp is a 64-bit
         * integer each get a wrap and then an unwrap. For a fixed source such as a load,
         * findPrevFixed returns the node itself, so the pair directly follows it. Floating sources
         * such as constants use the nearest preceding fixed node in the schedule.
         */
        private void wrapLongSources() {
            for (Node n : graph.getNodes().filter(
                            node -> node instanceof ConstantNode || node instanceof ParameterNode || node instanceof LoadIndexedNode || node instanceof LoadFieldNode ||
                                            node instanceof InvokeNode || node instanceof InvokeWithExceptionNode)) {
                ValueNode value = (ValueNode) n;
                if (value.stamp(NodeView.DEFAULT) instanceof IntegerStamp && ((IntegerStamp) value.stamp(NodeView.DEFAULT)).getBits() == 64) {
                    // Find last fixedNode in the block
                    HIRBlock block = schedule.getCFG().blockFor(n);
                    FixedNode lastFixed = findPrevFixed(block, n);
                    WrapLongNode wrapNode = WrapLongNode.create(value, metaAccess);
                    wrapNodes.add(wrapNode);
                    insertAfter(lastFixed, wrapNode);
                    UnwrapLongNode unwrapNode = UnwrapLongNode.create(wrapNode, metaAccess, (IntegerStamp) value.stamp(NodeView.DEFAULT));
                    unwrapNodes.add(unwrapNode);
                    insertAfter(lastFixed, unwrapNode);

                    // replace all but the wrapNode
                    n.replaceAtUsages(unwrapNode, node -> node != wrapNode);
                }
            }
        }

        /**
         * First, a wrap whose input is an unwrap hands its usages the unwrap's wrapped value. For
         * example, macro A followed by unwrap U and then wrap W(U) feeding macro B leaves B
         * reading A directly. Second, an unwrap of a wrap hands its usages the wrap's long value.
         * Any wrap or unwrap left without usages is removed from the fixed chain.
         */
        private void removeWrapUnwrapPairs() {
            // unnecessary pairs of wrap/unwrap need to be removed. If there is a chain of
            // operations on primitive longs and it is also necessary to wrap and unwrap along the
            // way the graph gets littered with pairs of wrap/unwrap. Therefore all created wrap
            // and unwrap nodes are cached and checked here.
            graph.getDebug().log("removing unnecessary unwrap pattern in %s", graph.method().getName());

            // wrap nodes that just go into an unwrap node can be removed
            for (WrapLongNode wrapNode : wrapNodes) {
                if (wrapNode.getLongValue() instanceof UnwrapLongNode unwrapNode) {
                    wrapNode.replaceAtUsages(unwrapNode.getWrappedValue());
                }
                if (wrapNode.hasNoUsages()) {
                    graph.removeFixed(wrapNode);
                }
            }

            // unwrap nodes whose primitive node is a wrap can be removed
            for (UnwrapLongNode unwrapNode : unwrapNodes) {
                if (unwrapNode.getWrappedValue() instanceof WrapLongNode wrapNode) {
                    unwrapNode.replaceAtUsages(wrapNode.getLongValue());
                    if (wrapNode.hasNoUsages()) {
                        graph.removeFixed(wrapNode);
                    }
                }
                if (unwrapNode.hasNoUsages()) {
                    graph.removeFixed(unwrapNode);
                }
            }

        }

        /**
         * For each 64-bit value phi, the inputs are replaced by the wrapped values behind their
         * unwraps, so the phi merges wrapped values. A single unwrap placed right after the merge
         * then serves all former usages. The unwrap is created with the phi's old 64-bit stamp;
         * rewireUsages later re-infers the phi's stamp from its new inputs. Frame states keep
         * referring to the phi.
         */
        private void flipPhis() {
            for (HIRBlock block : schedule.getCFG().reversePostOrder()) {
                if (block.getBeginNode() instanceof AbstractMergeNode) {
                    for (ValuePhiNode phi : ((AbstractMergeNode) block.getBeginNode()).valuePhis()) {
                        if (phi.stamp(NodeView.DEFAULT) instanceof IntegerStamp && ((IntegerStamp) phi.stamp(NodeView.DEFAULT)).getBits() == 64) {
                            graph.getDebug().log("flip phi %s", phi);
                            // remove unwrap nodes, the corresponding
                            // wrap operation for each unwrap
                            // are removed through the removeWrapUnwrapPairs() phase
                            for (int i = 0; i < phi.valueCount(); i++) {
                                assert phi.valueAt(i) instanceof UnwrapLongNode : "phi node " + phi + " in method " + graph.method() + " does not have an unwrapNode at index " + i;
                                phi.setValueAt(i, ((UnwrapLongNode) phi.valueAt(i)).getWrappedValue());
                            }
                            // add one unwrap node per phi node
                            UnwrapLongNode unwrapNode = UnwrapLongNode.create(phi, metaAccess, (IntegerStamp) phi.stamp(NodeView.DEFAULT));
                            unwrapNodes.add(unwrapNode);
                            graph.addAfterFixed(phi.merge(), unwrapNode);
                            // rewire all uses of the phi to operate on the unwrapped node
                            rewireUsages(phi, unwrapNode);
                        }
                    }
                }
            }
        }

        /**
         * Proxies anchor at their proxy point and phis at their merge. Any other node must be in
         * the block's scheduled list. The list is scanned backwards starting at the node itself,
         * so a fixed node is its own anchor. For [Begin, Load, Add, Store] and node Add the result
         * is Load. If no fixed node is found, the block's begin node is used.
         */
        private FixedNode findPrevFixed(HIRBlock block, Node n) {
            FixedNode lastFixed;
            if (n instanceof ProxyNode) {
                return ((ProxyNode) n).proxyPoint();
            } else if (n instanceof PhiNode) {
                return ((PhiNode) n).merge();
            } else {
                List<Node> nodesInList = schedule.nodesFor(block);
                int pos = nodesInList.indexOf(n);
                assert pos != -1 : "Node not found in list " + n;
                int i = pos;
                lastFixed = null;
                while (i >= 0) {
                    if (nodesInList.get(i) instanceof FixedNode) {
                        lastFixed = (FixedNode) nodesInList.get(i);
                        break;
                    }
                    i--;
                }
                // no fixed node precedes n in its block: use the block's begin node
                if (lastFixed == null) {
                    lastFixed = block.getBeginNode();
                }
                assert lastFixed != null : "No fixed prev found for " + n + " in block " + block;
                graph.getDebug().log("prevFixed of %s is %s", n, lastFixed);
                return lastFixed;
            }
        }

        /**
         * For an InvokeWithExceptionNode the node returned by next() is the anchor, so new nodes
         * follow it. Every other prev must be a FixedWithNextNode. The new node goes after the
         * last node already inserted for that anchor, and the map is then advanced to it. In
         * replaceWithRuntimeCall this yields the order wraps, macro node, unwrap after one anchor.
         */
        private void insertAfter(FixedNode prev, FixedWithNextNode next) {
            graph.getDebug().log("Trying to add %s after prev %s", next, prev);
            // map the prev node to the last node inserted after it, so that later insertions
            // keep their order; end is always a fixed with next
            FixedWithNextNode end;
            if (prev instanceof InvokeWithExceptionNode) {
                end = ((InvokeWithExceptionNode) prev).next();
            } else {
                assert prev instanceof FixedWithNextNode : prev;
                end = (FixedWithNextNode) prev;
            }
            FixedWithNextNode mapped;
            if (insertionPoints.containsKey(end)) {
                mapped = insertionPoints.get(end);
            } else {
                mapped = end;
            }
            graph.addAfterFixed(mapped, next);
            graph.getDebug().log("Adding %s after %s", next, mapped);
            insertionPoints.put(end, next);
        }

        /**
         * Creates, records and places a wrap of value after lastFixed, returning the wrap so it
         * can serve as a macro node input.
         */
        private ValueNode wrapValue(FixedNode lastFixed, ValueNode value) {
            WrapLongNode wrapNode = WrapLongNode.create(value, metaAccess);
            wrapNodes.add(wrapNode);
            insertAfter(lastFixed, wrapNode);
            graph.getDebug().log("wrapping %s with %s", value, wrapNode);
            return wrapNode;
        }

        /**
         * Creates, records and places an unwrap of value after lastFixed with the given 64-bit
         * stamp; used for macro node results.
         */
        private UnwrapLongNode unwrapValue(ValueNode value, FixedNode lastFixed, IntegerStamp macroNodeStamp) {
            UnwrapLongNode unwrapNode = UnwrapLongNode.create(value, metaAccess, macroNodeStamp);
            unwrapNodes.add(unwrapNode);
            insertAfter(lastFixed, unwrapNode);
            graph.getDebug().log("unwrapping %s with %s", value, unwrapNode);
            return unwrapNode;
        }

        /**
         * Replaces n by a runtime call. The long inputs are wrapped, a LongEmulationOpNode for
         * fdMethod is built, and both are inserted after n's anchor. Because all insertions share
         * one anchor, the chain is wraps, then macro, then unwrap. A 64-bit result is unwrapped
         * and its usages are rewired. A logic result becomes an equality with 1. Any other result,
         * such as that of Narrow 64->32, replaces n directly.
         */
        private void replaceWithRuntimeCall(HIRBlock block, ValueNode n, ValueNode[] inputs, Method fdMethod) {
            // find the fixed node after which the new nodes are inserted
            FixedNode lastFixed = findPrevFixed(block, n);

            // let's wrap all inputs that might have gone through an arithmetic chain and are longs
            // already.
            ValueNode[] wrappedInputs = wrapInputs(lastFixed, inputs);
            // create macro node the provides this operation using the runtime
            Stamp macroNodeStamp = n.stamp(NodeView.DEFAULT);
            // A 64-bit add therefore gets the wrapped stamp, a comparison gets a 32-bit stamp in
            // [0, 1], and a Narrow 64->32 keeps its int stamp.
            if (n.stamp(NodeView.DEFAULT).getStackKind() == JavaKind.Long) {
                // value is a long, so the macro node produces a wrapped long
                macroNodeStamp = WrapLongNode.wrappedStamp(metaAccess);
            } else if (n instanceof LogicNode) {
                // since the macro node casts to a stamp with 32 bits, we cast it to a logic node
                // afterwards
                macroNodeStamp = IntegerStamp.create(32, 0, 1);
            }
            assert graph.method() != null;
            graph.getDebug().log("lookup java method %s", fdMethod);
            ValueNode macroNode = graph.add(LongEmulationOpNode.create(fdMethod, graph.method(), metaAccess, macroNodeStamp, wrappedInputs));

            insertAfter(lastFixed, (FixedWithNextNode) macroNode);

            // attach a stateAfter to the macro node
            attachStateAfter(macroNodeStamp.getStackKind(), (LongEmulationOpNode) macroNode);

            graph.getDebug().log("Replacing %s with %s", n, macroNode);
            if (n.stamp(NodeView.DEFAULT) instanceof IntegerStamp && ((IntegerStamp) n.stamp(NodeView.DEFAULT)).getBits() == 64) {
                // only unwrap the value, if it was actually a 64 bit primitive long
                UnwrapLongNode unwrapNode = unwrapValue(macroNode, lastFixed, (IntegerStamp) n.stamp(NodeView.DEFAULT));
                rewireUsages(n, unwrapNode);
            } else {
                if (n instanceof LogicNode) {
                    // Logic usages need a LogicNode, so the macro node's 0/1 int result is turned
                    // into one by comparing it for equality with 1.
                    LogicNode equalMinusOne = IntegerEqualsNode.create(macroNode, ConstantNode.forInt(1, graph), NodeView.DEFAULT);
                    equalMinusOne = graph.addOrUnique(equalMinusOne);

                    n.replaceAtUsages(equalMinusOne);
                } else {
                    n.replaceAtUsages(macroNode);
                }
            }
            // Div/rem nodes are fixed nodes in the control flow and must be unlinked with
            // removeFixed; the other replaced nodes are floating and are deleted with safeDelete.
            if (n instanceof IntegerDivRemNode) {
                graph.removeFixed((FixedWithNextNode) n);
            } else {
                n.safeDelete();
            }
        }

        /**
         * Gives each macro node a state copied from the shared frameState, with macroNode passed
         * as the one pushed value of the given kind; frameState must already be set by emulate.
         */
        private void attachStateAfter(JavaKind kind, LongEmulationOpNode macroNode) {
            macroNode.setStateAfter(frameState.duplicateModified(macroNode.graph(), -5, FrameState.StackState.BeforePop, JavaKind.Void, new JavaKind[]{kind},
                            new ValueNode[]{macroNode}, null, false));
        }

        /**
         * Takes one or two inputs. Only long inputs are wrapped: for long << int, x gets a wrap
         * and the int count is passed as is. The wraps are inserted after lastFixed in input
         * order, before the macro node that is inserted next.
         */
        private ValueNode[] wrapInputs(FixedNode lastFixed, ValueNode[] nodes) {
            assert NumUtil.assertArrayLength(nodes, 1, 2);

            ValueNode[] wrappedInputs = new ValueNode[nodes.length];
            for (int i = 0; i < nodes.length; i++) {
                if (nodes[i].getStackKind() == JavaKind.Long) {
                    wrappedInputs[i] = wrapValue(lastFixed, nodes[i]);
                } else {
                    // only wrap a long
                    wrappedInputs[i] = nodes[i];
                }
            }

            return wrappedInputs;
        }
    }
}
