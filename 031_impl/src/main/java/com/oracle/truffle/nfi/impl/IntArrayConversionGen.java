/*
 * Registers `int[]` as a receiver type of `SerializeArgumentLibrary` and routes `putPointer` to
 * `IntArrayConversion.putPointer`. Registration happens in the static initializer when the class
 * loads. The export returns one shared cached instance and one shared uncached instance, because
 * neither keeps per-receiver state. Both instances accept exactly the `int[]` receivers, including
 * empty arrays.
 */
package com.oracle.truffle.nfi.impl;

import com.oracle.truffle.api.CompilerDirectives;
import com.oracle.truffle.api.dsl.GeneratedBy;
import com.oracle.truffle.api.interop.UnsupportedTypeException;
import com.oracle.truffle.api.library.DynamicDispatchLibrary;
import com.oracle.truffle.api.library.LibraryExport;
import com.oracle.truffle.api.library.LibraryFactory;
import com.oracle.truffle.api.nodes.NodeCost;

@SuppressWarnings("unused")
@GeneratedBy(SerializeArgumentLibrary.IntArrayConversion.class)
final class IntArrayConversionGen {

    private IntArrayConversionGen() {
    }

    /**
     * Used only inside assertions, to check that an `int[]` receiver reports no dynamic dispatch
     * target.
     */
    private static final LibraryFactory<com.oracle.truffle.api.library.DynamicDispatchLibrary> DYNAMIC_DISPATCH_LIBRARY_ = LibraryFactory.resolve(com.oracle.truffle.api.library.DynamicDispatchLibrary.class);
    static {
        // Runs once at class load; until then the library has no export for `int[]`.
        LibraryExport.register(SerializeArgumentLibrary.IntArrayConversion.class, new SerializeArgumentLibraryExports());
    }

    @GeneratedBy(SerializeArgumentLibrary.IntArrayConversion.class)
    private static final class SerializeArgumentLibraryExports extends LibraryExport<SerializeArgumentLibrary> {
        private static final Uncached UNCACHED = new Uncached();
        private static final Cached CACHE = new Cached();

        private SerializeArgumentLibraryExports() {
            super(SerializeArgumentLibrary.class, int[].class, true);
        }

        @Override
        protected SerializeArgumentLibrary createUncached(Object receiver) {
            // The receiver is checked only by assertion; the same singleton is returned for every
            // array.
            assert receiver instanceof int[];
            return UNCACHED;
        }

        @Override
        protected SerializeArgumentLibrary createCached(Object receiver) {
            assert receiver instanceof int[];
            return CACHE;
        }

        @GeneratedBy(SerializeArgumentLibrary.IntArrayConversion.class)
        private static final class Uncached extends SerializeArgumentLibrary {
            Uncached() {
            }

            @CompilerDirectives.TruffleBoundary
            @Override
            public boolean accepts(Object receiver) {
                // The assertion allows any non-array receiver and any `int[]` whose uncached
                // `dispatch` is null; the result depends on the runtime type alone.
                assert !(receiver instanceof int[]) || (DYNAMIC_DISPATCH_LIBRARY_.getUncached()).dispatch(receiver) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                return receiver instanceof int[];
            }

            @Override
            public boolean isAdoptable() {
                // Not adoptable, so the single instance is never inserted into a tree and can be
                // used from any caller.
                return false;
            }

            @Override
            public NodeCost getCost() {
                return NodeCost.MEGAMORPHIC;
            }

            /**
             * The boundary keeps this uncached call out of compiled code.
             */
            @CompilerDirectives.TruffleBoundary
            @Override
            public void putPointer(Object receiver, NativeArgumentBuffer buf, int ptrSize) throws UnsupportedTypeException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                SerializeArgumentLibrary.IntArrayConversion.putPointer((int[]) receiver, buf, ptrSize);
            }

        }

        @GeneratedBy(SerializeArgumentLibrary.IntArrayConversion.class)
        private static final class Cached extends SerializeArgumentLibrary {
            Cached() {
            }

            @Override
            public boolean accepts(Object receiver) {
                assert !(receiver instanceof int[]) || (DYNAMIC_DISPATCH_LIBRARY_.getUncached()).dispatch(receiver) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                return receiver instanceof int[];
            }

            @Override
            public boolean isAdoptable() {
                return false;
            }

            @Override
            public void putPointer(Object receiver, NativeArgumentBuffer buf, int ptrSize) throws UnsupportedTypeException {
                // Callers must check `accepts` first; with assertions off, a non-`int[]` receiver
                // would fail the cast below.
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                SerializeArgumentLibrary.IntArrayConversion.putPointer((int[]) receiver, buf, ptrSize);
            }

        }
    }
}
