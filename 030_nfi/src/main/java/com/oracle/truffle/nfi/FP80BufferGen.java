/*
 * Answers Truffle interop number and display-string messages for LongDoubleUtil.FP80Buffer objects
 * by forwarding each one to the same-named method on the FP80Buffer. A static initializer
 * registers InteropLibraryExports, which creates one of two library forms: a Cached node whose
 * child InteropLibrary is specialized to one receiver's buffer field, or a single shared Uncached
 * instance that looks up an uncached library for the buffer on every call. Each form passes that
 * buffer library into the FP80Buffer method, except for fitsInDouble, which takes none. Messages
 * outside ENABLED_MESSAGES are not overridden here and are sent on to the buffer object through
 * the DelegateExport methods.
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

/**
 * Holder for the export classes; nothing here is instantiated from outside, and the useful work
 * happens in the static initializer and the nested classes.
 */
@GeneratedBy(LongDoubleUtil.FP80Buffer.class)
final class FP80BufferGen {
    /**
     * Private so the class cannot be instantiated; only its static state and registration are
     * used.
     */
    private FP80BufferGen() {
    }

    /**
     * Resolved once and shared by both forms: Cached uses create(...) to build a child library for
     * one buffer, and Uncached uses getUncached(...) to look one up on each call.
     */
    private static final LibraryFactory<InteropLibrary> INTEROP_LIBRARY_ = LibraryFactory.resolve(InteropLibrary.class);
    /**
     * Used only inside assertions, to check that an FP80Buffer receiver reports no dynamic
     * dispatch target; it plays no part in normal results.
     */
    private static final LibraryFactory<DynamicDispatchLibrary> DYNAMIC_DISPATCH_LIBRARY_ = LibraryFactory.resolve(DynamicDispatchLibrary.class);

    static {
        // Runs when FP80BufferGen is initialized. It ties FP80Buffer receivers to
        // InteropLibraryExports so library lookups for that class can obtain the Cached and
        // Uncached forms below.
        LibraryExport.register(LongDoubleUtil.FP80Buffer.class, new InteropLibraryExports());
    }

    /**
     * Factory for InteropLibrary instances on FP80Buffer receivers; chooses between a per-receiver
     * Cached node and the shared Uncached instance, each wrapped by createDelegate.
     */
    @GeneratedBy(LongDoubleUtil.FP80Buffer.class)
    private static final class InteropLibraryExports extends LibraryExport<InteropLibrary> {

        /**
         * Both Cached and Uncached override exactly these sixteen messages and return this same
         * set from getDelegateExportMessages. Adding a message here without overriding it in both
         * classes, or the reverse, would leave the two out of step.
         */
        static final FinalBitSet ENABLED_MESSAGES = createMessageBitSet(INTEROP_LIBRARY_,
                        "isNumber",
                        "fitsInByte",
                        "fitsInShort",
                        "fitsInInt",
                        "fitsInLong",
                        "fitsInBigInteger",
                        "fitsInFloat",
                        "fitsInDouble",
                        "asByte",
                        "asShort",
                        "asInt",
                        "asLong",
                        "asBigInteger",
                        "asFloat",
                        "asDouble",
                        "toDisplayString");
        /**
         * One stateless instance serves every receiver, because each Uncached method reads the
         * buffer from the receiver it is given.
         */
        private static final Uncached UNCACHED = new Uncached();

        /**
         * Private because the only instance is the one created in the static initializer for
         * registration.
         */
        private InteropLibraryExports() {
            super(InteropLibrary.class, LongDoubleUtil.FP80Buffer.class, false, false, 0);
        }

        @Override
        protected InteropLibrary createUncached(Object receiver) {
            // The receiver is checked only by this assertion; the result does not depend on it,
            // since every call wraps the same UNCACHED instance.
            assert receiver instanceof LongDoubleUtil.FP80Buffer;
            // createDelegate wraps UNCACHED together with INTEROP_LIBRARY_, so calls go through
            // the delegate rather than straight to UNCACHED.
            InteropLibrary uncached = (InteropLibrary) createDelegate(INTEROP_LIBRARY_, UNCACHED);
            return uncached;
        }

        @Override
        protected InteropLibrary createCached(Object receiver) {
            assert receiver instanceof LongDoubleUtil.FP80Buffer;
            // A new Cached is built for each call because its child library is specialized to this
            // receiver's buffer and cannot be shared across unrelated buffers.
            return (InteropLibrary) createDelegate(INTEROP_LIBRARY_, new Cached(receiver));
        }

        /**
         * Specialized form. It keeps one child InteropLibrary for the buffer seen at construction
         * and stays valid only while accepts finds later buffers compatible with that child.
         */
        @GeneratedBy(LongDoubleUtil.FP80Buffer.class)
        private static final class Cached extends InteropLibrary implements LibraryExport.DelegateExport {

            /**
             * Marked as a child node so it is adopted into this library's node tree. It is built
             * from the first receiver's buffer and reused for every later receiver that passes
             * accepts.
             */
            @Node.Child private InteropLibrary receiverBufferInteropLibrary_;

            protected Cached(Object receiver) {
                // The cast relies on createCached's assertion that the receiver is an FP80Buffer;
                // any other type fails here with ClassCastException.
                LongDoubleUtil.FP80Buffer castReceiver = (LongDoubleUtil.FP80Buffer) receiver;
                // The child is created from the buffer value, not the FP80Buffer, so its
                // specialization follows the buffer's own type.
                this.receiverBufferInteropLibrary_ = INTEROP_LIBRARY_.create(castReceiver.buffer);
            }

            @Override
            public FinalBitSet getDelegateExportMessages() {
                // Same set as Uncached, so both forms agree on which messages stay here and which
                // go to the buffer.
                return ENABLED_MESSAGES;
            }

            @Override
            public Object readDelegateExport(Object receiver) {
                // The delegate is always the receiver's buffer field, read anew for each receiver
                // instead of cached.
                return ((LongDoubleUtil.FP80Buffer) receiver).buffer;
            }

            @Override
            public Library getDelegateExportLibrary(Object delegate) {
                // The delegate argument is ignored and the cached child is returned. This relies
                // on accepts having already required the child to accept this receiver's buffer.
                return this.receiverBufferInteropLibrary_;
            }

            @Override
            public boolean accepts(Object receiver_) {
                // Assertion only: an FP80Buffer must not name a dynamic dispatch target, or this
                // static export would be the wrong one to use.
                assert !(receiver_ instanceof LongDoubleUtil.FP80Buffer) || DYNAMIC_DISPATCH_LIBRARY_.getUncached().dispatch(receiver_) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                // Two checks, in order: the receiver must be an FP80Buffer, and the cached child
                // must accept its buffer. For example, a second FP80Buffer whose buffer the child
                // does not accept gets false, so this Cached instance is not used for it.
                if (!(receiver_ instanceof LongDoubleUtil.FP80Buffer)) {
                    return false;
                }
                if (!this.receiverBufferInteropLibrary_.accepts(((LongDoubleUtil.FP80Buffer) receiver_).buffer)) {
                    return false;
                }
                return true;
            }

            @Override
            public boolean isNumber(Object receiver) {
                // Only the type is asserted here, not the full accepts check that the Uncached
                // form asserts, so the buffer's compatibility is left to the caller's earlier
                // accepts call.
                assert receiver instanceof LongDoubleUtil.FP80Buffer : "Invalid library usage. Library does not accept given receiver.";
                LongDoubleUtil.FP80Buffer fp80Buffer = (LongDoubleUtil.FP80Buffer) receiver;
                InteropLibrary interop = this.receiverBufferInteropLibrary_;
                // The cached child library is passed in so FP80Buffer can query its buffer through
                // interop without a fresh lookup.
                return fp80Buffer.isNumber(interop);
            }

            @Override
            public NodeCost getCost() {
                // Reported as monomorphic because this node is bound to one child library for one
                // kind of buffer.
                return NodeCost.MONOMORPHIC;
            }

            @Override
            public boolean fitsInByte(Object receiver) {
                assert receiver instanceof LongDoubleUtil.FP80Buffer : "Invalid library usage. Library does not accept given receiver.";
                LongDoubleUtil.FP80Buffer fp80Buffer = (LongDoubleUtil.FP80Buffer) receiver;
                InteropLibrary interop = this.receiverBufferInteropLibrary_;
                // Like the other fitsIn and as messages below, the range decision is made inside
                // FP80Buffer using the cached buffer library; nothing is computed here.
                return fp80Buffer.fitsInByte(interop);
            }

            @Override
            public boolean fitsInShort(Object receiver) {
                assert receiver instanceof LongDoubleUtil.FP80Buffer : "Invalid library usage. Library does not accept given receiver.";
                LongDoubleUtil.FP80Buffer fp80Buffer = (LongDoubleUtil.FP80Buffer) receiver;
                InteropLibrary interop = this.receiverBufferInteropLibrary_;
                return fp80Buffer.fitsInShort(interop);
            }

            @Override
            public boolean fitsInInt(Object receiver) {
                assert receiver instanceof LongDoubleUtil.FP80Buffer : "Invalid library usage. Library does not accept given receiver.";
                LongDoubleUtil.FP80Buffer fp80Buffer = (LongDoubleUtil.FP80Buffer) receiver;
                InteropLibrary interop = this.receiverBufferInteropLibrary_;
                return fp80Buffer.fitsInInt(interop);
            }

            @Override
            public boolean fitsInLong(Object receiver) {
                assert receiver instanceof LongDoubleUtil.FP80Buffer : "Invalid library usage. Library does not accept given receiver.";
                LongDoubleUtil.FP80Buffer fp80Buffer = (LongDoubleUtil.FP80Buffer) receiver;
                InteropLibrary interop = this.receiverBufferInteropLibrary_;
                return fp80Buffer.fitsInLong(interop);
            }

            @Override
            public boolean fitsInBigInteger(Object receiver) {
                assert receiver instanceof LongDoubleUtil.FP80Buffer : "Invalid library usage. Library does not accept given receiver.";
                LongDoubleUtil.FP80Buffer fp80Buffer = (LongDoubleUtil.FP80Buffer) receiver;
                InteropLibrary interop = this.receiverBufferInteropLibrary_;
                return fp80Buffer.fitsInBigInteger(interop);
            }

            @Override
            public boolean fitsInFloat(Object receiver) {
                assert receiver instanceof LongDoubleUtil.FP80Buffer : "Invalid library usage. Library does not accept given receiver.";
                LongDoubleUtil.FP80Buffer fp80Buffer = (LongDoubleUtil.FP80Buffer) receiver;
                InteropLibrary interop = this.receiverBufferInteropLibrary_;
                return fp80Buffer.fitsInFloat(interop);
            }

            @Override
            public boolean fitsInDouble(Object receiver) {
                assert receiver instanceof LongDoubleUtil.FP80Buffer : "Invalid library usage. Library does not accept given receiver.";
                // Unlike the other fitsIn messages, this one passes no buffer library, so
                // FP80Buffer decides without querying its buffer through interop.
                return ((LongDoubleUtil.FP80Buffer) receiver).fitsInDouble();
            }

            @Override
            public byte asByte(Object receiver) throws UnsupportedMessageException {
                assert receiver instanceof LongDoubleUtil.FP80Buffer : "Invalid library usage. Library does not accept given receiver.";
                LongDoubleUtil.FP80Buffer fp80Buffer = (LongDoubleUtil.FP80Buffer) receiver;
                InteropLibrary interop = this.receiverBufferInteropLibrary_;
                // UnsupportedMessageException from FP80Buffer.asByte passes straight to the
                // caller; the same holds for every as message below.
                return fp80Buffer.asByte(interop);
            }

            @Override
            public short asShort(Object receiver) throws UnsupportedMessageException {
                assert receiver instanceof LongDoubleUtil.FP80Buffer : "Invalid library usage. Library does not accept given receiver.";
                LongDoubleUtil.FP80Buffer fp80Buffer = (LongDoubleUtil.FP80Buffer) receiver;
                InteropLibrary interop = this.receiverBufferInteropLibrary_;
                return fp80Buffer.asShort(interop);
            }

            @Override
            public int asInt(Object receiver) throws UnsupportedMessageException {
                assert receiver instanceof LongDoubleUtil.FP80Buffer : "Invalid library usage. Library does not accept given receiver.";
                LongDoubleUtil.FP80Buffer fp80Buffer = (LongDoubleUtil.FP80Buffer) receiver;
                InteropLibrary interop = this.receiverBufferInteropLibrary_;
                return fp80Buffer.asInt(interop);
            }

            @Override
            public long asLong(Object receiver) throws UnsupportedMessageException {
                assert receiver instanceof LongDoubleUtil.FP80Buffer : "Invalid library usage. Library does not accept given receiver.";
                LongDoubleUtil.FP80Buffer fp80Buffer = (LongDoubleUtil.FP80Buffer) receiver;
                InteropLibrary interop = this.receiverBufferInteropLibrary_;
                return fp80Buffer.asLong(interop);
            }

            @Override
            public BigInteger asBigInteger(Object receiver) throws UnsupportedMessageException {
                assert receiver instanceof LongDoubleUtil.FP80Buffer : "Invalid library usage. Library does not accept given receiver.";
                LongDoubleUtil.FP80Buffer fp80Buffer = (LongDoubleUtil.FP80Buffer) receiver;
                InteropLibrary interop = this.receiverBufferInteropLibrary_;
                // Declared to return BigInteger and to pass any UnsupportedMessageException from
                // FP80Buffer through unchanged.
                return fp80Buffer.asBigInteger(interop);
            }

            @Override
            public float asFloat(Object receiver) throws UnsupportedMessageException {
                assert receiver instanceof LongDoubleUtil.FP80Buffer : "Invalid library usage. Library does not accept given receiver.";
                LongDoubleUtil.FP80Buffer fp80Buffer = (LongDoubleUtil.FP80Buffer) receiver;
                InteropLibrary interop = this.receiverBufferInteropLibrary_;
                return fp80Buffer.asFloat(interop);
            }

            @Override
            public double asDouble(Object receiver) throws UnsupportedMessageException {
                assert receiver instanceof LongDoubleUtil.FP80Buffer : "Invalid library usage. Library does not accept given receiver.";
                LongDoubleUtil.FP80Buffer fp80Buffer = (LongDoubleUtil.FP80Buffer) receiver;
                InteropLibrary interop = this.receiverBufferInteropLibrary_;
                return fp80Buffer.asDouble(interop);
            }

            @Override
            public Object toDisplayString(Object receiver, boolean allowSideEffects) {
                assert receiver instanceof LongDoubleUtil.FP80Buffer : "Invalid library usage. Library does not accept given receiver.";
                LongDoubleUtil.FP80Buffer fp80Buffer = (LongDoubleUtil.FP80Buffer) receiver;
                InteropLibrary interop = this.receiverBufferInteropLibrary_;
                // Arguments are given in FP80Buffer's order: the side-effect flag first, then the
                // buffer library.
                return fp80Buffer.toDisplayString(allowSideEffects, interop);
            }
        }

        /**
         * Generic form shared by all receivers. It caches nothing, obtains an uncached buffer
         * library on each call, and runs each method behind a TruffleBoundary.
         */
        @GeneratedBy(LongDoubleUtil.FP80Buffer.class)
        @DenyReplace
        private static final class Uncached extends InteropLibrary implements LibraryExport.DelegateExport {

            /**
             * Called only once, to create UNCACHED.
             */
            protected Uncached() {
            }

            @Override
            public FinalBitSet getDelegateExportMessages() {
                // Returns the same set as Cached, so which messages go to the buffer does not
                // depend on the form in use.
                return ENABLED_MESSAGES;
            }

            @Override
            public Object readDelegateExport(Object receiver) {
                // Same as Cached: the delegate is the receiver's current buffer field.
                return ((LongDoubleUtil.FP80Buffer) receiver).buffer;
            }

            @Override
            public Library getDelegateExportLibrary(Object delegate) {
                // Looks up an uncached library for the given delegate on each call, since this
                // form keeps no per-buffer child.
                return INTEROP_LIBRARY_.getUncached(delegate);
            }

            /**
             * The TruffleBoundary keeps this call out of compiled code, as on every message method
             * in this class.
             */
            @CompilerDirectives.TruffleBoundary
            @Override
            public boolean accepts(Object receiver_) {
                assert !(receiver_ instanceof LongDoubleUtil.FP80Buffer) || DYNAMIC_DISPATCH_LIBRARY_.getUncached().dispatch(receiver_) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                // Only the receiver's type is checked, since there is no cached child whose
                // compatibility could fail; any FP80Buffer is accepted whatever its buffer holds.
                return receiver_ instanceof LongDoubleUtil.FP80Buffer;
            }

            @Override
            public boolean isAdoptable() {
                // Not adoptable because the one UNCACHED instance is shared by all callers and
                // must not become part of a single node tree.
                return false;
            }

            @Override
            public NodeCost getCost() {
                // Reported as megamorphic because one instance handles receivers with any kind of
                // buffer.
                return NodeCost.MEGAMORPHIC;
            }

            @CompilerDirectives.TruffleBoundary
            @Override
            public boolean isNumber(Object receiver) {
                // The assertion calls accepts, so with assertions enabled it also runs the
                // dynamic-dispatch check, which the Cached methods skip.
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                LongDoubleUtil.FP80Buffer fp80Buffer = (LongDoubleUtil.FP80Buffer) receiver;
                // The uncached library is looked up on the buffer at call time, so each call sees
                // the buffer the receiver holds at that moment.
                return fp80Buffer.isNumber(INTEROP_LIBRARY_.getUncached(fp80Buffer.buffer));
            }

            @CompilerDirectives.TruffleBoundary
            @Override
            public boolean fitsInByte(Object receiver) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                LongDoubleUtil.FP80Buffer fp80Buffer = (LongDoubleUtil.FP80Buffer) receiver;
                // Same pattern as isNumber: the uncached buffer library goes to FP80Buffer, which
                // makes the range decision.
                return fp80Buffer.fitsInByte(INTEROP_LIBRARY_.getUncached(fp80Buffer.buffer));
            }

            @CompilerDirectives.TruffleBoundary
            @Override
            public boolean fitsInShort(Object receiver) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                LongDoubleUtil.FP80Buffer fp80Buffer = (LongDoubleUtil.FP80Buffer) receiver;
                return fp80Buffer.fitsInShort(INTEROP_LIBRARY_.getUncached(fp80Buffer.buffer));
            }

            @CompilerDirectives.TruffleBoundary
            @Override
            public boolean fitsInInt(Object receiver) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                LongDoubleUtil.FP80Buffer fp80Buffer = (LongDoubleUtil.FP80Buffer) receiver;
                return fp80Buffer.fitsInInt(INTEROP_LIBRARY_.getUncached(fp80Buffer.buffer));
            }

            @CompilerDirectives.TruffleBoundary
            @Override
            public boolean fitsInLong(Object receiver) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                LongDoubleUtil.FP80Buffer fp80Buffer = (LongDoubleUtil.FP80Buffer) receiver;
                return fp80Buffer.fitsInLong(INTEROP_LIBRARY_.getUncached(fp80Buffer.buffer));
            }

            @CompilerDirectives.TruffleBoundary
            @Override
            public boolean fitsInBigInteger(Object receiver) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                LongDoubleUtil.FP80Buffer fp80Buffer = (LongDoubleUtil.FP80Buffer) receiver;
                // The uncached buffer library is passed in, as in the other fitsIn messages except
                // fitsInDouble.
                return fp80Buffer.fitsInBigInteger(INTEROP_LIBRARY_.getUncached(fp80Buffer.buffer));
            }

            @CompilerDirectives.TruffleBoundary
            @Override
            public boolean fitsInFloat(Object receiver) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                LongDoubleUtil.FP80Buffer fp80Buffer = (LongDoubleUtil.FP80Buffer) receiver;
                return fp80Buffer.fitsInFloat(INTEROP_LIBRARY_.getUncached(fp80Buffer.buffer));
            }

            @CompilerDirectives.TruffleBoundary
            @Override
            public boolean fitsInDouble(Object receiver) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                // As in Cached, no buffer library is looked up or passed here.
                return ((LongDoubleUtil.FP80Buffer) receiver).fitsInDouble();
            }

            @CompilerDirectives.TruffleBoundary
            @Override
            public byte asByte(Object receiver) throws UnsupportedMessageException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                LongDoubleUtil.FP80Buffer fp80Buffer = (LongDoubleUtil.FP80Buffer) receiver;
                // Any UnsupportedMessageException from FP80Buffer passes through unchanged, as in
                // the Cached form.
                return fp80Buffer.asByte(INTEROP_LIBRARY_.getUncached(fp80Buffer.buffer));
            }

            @CompilerDirectives.TruffleBoundary
            @Override
            public short asShort(Object receiver) throws UnsupportedMessageException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                LongDoubleUtil.FP80Buffer fp80Buffer = (LongDoubleUtil.FP80Buffer) receiver;
                return fp80Buffer.asShort(INTEROP_LIBRARY_.getUncached(fp80Buffer.buffer));
            }

            @CompilerDirectives.TruffleBoundary
            @Override
            public int asInt(Object receiver) throws UnsupportedMessageException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                LongDoubleUtil.FP80Buffer fp80Buffer = (LongDoubleUtil.FP80Buffer) receiver;
                return fp80Buffer.asInt(INTEROP_LIBRARY_.getUncached(fp80Buffer.buffer));
            }

            @CompilerDirectives.TruffleBoundary
            @Override
            public long asLong(Object receiver) throws UnsupportedMessageException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                LongDoubleUtil.FP80Buffer fp80Buffer = (LongDoubleUtil.FP80Buffer) receiver;
                return fp80Buffer.asLong(INTEROP_LIBRARY_.getUncached(fp80Buffer.buffer));
            }

            @CompilerDirectives.TruffleBoundary
            @Override
            public BigInteger asBigInteger(Object receiver) throws UnsupportedMessageException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                LongDoubleUtil.FP80Buffer fp80Buffer = (LongDoubleUtil.FP80Buffer) receiver;
                // Same pattern as the other as messages: an uncached buffer library on each call,
                // and the exception passed through.
                return fp80Buffer.asBigInteger(INTEROP_LIBRARY_.getUncached(fp80Buffer.buffer));
            }

            @CompilerDirectives.TruffleBoundary
            @Override
            public float asFloat(Object receiver) throws UnsupportedMessageException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                LongDoubleUtil.FP80Buffer fp80Buffer = (LongDoubleUtil.FP80Buffer) receiver;
                return fp80Buffer.asFloat(INTEROP_LIBRARY_.getUncached(fp80Buffer.buffer));
            }

            @CompilerDirectives.TruffleBoundary
            @Override
            public double asDouble(Object receiver) throws UnsupportedMessageException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                LongDoubleUtil.FP80Buffer fp80Buffer = (LongDoubleUtil.FP80Buffer) receiver;
                return fp80Buffer.asDouble(INTEROP_LIBRARY_.getUncached(fp80Buffer.buffer));
            }

            @CompilerDirectives.TruffleBoundary
            @Override
            public Object toDisplayString(Object receiver, boolean allowSideEffects) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                LongDoubleUtil.FP80Buffer fp80Buffer = (LongDoubleUtil.FP80Buffer) receiver;
                // Argument order matches the Cached form: the side-effect flag first, then the
                // uncached buffer library.
                return fp80Buffer.toDisplayString(allowSideEffects, INTEROP_LIBRARY_.getUncached(fp80Buffer.buffer));
            }
        }
    }
}
