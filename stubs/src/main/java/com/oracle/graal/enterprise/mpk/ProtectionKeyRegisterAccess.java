// Stand-in for the compiler's API: only the members this project calls.
package com.oracle.graal.enterprise.mpk;

import org.graalvm.word.UnsignedWord;

/** Writes the protection key rights register (PKRU) of the current thread; an instruction of compiled code. */
public final class ProtectionKeyRegisterAccess {
    private ProtectionKeyRegisterAccess() {
    }

    public static void writeProtectionKeyRegister(UnsignedWord value) {
        throw new UnsupportedOperationException("an instruction of compiled code");
    }
}
