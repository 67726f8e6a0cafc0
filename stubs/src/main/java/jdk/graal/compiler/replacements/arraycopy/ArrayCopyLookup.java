// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.replacements.arraycopy;

import jdk.graal.compiler.core.common.spi.ForeignCallDescriptor;
import jdk.vm.ci.meta.JavaKind;
import org.graalvm.word.LocationIdentity;

public interface ArrayCopyLookup {

    default ForeignCallDescriptor lookupArraycopyDescriptor(JavaKind kind, boolean aligned, boolean disjoint, boolean uninit, LocationIdentity killedLocation) {
        return null;
    }
}
