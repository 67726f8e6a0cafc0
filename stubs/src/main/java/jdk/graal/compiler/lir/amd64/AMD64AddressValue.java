// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.lir.amd64;

import jdk.graal.compiler.core.common.Stride;
import jdk.vm.ci.meta.AllocatableValue;
import jdk.vm.ci.meta.ValueKind;

/** An AMD64 memory operand of the LIR: base + index * stride + displacement. */
public class AMD64AddressValue extends jdk.vm.ci.meta.Value {
    private final AllocatableValue base;
    private final AllocatableValue index;
    private final Stride stride;
    private final int displacement;

    public AMD64AddressValue(ValueKind<?> kind, AllocatableValue base, AllocatableValue index, Stride stride, int displacement) {
        super(kind);
        this.base = base;
        this.index = index;
        this.stride = stride;
        this.displacement = displacement;
    }

    /** What the displacement refers to, for it to be patched once it is known (null for none). */
    private Object displacementAnnotation;

    public AMD64AddressValue(ValueKind<?> kind, AllocatableValue base, AllocatableValue index, Stride stride, int displacement, Object displacementAnnotation) {
        this(kind, base, index, stride, displacement);
        this.displacementAnnotation = displacementAnnotation;
    }
}
