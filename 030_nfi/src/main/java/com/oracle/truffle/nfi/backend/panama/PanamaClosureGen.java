/*
 * Registers an InteropLibrary export for PanamaClosure when this class is initialized, so
 * isPointer and asPointer messages sent to a PanamaClosure are forwarded to its own methods. Both
 * the cached and the uncached export return one shared instance each, since neither keeps
 * per-receiver state and neither is adoptable. accepts is an instanceof check, so every
 * PanamaClosure is served by the same library object. The uncached variant runs each message
 * behind a TruffleBoundary and reports MEGAMORPHIC cost.
 */
package com.oracle.truffle.nfi.backend.panama;

import com.oracle.truffle.api.CompilerDirectives;
import com.oracle.truffle.api.dsl.GeneratedBy;
import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.interop.UnsupportedMessageException;
import com.oracle.truffle.api.library.DynamicDispatchLibrary;
import com.oracle.truffle.api.library.LibraryExport;
import com.oracle.truffle.api.library.LibraryFactory;
import com.oracle.truffle.api.nodes.DenyReplace;
import com.oracle.truffle.api.nodes.NodeCost;

@GeneratedBy(PanamaClosure.class)
final class PanamaClosureGen {

    /**
     * Used only inside assertions, to check that a PanamaClosure receiver does not also dispatch
     * dynamically, which this fixed export would bypass.
     */
    private static final LibraryFactory<DynamicDispatchLibrary> DYNAMIC_DISPATCH_LIBRARY = LibraryFactory.resolve(DynamicDispatchLibrary.class);

    static {
        // Runs once when the class is initialized, making the export available to LibraryFactory
        // lookups for PanamaClosure.
        LibraryExport.register(PanamaClosure.class, new InteropLibraryExports());
    }

    private PanamaClosureGen() {
    }

    @GeneratedBy(PanamaClosure.class)
    private static final class InteropLibraryExports extends LibraryExport<InteropLibrary> {

        private static final Uncached UNCACHED = new Uncached();
        private static final Cached CACHE = new Cached();

        private InteropLibraryExports() {
            super(InteropLibrary.class, PanamaClosure.class, false, false, 0);
        }

        @Override
        protected InteropLibrary createUncached(Object receiverValue) {
            assert receiverValue instanceof PanamaClosure;
            // The same UNCACHED instance is returned for every receiver.
            InteropLibrary uncached = InteropLibraryExports.UNCACHED;
            return uncached;
        }

        @Override
        protected InteropLibrary createCached(Object receiverValue) {
            assert receiverValue instanceof PanamaClosure;
            // One shared CACHE instance can serve all call sites because isAdoptable returns
            // false, so it is never adopted into any particular node tree.
            return InteropLibraryExports.CACHE;
        }

        @GeneratedBy(PanamaClosure.class)
        private static final class Cached extends InteropLibrary {

            protected Cached() {
            }

            @Override
            public boolean accepts(Object receiverValue) {
                assert !(receiverValue instanceof PanamaClosure) || (DYNAMIC_DISPATCH_LIBRARY.getUncached().dispatch(receiverValue) == null) : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                // Any PanamaClosure is accepted regardless of its contents, so a cache slot
                // holding this library matches every closure.
                return receiverValue instanceof PanamaClosure;
            }

            @Override
            public boolean isAdoptable() {
                return false;
            }

            @Override
            public boolean isPointer(Object receiver) {
                // The check runs only with assertions enabled; without them, a wrong receiver
                // fails at the cast with ClassCastException.
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                return ((PanamaClosure) receiver).isPointer();
            }

            @Override
            public long asPointer(Object receiver) throws UnsupportedMessageException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                // An UnsupportedMessageException thrown by the receiver's asPointer propagates
                // unchanged to the caller.
                return ((PanamaClosure) receiver).asPointer();
            }
        }

        @GeneratedBy(PanamaClosure.class)
        @DenyReplace
        private static final class Uncached extends InteropLibrary {

            protected Uncached() {
            }

            /**
             * Uncached messages are kept out of partial evaluation, so their bodies are not
             * compiled into callers.
             */
            @CompilerDirectives.TruffleBoundary
            @Override
            public boolean accepts(Object receiverValue) {
                assert !(receiverValue instanceof PanamaClosure) || (DYNAMIC_DISPATCH_LIBRARY.getUncached().dispatch(receiverValue) == null) : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                return receiverValue instanceof PanamaClosure;
            }

            @Override
            public boolean isAdoptable() {
                return false;
            }

            @Override
            public NodeCost getCost() {
                return NodeCost.MEGAMORPHIC;
            }

            @CompilerDirectives.TruffleBoundary
            @Override
            public boolean isPointer(Object receiver) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                return ((PanamaClosure) receiver).isPointer();
            }

            @CompilerDirectives.TruffleBoundary
            @Override
            public long asPointer(Object receiver) throws UnsupportedMessageException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                return ((PanamaClosure) receiver).asPointer();
            }
        }
    }
}
