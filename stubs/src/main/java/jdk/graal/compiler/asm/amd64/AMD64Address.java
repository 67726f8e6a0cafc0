// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.asm.amd64;

import jdk.graal.compiler.core.common.Stride;
import jdk.vm.ci.code.Register;

public class AMD64Address {
    public AMD64Address(Register arg0, Register arg1, Stride arg2, int arg3) { }
    public AMD64Address(Register arg0, int arg1) { }
    public AMD64Address(Register arg0, Register arg1, Stride arg2) { }
}
