/*
 * Registers an export of SerializeArgumentLibrary for receivers of class short[], so the library's
 * factory can serve short arrays. A static initializer passes one export object to
 * LibraryExport.register when this class is initialized. That export returns the same stateless
 * uncached instance, or the same cached instance, for every short[] receiver. Both instances
 * accept only short[] and forward putPointer to ShortArrayConversion.putPointer, which hands the
 * array to the buffer's putObject with the given pointer size.
 */
package com.oracle.truffle.nfi.impl;

import com.oracle.truffle.api.CompilerDirectives;
import com.oracle.truffle.api.dsl.GeneratedBy;
import com.oracle.truffle.api.interop.UnsupportedTypeException;
import com.oracle.truffle.api.library.DynamicDispatchLibrary;
import com.oracle.truffle.api.library.LibraryExport;
import com.oracle.truffle.api.library.LibraryFactory;
import com.oracle.truffle.api.nodes.NodeCost;

@GeneratedBy(SerializeArgumentLibrary.ShortArrayConversion.class)
final class ShortArrayConversionGen {

    /**
     * Resolved once, this factory is read only inside assertions, where it checks for a dynamic
     * dispatch target; with assertions disabled it is never queried.
     */
    private static final LibraryFactory<DynamicDispatchLibrary> DYNAMIC_DISPATCH_LIBRARY_ = LibraryFactory.resolve(DynamicDispatchLibrary.class);

    private ShortArrayConversionGen() {
    }

    static {
        // Runs once, when this class is initialized, so short[] has no export here before that
        // point.
        LibraryExport.register(SerializeArgumentLibrary.ShortArrayConversion.class, new SerializeArgumentLibraryExports());
    }

    @GeneratedBy(SerializeArgumentLibrary.ShortArrayConversion.class)
    private static final class SerializeArgumentLibraryExports extends LibraryExport<SerializeArgumentLibrary> {
        /**
         * Neither instance holds any state, so one of each serves every short[] receiver.
         */
        private static final Uncached UNCACHED = new Uncached();
        private static final Cached CACHE = new Cached();

        private SerializeArgumentLibraryExports() {
            super(SerializeArgumentLibrary.class, short[].class, true);
        }

        @Override
        protected SerializeArgumentLibrary createUncached(Object receiver) {
            // The assertion only states the precondition; with assertions disabled, any receiver
            // gets the shared instance.
            assert receiver instanceof short[];
            return UNCACHED;
        }

        @Override
        protected SerializeArgumentLibrary createCached(Object receiver) {
            assert receiver instanceof short[];
            return CACHE;
        }

        @GeneratedBy(SerializeArgumentLibrary.ShortArrayConversion.class)
        private static final class Uncached extends SerializeArgumentLibrary {
            Uncached() {
            }

            @CompilerDirectives.TruffleBoundary
            @Override
            public boolean accepts(Object receiver) {
                // The assertion fails if a short[] receiver has a dynamic dispatch target.
                // Acceptance itself is a plain instanceof test, so null and other array types such
                // as int[] are rejected.
                assert !(receiver instanceof short[]) || (DYNAMIC_DISPATCH_LIBRARY_.getUncached()).dispatch(receiver) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                return receiver instanceof short[];
            }

            @Override
            public boolean isAdoptable() {
                // Returning false keeps this single shared instance from being adopted into any
                // node tree.
                return false;
            }

            @Override
            public NodeCost getCost() {
                return NodeCost.MEGAMORPHIC;
            }

            /**
             * The boundary stops partial evaluation from inlining this uncached path.
             */
            @CompilerDirectives.TruffleBoundary
            @Override
            public void putPointer(Object receiver, NativeArgumentBuffer buf, int ptrSize) throws UnsupportedTypeException {
                // With assertions enabled, a receiver that is not a short[] fails here; otherwise
                // the cast on the next line throws ClassCastException.
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                SerializeArgumentLibrary.ShortArrayConversion.putPointer((short[]) receiver, buf, ptrSize);
            }
        }

        @GeneratedBy(SerializeArgumentLibrary.ShortArrayConversion.class)
        private static final class Cached extends SerializeArgumentLibrary {
            Cached() {
            }

            @Override
            public boolean accepts(Object receiver) {
                // Uses the same acceptance rule as the uncached form. This form has no boundary
                // and no cost override.
                assert !(receiver instanceof short[]) || (DYNAMIC_DISPATCH_LIBRARY_.getUncached()).dispatch(receiver) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                return receiver instanceof short[];
            }

            @Override
            public boolean isAdoptable() {
                return false;
            }

            @Override
            public void putPointer(Object receiver, NativeArgumentBuffer buf, int ptrSize) throws UnsupportedTypeException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                // ptrSize is passed on unchanged, so the buffer decides how many bytes the
                // reference takes.
                SerializeArgumentLibrary.ShortArrayConversion.putPointer((short[]) receiver, buf, ptrSize);
            }
        }
    }
}
