// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.replacements.arraycopy;

import jdk.graal.compiler.nodes.ValueNode;
import jdk.vm.ci.meta.JavaKind;

/** An array copy whose lowering waits until later in the compilation. */
public class ArrayCopyWithDelayedLoweringNode extends ArrayCopyNode {
    public ArrayCopyWithDelayedLoweringNode(ValueNode src, ValueNode srcPos, ValueNode dest, ValueNode destPos, ValueNode length, JavaKind elementKind) {
        super(src, srcPos, dest, destPos, length, elementKind);
    }
}
