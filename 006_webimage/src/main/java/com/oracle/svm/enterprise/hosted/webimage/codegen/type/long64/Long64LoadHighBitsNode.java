/*
 * Floating node whose int value is the upper 32 bits of a long input; create derives the node's
 * 32-bit stamp from the known bits of the long's stamp.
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
public class Long64LoadHighBitsNode extends FloatingNode {

    public static final NodeClass<Long64LoadHighBitsNode> TYPE = NodeClass.create(Long64LoadHighBitsNode.class);

    @Node.Input
    protected ValueNode primitiveLong;

    protected Long64LoadHighBitsNode(ValueNode primitiveLong, Stamp stamp) {
        super(TYPE, stamp);
        this.primitiveLong = primitiveLong;
    }

    public static Long64LoadHighBitsNode create(ValueNode primitiveLong, IntegerStamp stamp) {
        // Each bit mask is shifted down by 32 and narrowed to 32 bits, so bits copied in by the
        // sign-preserving shift are dropped. Example: mustBeSet 0xFFFFFFFF00000000 shifts to all
        // ones and narrows to 0xFFFFFFFF, so every high bit is known set; mayBeSet
        // 0x00000001FFFFFFFF gives 0x1, so only bit 0 may be set.
        IntegerStamp intStamp = IntegerStamp.stampForMask(32,
                        CodeUtil.zeroExtend(CodeUtil.narrow(stamp.mustBeSet() >> 32, 32), 32),
                        CodeUtil.zeroExtend(CodeUtil.narrow(stamp.mayBeSet() >> 32, 32), 32));

        return new Long64LoadHighBitsNode(primitiveLong, intStamp);
    }

    public ValueNode getInput() {
        return primitiveLong;
    }

}
