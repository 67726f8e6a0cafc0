// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.vector.architecture;

public class VectorArchitecture {
    /** Whether the target's vector instructions may be used. */
    protected final boolean enabled;
    protected final int referenceSize;
    protected final boolean haveCompressedReferences;
    protected final int objectAlignment;

    public VectorArchitecture() {
        this(false, 8, false, 8);
    }

    protected VectorArchitecture(boolean enabled, int referenceSize, boolean haveCompressedReferences, int objectAlignment) {
        this.enabled = enabled;
        this.referenceSize = referenceSize;
        this.haveCompressedReferences = haveCompressedReferences;
        this.objectAlignment = objectAlignment;
    }

    /** How many elements of the stamp one vector move handles, at most the given length. */
    public int getSupportedVectorMoveLength(Object stamp, int maxLength) {
        return Math.min(maxLength, getMaxVectorLength(stamp));
    }

    public int getMaxVectorLength(Object arg0) {
        return 0;
    }
}
