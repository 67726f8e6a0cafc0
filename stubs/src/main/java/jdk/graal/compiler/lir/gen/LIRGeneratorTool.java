// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.lir.gen;

import jdk.vm.ci.meta.AllocatableValue;
import jdk.vm.ci.meta.JavaKind;

import jdk.vm.ci.code.RegisterValue;
import jdk.vm.ci.meta.Value;

public interface LIRGeneratorTool {
    public enum ArrayIndexOfVariant {
    }

    /** Emits a fence that stops later loads from running speculatively before the earlier ones. */
    default void emitSpeculationFence() {
        throw new UnsupportedOperationException("LIR is emitted by a back end");
    }

    /** Appends the instruction to the block being emitted. */
    default <I extends jdk.graal.compiler.lir.LIRInstruction> I append(I op) {
        throw new UnsupportedOperationException("LIR is emitted by a back end");
    }

    /** A new variable of the kind. */
    default jdk.graal.compiler.lir.Variable newVariable(jdk.graal.compiler.core.common.LIRKind kind) {
        throw new UnsupportedOperationException("LIR is emitted by a back end");
    }

    /** The LIR kind of values of the stamp. */
    default jdk.graal.compiler.core.common.LIRKind getLIRKind(jdk.graal.compiler.core.common.type.Stamp stamp) {
        throw new UnsupportedOperationException("LIR is emitted by a back end");
    }

    /**
     * Null here; the compiler's gives the value in an allocatable variable.
     */
    default AllocatableValue asAllocatable(Value arg0) {
        return null;
    }

    default void emitMove(RegisterValue arg0, Value arg1) {
    }

    default AllocatableValue newVariable(Object arg0) {
        return null;
    }
    /** The target the code is compiled for. */
    default jdk.vm.ci.code.TargetDescription target() {
        // Null here, as are the two getters below; the compiler's give the compilation's.
        return null;
    }

    /** The constant reflection of the compilation. */
    default jdk.vm.ci.meta.ConstantReflectionProvider getConstantReflection() {
        return null;
    }

    /** The meta access of the compilation. */
    default jdk.vm.ci.meta.MetaAccessProvider getMetaAccess() {
        return null;
    }

    /** Compares two arrays whose elements start at the given base offsets; only a back end emits it. */
    default Value emitArrayCompareTo(JavaKind kind1, JavaKind kind2, int array1BaseOffset, int array2BaseOffset, Value array1, Value array2, Value length1, Value length2) {
        throw new UnsupportedOperationException("array comparison is emitted by a back end");
    }

    default Value emitArrayEquals(JavaKind kind, int array1BaseOffset, int array2BaseOffset, Value array1, Value array2, Value length, boolean directPointers) {
        throw new UnsupportedOperationException("array comparison is emitted by a back end");
    }

    default Value emitArrayIndexOf(int arrayBaseOffset, JavaKind valueKind, boolean findTwoConsecutive, Value arrayPointer, Value arrayLength, Value fromIndex, Value... searchValues) {
        throw new UnsupportedOperationException("array search is emitted by a back end");
    }
}
