// Stand-in for the compiler's API: only the members this project calls.
package com.oracle.graal.vector.lir.aarch64;

import jdk.graal.compiler.core.common.calc.Condition;
import jdk.graal.compiler.lir.Variable;
import jdk.vm.ci.meta.AllocatableValue;
import jdk.vm.ci.meta.PlatformKind;
import jdk.vm.ci.meta.Value;

public class VectorArithmeticGenerator {
    public VectorArithmeticGenerator(AllocatableValue arg0) { }
    public Variable tryEmitIntegerTestMove(Value arg0, Value arg1, Value arg2, Value arg3) { return null; }
    public Variable tryEmitConditionalMove(PlatformKind arg0, Value arg1, Value arg2, Condition arg3, boolean arg4, Value arg5, Value arg6) { return null; }
    public Variable tryEmitReverseBytes(Value arg0) { return null; }
}
