// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.guest.staging.c;

import org.graalvm.nativeimage.c.type.CCharPointer;
import org.graalvm.word.Pointer;

import java.util.function.IntSupplier;
import java.util.function.Supplier;

import org.graalvm.word.PointerBase;

/** The newer name of {@link com.oracle.svm.core.c.CGlobalDataFactory}, whose data it hands on. */
public final class CGlobalDataFactory {
    private CGlobalDataFactory() {
    }

    public static <T extends PointerBase> CGlobalData<T> createWord(String symbolName) {
        return (CGlobalData<T>) com.oracle.svm.core.c.CGlobalDataFactory.<T> createWord(symbolName);
    }

    public static <T extends PointerBase> CGlobalData<T> createBytes(Supplier<byte[]> contents) {
        return (CGlobalData<T>) com.oracle.svm.core.c.CGlobalDataFactory.<T> createBytes(contents);
    }

    public static <T extends PointerBase> CGlobalData<T> createBytes(Supplier<byte[]> contents, String symbolName) {
        return (CGlobalData<T>) com.oracle.svm.core.c.CGlobalDataFactory.<T> createBytes(contents, symbolName);
    }

    public static <T extends PointerBase> CGlobalData<T> createWord(org.graalvm.word.WordBase value, String symbolName) {
        return (CGlobalData<T>) com.oracle.svm.core.c.CGlobalDataFactory.<T> createWord(value, symbolName);
    }

    /** Bytes whose size is known before their contents, with no symbol name. */
    public static <T extends PointerBase> CGlobalData<T> deferredBytes(IntSupplier size, Supplier<byte[]> contents) {
        return deferredBytes(size, contents, null);
    }

    public static <T extends PointerBase> CGlobalData<T> deferredBytes(IntSupplier size, Supplier<byte[]> contents, String symbolName) {
        return (CGlobalData<T>) com.oracle.svm.core.c.CGlobalDataFactory.<T> deferredBytes(size, contents, symbolName);
    }

    /** The address of a symbol the image defines. */
    public static CGlobalData<Pointer> forSymbol(String arg0) {
        return new CGlobalData<>(arg0) {
        };
    }

    /** A word of data of its own, with no symbol name. */
    public static <T extends PointerBase> CGlobalData<T> createWord() {
        return createWord((String) null);
    }
}
