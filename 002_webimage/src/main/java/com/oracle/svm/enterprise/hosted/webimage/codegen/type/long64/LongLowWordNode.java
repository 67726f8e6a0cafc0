/*
 * Represents the lower 32 bits of a primitive long as a 32-bit floating value, with a stamp
 * derived from the long's known bits. It is built through forLowWord, for instance when
 * NewLong64Node splits a long into the fields of a virtual Long64 object.
 */
package com.oracle.svm.enterprise.hosted.webimage.codegen.type.long64;

import jdk.graal.compiler.core.common.type.IntegerStamp;
import jdk.graal.compiler.core.common.type.Stamp;
import jdk.graal.compiler.graph.NodeClass;
import jdk.graal.compiler.nodeinfo.NodeCycles;
import jdk.graal.compiler.nodeinfo.NodeInfo;
import jdk.graal.compiler.nodeinfo.NodeSize;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.calc.FloatingNode;
import jdk.vm.ci.code.CodeUtil;

/**
 * A node that accesses the low 32 bits of a long.
 */
@NodeInfo(cycles = NodeCycles.CYCLES_UNKNOWN, cyclesRationale = "Setting a value for the cycles does not make sense in the Web Image context", size = NodeSize.SIZE_IGNORED)
public class LongLowWordNode extends FloatingNode {

    public static final NodeClass<LongLowWordNode> TYPE = NodeClass.create(LongLowWordNode.class);

    @Input protected ValueNode input;

    protected LongLowWordNode(ValueNode primitiveLong, Stamp intStamp) {
        super(TYPE, intStamp);
        this.input = primitiveLong;
    }

    public static LongLowWordNode forLowWord(ValueNode primitiveLong, IntegerStamp stamp) {
        // Both bit masks are narrowed to their low 32 bits without shifting. For example, a
        // mayBeSet of 0xFFFF_FFFF_0000_00FF becomes 0xFF, so the low word lies in 0..255.
        IntegerStamp intStamp = IntegerStamp.stampForMask(32,
                        CodeUtil.zeroExtend(CodeUtil.narrow(stamp.mustBeSet(), Integer.SIZE), Integer.SIZE),
                        CodeUtil.zeroExtend(CodeUtil.narrow(stamp.mayBeSet(), Integer.SIZE), Integer.SIZE));
        return new LongLowWordNode(primitiveLong, intStamp);
    }

    public ValueNode getInput() {
        return input;
    }
}
