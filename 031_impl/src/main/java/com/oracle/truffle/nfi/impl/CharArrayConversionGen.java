/*
 * Registers char[] as a receiver of SerializeArgumentLibrary, so that a char array handed to
 * putPointer is written by SerializeArgumentLibrary.CharArrayConversion.putPointer. The static
 * initializer registers one export object when the class is loaded. That export hands out two
 * shared, stateless library instances, an uncached one and a cached one. Both accept only char[]
 * receivers and forward putPointer with the receiver cast to char[].
 */
package com.oracle.truffle.nfi.impl;

import com.oracle.truffle.api.CompilerDirectives;
import com.oracle.truffle.api.dsl.GeneratedBy;
import com.oracle.truffle.api.interop.UnsupportedTypeException;
import com.oracle.truffle.api.library.DynamicDispatchLibrary;
import com.oracle.truffle.api.library.LibraryExport;
import com.oracle.truffle.api.library.LibraryFactory;
import com.oracle.truffle.api.nodes.NodeCost;

@GeneratedBy(SerializeArgumentLibrary.CharArrayConversion.class)
final class CharArrayConversionGen {

    /**
     * Resolved once; accepts uses its uncached form only inside asserts, to check that no char[]
     * receiver declares a dynamic dispatch target.
     */
    private static final LibraryFactory<DynamicDispatchLibrary> DYNAMIC_DISPATCH_LIBRARY_ = LibraryFactory.resolve(DynamicDispatchLibrary.class);

    private CharArrayConversionGen() {
    }

    static {
        // Registration runs when the class is loaded and binds the export object to the
        // CharArrayConversion class.
        LibraryExport.register(SerializeArgumentLibrary.CharArrayConversion.class, new SerializeArgumentLibraryExports());
    }

    @GeneratedBy(SerializeArgumentLibrary.CharArrayConversion.class)
    private static final class SerializeArgumentLibraryExports extends LibraryExport<SerializeArgumentLibrary> {
        private static final Uncached UNCACHED = new Uncached();
        private static final Cached CACHE = new Cached();

        private SerializeArgumentLibraryExports() {
            // Exports SerializeArgumentLibrary for receivers of class char[]; the true flag marks
            // it as a default export.
            super(SerializeArgumentLibrary.class, char[].class, true);
        }

        @Override
        protected SerializeArgumentLibrary createUncached(Object receiver) {
            // The instance holds no per-receiver state, so the same singleton serves every char
            // array; the assert only checks the type.
            assert receiver instanceof char[];
            return UNCACHED;
        }

        @Override
        protected SerializeArgumentLibrary createCached(Object receiver) {
            assert receiver instanceof char[];
            return CACHE;
        }

        @GeneratedBy(SerializeArgumentLibrary.CharArrayConversion.class)
        private static final class Uncached extends SerializeArgumentLibrary {
            Uncached() {
            }

            @CompilerDirectives.TruffleBoundary
            @Override
            public boolean accepts(Object receiver) {
                // Checked only with assertions on: a char[] receiver must resolve to no dynamic
                // dispatch target. Any other receiver, null included, is rejected.
                assert !(receiver instanceof char[]) || (DYNAMIC_DISPATCH_LIBRARY_.getUncached()).dispatch(receiver) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                return receiver instanceof char[];
            }

            @Override
            public boolean isAdoptable() {
                // Not adoptable: the shared instance is never inserted into a node tree, so one
                // object can serve all callers.
                return false;
            }

            @Override
            public NodeCost getCost() {
                // Reports megamorphic cost, as this one instance serves any char array without
                // specializing.
                return NodeCost.MEGAMORPHIC;
            }

            /**
             * The boundary makes compiled code call this method instead of inlining it.
             */
            @CompilerDirectives.TruffleBoundary
            @Override
            public void putPointer(Object receiver, NativeArgumentBuffer buf, int ptrSize) throws UnsupportedTypeException {
                // The cast below relies on this check; with assertions off, a receiver that is not
                // a char[] throws ClassCastException.
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                SerializeArgumentLibrary.CharArrayConversion.putPointer((char[]) receiver, buf, ptrSize);
            }
        }

        @GeneratedBy(SerializeArgumentLibrary.CharArrayConversion.class)
        private static final class Cached extends SerializeArgumentLibrary {
            Cached() {
            }

            @Override
            public boolean accepts(Object receiver) {
                // Same check as the uncached form, but with no boundary, so compiled code can
                // inline the instanceof test.
                assert !(receiver instanceof char[]) || (DYNAMIC_DISPATCH_LIBRARY_.getUncached()).dispatch(receiver) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                return receiver instanceof char[];
            }

            @Override
            public boolean isAdoptable() {
                return false;
            }

            @Override
            public void putPointer(Object receiver, NativeArgumentBuffer buf, int ptrSize) throws UnsupportedTypeException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                // Forwards buffer and pointer size unchanged; the char[] conversion decides what
                // is written.
                SerializeArgumentLibrary.CharArrayConversion.putPointer((char[]) receiver, buf, ptrSize);
            }
        }
    }
}
