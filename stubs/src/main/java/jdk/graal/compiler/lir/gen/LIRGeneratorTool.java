// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.lir.gen;

import jdk.vm.ci.meta.AllocatableValue;

import jdk.vm.ci.code.RegisterValue;
import jdk.vm.ci.meta.Value;

public interface LIRGeneratorTool {
    public enum ArrayIndexOfVariant {
    }

    default AllocatableValue asAllocatable(Value arg0) {
        return null;
    }

    default void emitMove(RegisterValue arg0, Value arg1) {
    }

    default AllocatableValue newVariable(Object arg0) {
        return null;
    }
    default Object target() { return null; }
}
