/*
 * Rewrites a compiler graph so that every 64-bit integer operation works on emulated long objects
 * instead of primitive longs. It first reshapes conversion nodes so that only 32↔64-bit and
 * long↔double conversions touch longs, then schedules the graph. It wraps each long-producing
 * source in a wrap/unwrap pair and replaces each long arithmetic, compare, test or conversion node
 * with a Long64EmulationOperationNode whose long inputs are wrapped. Long phis are then switched
 * to carry the emulated values, redundant wrap/unwrap pairs are cancelled, and the operation nodes
 * become invokes. The shared schedule, the insertion-order map and the recorded wrap and unwrap
 * lists tie these steps together, so they must run in the order `run` gives them.
 */
package com.oracle.svm.enterprise.hosted.webimage.phases;

import com.oracle.svm.enterprise.hosted.webimage.codegen.type.long64.Long64EmulationOperationNode;
import com.oracle.svm.enterprise.hosted.webimage.codegen.type.long64.Long64UnwrapNode;
import com.oracle.svm.enterprise.hosted.webimage.codegen.type.long64.Long64WrapNode;
import com.oracle.svm.hosted.meta.HostedMethod;
import com.oracle.svm.hosted.webimage.codegen.WebImageJSProviders;
import com.oracle.svm.hosted.webimage.codegen.long64.Long64Lowerer;
import com.oracle.svm.webimage.longemulation.Long64;

import java.util.ArrayList;
import java.util.List;

import jdk.graal.compiler.core.common.NumUtil;
import jdk.graal.compiler.core.common.calc.FloatConvert;
import jdk.graal.compiler.core.common.type.FloatStamp;
import jdk.graal.compiler.core.common.type.IntegerStamp;
import jdk.graal.compiler.core.common.type.PrimitiveStamp;
import jdk.graal.compiler.core.common.type.Stamp;
import jdk.graal.compiler.graph.Node;
import jdk.graal.compiler.graph.iterators.NodeIterable;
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

import org.graalvm.collections.EconomicMap;

/**
 * Replaces all 64-bit integer operations.
 * The original operations are replaced with an {@link Long64EmulationOperationNode} with a frame state,
 * which is replaced later with an invoke node in {@code replaceMacroWithInvokes()}.
 */
public class LongEmulationIntrinsificationPhase extends BasePhase<CoreProviders> {

    /**
     * A fresh Instance is built for every graph, so the replacement map, the recorded wrap and
     * unwrap lists and the schedule are never shared between two compilations.
     */
    @Override
    protected void run(StructuredGraph graph, CoreProviders context) {
        Instance instance = new Instance(graph, context);
        instance.run();
    }

    /**
     * Holds all per-graph state of one run. Its methods are only meaningful in the order `run`
     * calls them, because later steps rely on the schedule, the first frame state and the
     * wrap/unwrap lists that earlier steps fill.
     */
    private static final class Instance {
        private final CoreProviders context;
        /**
         * Maps an anchor fixed node to the last node inserted after it, so repeated insertions
         * after the same anchor are chained in call order instead of each landing directly behind
         * the anchor. Example: inserting a wrap and then an unwrap after anchor A gives A -> wrap
         * -> unwrap.
         */
        private final EconomicMap<FixedWithNextNode, FixedWithNextNode> replacementMap = EconomicMap.create();

        private final StructuredGraph graph;
        /**
         * The Long64 compare(Long64, Long64) method, resolved once here, is the target for lifted
         * signed long normalize-compare nodes.
         */
        private final HostedMethod compareMethod;

        /**
         * Every wrap and unwrap this instance creates is recorded in these two lists, because
         * removeUnnecessaryUnwrapWrapPattern only visits recorded nodes.
         */
        private final List<Long64WrapNode> wrapNodes = new ArrayList<>();
        private final List<Long64UnwrapNode> unwrapNodes = new ArrayList<>();
        /**
         * Set once in `run`, after the conversion rewrites and before any wrapping, and then used
         * for every block and position lookup.
         */
        private StructuredGraph.ScheduleResult schedule;
        /**
         * Serves as the template that setFrameState duplicates for each lifted operation node.
         */
        private FrameState firstFrameState;

        Instance(StructuredGraph graph, CoreProviders context) {
            this.context = context;
            this.graph = graph;
            this.compareMethod = WebImageJSProviders.singleton().getLong64Provider().getMethod("compare", new Class<?>[]{Long64.class, Long64.class});
        }

        /**
         * Filters for arithmetic operations, which work on long values.
         * The intrinsification is done only on these nodes.
         */
        private static boolean arithmeticOperationUsesLongs(ValueNode n) {
            // Precondition: callers pass only arithmetic operations or integer div/rem nodes; any
            // other node fails this assertion.
            assert n instanceof ArithmeticOperation || n instanceof IntegerDivRemNode : n;
            // For integer results the bit width decides. For floating results only a conversion
            // from long qualifies, and everything else falls through to false.
            if (n.stamp(NodeView.DEFAULT) instanceof IntegerStamp) {
                // Shift nodes are defined by the first operand
                if (n instanceof BinaryArithmeticNode || n instanceof ShiftNode || n instanceof IntegerDivRemNode) {
                    // Example: `long x << int y` has a 64-bit result stamp and is lifted; the int
                    // shift count stays unwrapped because wrapInputNodes wraps only long-kind
                    // inputs.
                    return IntegerStamp.getBits(n.stamp(NodeView.DEFAULT)) == 64;
                } else if (n instanceof UnaryArithmeticNode) {
                    return IntegerStamp.getBits(n.stamp(NodeView.DEFAULT)) == 64;
                } else if (n instanceof IntegerConvertNode) {
                    // A conversion counts if either side is 64 bits, so both I2L (sign or zero
                    // extend from 32 to 64) and L2I (narrow from 64 to 32) are lifted. After the
                    // prepare steps, no other width is paired with 64.
                    return ((IntegerConvertNode<?>) n).getInputBits() == 64 || ((IntegerConvertNode<?>) n).getResultBits() == 64;
                } else if (n instanceof ReinterpretNode) {
                    // Reinterpret nodes are never lifted, even when they have a 64-bit integer
                    // stamp.
                    return false;
                } else {
                    JVMCIError.shouldNotReachHere("unexpected sub class of ArithmeticOperation " + n);
                }
            } else if (n.stamp(NodeView.DEFAULT) instanceof FloatStamp && n instanceof FloatConvertNode) {
                // The result here is floating point, so the node qualifies only when its input is
                // a long, as in L2D. After prepareFloatConvertNodes, no L2F remains.
                return ((FloatConvertNode) n).getValue().getStackKind() == JavaKind.Long;
            }

            return false;
        }

        private void run() {
            // The conversion rewrites run before scheduling so that the nodes they add get a block
            // and position, which getPrevFixedNode needs when they are lifted.
            prepareNarrowNodes();
            prepareSignExtendNodes();
            prepareZeroExtendNodes();
            prepareFloatConvertNodes();

            // This schedule assigns every floating node a block and an order within it; later
            // steps use that order to find where wrap, unwrap and operation nodes must be
            // inserted.
            SchedulePhase schedulePhaseLongEmulation = new SchedulePhase(SchedulePhase.SchedulingStrategy.LATEST_OUT_OF_LOOPS);
            schedulePhaseLongEmulation.apply(graph, context);
            schedule = graph.getLastSchedule();

            // Wrapping sources first means every long value a lifted operation reads is either a
            // lifted result or an unwrap of a wrapped source. The later cleanup then cancels the
            // wrap(unwrap(e)) chains this produces.
            wrapLongProducingNodes();

            graph.getDebug().dump(5, graph, "Long emulation intr. - wrapped long producing nodes");

            /*
             * Each method compiled in WebImage has at least one FrameState, so it is fine to take
             * any.
             */
            firstFrameState = graph.getNodes(FrameState.TYPE).first();

            // Walks the scheduled nodes block by block. The qualifying node is replaced and
            // deleted in place, and operands lifted earlier now appear as unwrap nodes, which
            // wrapInputNodes wraps again.
            for (HIRBlock b : schedule.getCFG().reversePostOrder()) {
                for (Node n : schedule.getBlockToNodesMap().get(b)) {
                    if ((n instanceof ArithmeticOperation || n instanceof IntegerDivRemNode) && arithmeticOperationUsesLongs((ValueNode) n)) {
                        // Long64Lowerer chooses the emulation method that matches the node's kind.
                        HostedMethod method = Long64Lowerer.methodForArithmeticOperation((ValueNode) n);
                        // Binary and shift nodes pass their two operands; unary nodes and integer
                        // conversions pass one.
                        if (n instanceof BinaryArithmeticNode || n instanceof ShiftNode) {
                            liftNode(b, (ValueNode) n, new ValueNode[]{
                                            ((BinaryNode) n).getX(),
                                            ((BinaryNode) n).getY()}, method);
                        } else if (n instanceof UnaryArithmeticNode || n instanceof IntegerConvertNode) {
                            liftNode(b, (ValueNode) n, new ValueNode[]{((UnaryNode) n).getValue()}, method);
                        } else {
                            // Integer div/rem is a fixed node, which liftNode unlinks with
                            // removeFixed instead of safeDelete.
                            assert n instanceof IntegerDivRemNode : "unexpected subclass of ArithmeticOperation " + n;
                            liftNode(b, (ValueNode) n, new ValueNode[]{
                                            ((IntegerDivRemNode) n).getX(),
                                            ((IntegerDivRemNode) n).getY()}, method);
                        }
                    } else if ((n instanceof CompareNode || n instanceof IntegerTestNode) && (((BinaryOpLogicNode) n).getX().getStackKind() == JavaKind.Long ||
                                    ((BinaryOpLogicNode) n).getY().getStackKind() == JavaKind.Long)) {

                        assert ((BinaryOpLogicNode) n).getX().stamp(NodeView.DEFAULT) instanceof IntegerStamp && ((IntegerStamp) ((BinaryOpLogicNode) n).getX().stamp(NodeView.DEFAULT)).getBits() == 64 : ((BinaryOpLogicNode) n).getX().stamp(
                                        NodeView.DEFAULT);
                        assert ((BinaryOpLogicNode) n).getY().stamp(NodeView.DEFAULT) instanceof IntegerStamp && ((IntegerStamp) ((BinaryOpLogicNode) n).getY().stamp(NodeView.DEFAULT)).getBits() == 64 : ((BinaryOpLogicNode) n).getY().stamp(
                                        NodeView.DEFAULT);
                        // The emulation method returns an int. liftNode turns it back into a logic
                        // value by comparing it with 1.
                        HostedMethod method = Long64Lowerer.getBinaryLogicMethod((BinaryOpLogicNode) n);
                        liftNode(b, (ValueNode) n, new ValueNode[]{
                                        ((BinaryOpLogicNode) n).getX(),
                                        ((BinaryOpLogicNode) n).getY()}, method);
                    } else if (n instanceof IntegerNormalizeCompareNode) {
                        // Normalize compares have no Long64Lowerer mapping here and are routed to
                        // compareMethod.
                        liftIntegerNormalizeCompareNode(b, (IntegerNormalizeCompareNode) n);
                    }
                }
            }

            graph.getDebug().dump(5, graph, "Long emulation intr. - replaced primitive long operations");

            preparePhiNodes();

            graph.getDebug().dump(5, graph, "Long emulation intr. - prepared phi nodes");

            flipPhiNodes();

            graph.getDebug().dump(5, graph, "Long emulation intr. - flipped phi nodes");

            removeUnnecessaryUnwrapWrapPattern();

            graph.getDebug().dump(5, graph, "Long emulation intr. - remove wrap/unwrap pattern");

            replaceMacroWithInvokes();

            graph.getDebug().dump(5, graph, "Long emulation intr. - replace MacroNodes with invokes");
        }

        private void liftIntegerNormalizeCompareNode(HIRBlock b, IntegerNormalizeCompareNode compareNode) {
            // Only signed compares with long operands are lifted; unsigned or non-long compares
            // stay untouched. The result keeps the node's own stamp, so liftNode hands it to users
            // directly without unwrapping.
            if (!compareNode.isUnsigned() && compareNode.getX().getStackKind() == JavaKind.Long) {
                // mixing long and float is not possible
                assert compareNode.getY().getStackKind() == JavaKind.Long : compareNode.getX().getStackKind();
                liftNode(b, compareNode, new ValueNode[]{
                                compareNode.getX(),
                                compareNode.getY()}, compareMethod);
            }
        }

        /**
         * Ensures that no nodes narrowing a long directly to fewer than 32 bits are created, as long
         * emulation does not support these nodes.
         */
        private void prepareNarrowNodes() {
            // A snapshot is iterated because the loop adds and deletes nodes. addOrUnique may
            // return an already existing equal node, which is why its result is reassigned.
            for (NarrowNode narrow : graph.getNodes().filter(NarrowNode.class).snapshot()) {
                // Example: a 64→16 narrow becomes a 64→32 narrow followed by a 32→16 narrow, so
                // only the 64→32 step involves a long. A 64→32 narrow is left as it is.
                if (narrow.getInputBits() == 64 && narrow.getResultBits() != 32) {
                    ValueNode primitiveLong = narrow.getValue();

                    // inject L2I and then the narrowing to the original result width
                    NarrowNode to32BitNarrow = new NarrowNode(primitiveLong, 32);
                    to32BitNarrow = graph.addOrUnique(to32BitNarrow);

                    NarrowNode secondNarrow = new NarrowNode(to32BitNarrow, narrow.getResultBits());
                    secondNarrow = graph.addOrUnique(secondNarrow);

                    // Users are moved to the two-step result before the old node is deleted,
                    // because safeDelete requires a node without usages.
                    narrow.replaceAtUsages(secondNarrow);
                    narrow.safeDelete();
                }
            }
        }

        /**
         * Ensures that no nodes like {@code x.toShort().toLong()} are created, as long emulation
         * does not support these nodes.
         */
        private void prepareSignExtendNodes() {
            for (SignExtendNode signExtendNode : graph.getNodes().filter(SignExtendNode.class).snapshot()) {
                // Example: sign-extending a byte from 8 to 64 bits becomes 8→32 followed by 32→64,
                // leaving only the I2L step on a long. Extensions that already start at 32 are
                // skipped.
                if (signExtendNode.getInputBits() != 32 && signExtendNode.getResultBits() == 64) {
                    ValueNode shortOrByteNode = signExtendNode.getValue();

                    // extend to 32 bits first, then inject I2L
                    SignExtendNode to32BitExtend = new SignExtendNode(shortOrByteNode, 32);
                    to32BitExtend = graph.addOrUnique(to32BitExtend);

                    // The result width is 64 here, as checked above.
                    SignExtendNode to64BitExtend = new SignExtendNode(to32BitExtend, signExtendNode.getResultBits());
                    to64BitExtend = graph.addOrUnique(to64BitExtend);

                    signExtendNode.replaceAtUsages(to64BitExtend);
                    signExtendNode.safeDelete();
                }
            }
        }

        /**
         * Ensures that no nodes like {@code x.toShort().toLong()} are created, as long emulation
         * does not support these nodes.
         */
        private void prepareZeroExtendNodes() {
            for (ZeroExtendNode zeroExtend : graph.getNodes().filter(ZeroExtendNode.class).snapshot()) {
                // The zero-extend counterpart works the same way; for example, a char extended
                // from 16 to 64 bits becomes 16→32 followed by 32→64.
                if (zeroExtend.getInputBits() != 32 && zeroExtend.getResultBits() == 64) {
                    ValueNode shortOrByteNode = zeroExtend.getValue();

                    // extend to 32 bits first, then inject I2L
                    ZeroExtendNode to32BitExtend = new ZeroExtendNode(shortOrByteNode, 32);
                    to32BitExtend = graph.addOrUnique(to32BitExtend);

                    ZeroExtendNode to64BitExtend = new ZeroExtendNode(to32BitExtend, zeroExtend.getResultBits());
                    to64BitExtend = graph.addOrUnique(to64BitExtend);

                    zeroExtend.replaceAtUsages(to64BitExtend);
                    zeroExtend.safeDelete();
                }
            }
        }

        /**
         * Ensures that no nodes like {@code x.toLong().toFloat()} are created, as long emulation
         * does not support these nodes.
         */
        private void prepareFloatConvertNodes() {
            // inject L2D and D2F, or F2D and D2L
            for (FloatConvertNode convert : graph.getNodes().filter(FloatConvertNode.class).snapshot()) {
                // L2F becomes L2D followed by D2F, so the only long conversion left is to double.
                if (convert.getValue().getStackKind() == JavaKind.Long && convert.getStackKind() == JavaKind.Float) {
                    ValueNode primitiveLong = convert.getValue();

                    ValueNode l2D = FloatConvertNode.create(FloatConvert.L2D, primitiveLong, NodeView.DEFAULT);
                    l2D = graph.addOrUnique(l2D);

                    ValueNode d2F = FloatConvertNode.create(FloatConvert.D2F, l2D, NodeView.DEFAULT);
                    d2F = graph.addOrUnique(d2F);

                    convert.replaceAtUsagesAndDelete(d2F);
                } else if (convert.getValue().getStackKind() == JavaKind.Float && convert.getStackKind() == JavaKind.Long) {
                    ValueNode floatNode = convert.getValue();

                    ValueNode f2D = FloatConvertNode.create(FloatConvert.F2D, floatNode, NodeView.DEFAULT);
                    f2D = graph.addOrUnique(f2D);

                    ValueNode d2L = FloatConvertNode.create(FloatConvert.D2L, f2D, NodeView.DEFAULT);
                    d2L = graph.addOrUnique(d2L);

                    convert.replaceAtUsagesAndDelete(d2L);
                }
            }

        }

        /**
         * Wraps inputs of phis to prepare for {@link #flipPhiNodes()}.
         */
        private void preparePhiNodes() {
            // Gives every input of every 64-bit value phi the form unwrap(x). flipPhiNodes asserts
            // this form and then strips the unwraps.
            NodeIterable<AbstractMergeNode> merges = graph.getNodes(AbstractMergeNode.TYPE);
            for (AbstractMergeNode merge : merges) {
                for (ValuePhiNode phi : merge.valuePhis()) {
                    Stamp phiStamp = phi.stamp(NodeView.DEFAULT);
                    if (phiStamp instanceof IntegerStamp && ((IntegerStamp) phiStamp).getBits() == 64) {
                        // A snapshot is used because setValueAt changes the value list during the
                        // loop. Inputs that are already unwraps (lifted results or wrapped
                        // sources) are kept.
                        for (ValueNode input : phi.values().snapshot()) {
                            if (!(input instanceof Long64UnwrapNode)) {
                                int index = phi.values().indexOf(input);
                                // indexOf returns the first matching slot, so an input that
                                // appears twice is handled one slot per iteration. Example: for
                                // values [v, v], the first pass rewrites slot 0, and the second
                                // pass finds v at slot 1.
                                addWrapUnwrapPattern(input, phi, phi.values().indexOf(input));
                            }
                        }
                    }
                }
            }
        }

        /**
         * Adds {@code new Long(input)} after input and {@code unwrap(new Long(input))} as new input at index
         * {@code index} of the phi.
         */
        private void addWrapUnwrapPattern(ValueNode input, ValuePhiNode phi, int index) {
            // Precondition: the input is a 64-bit integer. Wrap and then unwrap are inserted after
            // the fixed node that precedes the input in its block; the replacement map keeps them
            // in that order.
            assert input.stamp(NodeView.DEFAULT) instanceof IntegerStamp && ((IntegerStamp) input.stamp(NodeView.DEFAULT)).getBits() == 64 : input.stamp(NodeView.DEFAULT);
            HIRBlock b = schedule.blockFor(input);
            FixedNode prevFixed = getPrevFixedNode(b, input);
            Long64WrapNode wrapNode = Long64WrapNode.wrap(input);
            wrapNodes.add(wrapNode);
            addAfterFixed(prevFixed, wrapNode);

            Long64UnwrapNode unwrapNode = Long64UnwrapNode.unwrap(wrapNode, (IntegerStamp) input.stamp(NodeView.DEFAULT));
            unwrapNodes.add(unwrapNode);
            addAfterFixed(prevFixed, unwrapNode);

            // Only this phi slot is changed; other users of the input keep the primitive value.
            phi.setValueAt(index, unwrapNode);
        }

        /**
         * Replaces all usages of {@code primitiveLongNode} with {@code unwrapNode} and re-infers the
         * stamp of {@code primitiveLongNode}. For each {@link ValueProxyNode} using
         * {@code primitiveLongNode}, a new proxy node containing the long emulation object is
         * created. Furthermore for each new proxy node an {@link Long64UnwrapNode} is added that
         * replaces all usages of the old {@link ProxyNode}.
         */
        private void replaceLongOperationUsages(ValueNode primitiveLongNode, final Long64UnwrapNode unwrapNode) {
            // Users are moved to the unwrap except proxies, which get rebuilt below, and the
            // unwrap itself. For a phi the unwrap reads the phi, so moving the unwrap onto itself
            // would form a cycle. Frame states keep referring to the phi, which after flipping
            // carries the emulated value.
            if (primitiveLongNode instanceof PhiNode) {
                primitiveLongNode.replaceAtUsages(unwrapNode, x -> !(x instanceof ValueProxyNode) && x != unwrapNode && !(x instanceof VirtualState));
            } else {
                primitiveLongNode.replaceAtUsages(unwrapNode, x -> !(x instanceof ValueProxyNode) && x != unwrapNode);
            }

            // For a flipped phi this re-derives the stamp from its new, emulated inputs.
            primitiveLongNode.inferStamp();

            // Each loop-exit proxy of the long is rebuilt over the emulated value at the same exit
            // and followed by an unwrap. The recursion moves the old proxy's users to that unwrap,
            // so the old proxy can be deleted. Example: P(phi) becomes unwrap(P'(emul)), and P's
            // users read that unwrap.
            NodeIterable<ValueProxyNode> proxyNodeNodeIterable = primitiveLongNode.usages().filter(ValueProxyNode.class);
            for (ValueProxyNode proxyNode : proxyNodeNodeIterable.snapshot()) {
                ValueProxyNode newProxy = new ValueProxyNode(unwrapNode.getLong64Emulation(), proxyNode.proxyPoint());
                newProxy = graph.addOrUnique(newProxy);

                Long64UnwrapNode unwrapAfterProxy = Long64UnwrapNode.unwrap(newProxy, (IntegerStamp) proxyNode.stamp(NodeView.DEFAULT));
                unwrapNodes.add(unwrapAfterProxy);

                /*
                 * Add unwrap node behind proxy node
                 */
                addAfterFixed(proxyNode.proxyPoint(), unwrapAfterProxy);
                replaceLongOperationUsages(proxyNode, unwrapAfterProxy);

                proxyNode.safeDelete();
            }
        }

        private void replaceMacroWithInvokes() {
            // This runs after the wrap/unwrap cleanup, so each operation node is turned into an
            // invoke with whatever emulated operands remain after cancellation.
            for (Long64EmulationOperationNode long64EmulationOperationNode : graph.getNodes().filter(Long64EmulationOperationNode.class)) {
                long64EmulationOperationNode.replaceWithInvoke();
            }
        }

        private void wrapLongProducingNodes() {
            // These are the long sources that no lifted operation produces: constants, parameters,
            // array and field loads, and call results.
            for (Node n : graph.getNodes().filter(x -> x instanceof ConstantNode || x instanceof ParameterNode || x instanceof LoadIndexedNode ||
                            x instanceof LoadFieldNode || x instanceof InvokeNode || x instanceof InvokeWithExceptionNode)) {
                ValueNode valueNode = (ValueNode) n;
                if (valueNode.stamp(NodeView.DEFAULT) instanceof IntegerStamp && ((IntegerStamp) valueNode.stamp(NodeView.DEFAULT)).getBits() == 64) {
                    // Because the backward search starts at the node's own index, a fixed producer
                    // such as a load or an invoke is its own anchor, and the pair lands right
                    // after it. For an invoke with an exception edge, addAfterFixed uses the
                    // normal-path successor.
                    FixedNode prevFixedNode = getPrevFixedNode(schedule.blockFor(n), n);

                    Long64WrapNode wrapNode = Long64WrapNode.wrap(valueNode);
                    wrapNodes.add(wrapNode);
                    addAfterFixed(prevFixedNode, wrapNode);
                    Long64UnwrapNode unwrapNode = Long64UnwrapNode.unwrap(wrapNode, (IntegerStamp) valueNode.stamp(NodeView.DEFAULT));
                    unwrapNodes.add(unwrapNode);
                    addAfterFixed(prevFixedNode, unwrapNode);
                    // The wrap is excluded so that it keeps reading the raw value; otherwise it
                    // would wrap its own unwrap and form a cycle.
                    n.replaceAtUsages(unwrapNode, x -> x != wrapNode);
                }
            }
        }

        /**
         * The first pass rewrites wrap(unwrap(e)) to e. Example: a lifted a*b feeding a lifted +:
         * the + takes the multiply's emulated result directly, and the wrap is removed once
         * nothing uses it.
         */
        private void removeUnnecessaryUnwrapWrapPattern() {
            graph.getDebug().log("removing unnecessary unwrap pattern in %s", graph.method().getName());
            for (Long64WrapNode wrapNode : wrapNodes) {
                ValueNode inputNode = wrapNode.getWrappedNode();
                if (inputNode instanceof Long64UnwrapNode) {
                    Long64UnwrapNode unwrapped = (Long64UnwrapNode) inputNode;
                    ValueNode emulatedLong = unwrapped.getLong64Emulation();
                    wrapNode.replaceAtUsages(emulatedLong);

                }
                if (wrapNode.hasNoUsages()) {
                    graph.removeFixed(wrapNode);
                }
            }
            // The second pass rewrites unwrap(wrap(p)) to p, for example a wrapped long parameter
            // whose only user is not emulated. It drops the wrap and the unwrap once each has no
            // users left.
            for (Long64UnwrapNode unwrapNode : unwrapNodes) {
                ValueNode inputNode = unwrapNode.getLong64Emulation();
                if (inputNode instanceof Long64WrapNode) {
                    Long64WrapNode long64WrapNode = (Long64WrapNode) inputNode;
                    ValueNode originalPrimitiveLong = long64WrapNode.getWrappedNode();
                    unwrapNode.replaceAtUsages(originalPrimitiveLong);
                    if (long64WrapNode.hasNoUsages()) {
                        graph.removeFixed(long64WrapNode);
                    }

                }
                if (unwrapNode.hasNoUsages()) {
                    graph.removeFixed(unwrapNode);
                }

            }
        }

        /**
         * Merges are visited in reverse postorder. Every 64-bit phi has its unwrap inputs replaced
         * by the emulated values beneath them. A new unwrap placed right after the merge then
         * gives primitive users the long back.
         */
        private void flipPhiNodes() {
            for (HIRBlock b : schedule.getCFG().reversePostOrder()) {
                if (b.getBeginNode() instanceof AbstractMergeNode) {
                    AbstractMergeNode n = (AbstractMergeNode) b.getBeginNode();
                    NodeIterable<ValuePhiNode> phis = n.valuePhis();
                    for (ValuePhiNode phi : phis) {
                        // The 64-bit check runs before replaceLongOperationUsages re-infers the
                        // phi's stamp from its emulated inputs.
                        if (phi.stamp(NodeView.DEFAULT) instanceof IntegerStamp && ((IntegerStamp) phi.stamp(NodeView.DEFAULT)).getBits() == 64) {
                            graph.getDebug().log("flip phi %s", phi);
                            for (int i = 0; i < phi.valueCount(); i++) {
                                assert phi.valueAt(i) instanceof Long64UnwrapNode : "phi node " + phi + " in method " + graph.method() + " does not have an unwrapNode at index " + i;
                                Long64UnwrapNode unwrap = (Long64UnwrapNode) phi.valueAt(i);
                                // A phi flipped earlier has had its users moved to its unwrap, so
                                // a later phi that reads it still finds an unwrap in that slot.
                                phi.setValueAt(i, unwrap.getLong64Emulation());
                            }

                            Long64UnwrapNode unwrapNode = Long64UnwrapNode.unwrap(phi, (IntegerStamp) phi.stamp(NodeView.DEFAULT));
                            unwrapNodes.add(unwrapNode);

                            graph.addAfterFixed(phi.merge(), unwrapNode);
                            replaceLongOperationUsages(phi, unwrapNode);
                        }
                    }

                }
            }
        }

        /**
         * Returns the fixed node after which nodes derived from n are inserted. Proxies anchor at
         * their loop exit and phis at their merge. Other nodes use the nearest fixed node at or
         * before n in scheduled order. Example: for a block [Begin, F1, x, y], y yields F1, and a
         * node before any fixed node falls back to the block's begin.
         */
        private FixedNode getPrevFixedNode(HIRBlock b, Node n) {
            if (n instanceof ProxyNode) {
                return ((ProxyNode) n).proxyPoint();
            } else if (n instanceof PhiNode) {
                return ((PhiNode) n).merge();
            }

            Object fixed = null;
            List<Node> nodeList = schedule.nodesFor(b);
            int i = nodeList.indexOf(n);
            assert i != -1 : "Node not found in list " + n;
            for (int j = i; j >= 0; j--) {
                if (nodeList.get(j) instanceof FixedNode) {
                    fixed = (FixedNode) nodeList.get(j);
                    break;
                }
            }

            if (fixed == null) {
                fixed = b.getBeginNode();
            }
            assert fixed != null : "No fixed prev found for " + n + " in block " + b;
            graph.getDebug().log("prevFixed of %s is %s", n, fixed);
            return (FixedNode) fixed;
        }

        /**
         * An invoke with an exception edge has no single successor, so insertion happens after its
         * next() node on the normal path. The map then chains insertions: a first insert after A
         * gives A->n1, and a second gives A->n1->n2. This keeps wraps before the operation and the
         * operation before its unwrap.
         */
        private void addAfterFixed(FixedNode prev, FixedWithNextNode next) {
            graph.getDebug().log("Trying to add %s after prev %s", next, prev);
            FixedWithNextNode anchor;

            if (prev instanceof InvokeWithExceptionNode) {
                anchor = ((InvokeWithExceptionNode) prev).next();
            } else {
                assert prev instanceof FixedWithNextNode : prev;
                anchor = (FixedWithNextNode) prev;
            }

            FixedWithNextNode target;
            if (replacementMap.containsKey(anchor)) {
                target = replacementMap.get(anchor);
            } else {
                target = anchor;
            }

            graph.addAfterFixed(target, next);
            graph.getDebug().log("Adding %s after %s", next, target);

            replacementMap.put(anchor, next);
        }

        /**
         * Inserts a wrap at the anchor and records it for the later cleanup.
         */
        private ValueNode wrapNode(FixedNode prevFixedNode, ValueNode n) {
            Long64WrapNode wrapped = Long64WrapNode.wrap(n);
            wrapNodes.add(wrapped);
            addAfterFixed(prevFixedNode, wrapped);
            graph.getDebug().log("wrapping %s with %s", n, wrapped);
            return wrapped;
        }

        /**
         * Inserts an unwrap of n with the given primitive stamp at the anchor and records it for
         * the later cleanup.
         */
        private Long64UnwrapNode unwrapNode(ValueNode n, FixedNode prevFixed, IntegerStamp stamp) {
            Long64UnwrapNode unwrapNode = Long64UnwrapNode.unwrap(n, stamp);
            unwrapNodes.add(unwrapNode);
            addAfterFixed(prevFixed, unwrapNode);
            graph.getDebug().log("unwrapping %s with %s", n, unwrapNode);
            return unwrapNode;
        }

        /**
         * Input wraps, the operation node and the result unwrap are all inserted at the same
         * anchor, so the chaining in addAfterFixed orders them wraps, then operation, then unwrap.
         */
        private void liftNode(HIRBlock b, ValueNode n, ValueNode[] inputs, HostedMethod method) {
            FixedNode prevFixed = getPrevFixedNode(b, n);

            ValueNode[] wrappedInputs = wrapInputNodes(prevFixed, inputs);

            Stamp stamp;
            // A long result gets the Long64 object stamp. A logic node gets an int in [0, 1]. Any
            // other result keeps its own stamp, for example int for L2I or double for L2D.
            if (n.stamp(NodeView.DEFAULT).getStackKind() == JavaKind.Long) {
                stamp = WebImageJSProviders.singleton().getLong64Provider().getLong64Stamp();
            } else if (n instanceof LogicNode) {
                // long comparison result
                stamp = IntegerStamp.create(32, 0, 1);
            } else {
                stamp = n.stamp(NodeView.DEFAULT);
            }

            assert graph.method() != null;
            graph.getDebug().log("lookup java method %s", method);
            Long64EmulationOperationNode long64EmulationOperationNode = (Long64EmulationOperationNode) graph.add(Long64EmulationOperationNode.getLong64BinaryArithmeticNode(method,
                            graph.method(), stamp, wrappedInputs));
            addAfterFixed(prevFixed, long64EmulationOperationNode);
            // The operation node receives a frame state whose single pushed value is its own
            // result.
            setFrameState(stamp.getStackKind(), long64EmulationOperationNode);

            graph.getDebug().log("Replacing %s with %s", n, long64EmulationOperationNode);
            // A long result is unwrapped for primitive users. A logic result becomes `result ==
            // 1`. Any other result replaces n directly.
            if (n.stamp(NodeView.DEFAULT) instanceof IntegerStamp && PrimitiveStamp.getBits(n.stamp(NodeView.DEFAULT)) == 64) {
                Long64UnwrapNode unwrapNode = unwrapNode(long64EmulationOperationNode, prevFixed, (IntegerStamp) n.stamp(NodeView.DEFAULT));
                replaceLongOperationUsages(n, unwrapNode);
            } else if (n instanceof LogicNode) {
                // only possible if n is a binary logic node
                LogicNode equalsNode = IntegerEqualsNode.create(long64EmulationOperationNode, ConstantNode.forInt(1, graph), NodeView.DEFAULT);
                equalsNode = graph.addOrUnique(equalsNode);
                n.replaceAtUsages(equalsNode);
            } else {
                n.replaceAtUsages(long64EmulationOperationNode);
            }

            // Div/rem is fixed and must be unlinked from control flow, while the other lifted
            // nodes are floating and are simply deleted.
            if (n instanceof IntegerDivRemNode) {
                graph.removeFixed((IntegerDivRemNode) n);
            } else {
                n.safeDelete();
            }
        }

        private void setFrameState(JavaKind stackKind, Long64EmulationOperationNode long64EmulationOperationNode) {
            // Copies firstFrameState and pushes the operation node as one stack value of the given
            // kind.
            FrameState frameState = firstFrameState.duplicateModified(long64EmulationOperationNode.graph(),
                            -5,
                            FrameState.StackState.BeforePop,
                            JavaKind.Void,
                            new JavaKind[]{stackKind},
                            new ValueNode[]{long64EmulationOperationNode},
                            null, false);
            long64EmulationOperationNode.setStateAfter(frameState);
        }

        /**
         * @return wrapped inputs if the input is a 64-bit integer
         */
        private ValueNode[] wrapInputNodes(FixedNode prevFixedNode, ValueNode[] inputs) {
            // Precondition: there are one or two inputs. Only long-kind inputs are wrapped.
            // Example: a shift passes a wrapped long and a raw int count, and a long compare wraps
            // both sides.
            assert NumUtil.assertArrayLength(inputs, 1, 2);
            ValueNode[] wrappedInputs = new ValueNode[inputs.length];
            for (int i = 0; i < inputs.length; i++) {
                if (inputs[i].getStackKind() == JavaKind.Long) {
                    wrappedInputs[i] = wrapNode(prevFixedNode, inputs[i]);
                } else {
                    wrappedInputs[i] = inputs[i];
                }
            }
            return wrappedInputs;
        }
    }
}
