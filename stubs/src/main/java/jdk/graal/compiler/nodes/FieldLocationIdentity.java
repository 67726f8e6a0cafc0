// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.nodes;

import jdk.vm.ci.meta.ResolvedJavaField;

public class FieldLocationIdentity {
    public FieldLocationIdentity(ResolvedJavaField arg0) {
    }

}
