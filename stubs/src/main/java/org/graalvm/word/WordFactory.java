// Stand-in for the image builder's API: only the members this project calls.
package org.graalvm.word;

/** Makes word values; they exist only in a built image, so a plain JVM cannot make one. */
public final class WordFactory {
    private WordFactory() {
    }

    public static <T extends PointerBase> T nullPointer() {
        throw new UnsupportedOperationException("word values exist only in a built image");
    }

    public static <T extends SignedWord> T signed(long val) {
        throw new UnsupportedOperationException("word values exist only in a built image");
    }

    public static <T extends UnsignedWord> T unsigned(long val) {
        throw new UnsupportedOperationException("word values exist only in a built image");
    }
    public static <T extends WordBase> T zero() {
        throw new UnsupportedOperationException("word values exist only in a built image");
    }

    public static <T extends PointerBase> T pointer(long val) {
        throw new UnsupportedOperationException("word values exist only in a built image");
    }
}
