/*
 * Lets float[] values be passed as pointer arguments through SerializeArgumentLibrary. Loading the
 * class registers one export, which returns a shared cached instance for node trees and a shared
 * uncached instance for slow-path calls. Both accept a receiver only when it is a float[] and
 * forward putPointer to SerializeArgumentLibrary.FloatArrayConversion.putPointer, where the actual
 * writing into the buffer happens.
 */
package com.oracle.truffle.nfi.impl;

import com.oracle.truffle.api.CompilerDirectives;
import com.oracle.truffle.api.dsl.GeneratedBy;
import com.oracle.truffle.api.interop.UnsupportedTypeException;
import com.oracle.truffle.api.library.DynamicDispatchLibrary;
import com.oracle.truffle.api.library.LibraryExport;
import com.oracle.truffle.api.library.LibraryFactory;
import com.oracle.truffle.api.nodes.NodeCost;

@GeneratedBy(SerializeArgumentLibrary.FloatArrayConversion.class)
@SuppressWarnings({"unused", "cast", "hiding", "static-method", "unchecked", "rawtypes", "static-method", "this-escape", "deprecation"})
final class FloatArrayConversionGen {

    private FloatArrayConversionGen() {
    }

    // Resolved once and used only inside the accepts assertions, through its uncached instance.
    private static final LibraryFactory<DynamicDispatchLibrary> DYNAMIC_DISPATCH_LIBRARY_ = LibraryFactory.resolve(DynamicDispatchLibrary.class);

    static {
        // The static initializer performs the registration, so the export becomes available as
        // soon as this class is loaded.
        LibraryExport.register(SerializeArgumentLibrary.FloatArrayConversion.class, new SerializeArgumentLibraryExports());
    }

    @GeneratedBy(SerializeArgumentLibrary.FloatArrayConversion.class)
    private static final class SerializeArgumentLibraryExports extends LibraryExport<SerializeArgumentLibrary> {

        @GeneratedBy(SerializeArgumentLibrary.FloatArrayConversion.class)
        private static final class Cached extends SerializeArgumentLibrary {

            @Override
            public boolean accepts(Object receiver_) {
                // Acceptance is decided by the instanceof test alone. The assertion, active only
                // with assertions enabled, requires that a float[] receiver names no dynamic
                // dispatch target.
                assert !(receiver_ instanceof float[]) || DYNAMIC_DISPATCH_LIBRARY_.getUncached().dispatch(receiver_) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                return receiver_ instanceof float[];
            }

            @Override
            public boolean isAdoptable() {
                // CACHE is a single object returned for every float[] receiver, so it cannot
                // belong to one node tree.
                return false;
            }

            @Override
            public void putPointer(Object receiver_, NativeArgumentBuffer buffer, int ptrSize) throws UnsupportedTypeException {
                assert accepts(receiver_) : "Invalid library usage. Library does not accept given receiver.";
                // The cast is guaranteed by accepts. An UnsupportedTypeException from the
                // conversion propagates unchanged.
                SerializeArgumentLibrary.FloatArrayConversion.putPointer((float[]) receiver_, buffer, ptrSize);
            }
        }

        @GeneratedBy(SerializeArgumentLibrary.FloatArrayConversion.class)
        private static final class Uncached extends SerializeArgumentLibrary {

            @Override
            @CompilerDirectives.TruffleBoundary
            public boolean accepts(Object receiver_) {
                // Same check as the cached accepts. The TruffleBoundary keeps partial evaluation
                // from inlining it.
                assert !(receiver_ instanceof float[]) || DYNAMIC_DISPATCH_LIBRARY_.getUncached().dispatch(receiver_) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                return receiver_ instanceof float[];
            }

            @Override
            public boolean isAdoptable() {
                return false;
            }

            @Override
            public NodeCost getCost() {
                // Megamorphic because one shared uncached instance serves every float[] receiver.
                return NodeCost.MEGAMORPHIC;
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public void putPointer(Object receiver_, NativeArgumentBuffer buffer, int ptrSize) throws UnsupportedTypeException {
                assert accepts(receiver_) : "Invalid library usage. Library does not accept given receiver.";
                // Forwards to the same static method as the cached variant, so both paths write
                // identical buffer contents.
                SerializeArgumentLibrary.FloatArrayConversion.putPointer((float[]) receiver_, buffer, ptrSize);
            }
        }

        private static final SerializeArgumentLibraryExports.Uncached UNCACHED = new SerializeArgumentLibraryExports.Uncached();

        private static final SerializeArgumentLibraryExports.Cached CACHE = new SerializeArgumentLibraryExports.Cached();

        private SerializeArgumentLibraryExports() {
            // The true flag makes this a default export, letting it cover float[] receivers, which
            // cannot declare exports themselves.
            super(SerializeArgumentLibrary.class, float[].class, true);
        }

        @Override
        protected SerializeArgumentLibrary createUncached(Object receiver_) {
            assert receiver_ instanceof float[];
            // Sharing one instance is enough because neither variant holds state for a particular
            // receiver.
            return UNCACHED;
        }

        @Override
        protected SerializeArgumentLibrary createCached(Object receiver_) {
            assert receiver_ instanceof float[];
            return CACHE;
        }

    }
}
