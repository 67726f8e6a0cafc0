/*
 * Floating node whose int value is the lower 32 bits of a long input, the counterpart of
 * Long64LoadHighBitsNode; create derives the 32-bit stamp from the long stamp's known bits.
 */
package com.oracle.svm.enterprise.hosted.webimage.codegen.type.long64;

import jdk.graal.compiler.core.common.type.IntegerStamp;
import jdk.graal.compiler.core.common.type.Stamp;
import jdk.graal.compiler.graph.Node;
import jdk.graal.compiler.graph.NodeClass;
import jdk.graal.compiler.nodeinfo.NodeCycles;
import jdk.graal.compiler.nodeinfo.NodeInfo;
import jdk.graal.compiler.nodeinfo.NodeSize;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.calc.FloatingNode;
import jdk.vm.ci.code.CodeUtil;

@NodeInfo(cycles = NodeCycles.CYCLES_UNKNOWN, cyclesRationale = "Setting a value for the cycles does not make sense in the Web Image context", size = NodeSize.SIZE_IGNORED)
public class Long64LoadLowBitsNode extends FloatingNode {

    public static final NodeClass<Long64LoadLowBitsNode> TYPE = NodeClass.create(Long64LoadLowBitsNode.class);

    @Node.Input
    protected ValueNode primitiveLong;

    protected Long64LoadLowBitsNode(ValueNode primitiveLong, Stamp stamp) {
        super(TYPE, stamp);
        this.primitiveLong = primitiveLong;
    }

    public static Long64LoadLowBitsNode create(ValueNode primitiveLong, IntegerStamp stamp) {
        // No shift is needed: narrowing keeps the low 32 bits of each mask and zeroExtend keeps
        // them as an unsigned pattern. Example: mustBeSet 0x0000000500000003 becomes 0x3 and
        // mayBeSet 0x000000FF8000000F becomes 0x8000000F, so the high word's known bits have no
        // effect here.
        IntegerStamp intStamp = IntegerStamp.stampForMask(32,
                        CodeUtil.zeroExtend(CodeUtil.narrow(stamp.mustBeSet(), 32), 32),
                        CodeUtil.zeroExtend(CodeUtil.narrow(stamp.mayBeSet(), 32), 32));

        return new Long64LoadLowBitsNode(primitiveLong, intStamp);
    }

    public ValueNode getInput() {
        return primitiveLong;
    }

}
