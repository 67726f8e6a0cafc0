// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.nodes.java;

import jdk.graal.compiler.core.common.type.ObjectStamp;
import jdk.graal.compiler.core.common.type.Stamp;
import jdk.graal.compiler.graph.NodeClass;

import jdk.graal.compiler.core.common.type.TypeReference;
import jdk.graal.compiler.nodes.LogicNode;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.options.OptionValues;
import jdk.vm.ci.meta.JavaTypeProfile;

public class InstanceOfNode extends LogicNode {
    protected InstanceOfNode(NodeClass<? extends InstanceOfNode> c, Stamp stamp) {
        super(c, stamp);
    }

    private ObjectStamp checkedStamp;
    private JavaTypeProfile profile;
    private ValueNode object;

    /** An instanceof of {@code object} against the type of {@code checkedStamp}, with the profile of the types seen there. */
    protected InstanceOfNode(NodeClass<? extends InstanceOfNode> c, ObjectStamp checkedStamp, ValueNode object, JavaTypeProfile profile) {
        super(c, checkedStamp);
        this.checkedStamp = checkedStamp;
        this.object = object;
        this.profile = profile;
    }

    /** The stamp of the checked type: its type, and whether null passes the check. */
    public ObjectStamp getCheckedStamp() {
        return checkedStamp;
    }

    public TypeReference type() {
        return checkedStamp == null || checkedStamp.type() == null ? null : TypeReference.createTrustedWithoutAssumptions(checkedStamp.type());
    }

    public boolean allowsNull() {
        return checkedStamp != null && !checkedStamp.nonNull();
    }

    public OptionValues getOptions() {
        return graph().getOptions();
    }


    /**
     * Always null here; the compiler's builds the check or folds it.
     */
    public static LogicNode create(TypeReference arg0, ValueNode arg1) {
        return null;
    }

    /** The check with the profile of the types seen and the node it is anchored to. */
    public static LogicNode create(TypeReference type, ValueNode object, JavaTypeProfile profile, jdk.graal.compiler.nodes.extended.AnchoringNode anchor) {
        return create(type, object);
    }


    public ValueNode getValue() {
        return object;
    }

    public JavaTypeProfile profile() {
        return profile;
    }
}
