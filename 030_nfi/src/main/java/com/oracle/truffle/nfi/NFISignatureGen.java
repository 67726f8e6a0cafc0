/*
 * Registers a SignatureLibrary export for NFISignature receivers, so that library calls on a
 * signature reach NFISignature's own call, bind and createClosure. The export offers two variants.
 * The cached one adopts a call-signature node and a dispatched backend signature library as child
 * nodes and hands them to the signature. The uncached one, for callers that cannot adopt nodes,
 * hands over uncached equivalents instead. Both accept NFISignature instances and nothing else,
 * and cast the receiver after asserting accepts, so callers must pass only receivers that accepts
 * approves.
 */
package com.oracle.truffle.nfi;

import com.oracle.truffle.api.CompilerDirectives;
import com.oracle.truffle.api.dsl.GeneratedBy;
import com.oracle.truffle.api.interop.ArityException;
import com.oracle.truffle.api.interop.UnsupportedMessageException;
import com.oracle.truffle.api.interop.UnsupportedTypeException;
import com.oracle.truffle.api.library.DynamicDispatchLibrary;
import com.oracle.truffle.api.library.LibraryExport;
import com.oracle.truffle.api.library.LibraryFactory;
import com.oracle.truffle.api.nodes.Node;
import com.oracle.truffle.api.nodes.NodeCost;
import com.oracle.truffle.nfi.api.SignatureLibrary;
import com.oracle.truffle.nfi.backend.spi.NFIBackendSignatureLibrary;

@GeneratedBy(NFISignature.class)
final class NFISignatureGen {

    /**
     * Used only inside assertions, to check that an NFISignature receiver reports no dynamic
     * dispatch target.
     */
    private static final LibraryFactory<DynamicDispatchLibrary> DYNAMIC_DISPATCH_LIBRARY = LibraryFactory.resolve(DynamicDispatchLibrary.class);
    /**
     * Backend signature library source: Cached takes a dispatched instance, and Uncached looks one
     * up per call for the signature's nativeSignature.
     */
    private static final LibraryFactory<NFIBackendSignatureLibrary> NFI_BACKEND_SIGNATURE_LIBRARY = LibraryFactory.resolve(NFIBackendSignatureLibrary.class);

    static {
        // Runs once, when the class initializes, and links these exports to the NFISignature
        // receiver class so that SignatureLibrary lookups for that class can find them.
        LibraryExport.register(NFISignature.class, new SignatureLibraryExports());
    }

    private NFISignatureGen() {
    }

    @GeneratedBy(NFISignature.class)
    private static final class SignatureLibraryExports extends LibraryExport<SignatureLibrary> {

        private SignatureLibraryExports() {
            super(SignatureLibrary.class, NFISignature.class, false, false, 0);
        }

        @Override
        protected SignatureLibrary createUncached(Object receiver) {
            assert receiver instanceof NFISignature;
            return new Uncached();
        }

        @Override
        protected SignatureLibrary createCached(Object receiver) {
            assert receiver instanceof NFISignature;
            // Each cached library gets its own instance, and so its own pair of child nodes.
            return new Cached();
        }

        @GeneratedBy(NFISignature.class)
        private static final class Cached extends SignatureLibrary {

            /**
             * Created once in the constructor and passed to every call, so call-site profiling
             * stays with this library instance.
             */
            @Node.Child private CallSignatureNode call_call_;
            @Node.Child private NFIBackendSignatureLibrary createClosure_backendLibrary_;

            protected Cached() {
                this.call_call_ = insert(CallSignatureNodeFactory.CachedCallSignatureNodeGen.create());
                // The dispatched library specializes on at most 3 distinct backend signature
                // receivers, as the argument to createDispatched is its cache limit.
                this.createClosure_backendLibrary_ = insert(NFI_BACKEND_SIGNATURE_LIBRARY.createDispatched(3));
            }

            @Override
            public boolean accepts(Object receiver) {
                assert !(receiver instanceof NFISignature) || DYNAMIC_DISPATCH_LIBRARY.getUncached().dispatch(receiver) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                // Only class membership decides acceptance; no per-instance state is checked.
                return receiver instanceof NFISignature;
            }

            @Override
            public Object call(Object receiver, Object function, Object... args) throws ArityException, UnsupportedTypeException, UnsupportedMessageException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                // call and createClosure run adopted child nodes, so this library must already sit
                // in a node tree. bind uses no child and skips this check.
                assert SignatureLibraryExports.assertAdopted(this);
                return ((NFISignature) receiver).call(function, args, call_call_);
            }

            @Override
            public Object bind(Object receiver, Object function) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                return ((NFISignature) receiver).bind(function);
            }

            @Override
            public Object createClosure(Object receiver, Object executable) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                assert SignatureLibraryExports.assertAdopted(this);
                return ((NFISignature) receiver).createClosure(executable, createClosure_backendLibrary_);
            }
        }

        @GeneratedBy(NFISignature.class)
        private static final class Uncached extends SignatureLibrary {

            protected Uncached() {
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public boolean accepts(Object receiver) {
                assert !(receiver instanceof NFISignature) || DYNAMIC_DISPATCH_LIBRARY.getUncached().dispatch(receiver) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                return receiver instanceof NFISignature;
            }

            @Override
            public boolean isAdoptable() {
                // Uncached instances are never inserted into a node tree, so callers must not
                // adopt them.
                return false;
            }

            @Override
            public NodeCost getCost() {
                // Reports the most generic cost, since this variant keeps no specialization state.
                return NodeCost.MEGAMORPHIC;
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public Object call(Object receiver, Object function, Object... args) throws ArityException, UnsupportedTypeException, UnsupportedMessageException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                // Uses the shared uncached call-signature node in place of the cached child.
                return ((NFISignature) receiver).call(function, args, CallSignatureNodeFactory.CachedCallSignatureNodeGen.getUncached());
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public Object bind(Object receiver, Object function) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                return ((NFISignature) receiver).bind(function);
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public Object createClosure(Object receiver, Object executable) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                NFISignature signature = (NFISignature) receiver;
                // Looks up an uncached backend library for this particular nativeSignature on
                // every call, instead of using a dispatched child.
                return signature.createClosure(executable, NFI_BACKEND_SIGNATURE_LIBRARY.getUncached(signature.nativeSignature));
            }
        }
    }
}
