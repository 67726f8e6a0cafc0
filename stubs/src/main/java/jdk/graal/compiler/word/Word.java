// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.word;

import org.graalvm.word.Pointer;
import org.graalvm.word.PointerBase;
import org.graalvm.word.SignedWord;
import org.graalvm.word.UnsignedWord;
import org.graalvm.word.WordBase;

/**
 * A word value and the factory of word values; they exist only in a built image, so a plain JVM
 * cannot make one.
 */
public abstract class Word implements SignedWord, UnsignedWord, Pointer {
    protected Word() {
    }

    public static <T extends PointerBase> T nullPointer() {
        throw new UnsupportedOperationException("word values exist only in a built image");
    }

    public static <T extends PointerBase> T pointer(long val) {
        throw new UnsupportedOperationException("word values exist only in a built image");
    }

    public static <T extends SignedWord> T signed(long val) {
        throw new UnsupportedOperationException("word values exist only in a built image");
    }

    public static <T extends UnsignedWord> T unsigned(long val) {
        throw new UnsupportedOperationException("word values exist only in a built image");
    }

    @Override
    public abstract Word add(int val);

    @Override
    public abstract Word subtract(int val);

    @Override
    public abstract Word multiply(int val);

    @Override
    public abstract Word and(int val);

    @Override
    public abstract Word subtract(UnsignedWord val);

    @Override
    public abstract Word shiftLeft(int n);

    public static <T extends WordBase> T zero() {
        throw new UnsupportedOperationException("word values exist only in a built image");
    }

    /** Makes sure the word types are set up before static data that holds words is made. */
    public static void ensureInitialized() {
    }

    public static Pointer objectToTrackedPointer(Object object) {
        throw new UnsupportedOperationException("word values exist only in a built image");
    }

    public static Word objectToUntrackedPointer(Object object) {
        throw new UnsupportedOperationException("word values exist only in a built image");
    }
}
