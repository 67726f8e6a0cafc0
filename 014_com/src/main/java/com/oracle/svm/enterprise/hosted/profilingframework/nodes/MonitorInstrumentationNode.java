/*
 * Builds a hosted-only node that records a monitor (synchronized) event for an object. It comes in
 * one of two mutually exclusive forms: one with a known type ID and no object input, and one with
 * an object input and no type ID. The create factory and the canonical method both prefer the
 * type-ID form whenever the object's stamp proves an exact SharedType. An object node whose stamp
 * sharpens later in compilation is therefore replaced by a type-ID node during canonicalization.
 */
package com.oracle.svm.enterprise.hosted.profilingframework.nodes;

import com.oracle.svm.core.meta.SharedType;

import jdk.graal.compiler.core.common.type.AbstractObjectStamp;
import jdk.graal.compiler.graph.Node;
import jdk.graal.compiler.graph.NodeClass;
import jdk.graal.compiler.nodeinfo.InputType;
import jdk.graal.compiler.nodeinfo.NodeCycles;
import jdk.graal.compiler.nodeinfo.NodeInfo;
import jdk.graal.compiler.nodeinfo.NodeSize;
import jdk.graal.compiler.nodes.NodeView;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.spi.Canonicalizable;
import jdk.graal.compiler.nodes.spi.CanonicalizerTool;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

/**
 * MonitorInstrumentationNode signals entry into synchronized block during execution.
 */
@Platforms(Platform.HOSTED_ONLY.class)
@NodeInfo(allowedUsageTypes = InputType.Memory, cycles = NodeCycles.CYCLES_IGNORED, size = NodeSize.SIZE_IGNORED)
public class MonitorInstrumentationNode extends ObjectTrackingInstrumentationNode implements Canonicalizable {

    public static final NodeClass<MonitorInstrumentationNode> TYPE = NodeClass.create(MonitorInstrumentationNode.class);

    /**
     * Sentinel meaning the type is unknown, so the object input must be used instead.
     */
    public static final int INVALID_TYPE_ID = -1;

    /**
     * Either a real type ID or INVALID_TYPE_ID, and never set together with a non-null object
     * input.
     */
    private final int typeID;

    /**
     * Picks the form at build time: an object whose stamp is an exact SharedType with ID 42 yields
     * a node holding 42 and no object, while any non-exact or non-shared stamp yields a node
     * holding the object.
     */
    public static MonitorInstrumentationNode create(ValueNode object) {
        int exactTypeID = exactTypeID(object);
        if (exactTypeID != INVALID_TYPE_ID) {
            return new MonitorInstrumentationNode(exactTypeID);
        } else {
            return new MonitorInstrumentationNode(object);
        }
    }

    /**
     * Returns the type ID only when the stamp is an object stamp, marks its type as exact, and
     * that type is a SharedType; a null-only or interface stamp that fails any of these returns
     * the sentinel.
     */
    private static int exactTypeID(ValueNode object) {
        if (object.stamp(NodeView.DEFAULT) instanceof AbstractObjectStamp stamp) {
            if (stamp.isExactType() && stamp.type() instanceof SharedType sharedType) {
                return sharedType.getTypeID();
            }
        }
        return INVALID_TYPE_ID;
    }

    protected MonitorInstrumentationNode(ValueNode object) {
        this(object, INVALID_TYPE_ID);
    }

    protected MonitorInstrumentationNode(int typeID) {
        this(null, typeID);
    }

    private MonitorInstrumentationNode(ValueNode object, int typeID) {
        // The counter ID input is always null for monitor nodes.
        super(TYPE, null, object);
        // The two forms may not be combined: exactly one of object and typeID may carry
        // information.
        assert object == null && typeID != INVALID_TYPE_ID || object != null && typeID == INVALID_TYPE_ID : "object and typeID are mutually exclusive";
        this.typeID = typeID;
    }

    public int typeID() {
        return typeID;
    }

    /**
     * Only an object-form node can change; if its object's stamp has since become exact, the node
     * is swapped for a type-ID node that drops the object input.
     */
    @Override
    public Node canonical(CanonicalizerTool tool) {
        if (typeID == INVALID_TYPE_ID) {
            int exactTypeId = exactTypeID(object);
            if (exactTypeId != INVALID_TYPE_ID) {
                // Monitor has exact type, convert node
                return new MonitorInstrumentationNode(exactTypeId);
            }
        }
        // Type-ID nodes, and object nodes whose type is still not exact, stay as they are.
        return this;
    }
}
