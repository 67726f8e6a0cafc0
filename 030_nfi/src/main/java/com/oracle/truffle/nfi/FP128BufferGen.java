/*
 * Implements the Truffle InteropLibrary for LongDoubleUtil.FP128Buffer receivers so that the
 * sixteen number and display messages listed in ENABLED_MESSAGES are answered by the FP128Buffer's
 * own methods, while other messages are routed through the DelegateExport hooks to the object held
 * in its buffer field. A static initializer registers the export when this class is initialized.
 * Two implementations serve callers: Cached binds a child InteropLibrary to one receiver's buffer
 * at creation and reuses it on every call, and Uncached is one shared, stateless instance that
 * looks up an uncached library for each call's buffer. In both, each enabled message casts the
 * receiver and passes the buffer's library into the FP128Buffer method of the same name, except
 * fitsInDouble, which takes no library.
 */
package com.oracle.truffle.nfi;

import com.oracle.truffle.api.CompilerDirectives;
import com.oracle.truffle.api.dsl.GeneratedBy;
import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.interop.UnsupportedMessageException;
import com.oracle.truffle.api.library.DynamicDispatchLibrary;
import com.oracle.truffle.api.library.Library;
import com.oracle.truffle.api.library.LibraryExport;
import com.oracle.truffle.api.library.LibraryFactory;
import com.oracle.truffle.api.nodes.DenyReplace;
import com.oracle.truffle.api.nodes.Node;
import com.oracle.truffle.api.nodes.NodeCost;
import com.oracle.truffle.api.utilities.FinalBitSet;

import java.math.BigInteger;

@GeneratedBy(LongDoubleUtil.FP128Buffer.class)
final class FP128BufferGen {

    /**
     * Shared factory for InteropLibrary: used to wrap the Cached and Uncached implementations as
     * delegates and to obtain libraries for the wrapped buffer object.
     */
    private static final LibraryFactory<InteropLibrary> INTEROP_LIBRARY_ = LibraryFactory.resolve(InteropLibrary.class);
    /**
     * Only used inside assertions, to check that an FP128Buffer receiver reports no dynamic
     * dispatch target.
     */
    private static final LibraryFactory<DynamicDispatchLibrary> DYNAMIC_DISPATCH_LIBRARY_ = LibraryFactory.resolve(DynamicDispatchLibrary.class);

    static {
        // Runs once when FP128BufferGen is initialized; lookups of InteropLibrary for FP128Buffer
        // receivers depend on this registration to find InteropLibraryExports.
        LibraryExport.register(LongDoubleUtil.FP128Buffer.class, new InteropLibraryExports());
    }

    private FP128BufferGen() {
    }

    @GeneratedBy(LongDoubleUtil.FP128Buffer.class)
    private static final class InteropLibraryExports extends LibraryExport<InteropLibrary> {

        /**
         * The sixteen messages this export answers itself; both Cached and Uncached return this
         * same bitset from getDelegateExportMessages, so the two paths agree on which messages
         * stay local and which go to the buffer.
         */
        static final FinalBitSet ENABLED_MESSAGES = createMessageBitSet(INTEROP_LIBRARY_, "isNumber", "fitsInByte", "fitsInShort", "fitsInInt", "fitsInLong", "fitsInBigInteger", "fitsInFloat", "fitsInDouble", "asByte", "asShort", "asInt", "asLong", "asBigInteger", "asFloat", "asDouble", "toDisplayString");

        /**
         * A single instance is enough because Uncached keeps no per-receiver state; createUncached
         * hands it out for every receiver.
         */
        private static final Uncached UNCACHED = new Uncached();

        private InteropLibraryExports() {
            super(InteropLibrary.class, LongDoubleUtil.FP128Buffer.class, false, false, 0);
        }

        @Override
        protected InteropLibrary createUncached(Object receiver) {
            assert receiver instanceof LongDoubleUtil.FP128Buffer;
            // The receiver is checked only by the assertion; every receiver gets a delegate around
            // the same UNCACHED instance, which resolves the buffer's library anew on each call.
            InteropLibrary uncached = (InteropLibrary) createDelegate(INTEROP_LIBRARY_, UNCACHED);
            return uncached;
        }

        @Override
        protected InteropLibrary createCached(Object receiver) {
            assert receiver instanceof LongDoubleUtil.FP128Buffer;
            // A new Cached is built per call, and its constructor binds the child library to this
            // receiver's buffer, so the result is specialized to that buffer.
            return (InteropLibrary) createDelegate(INTEROP_LIBRARY_, new Cached(receiver));
        }

        /**
         * Specialized to the buffer of the receiver it was created for: the child library is made
         * once from that buffer, and accepts turns away any later receiver whose buffer the child
         * does not accept, so a different library instance must serve that receiver.
         */
        @GeneratedBy(LongDoubleUtil.FP128Buffer.class)
        private static final class Cached extends InteropLibrary implements LibraryExport.DelegateExport {

            /**
             * Marked as a child node so it is adopted into the AST along with this library; it is
             * only ever used with buffers it has accepted.
             */
            @Node.Child private InteropLibrary receiverBufferInteropLibrary_;

            protected Cached(Object receiver) {
                LongDoubleUtil.FP128Buffer castReceiver = (LongDoubleUtil.FP128Buffer) receiver;
                // The cast throws ClassCastException for any other receiver type; createCached
                // asserts the type before calling this, but only when assertions are on.
                this.receiverBufferInteropLibrary_ = (InteropLibrary) INTEROP_LIBRARY_.create(castReceiver.buffer);
            }

            public FinalBitSet getDelegateExportMessages() {
                return ENABLED_MESSAGES;
            }

            /**
             * The value read here is the object that messages outside ENABLED_MESSAGES are
             * forwarded to.
             */
            public Object readDelegateExport(Object receiver) {
                return ((LongDoubleUtil.FP128Buffer) receiver).buffer;
            }

            /**
             * Ignores the delegate argument and returns the bound child, which is valid because
             * accepts already required the child to accept this receiver's buffer.
             */
            public Library getDelegateExportLibrary(Object delegate) {
                return receiverBufferInteropLibrary_;
            }

            @Override
            public boolean accepts(Object receiver) {
                // A FP128Buffer receiver is expected to have a fixed export; a non-null dynamic
                // dispatch result would mean another library should handle it.
                assert !(receiver instanceof LongDoubleUtil.FP128Buffer) || DYNAMIC_DISPATCH_LIBRARY_.getUncached().dispatch(receiver) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                if (!(receiver instanceof LongDoubleUtil.FP128Buffer)) {
                    return false;
                }
                // Type alone is not enough here: the child library was created for one buffer, so
                // a receiver wrapping a buffer that the child does not accept must fail this check
                // rather than reach the enabled messages.
                if (!receiverBufferInteropLibrary_.accepts(((LongDoubleUtil.FP128Buffer) receiver).buffer)) {
                    return false;
                }
                return true;
            }

            @Override
            public boolean isNumber(Object receiver) {
                // With assertions disabled a wrong receiver is not caught here and fails at the
                // cast on the next line instead.
                assert receiver instanceof LongDoubleUtil.FP128Buffer : "Invalid library usage. Library does not accept given receiver.";
                LongDoubleUtil.FP128Buffer fp128Buffer = (LongDoubleUtil.FP128Buffer) receiver;
                InteropLibrary interop = this.receiverBufferInteropLibrary_;
                // The bound child library is passed in so the FP128Buffer can query its own
                // buffer; every enabled message except fitsInDouble follows this same
                // cast-then-pass pattern.
                return fp128Buffer.isNumber(interop);
            }

            @Override
            public NodeCost getCost() {
                // MONOMORPHIC because each Cached instance serves only receivers whose buffer its
                // single child library accepts.
                return NodeCost.MONOMORPHIC;
            }

            @Override
            public boolean fitsInByte(Object receiver) {
                assert receiver instanceof LongDoubleUtil.FP128Buffer : "Invalid library usage. Library does not accept given receiver.";
                LongDoubleUtil.FP128Buffer fp128Buffer = (LongDoubleUtil.FP128Buffer) receiver;
                InteropLibrary interop = this.receiverBufferInteropLibrary_;
                return fp128Buffer.fitsInByte(interop);
            }

            @Override
            public boolean fitsInShort(Object receiver) {
                assert receiver instanceof LongDoubleUtil.FP128Buffer : "Invalid library usage. Library does not accept given receiver.";
                LongDoubleUtil.FP128Buffer fp128Buffer = (LongDoubleUtil.FP128Buffer) receiver;
                InteropLibrary interop = this.receiverBufferInteropLibrary_;
                return fp128Buffer.fitsInShort(interop);
            }

            @Override
            public boolean fitsInInt(Object receiver) {
                assert receiver instanceof LongDoubleUtil.FP128Buffer : "Invalid library usage. Library does not accept given receiver.";
                LongDoubleUtil.FP128Buffer fp128Buffer = (LongDoubleUtil.FP128Buffer) receiver;
                InteropLibrary interop = this.receiverBufferInteropLibrary_;
                return fp128Buffer.fitsInInt(interop);
            }

            @Override
            public boolean fitsInLong(Object receiver) {
                assert receiver instanceof LongDoubleUtil.FP128Buffer : "Invalid library usage. Library does not accept given receiver.";
                LongDoubleUtil.FP128Buffer fp128Buffer = (LongDoubleUtil.FP128Buffer) receiver;
                InteropLibrary interop = this.receiverBufferInteropLibrary_;
                return fp128Buffer.fitsInLong(interop);
            }

            @Override
            public boolean fitsInBigInteger(Object receiver) {
                assert receiver instanceof LongDoubleUtil.FP128Buffer : "Invalid library usage. Library does not accept given receiver.";
                LongDoubleUtil.FP128Buffer fp128Buffer = (LongDoubleUtil.FP128Buffer) receiver;
                InteropLibrary interop = this.receiverBufferInteropLibrary_;
                return fp128Buffer.fitsInBigInteger(interop);
            }

            @Override
            public boolean fitsInFloat(Object receiver) {
                assert receiver instanceof LongDoubleUtil.FP128Buffer : "Invalid library usage. Library does not accept given receiver.";
                LongDoubleUtil.FP128Buffer fp128Buffer = (LongDoubleUtil.FP128Buffer) receiver;
                InteropLibrary interop = this.receiverBufferInteropLibrary_;
                return fp128Buffer.fitsInFloat(interop);
            }

            @Override
            public boolean fitsInDouble(Object receiver) {
                assert receiver instanceof LongDoubleUtil.FP128Buffer : "Invalid library usage. Library does not accept given receiver.";
                // No library is passed: the FP128Buffer answers this message by itself, and
                // Uncached calls it the same way.
                return ((LongDoubleUtil.FP128Buffer) receiver).fitsInDouble();
            }

            @Override
            public byte asByte(Object receiver) throws UnsupportedMessageException {
                assert receiver instanceof LongDoubleUtil.FP128Buffer : "Invalid library usage. Library does not accept given receiver.";
                LongDoubleUtil.FP128Buffer fp128Buffer = (LongDoubleUtil.FP128Buffer) receiver;
                InteropLibrary interop = this.receiverBufferInteropLibrary_;
                // The as* messages declare UnsupportedMessageException, so whatever the
                // FP128Buffer method throws reaches the caller unchanged.
                return fp128Buffer.asByte(interop);
            }

            @Override
            public short asShort(Object receiver) throws UnsupportedMessageException {
                assert receiver instanceof LongDoubleUtil.FP128Buffer : "Invalid library usage. Library does not accept given receiver.";
                LongDoubleUtil.FP128Buffer fp128Buffer = (LongDoubleUtil.FP128Buffer) receiver;
                InteropLibrary interop = this.receiverBufferInteropLibrary_;
                return fp128Buffer.asShort(interop);
            }

            @Override
            public int asInt(Object receiver) throws UnsupportedMessageException {
                assert receiver instanceof LongDoubleUtil.FP128Buffer : "Invalid library usage. Library does not accept given receiver.";
                LongDoubleUtil.FP128Buffer fp128Buffer = (LongDoubleUtil.FP128Buffer) receiver;
                InteropLibrary interop = this.receiverBufferInteropLibrary_;
                return fp128Buffer.asInt(interop);
            }

            @Override
            public long asLong(Object receiver) throws UnsupportedMessageException {
                assert receiver instanceof LongDoubleUtil.FP128Buffer : "Invalid library usage. Library does not accept given receiver.";
                LongDoubleUtil.FP128Buffer fp128Buffer = (LongDoubleUtil.FP128Buffer) receiver;
                InteropLibrary interop = this.receiverBufferInteropLibrary_;
                return fp128Buffer.asLong(interop);
            }

            @Override
            public BigInteger asBigInteger(Object receiver) throws UnsupportedMessageException {
                assert receiver instanceof LongDoubleUtil.FP128Buffer : "Invalid library usage. Library does not accept given receiver.";
                LongDoubleUtil.FP128Buffer fp128Buffer = (LongDoubleUtil.FP128Buffer) receiver;
                InteropLibrary interop = this.receiverBufferInteropLibrary_;
                return fp128Buffer.asBigInteger(interop);
            }

            @Override
            public float asFloat(Object receiver) throws UnsupportedMessageException {
                assert receiver instanceof LongDoubleUtil.FP128Buffer : "Invalid library usage. Library does not accept given receiver.";
                LongDoubleUtil.FP128Buffer fp128Buffer = (LongDoubleUtil.FP128Buffer) receiver;
                InteropLibrary interop = this.receiverBufferInteropLibrary_;
                return fp128Buffer.asFloat(interop);
            }

            @Override
            public double asDouble(Object receiver) throws UnsupportedMessageException {
                assert receiver instanceof LongDoubleUtil.FP128Buffer : "Invalid library usage. Library does not accept given receiver.";
                LongDoubleUtil.FP128Buffer fp128Buffer = (LongDoubleUtil.FP128Buffer) receiver;
                InteropLibrary interop = this.receiverBufferInteropLibrary_;
                return fp128Buffer.asDouble(interop);
            }

            @Override
            public Object toDisplayString(Object receiver, boolean allowSideEffects) {
                assert receiver instanceof LongDoubleUtil.FP128Buffer : "Invalid library usage. Library does not accept given receiver.";
                LongDoubleUtil.FP128Buffer fp128Buffer = (LongDoubleUtil.FP128Buffer) receiver;
                InteropLibrary interop = this.receiverBufferInteropLibrary_;
                // Note the argument order: the FP128Buffer method takes allowSideEffects first and
                // the library second.
                return fp128Buffer.toDisplayString(allowSideEffects, interop);
            }

        }

        /**
         * Holds no fields and serves every receiver; for each call it fetches an uncached
         * InteropLibrary for that receiver's buffer, so it never needs the buffer check that
         * Cached makes in accepts.
         */
        @GeneratedBy(LongDoubleUtil.FP128Buffer.class)
        @DenyReplace
        private static final class Uncached extends InteropLibrary implements LibraryExport.DelegateExport {

            protected Uncached() {
            }

            public FinalBitSet getDelegateExportMessages() {
                return ENABLED_MESSAGES;
            }

            public Object readDelegateExport(Object receiver) {
                return ((LongDoubleUtil.FP128Buffer) receiver).buffer;
            }

            public Library getDelegateExportLibrary(Object delegate) {
                // Unlike Cached, the library is looked up from the delegate argument on each call,
                // so any buffer object is handled.
                return INTEROP_LIBRARY_.getUncached(delegate);
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public boolean accepts(Object receiver) {
                assert !(receiver instanceof LongDoubleUtil.FP128Buffer) || DYNAMIC_DISPATCH_LIBRARY_.getUncached().dispatch(receiver) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                // Only the type is checked, because the uncached lookup in each message copes with
                // whatever object the buffer field holds.
                return receiver instanceof LongDoubleUtil.FP128Buffer;
            }

            @Override
            public boolean isAdoptable() {
                // Returning false keeps this shared instance from being adopted into any one AST,
                // which is what lets a single object serve all callers.
                return false;
            }

            @Override
            public NodeCost getCost() {
                // MEGAMORPHIC because one instance handles every FP128Buffer receiver regardless
                // of its buffer.
                return NodeCost.MEGAMORPHIC;
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public boolean isNumber(Object receiver) {
                // Unlike Cached, this assertion calls accepts, so it checks the same type rule
                // that accepts enforces.
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                LongDoubleUtil.FP128Buffer fp128Buffer = (LongDoubleUtil.FP128Buffer) receiver;
                // The uncached library is resolved for this call's buffer; the TruffleBoundary
                // keeps this lookup behind a call boundary in compiled code.
                return fp128Buffer.isNumber((InteropLibrary) INTEROP_LIBRARY_.getUncached(fp128Buffer.buffer));
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public boolean fitsInByte(Object receiver) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                LongDoubleUtil.FP128Buffer fp128Buffer = (LongDoubleUtil.FP128Buffer) receiver;
                return fp128Buffer.fitsInByte((InteropLibrary) INTEROP_LIBRARY_.getUncached(fp128Buffer.buffer));
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public boolean fitsInShort(Object receiver) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                LongDoubleUtil.FP128Buffer fp128Buffer = (LongDoubleUtil.FP128Buffer) receiver;
                return fp128Buffer.fitsInShort((InteropLibrary) INTEROP_LIBRARY_.getUncached(fp128Buffer.buffer));
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public boolean fitsInInt(Object receiver) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                LongDoubleUtil.FP128Buffer fp128Buffer = (LongDoubleUtil.FP128Buffer) receiver;
                return fp128Buffer.fitsInInt((InteropLibrary) INTEROP_LIBRARY_.getUncached(fp128Buffer.buffer));
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public boolean fitsInLong(Object receiver) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                LongDoubleUtil.FP128Buffer fp128Buffer = (LongDoubleUtil.FP128Buffer) receiver;
                return fp128Buffer.fitsInLong((InteropLibrary) INTEROP_LIBRARY_.getUncached(fp128Buffer.buffer));
            }

            @CompilerDirectives.TruffleBoundary
            public boolean fitsInBigInteger(Object receiver) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                LongDoubleUtil.FP128Buffer fp128Buffer = (LongDoubleUtil.FP128Buffer) receiver;
                return fp128Buffer.fitsInBigInteger((InteropLibrary) INTEROP_LIBRARY_.getUncached(fp128Buffer.buffer));
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public boolean fitsInFloat(Object receiver) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                LongDoubleUtil.FP128Buffer fp128Buffer = (LongDoubleUtil.FP128Buffer) receiver;
                return fp128Buffer.fitsInFloat((InteropLibrary) INTEROP_LIBRARY_.getUncached(fp128Buffer.buffer));
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public boolean fitsInDouble(Object receiver) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                // As in Cached, fitsInDouble is answered by the FP128Buffer without consulting the
                // buffer's library.
                return ((LongDoubleUtil.FP128Buffer) receiver).fitsInDouble();
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public byte asByte(Object receiver) throws UnsupportedMessageException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                LongDoubleUtil.FP128Buffer fp128Buffer = (LongDoubleUtil.FP128Buffer) receiver;
                // Any UnsupportedMessageException from the FP128Buffer method propagates to the
                // caller, as on the cached path.
                return fp128Buffer.asByte((InteropLibrary) INTEROP_LIBRARY_.getUncached(fp128Buffer.buffer));
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public short asShort(Object receiver) throws UnsupportedMessageException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                LongDoubleUtil.FP128Buffer fp128Buffer = (LongDoubleUtil.FP128Buffer) receiver;
                return fp128Buffer.asShort((InteropLibrary) INTEROP_LIBRARY_.getUncached(fp128Buffer.buffer));
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public int asInt(Object receiver) throws UnsupportedMessageException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                LongDoubleUtil.FP128Buffer fp128Buffer = (LongDoubleUtil.FP128Buffer) receiver;
                return fp128Buffer.asInt((InteropLibrary) INTEROP_LIBRARY_.getUncached(fp128Buffer.buffer));
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public long asLong(Object receiver) throws UnsupportedMessageException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                LongDoubleUtil.FP128Buffer fp128Buffer = (LongDoubleUtil.FP128Buffer) receiver;
                return fp128Buffer.asLong((InteropLibrary) INTEROP_LIBRARY_.getUncached(fp128Buffer.buffer));
            }

            @CompilerDirectives.TruffleBoundary
            public BigInteger asBigInteger(Object receiver) throws UnsupportedMessageException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                LongDoubleUtil.FP128Buffer fp128Buffer = (LongDoubleUtil.FP128Buffer) receiver;
                // The result comes from FP128Buffer.asBigInteger using an uncached library for
                // this receiver's buffer.
                return fp128Buffer.asBigInteger((InteropLibrary) INTEROP_LIBRARY_.getUncached(fp128Buffer.buffer));
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public float asFloat(Object receiver) throws UnsupportedMessageException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                LongDoubleUtil.FP128Buffer fp128Buffer = (LongDoubleUtil.FP128Buffer) receiver;
                return fp128Buffer.asFloat((InteropLibrary) INTEROP_LIBRARY_.getUncached(fp128Buffer.buffer));
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public double asDouble(Object receiver) throws UnsupportedMessageException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                LongDoubleUtil.FP128Buffer fp128Buffer = (LongDoubleUtil.FP128Buffer) receiver;
                return fp128Buffer.asDouble((InteropLibrary) INTEROP_LIBRARY_.getUncached(fp128Buffer.buffer));
            }

            /**
             * Also overrides InteropLibrary.toDisplayString by signature despite the missing
             * annotation.
             */
            @CompilerDirectives.TruffleBoundary
            public Object toDisplayString(Object receiver, boolean allowSideEffects) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                LongDoubleUtil.FP128Buffer fp128Buffer = (LongDoubleUtil.FP128Buffer) receiver;
                // Same argument order as on the cached path: allowSideEffects first, then the
                // buffer's uncached library.
                return fp128Buffer.toDisplayString(allowSideEffects, (InteropLibrary) INTEROP_LIBRARY_.getUncached(fp128Buffer.buffer));
            }

        }

    }

}
