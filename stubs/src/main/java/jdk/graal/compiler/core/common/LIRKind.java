// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.core.common;

import jdk.vm.ci.aarch64.AArch64Kind;
import jdk.vm.ci.amd64.AMD64Kind;
import jdk.vm.ci.meta.PlatformKind;

public class LIRKind {

    public static Object value(AArch64Kind arg0) {
        return null;
    }

    public static LIRKind compressedReference(PlatformKind arg0) {
        return null;
    }

    public static Object unknownReference(AArch64Kind arg0) {
        return null;
    }

    public static Object value(AMD64Kind arg0) {
        return null;
    }

    public static Object value(Object arg0) {
        return null;
    }
    public int getReferenceCount() { return 0; }
    public boolean isCompressedReference(int arg0) { return false; }
    public Object getPlatformKind() { return null; }
}
