/*
 * Registers the NFIBackendLibrary export for PanamaNFIBackend when this class is initialized. The
 * export hands out one shared cached library and one shared uncached library, whatever the
 * receiver. Both accept only PanamaNFIBackend receivers, cast them, and forward getSimpleType and
 * createSignatureBuilder to the backend. The uncached variant puts a compilation boundary at each
 * message and reports itself as megamorphic.
 */
package com.oracle.truffle.nfi.backend.panama;

import com.oracle.truffle.api.CompilerDirectives;
import com.oracle.truffle.api.dsl.GeneratedBy;
import com.oracle.truffle.api.library.DynamicDispatchLibrary;
import com.oracle.truffle.api.library.LibraryExport;
import com.oracle.truffle.api.library.LibraryFactory;
import com.oracle.truffle.api.nodes.NodeCost;
import com.oracle.truffle.nfi.backend.spi.NFIBackendLibrary;
import com.oracle.truffle.nfi.backend.spi.types.NativeSimpleType;

@GeneratedBy(PanamaNFIBackend.class)
final class PanamaNFIBackendGen {

    /**
     * The dispatch check inside the accepts assertions is the only use.
     */
    private static final LibraryFactory<DynamicDispatchLibrary> DYNAMIC_DISPATCH_LIBRARY = LibraryFactory.resolve(DynamicDispatchLibrary.class);

    static {
        // The export becomes known only when this class initializer runs.
        LibraryExport.register(PanamaNFIBackend.class, new NFIBackendLibraryExports());
    }

    private PanamaNFIBackendGen() {
    }

    @GeneratedBy(PanamaNFIBackend.class)
    private static final class NFIBackendLibraryExports extends LibraryExport<NFIBackendLibrary> {

        /**
         * Both exports are single shared instances: they hold no per-receiver state and are not
         * adoptable, so every receiver can use the same one.
         */
        private static final Uncached UNCACHED = new Uncached();
        private static final Cached CACHE = new Cached();

        private NFIBackendLibraryExports() {
            super(NFIBackendLibrary.class, PanamaNFIBackend.class, false, false, 0);
        }

        @Override
        protected NFIBackendLibrary createUncached(Object receiver) {
            // The assertion checks only the receiver type, and the same singleton comes back for
            // any backend.
            assert receiver instanceof PanamaNFIBackend;
            return NFIBackendLibraryExports.UNCACHED;
        }

        @Override
        protected NFIBackendLibrary createCached(Object receiver) {
            assert receiver instanceof PanamaNFIBackend;
            return NFIBackendLibraryExports.CACHE;
        }

        @GeneratedBy(PanamaNFIBackend.class)
        private static final class Cached extends NFIBackendLibrary {

            protected Cached() {
            }

            @Override
            public boolean accepts(Object receiver) {
                // The assertion requires that a backend receiver declares no dynamic dispatch,
                // because this export is bound statically to the class. Acceptance itself is a
                // plain instanceof test.
                assert !(receiver instanceof PanamaNFIBackend) || DYNAMIC_DISPATCH_LIBRARY.getUncached().dispatch(receiver) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                return receiver instanceof PanamaNFIBackend;
            }

            @Override
            public boolean isAdoptable() {
                // Not being adoptable keeps the one shared instance from being inserted under a
                // particular parent node.
                return false;
            }

            @Override
            public Object getSimpleType(Object receiver, NativeSimpleType type) {
                // With assertions off, a wrong receiver fails at the cast below with
                // ClassCastException.
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                return ((PanamaNFIBackend) receiver).getSimpleType(type);
            }

            @Override
            public Object createSignatureBuilder(Object receiver) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                return ((PanamaNFIBackend) receiver).createSignatureBuilder();
            }
        }

        @GeneratedBy(PanamaNFIBackend.class)
        private static final class Uncached extends NFIBackendLibrary {

            protected Uncached() {
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public boolean accepts(Object receiver) {
                assert !(receiver instanceof PanamaNFIBackend) || DYNAMIC_DISPATCH_LIBRARY.getUncached().dispatch(receiver) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                return receiver instanceof PanamaNFIBackend;
            }

            @Override
            public boolean isAdoptable() {
                return false;
            }

            @Override
            public NodeCost getCost() {
                // It serves every receiver without specializing, so it reports the megamorphic
                // cost.
                return NodeCost.MEGAMORPHIC;
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public Object getSimpleType(Object receiver, NativeSimpleType type) {
                // The uncached messages do the same cast and forward as the cached ones, only
                // behind a boundary.
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                return ((PanamaNFIBackend) receiver).getSimpleType(type);
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public Object createSignatureBuilder(Object receiver) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                return ((PanamaNFIBackend) receiver).createSignatureBuilder();
            }
        }
    }
}
