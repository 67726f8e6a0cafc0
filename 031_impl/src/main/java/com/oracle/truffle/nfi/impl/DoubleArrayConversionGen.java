/*
 * Lets double[] values be passed as pointer arguments through SerializeArgumentLibrary. Loading
 * the class registers one export object, which hands out one of two shared, stateless library
 * instances: a cached one for use inside node trees and an uncached one for slow-path callers.
 * Both check the receiver with a plain instanceof test and forward putPointer to
 * SerializeArgumentLibrary.DoubleArrayConversion.putPointer. Any change to how the array is
 * written belongs in that static method, not here.
 */
package com.oracle.truffle.nfi.impl;

import com.oracle.truffle.api.CompilerDirectives;
import com.oracle.truffle.api.dsl.GeneratedBy;
import com.oracle.truffle.api.interop.UnsupportedTypeException;
import com.oracle.truffle.api.library.DynamicDispatchLibrary;
import com.oracle.truffle.api.library.LibraryExport;
import com.oracle.truffle.api.library.LibraryFactory;
import com.oracle.truffle.api.nodes.NodeCost;

@GeneratedBy(SerializeArgumentLibrary.DoubleArrayConversion.class)
@SuppressWarnings({"unused", "cast", "hiding", "static-method", "unchecked", "rawtypes", "static-method", "this-escape", "deprecation"})
final class DoubleArrayConversionGen {

    private DoubleArrayConversionGen() {
    }

    // Resolved once, when the class is loaded, and used only by the accepts assertions to look up
    // dispatch targets without needing a node.
    private static final LibraryFactory<DynamicDispatchLibrary> DYNAMIC_DISPATCH_LIBRARY_ = LibraryFactory.resolve(DynamicDispatchLibrary.class);

    static {
        // Registration runs in the static initializer, so the export is available once this class
        // is loaded. The key is the class named in @GeneratedBy, not double[] itself.
        LibraryExport.register(SerializeArgumentLibrary.DoubleArrayConversion.class, new SerializeArgumentLibraryExports());
    }

    @GeneratedBy(SerializeArgumentLibrary.DoubleArrayConversion.class)
    private static final class SerializeArgumentLibraryExports extends LibraryExport<SerializeArgumentLibrary> {

        @GeneratedBy(SerializeArgumentLibrary.DoubleArrayConversion.class)
        private static final class Cached extends SerializeArgumentLibrary {

            @Override
            public boolean accepts(Object receiver_) {
                // The export is tied to the static type double[], so the assertion requires that
                // such a receiver names no dynamic dispatch target. The check only runs with
                // assertions enabled, and the return line alone decides acceptance.
                assert !(receiver_ instanceof double[]) || DYNAMIC_DISPATCH_LIBRARY_.getUncached().dispatch(receiver_) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                return receiver_ instanceof double[];
            }

            @Override
            public boolean isAdoptable() {
                // The single CACHE instance is returned for every receiver, so it must not be
                // adopted as a child of any one node tree.
                return false;
            }

            @Override
            public void putPointer(Object receiver_, NativeArgumentBuffer buffer, int ptrSize) throws UnsupportedTypeException {
                assert accepts(receiver_) : "Invalid library usage. Library does not accept given receiver.";
                // The cast cannot fail once accepts has held. An UnsupportedTypeException from the
                // conversion reaches the caller unchanged.
                SerializeArgumentLibrary.DoubleArrayConversion.putPointer((double[]) receiver_, buffer, ptrSize);
            }
        }

        @GeneratedBy(SerializeArgumentLibrary.DoubleArrayConversion.class)
        private static final class Uncached extends SerializeArgumentLibrary {

            @Override
            @CompilerDirectives.TruffleBoundary
            public boolean accepts(Object receiver_) {
                // Same check as the cached variant. The TruffleBoundary keeps partial evaluation
                // from inlining this slow-path code.
                assert !(receiver_ instanceof double[]) || DYNAMIC_DISPATCH_LIBRARY_.getUncached().dispatch(receiver_) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                return receiver_ instanceof double[];
            }

            @Override
            public boolean isAdoptable() {
                return false;
            }

            @Override
            public NodeCost getCost() {
                // Reported as megamorphic because one uncached instance serves every double[]
                // receiver.
                return NodeCost.MEGAMORPHIC;
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public void putPointer(Object receiver_, NativeArgumentBuffer buffer, int ptrSize) throws UnsupportedTypeException {
                assert accepts(receiver_) : "Invalid library usage. Library does not accept given receiver.";
                SerializeArgumentLibrary.DoubleArrayConversion.putPointer((double[]) receiver_, buffer, ptrSize);
            }
        }

        private static final SerializeArgumentLibraryExports.Uncached UNCACHED = new SerializeArgumentLibraryExports.Uncached();

        private static final SerializeArgumentLibraryExports.Cached CACHE = new SerializeArgumentLibraryExports.Cached();

        private SerializeArgumentLibraryExports() {
            // The true flag marks this as a default export, so it applies to double[] receivers,
            // which as an array type cannot declare exports themselves.
            super(SerializeArgumentLibrary.class, double[].class, true);
        }

        @Override
        protected SerializeArgumentLibrary createUncached(Object receiver_) {
            assert receiver_ instanceof double[];
            // Returning the shared instance is enough because neither variant keeps any
            // per-receiver state.
            return UNCACHED;
        }

        @Override
        protected SerializeArgumentLibrary createCached(Object receiver_) {
            assert receiver_ instanceof double[];
            return CACHE;
        }

    }
}
