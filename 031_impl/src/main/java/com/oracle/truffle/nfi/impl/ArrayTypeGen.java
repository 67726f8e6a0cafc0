/*
 * Lets LibFFIType.ArrayType receivers answer NativeArgumentLibrary's serialize message by calling
 * the array type's own serialize with a helper node. The static initializer registers the export,
 * so it is available once the class is initialized. Each cached library owns its helper as an
 * adopted child and may run only under a root node. The uncached library is one shared instance
 * that uses the helper's uncached form and runs behind a Truffle boundary.
 */
package com.oracle.truffle.nfi.impl;

import com.oracle.truffle.api.CompilerDirectives;
import com.oracle.truffle.api.dsl.GeneratedBy;
import com.oracle.truffle.api.interop.UnsupportedTypeException;
import com.oracle.truffle.api.library.DynamicDispatchLibrary;
import com.oracle.truffle.api.library.LibraryExport;
import com.oracle.truffle.api.library.LibraryFactory;
import com.oracle.truffle.api.nodes.Node;
import com.oracle.truffle.api.nodes.NodeCost;
import com.oracle.truffle.nfi.impl.LibFFITypeFactory.ArrayTypeFactory.SerializeHelperNodeGen;

@GeneratedBy(LibFFIType.ArrayType.class)
final class ArrayTypeGen {

    /**
     * Used only in assertions that an ArrayType receiver is not also served by dynamic dispatch.
     */
    private static final LibraryFactory<DynamicDispatchLibrary> DYNAMIC_DISPATCH_LIBRARY = LibraryFactory.resolve(DynamicDispatchLibrary.class);

    private ArrayTypeGen() {
    }

    static {
        LibraryExport.register(LibFFIType.ArrayType.class, new NativeArgumentLibraryExports());
    }

    @GeneratedBy(LibFFIType.ArrayType.class)
    private static final class NativeArgumentLibraryExports extends LibraryExport<NativeArgumentLibrary> {

        private static final Uncached UNCACHED = new Uncached();

        private NativeArgumentLibraryExports() {
            super(NativeArgumentLibrary.class, LibFFIType.ArrayType.class, false);
        }

        @Override
        protected NativeArgumentLibrary createUncached(Object receiver) {
            assert receiver instanceof LibFFIType.ArrayType;
            // One instance serves every receiver, because the uncached library holds no nodes.
            return UNCACHED;
        }

        @Override
        protected NativeArgumentLibrary createCached(Object receiver) {
            assert receiver instanceof LibFFIType.ArrayType;
            // Each cached receiver gets a new instance, because each instance holds its own
            // adopted helper node.
            return new Cached();
        }

        @GeneratedBy(LibFFIType.ArrayType.class)
        private static final class Cached extends NativeArgumentLibrary {

            @Node.Child private LibFFIType.ArrayType.SerializeHelperNode serialize_helper_;

            Cached() {
                // insert makes the helper a child of this library, so it is specialized and
                // compiled with its parent.
                this.serialize_helper_ = insert(SerializeHelperNodeGen.create());
            }

            @Override
            public boolean accepts(Object receiver) {
                assert !(receiver instanceof LibFFIType.ArrayType) || DYNAMIC_DISPATCH_LIBRARY.getUncached().dispatch(receiver) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                // Accepts any ArrayType, so one cached instance serves every array type it meets.
                return receiver instanceof LibFFIType.ArrayType;
            }

            @Override
            public void serialize(LibFFIType receiver, NativeArgumentBuffer buffer, Object value) throws UnsupportedTypeException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                // The cached helper node needs a parent chain up to a root node, so this library
                // must be adopted before it runs.
                assert getRootNode() != null : "Invalid libray usage. Cached library must be adopted by a RootNode before it is executed.";
                ((LibFFIType.ArrayType) receiver).serialize(buffer, value, serialize_helper_);
            }
        }

        @GeneratedBy(LibFFIType.ArrayType.class)
        private static final class Uncached extends NativeArgumentLibrary {

            Uncached() {
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public boolean accepts(Object receiver) {
                assert !(receiver instanceof LibFFIType.ArrayType) || DYNAMIC_DISPATCH_LIBRARY.getUncached().dispatch(receiver) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                return receiver instanceof LibFFIType.ArrayType;
            }

            @Override
            public boolean isAdoptable() {
                // Not adoptable, so the shared instance is never given a parent.
                return false;
            }

            @Override
            public NodeCost getCost() {
                // Reported as megamorphic because it handles any receiver without specializing.
                return NodeCost.MEGAMORPHIC;
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public void serialize(LibFFIType receiver, NativeArgumentBuffer buffer, Object value) throws UnsupportedTypeException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                ((LibFFIType.ArrayType) receiver).serialize(buffer, value, SerializeHelperNodeGen.getUncached());
            }
        }
    }
}
