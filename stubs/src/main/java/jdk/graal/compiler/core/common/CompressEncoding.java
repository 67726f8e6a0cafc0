// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.core.common;

public class CompressEncoding {
    private final long base;
    private final int shift;

    public CompressEncoding(long base, int shift) {
        this.base = base;
        this.shift = shift;
    }

    /** The number of bits a compressed reference is shifted by. */
    public int getShift() {
        return shift;
    }

    /** Whether compressed references are relative to a base address. */
    public boolean hasBase() {
        return base != 0;
    }
}
