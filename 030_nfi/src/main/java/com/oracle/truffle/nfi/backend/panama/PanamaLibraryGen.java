/*
 * Registers an InteropLibrary export for PanamaLibrary that forwards member, language and
 * display-string messages to the receiver's own methods. Unlike a stateless export, it creates a
 * fresh library object on every request. The cached variant keeps an inlined branch profile in its
 * own state_0_ field, so each instance must belong to one node. readMember is the one message that
 * passes extra arguments: the library node plus a profile. The cached variant passes the inlined
 * profile backed by its own state, and the uncached one passes the stateless uncached profile.
 * Only the cached variant asserts that it has been adopted before each message.
 */
package com.oracle.truffle.nfi.backend.panama;

import com.oracle.truffle.api.CompilerDirectives;
import com.oracle.truffle.api.TruffleLanguage;
import com.oracle.truffle.api.dsl.GeneratedBy;
import com.oracle.truffle.api.dsl.InlineSupport;
import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.interop.UnknownIdentifierException;
import com.oracle.truffle.api.interop.UnsupportedMessageException;
import com.oracle.truffle.api.library.DynamicDispatchLibrary;
import com.oracle.truffle.api.library.LibraryExport;
import com.oracle.truffle.api.library.LibraryFactory;
import com.oracle.truffle.api.nodes.DenyReplace;
import com.oracle.truffle.api.nodes.Node;
import com.oracle.truffle.api.nodes.NodeCost;
import com.oracle.truffle.api.profiles.InlinedBranchProfile;

import java.lang.invoke.MethodHandles;

@GeneratedBy(PanamaLibrary.class)
final class PanamaLibraryGen {

    /**
     * Used only inside assertions, to check that a PanamaLibrary receiver does not also dispatch
     * dynamically, which this fixed export would bypass.
     */
    private static final LibraryFactory<DynamicDispatchLibrary> DYNAMIC_DISPATCH_LIBRARY = LibraryFactory.resolve(DynamicDispatchLibrary.class);

    static {
        // Runs once when the class is initialized, making the export available to LibraryFactory
        // lookups for PanamaLibrary.
        LibraryExport.register(PanamaLibrary.class, new InteropLibraryExports());
    }

    private PanamaLibraryGen() {
    }

    @GeneratedBy(PanamaLibrary.class)
    private static final class InteropLibraryExports extends LibraryExport<InteropLibrary> {

        private InteropLibraryExports() {
            super(InteropLibrary.class, PanamaLibrary.class, false, false, 0);
        }

        @Override
        protected InteropLibrary createUncached(Object receiverValue) {
            assert receiverValue instanceof PanamaLibrary;
            // A new Uncached is built per request, though it holds no fields of its own.
            InteropLibrary uncached = new Uncached();
            return uncached;
        }

        @Override
        protected InteropLibrary createCached(Object receiverValue) {
            assert receiverValue instanceof PanamaLibrary;
            // Each cached library gets its own instance because the profile state lives in the
            // instance's state_0_ field.
            return new Cached();
        }

        @GeneratedBy(PanamaLibrary.class)
        private static final class Cached extends InteropLibrary {

            /**
             * Reaches state_0_ by its field name through the lookup, so renaming the field breaks
             * this updater.
             */
            private static final InlineSupport.StateField STATE_UPDATER = InlineSupport.StateField.create(MethodHandles.lookup(), "state_0_");
            /**
             * The profile uses one bit of state_0_, starting at offset 0 (subUpdater(0, 1)). The
             * descriptor is static, but the bit it reads and writes belongs to whichever Cached
             * instance is passed as the node.
             */
            private static final InlinedBranchProfile INLINED_EXCEPTION = InlinedBranchProfile.inline(InlineSupport.InlineTarget.create(InlinedBranchProfile.class, STATE_UPDATER.subUpdater(0, 1)));

            // field name is looked up reflectively by STATE_UPDATER
            @CompilerDirectives.CompilationFinal @SuppressWarnings("unused") @InlineSupport.UnsafeAccessedField private int state_0_;

            protected Cached() {
            }

            @Override
            public boolean accepts(Object receiverValue) {
                assert !(receiverValue instanceof PanamaLibrary) || (DYNAMIC_DISPATCH_LIBRARY.getUncached().dispatch(receiverValue) == null) : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                return receiverValue instanceof PanamaLibrary;
            }

            @Override
            public boolean hasMembers(Object receiver) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                // Checks that this instance has been adopted into a node tree, as the inlined
                // profile state is tied to this node.
                assert assertAdopted();
                // Whether the library has members is answered by the receiver itself.
                return ((PanamaLibrary) receiver).hasMembers();
            }

            @Override
            public Object getMembers(Object receiver, boolean internal) throws UnsupportedMessageException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                assert assertAdopted();
                return ((PanamaLibrary) receiver).getMembers(internal);
            }

            @Override
            public boolean isMemberReadable(Object receiver, String member) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                assert assertAdopted();
                return ((PanamaLibrary) receiver).isMemberReadable(member);
            }

            @Override
            public Object readMember(Object receiver, String member) throws UnsupportedMessageException, UnknownIdentifierException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                assert assertAdopted();
                PanamaLibrary receiverAsserted = (PanamaLibrary) receiver;
                Node encapsulating;
                encapsulating = this;
                // Passing this as the node makes INLINED_EXCEPTION record its branch in this
                // instance's state_0_.
                return receiverAsserted.readMember(member, encapsulating, INLINED_EXCEPTION);
            }

            @Override
            public NodeCost getCost() {
                // Monomorphic because exactly one receiver class, PanamaLibrary, is accepted.
                return NodeCost.MONOMORPHIC;
            }

            @Override
            public boolean hasLanguage(Object receiver) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                assert assertAdopted();
                return ((PanamaLibrary) receiver).hasLanguage();
            }

            @Override
            public Class<? extends TruffleLanguage<?>> getLanguage(Object receiver) throws UnsupportedMessageException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                assert assertAdopted();
                return ((PanamaLibrary) receiver).getLanguage();
            }

            /**
             * Even the cached variant keeps display-string building out of compiled code.
             */
            @CompilerDirectives.TruffleBoundary
            @Override
            public Object toDisplayString(Object receiver, boolean allowSideEffects) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                assert assertAdopted();
                // The allowSideEffects flag is forwarded unchanged to the receiver.
                return ((PanamaLibrary) receiver).toDisplayString(allowSideEffects);
            }
        }

        @GeneratedBy(PanamaLibrary.class)
        @DenyReplace
        private static final class Uncached extends InteropLibrary {

            protected Uncached() {
            }

            @CompilerDirectives.TruffleBoundary
            @Override
            public boolean accepts(Object receiverValue) {
                assert !(receiverValue instanceof PanamaLibrary) || (DYNAMIC_DISPATCH_LIBRARY.getUncached().dispatch(receiverValue) == null) : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                return receiverValue instanceof PanamaLibrary;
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
            public boolean hasMembers(Object receiver) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                // With assertions off, a receiver that is not a PanamaLibrary fails here at the
                // cast.
                return ((PanamaLibrary) receiver).hasMembers();
            }

            @CompilerDirectives.TruffleBoundary
            @Override
            public Object getMembers(Object receiver, boolean internal) throws UnsupportedMessageException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                return ((PanamaLibrary) receiver).getMembers(internal);
            }

            @CompilerDirectives.TruffleBoundary
            @Override
            public boolean isMemberReadable(Object receiver, String member) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                return ((PanamaLibrary) receiver).isMemberReadable(member);
            }

            @CompilerDirectives.TruffleBoundary
            @Override
            public Object readMember(Object receiver, String member) throws UnknownIdentifierException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                PanamaLibrary receiverAsserted = (PanamaLibrary) receiver;
                // The uncached profile keeps no state, so this node is passed only as the location
                // and no bit is recorded.
                return receiverAsserted.readMember(member, this, InlinedBranchProfile.getUncached());
            }

            @CompilerDirectives.TruffleBoundary
            @Override
            public boolean hasLanguage(Object receiver) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                return ((PanamaLibrary) receiver).hasLanguage();
            }

            @CompilerDirectives.TruffleBoundary
            @Override
            public Class<? extends TruffleLanguage<?>> getLanguage(Object receiver) throws UnsupportedMessageException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                // Any UnsupportedMessageException from the receiver propagates unchanged.
                return ((PanamaLibrary) receiver).getLanguage();
            }

            @CompilerDirectives.TruffleBoundary
            @Override
            public Object toDisplayString(Object receiver, boolean allowSideEffects) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                return ((PanamaLibrary) receiver).toDisplayString(allowSideEffects);
            }
        }
    }
}
