// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.nodes;

import jdk.vm.ci.meta.ResolvedJavaField;

/** The memory of one field. */
public class FieldLocationIdentity extends org.graalvm.word.LocationIdentity {
    private final ResolvedJavaField field;

    public FieldLocationIdentity(ResolvedJavaField arg0) {
        this.field = arg0;
    }

    public ResolvedJavaField getField() {
        return field;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof FieldLocationIdentity other && field.equals(other.field);
    }

    @Override
    public int hashCode() {
        return field.hashCode();
    }

}
