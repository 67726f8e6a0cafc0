/*
 * Compiler node behind writeProtectionKeyRegister: calls to that intrinsic become this fixed node.
 * During LIR generation, it moves its input into rax and appends a WritePkruInstruction. As a
 * fixed node, it keeps the register write in control-flow order with the surrounding code.
 */
package com.oracle.svm.enterprise.core.posix.mpk;

import jdk.vm.ci.amd64.AMD64;
import jdk.vm.ci.code.RegisterValue;
import jdk.vm.ci.meta.Value;

import jdk.graal.compiler.core.amd64.AMD64LIRGenerator;
import jdk.graal.compiler.core.common.type.StampFactory;
import jdk.graal.compiler.graph.NodeClass;
import jdk.graal.compiler.lir.gen.LIRGeneratorTool;
import jdk.graal.compiler.nodeinfo.NodeCycles;
import jdk.graal.compiler.nodeinfo.NodeInfo;
import jdk.graal.compiler.nodeinfo.NodeSize;
import jdk.graal.compiler.nodes.FixedWithNextNode;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.spi.LIRLowerable;
import jdk.graal.compiler.nodes.spi.NodeLIRBuilderTool;
import org.graalvm.word.WordBase;

@NodeInfo(cycles = NodeCycles.CYCLES_16, size = NodeSize.SIZE_4)
public class WritePkruNode extends FixedWithNextNode implements LIRLowerable {
    public static final NodeClass<WritePkruNode> TYPE = NodeClass.create(WritePkruNode.class);
    @Input protected ValueNode value;

    protected WritePkruNode(ValueNode value) {
        super(TYPE, StampFactory.forVoid());
        this.value = value;
    }

    /**
     * Has no Java body; the compiler replaces each call with a WritePkruNode that carries the
     * argument.
     */
    @NodeIntrinsic
    public static native void writeProtectionKeyRegister(WordBase value);

    @Override
    public void generate(NodeLIRBuilderTool generator) {
        LIRGeneratorTool tool = generator.getLIRGeneratorTool();
        Value rawValue = generator.operand(value);
        // rax takes the operand's own value kind, and the explicit move satisfies
        // WritePkruInstruction's assertion that its input is rax.
        RegisterValue rax = AMD64.rax.asValue(rawValue.getValueKind());
        tool.emitMove(rax, rawValue);
        WritePkruInstruction instruction = new WritePkruInstruction(rax);
        ((AMD64LIRGenerator) tool).append(instruction);
    }
}
