// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.graal.nodes;

import jdk.graal.compiler.core.common.type.StampFactory;
import jdk.graal.compiler.graph.NodeClass;
import jdk.graal.compiler.nodes.calc.FloatingNode;

import com.oracle.svm.core.graal.code.CGlobalDataInfo;

/** The address of a piece of data of the image's data section. */
public final class CGlobalDataLoadAddressNode extends FloatingNode {
    public static final NodeClass<CGlobalDataLoadAddressNode> TYPE = NodeClass.create(CGlobalDataLoadAddressNode.class);

    private final CGlobalDataInfo dataInfo;

    public CGlobalDataLoadAddressNode(CGlobalDataInfo dataInfo) {
        // A void stamp here, though the real node's value is an address with a word stamp.
        super(TYPE, StampFactory.forVoid());
        this.dataInfo = dataInfo;
    }

    public CGlobalDataInfo getDataInfo() {
        return dataInfo;
    }
}
