// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.replacements.arraycopy;

import jdk.graal.compiler.core.common.spi.ForeignCallDescriptor;
import jdk.vm.ci.meta.JavaKind;
import org.graalvm.word.LocationIdentity;

public interface ArrayCopyLookup {

    /** The stub that copies an object array with a type check of each element. */
    default ForeignCallDescriptor lookupCheckcastArraycopyDescriptor(boolean uninit) {
        // Null in this stub; the compiler's lookups return a descriptor.
        return null;
    }

    default ForeignCallDescriptor lookupArraycopyDescriptor(JavaKind kind, boolean aligned, boolean disjoint, boolean uninit, LocationIdentity killedLocation) {
        return null;
    }
}
