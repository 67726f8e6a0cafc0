/*
 * Makes LibFFILibrary.EmptyKeysArray objects answer four array messages of InteropLibrary:
 * hasArrayElements, getArraySize, isArrayElementReadable and readArrayElement. Each message checks
 * the receiver type, then forwards to the method of the same name on the receiver. The array's
 * behavior therefore lives in EmptyKeysArray, and this class only routes calls to it. Loading the
 * class registers one export, which returns a shared cached instance for node trees and a shared
 * uncached instance for slow-path callers. Interop messages not overridden here keep the library's
 * default behavior.
 */
package com.oracle.truffle.nfi.impl;

import com.oracle.truffle.api.CompilerDirectives;
import com.oracle.truffle.api.dsl.GeneratedBy;
import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.interop.InvalidArrayIndexException;
import com.oracle.truffle.api.interop.UnsupportedMessageException;
import com.oracle.truffle.api.library.DynamicDispatchLibrary;
import com.oracle.truffle.api.library.LibraryExport;
import com.oracle.truffle.api.library.LibraryFactory;
import com.oracle.truffle.api.nodes.NodeCost;

@GeneratedBy(LibFFILibrary.EmptyKeysArray.class)
@SuppressWarnings({"unused", "cast", "hiding", "static-method", "unchecked", "rawtypes", "static-method", "this-escape", "deprecation"})
final class EmptyKeysArrayGen {

    private EmptyKeysArrayGen() {
    }

    // Used only by the accepts assertions, through its uncached instance, so no node is needed to
    // run the check.
    private static final LibraryFactory<DynamicDispatchLibrary> DYNAMIC_DISPATCH_LIBRARY_ = LibraryFactory.resolve(DynamicDispatchLibrary.class);

    static {
        // Runs when the class is loaded. The registration is keyed by the EmptyKeysArray class
        // named in @GeneratedBy.
        LibraryExport.register(LibFFILibrary.EmptyKeysArray.class, new InteropLibraryExports());
    }

    @GeneratedBy(LibFFILibrary.EmptyKeysArray.class)
    private static final class InteropLibraryExports extends LibraryExport<InteropLibrary> {

        @GeneratedBy(LibFFILibrary.EmptyKeysArray.class)
        private static final class Cached extends InteropLibrary {

            @Override
            public boolean accepts(Object receiver_) {
                // Acceptance is a plain instanceof test. The assertion also requires that such a
                // receiver names no dynamic dispatch target, because this export is tied to the
                // static class.
                assert !(receiver_ instanceof LibFFILibrary.EmptyKeysArray) || DYNAMIC_DISPATCH_LIBRARY_.getUncached().dispatch(receiver_) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                return receiver_ instanceof LibFFILibrary.EmptyKeysArray;
            }

            @Override
            public boolean isAdoptable() {
                // CACHE is one object shared by every receiver, so it must stay out of any single
                // node tree.
                return false;
            }

            @Override
            public boolean hasArrayElements(Object receiver_) {
                assert accepts(receiver_) : "Invalid library usage. Library does not accept given receiver.";
                // Every message below follows the same pattern: assert acceptance, cast, then
                // forward. The cast cannot fail once accepts has held.
                return ((LibFFILibrary.EmptyKeysArray) receiver_).hasArrayElements();
            }

            @Override
            public long getArraySize(Object receiver_) throws UnsupportedMessageException {
                assert accepts(receiver_) : "Invalid library usage. Library does not accept given receiver.";
                // An UnsupportedMessageException thrown by the receiver reaches the interop caller
                // unchanged.
                return ((LibFFILibrary.EmptyKeysArray) receiver_).getArraySize();
            }

            @Override
            public boolean isArrayElementReadable(Object receiver_, long arg0Value) {
                assert accepts(receiver_) : "Invalid library usage. Library does not accept given receiver.";
                // The index is passed through as given. Range checks, including for negative
                // indexes, are left to the receiver.
                return ((LibFFILibrary.EmptyKeysArray) receiver_).isArrayElementReadable(arg0Value);
            }

            @Override
            public Object readArrayElement(Object receiver_, long arg0Value) throws UnsupportedMessageException, InvalidArrayIndexException {
                assert accepts(receiver_) : "Invalid library usage. Library does not accept given receiver.";
                // Both InvalidArrayIndexException and UnsupportedMessageException from the
                // receiver propagate unchanged.
                return ((LibFFILibrary.EmptyKeysArray) receiver_).readArrayElement(arg0Value);
            }
        }

        @GeneratedBy(LibFFILibrary.EmptyKeysArray.class)
        private static final class Uncached extends InteropLibrary {

            @Override
            @CompilerDirectives.TruffleBoundary
            public boolean accepts(Object receiver_) {
                assert !(receiver_ instanceof LibFFILibrary.EmptyKeysArray) || DYNAMIC_DISPATCH_LIBRARY_.getUncached().dispatch(receiver_) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                // Same test as the cached accepts. The TruffleBoundary keeps partial evaluation
                // out of this slow path.
                return receiver_ instanceof LibFFILibrary.EmptyKeysArray;
            }

            @Override
            public boolean isAdoptable() {
                return false;
            }

            @Override
            public NodeCost getCost() {
                // One uncached instance handles every receiver, so it reports itself as
                // megamorphic.
                return NodeCost.MEGAMORPHIC;
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public boolean hasArrayElements(Object receiver_) {
                assert accepts(receiver_) : "Invalid library usage. Library does not accept given receiver.";
                // Each uncached message sits behind a TruffleBoundary but otherwise forwards
                // exactly as the cached variant does.
                return ((LibFFILibrary.EmptyKeysArray) receiver_).hasArrayElements();
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public long getArraySize(Object receiver_) throws UnsupportedMessageException {
                assert accepts(receiver_) : "Invalid library usage. Library does not accept given receiver.";
                return ((LibFFILibrary.EmptyKeysArray) receiver_).getArraySize();
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public boolean isArrayElementReadable(Object receiver_, long arg0Value) {
                assert accepts(receiver_) : "Invalid library usage. Library does not accept given receiver.";
                return ((LibFFILibrary.EmptyKeysArray) receiver_).isArrayElementReadable(arg0Value);
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public Object readArrayElement(Object receiver_, long arg0Value) throws UnsupportedMessageException, InvalidArrayIndexException {
                assert accepts(receiver_) : "Invalid library usage. Library does not accept given receiver.";
                // As in the cached variant, exceptions from the receiver pass straight through to
                // the caller.
                return ((LibFFILibrary.EmptyKeysArray) receiver_).readArrayElement(arg0Value);
            }
        }

        private static final InteropLibraryExports.Uncached UNCACHED = new InteropLibraryExports.Uncached();

        private static final InteropLibraryExports.Cached CACHE = new InteropLibraryExports.Cached();

        private InteropLibraryExports() {
            // The false flag registers a normal export for the EmptyKeysArray class rather than a
            // default export for some other type.
            super(InteropLibrary.class, LibFFILibrary.EmptyKeysArray.class, false);
        }

        @Override
        protected InteropLibrary createUncached(Object receiver_) {
            assert receiver_ instanceof LibFFILibrary.EmptyKeysArray;
            // Sharing one instance works because neither variant holds state for a particular
            // receiver.
            return UNCACHED;
        }

        @Override
        protected InteropLibrary createCached(Object receiver_) {
            assert receiver_ instanceof LibFFILibrary.EmptyKeysArray;
            return CACHE;
        }

    }
}
