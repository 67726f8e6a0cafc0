// Stand-in for the image builder's API: only the members this project calls.
package org.graalvm.word;

/** Makes word values; at build time a word keeps its raw value, pointers exist only in a built image. */
public final class WordFactory {
    private WordFactory() {
    }

    public static <T extends PointerBase> T nullPointer() {
        throw new UnsupportedOperationException("pointers exist only in a built image");
    }

    public static <T extends SignedWord> T signed(long val) {
        return jdk.graal.compiler.word.Word.signed(val);
    }

    public static <T extends UnsignedWord> T unsigned(long val) {
        return jdk.graal.compiler.word.Word.unsigned(val);
    }
    public static <T extends WordBase> T zero() {
        return jdk.graal.compiler.word.Word.zero();
    }

    public static <T extends PointerBase> T pointer(long val) {
        throw new UnsupportedOperationException("pointers exist only in a built image");
    }
}
