// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.lir;

/** A value of the LIR that the register allocator places; numbered in the order it is made. */
public class Variable extends jdk.vm.ci.meta.AllocatableValue {
    public final int index;

    public Variable(jdk.vm.ci.meta.ValueKind<?> kind, int index) {
        super(kind);
        this.index = index;
    }

    @Override
    public String toString() {
        return "v" + index;
    }
}
