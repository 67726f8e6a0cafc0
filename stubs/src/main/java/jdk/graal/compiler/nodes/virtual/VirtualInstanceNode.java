// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.nodes.virtual;

import jdk.vm.ci.meta.ResolvedJavaType;
import jdk.vm.ci.meta.ResolvedJavaField;
import jdk.graal.compiler.core.common.type.Stamp;
import jdk.graal.compiler.graph.NodeClass;

public class VirtualInstanceNode extends VirtualObjectNode {

    public static final NodeClass<VirtualInstanceNode> TYPE = NodeClass.create(VirtualInstanceNode.class);
    private ResolvedJavaType instanceType;

    /**
     * hasIdentity is ignored and the stamp left null here.
     */
    public VirtualInstanceNode(ResolvedJavaType type, boolean hasIdentity) {
        super(TYPE, null);
        this.instanceType = type;
    }

    /** The instance fields of the type, in the order of the object's entries. */
    public ResolvedJavaField[] getFields() {
        return instanceType.getInstanceFields(true);
    }

    public int fieldIndex(ResolvedJavaField field) {
        return java.util.Arrays.asList(getFields()).indexOf(field);
    }
}
