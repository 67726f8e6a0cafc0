// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.c;

import java.util.function.IntSupplier;
import java.util.function.Supplier;

import org.graalvm.word.PointerBase;
import org.graalvm.word.WordBase;

/** Makes pieces of data for the image's data section. */
public final class CGlobalDataFactory {
    private CGlobalDataFactory() {
    }

    /** A zero-terminated string in the image's data. */
    public static <T extends PointerBase> CGlobalData<T> createCString(String content) {
        return createBytes(() -> (content + "\0").getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    /** A word-sized piece of data. */
    public static <T extends PointerBase> CGlobalData<T> createWord(String symbolName) {
        return new Bytes<>(symbolName, () -> new byte[Long.BYTES]);
    }

    /** A word-sized piece of data holding the given value. */
    public static <T extends PointerBase> CGlobalData<T> createWord(WordBase value, String symbolName) {
        long raw = value.rawValue();
        return new Bytes<>(symbolName, () -> java.nio.ByteBuffer.allocate(Long.BYTES).order(java.nio.ByteOrder.nativeOrder()).putLong(raw).array());
    }

    public static <T extends PointerBase> CGlobalData<T> createBytes(Supplier<byte[]> contents) {
        return createBytes(contents, null);
    }

    public static <T extends PointerBase> CGlobalData<T> createBytes(Supplier<byte[]> contents, String symbolName) {
        return new Bytes<>(symbolName, contents);
    }

    /** Zeroed bytes of the size the supplier gives when the image is written. */
    public static <T extends PointerBase> CGlobalData<T> createBytes(IntSupplier size, String symbolName) {
        return new Bytes<>(symbolName, () -> new byte[size.getAsInt()]);
    }

    /** Bytes whose size is known before their contents. */
    public static <T extends PointerBase> CGlobalData<T> deferredBytes(IntSupplier size, Supplier<byte[]> contents, String symbolName) {
        // This stub drops the size; the builder's uses it to place the data before the contents
        // exist.
        return new Bytes<>(symbolName, contents);
    }

    /** Data given by the bytes a supplier makes when the image is written. */
    public static final class Bytes<T extends PointerBase> extends com.oracle.svm.guest.staging.c.CGlobalData<T> {
        private final Supplier<byte[]> contents;

        Bytes(String symbolName, Supplier<byte[]> contents) {
            super(symbolName);
            this.contents = contents;
        }
    }
}
