/*
 * Supplies the SerializableLibrary export for FP80Number values, writing the wrapped number into a
 * buffer either as a long or as a double. The static initializer registers
 * SerializableLibraryExports, which hands out either a Cached node, built around an InteropLibrary
 * for the first receiver's number, or an Uncached instance that looks up libraries on every call.
 * In the cached node, serialize tests the bits of its state field in a fixed order: long before
 * double, and the cached buffer library before the uncached one. When no active bit matches, it
 * falls back to executeAndSpecialize, which enables a new bit and serializes, or throws
 * UnsupportedSpecializationException if the number fits in neither type. isSerializable simply
 * asks the receiver in both implementations.
 */
package com.oracle.truffle.nfi;

import com.oracle.truffle.api.CompilerDirectives;
import com.oracle.truffle.api.dsl.DSLSupport;
import com.oracle.truffle.api.dsl.GeneratedBy;
import com.oracle.truffle.api.dsl.InlineSupport;
import com.oracle.truffle.api.dsl.UnsupportedSpecializationException;
import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.interop.UnsupportedMessageException;
import com.oracle.truffle.api.library.DynamicDispatchLibrary;
import com.oracle.truffle.api.library.LibraryExport;
import com.oracle.truffle.api.library.LibraryFactory;
import com.oracle.truffle.api.nodes.DenyReplace;
import com.oracle.truffle.api.nodes.EncapsulatingNodeReference;
import com.oracle.truffle.api.nodes.Node;
import com.oracle.truffle.api.nodes.NodeCost;
import com.oracle.truffle.nfi.api.SerializableLibrary;

import java.lang.invoke.MethodHandles;
import java.util.Objects;

@GeneratedBy(LongDoubleUtil.FP80Number.class)
final class FP80NumberGen {

    private FP80NumberGen() {
    }

    /**
     * Resolved once and shared by every node; the dynamic dispatch factory is only consulted
     * inside assertions.
     */
    private static final LibraryFactory<DynamicDispatchLibrary> DYNAMIC_DISPATCH_LIBRARY = LibraryFactory.resolve(DynamicDispatchLibrary.class);
    private static final LibraryFactory<InteropLibrary> INTEROP_LIBRARY = LibraryFactory.resolve(InteropLibrary.class);

    @GeneratedBy(LongDoubleUtil.FP80Number.class)
    private static final class SerializableLibraryExports extends LibraryExport<SerializableLibrary> {

        private SerializableLibraryExports() {
            super(SerializableLibrary.class, LongDoubleUtil.FP80Number.class, false, false, 0);
        }

        @Override
        protected SerializableLibrary createUncached(Object receiver) {
            assert receiver instanceof LongDoubleUtil.FP80Number;
            // A fresh Uncached is created per request; it holds no state, so any instance behaves
            // the same.
            SerializableLibrary uncached = new Uncached();
            return uncached;
        }

        @Override
        protected SerializableLibrary createCached(Object receiver) {
            assert receiver instanceof LongDoubleUtil.FP80Number;
            // The receiver is passed along so the node can create an InteropLibrary specialized to
            // that receiver's number.
            return new Cached(receiver);
        }

        @GeneratedBy(LongDoubleUtil.FP80Number.class)
        private static final class Cached extends SerializableLibrary {

            /**
             * Created once from the first receiver's number and reused for every later call;
             * accepts rejects receivers whose number this library does not accept, so the
             * dispatcher then picks another instance.
             */
            @Child private InteropLibrary receiverNumberInterop;
            /**
             * Bit 0b1 is doLong with a cached buffer library, 0b10 is doLong with the uncached
             * one, 0b100 is doDouble cached and 0b1000 is doDouble uncached. Compiled code treats
             * the value as a constant, so it is only changed after
             * transferToInterpreterAndInvalidate.
             */
            @CompilerDirectives.CompilationFinal private int state;
            /**
             * Installed with compare-and-set through LONG_CACHE_UPDATER, so concurrent
             * specializations do not lose a cache; it is set to null once the uncached long
             * variant takes over.
             */
            @Child @InlineSupport.UnsafeAccessedField private LongCacheData longCache;
            @Child @InlineSupport.UnsafeAccessedField private DoubleCacheData doubleCache;

            protected Cached(Object receiver) {
                LongDoubleUtil.FP80Number castReceiver = (LongDoubleUtil.FP80Number) receiver;
                this.receiverNumberInterop = (InteropLibrary) INTEROP_LIBRARY.create(castReceiver.number);
            }

            @Override
            public boolean accepts(Object receiver) {
                // Checks that FP80Number is not also exported through dynamic dispatch, which
                // would make this static export the wrong one to use.
                assert !(receiver instanceof LongDoubleUtil.FP80Number) || ((DynamicDispatchLibrary) DYNAMIC_DISPATCH_LIBRARY.getUncached()).dispatch(receiver) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                if (!(receiver instanceof LongDoubleUtil.FP80Number)) {
                    return false;
                }
                // Besides the type, the wrapped number must fit the receiver library created in
                // the constructor, because serialize uses that library without re-checking.
                if (!(this.receiverNumberInterop.accepts(((LongDoubleUtil.FP80Number) receiver).number))) {
                    return false;
                }
                return true;
            }

            @Override
            public void serialize(Object receiverValue, Object bufferValue) throws UnsupportedMessageException {
                assert receiverValue instanceof LongDoubleUtil.FP80Number : "Invalid library usage. Library does not accept given receiver.";
                assert SerializableLibraryExports.assertAdopted(this);
                LongDoubleUtil.FP80Number receiver_ = (LongDoubleUtil.FP80Number) receiverValue;
                int state_ = this.state;
                // A zero state means nothing has been specialized yet, so control goes straight to
                // the slow path below.
                if (state_ != 0 /* is-active */) {
                    if ((state_ & 0b1) != 0 /* is-state_0 doLong(FP80Number, Object, InteropLibrary, InteropLibrary) */) {
                        LongCacheData s0_ = this.longCache;
                        // The cached buffer library only covers buffers it accepts; any other
                        // buffer falls through to the next active variant.
                        if (s0_ != null && s0_.bufferInterop.accepts(bufferValue)) {
                            InteropLibrary receiverNumberInterop__ = (this.receiverNumberInterop);
                            if (receiverNumberInterop__.fitsInLong(receiver_.number)) {
                                LongDoubleUtil.FP80Number.Serialize.doLong(receiver_, bufferValue, receiverNumberInterop__, s0_.bufferInterop);
                                return;
                            }
                        }
                    }
                    // The uncached variant marks this node as the encapsulating node for the
                    // duration of the call so uncached library calls report this location, and the
                    // finally block restores the previous node even on exceptions.
                    if ((state_ & 0b10) != 0 /* is-state_0 doLong(FP80Number, Object, InteropLibrary, InteropLibrary) */) {
                        {
                            Node encapsulatingNode__ = EncapsulatingNodeReference.getCurrent().set(this);
                            try {
                                InteropLibrary receiverNumberInterop__ = (this.receiverNumberInterop);
                                if (receiverNumberInterop__.fitsInLong(receiver_.number)) {
                                    // Goes through a boundary method because uncached library
                                    // calls are not meant to be inlined into compiled code.
                                    serializeLongBoundary(state_, receiver_, bufferValue);
                                    return;
                                }
                            } finally {
                                EncapsulatingNodeReference.getCurrent().set(encapsulatingNode__);
                            }
                        }
                    }
                    // Double variants are tried only after both long variants have failed, so a
                    // number that fits in both types is always written as a long.
                    if ((state_ & 0b100) != 0 /* is-state_0 doDouble(FP80Number, Object, InteropLibrary, InteropLibrary) */) {
                        DoubleCacheData s1_ = this.doubleCache;
                        if (s1_ != null && s1_.bufferInterop.accepts(bufferValue)) {
                            InteropLibrary receiverNumberInterop_ = (this.receiverNumberInterop);
                            if (receiverNumberInterop_.fitsInDouble(receiver_.number)) {
                                LongDoubleUtil.FP80Number.Serialize.doDouble(receiver_, bufferValue, receiverNumberInterop_, s1_.bufferInterop);
                                return;
                            }
                        }
                    }
                    if ((state_ & 0b1000) != 0 /* is-state_0 doDouble(FP80Number, Object, InteropLibrary, InteropLibrary) */) {
                        {
                            Node encapsulatingNode_ = EncapsulatingNodeReference.getCurrent().set(this);
                            try {
                                InteropLibrary receiverNumberInterop_ = (this.receiverNumberInterop);
                                if (receiverNumberInterop_.fitsInDouble(receiver_.number)) {
                                    serializeDoubleBoundary(state_, receiver_, bufferValue);
                                    return;
                                }
                            } finally {
                                EncapsulatingNodeReference.getCurrent().set(encapsulatingNode_);
                            }
                        }
                    }
                }
                // Nothing active matched: compiled code that assumed the current state is
                // discarded before the state is changed.
                CompilerDirectives.transferToInterpreterAndInvalidate();
                executeAndSpecialize(receiver_, bufferValue);
            }

            @CompilerDirectives.TruffleBoundary
            private void serializeLongBoundary(int state_, LongDoubleUtil.FP80Number receiver_, Object bufferValue) throws UnsupportedMessageException {
                InteropLibrary receiverNumberInterop__ = (this.receiverNumberInterop);
                InteropLibrary bufferInterop = INTEROP_LIBRARY.getUncached();
                LongDoubleUtil.FP80Number.Serialize.doLong(receiver_, bufferValue, receiverNumberInterop__, bufferInterop);
            }

            @CompilerDirectives.TruffleBoundary
            private void serializeDoubleBoundary(int state_, LongDoubleUtil.FP80Number receiver_, Object bufferValue) throws UnsupportedMessageException {
                InteropLibrary receiverNumberInterop_ = (this.receiverNumberInterop);
                InteropLibrary bufferInterop_ = INTEROP_LIBRARY.getUncached();
                LongDoubleUtil.FP80Number.Serialize.doDouble(receiver_, bufferValue, receiverNumberInterop_, bufferInterop_);
            }

            /**
             * Slow path that picks the first variant able to handle the arguments, records it in
             * state and serializes. The long block runs first and the double block is reached only
             * when the number does not fit in a long; if neither fits, the method throws.
             */
            private void executeAndSpecialize(LongDoubleUtil.FP80Number receiverValue, Object bufferValue) {
                int state_ = this.state;
                {
                    InteropLibrary receiverNumberInterop__shared = null;
                    // Once the uncached long variant is active, the cached one is never tried
                    // again.
                    if ((state_ & 0b10) == 0 /* is-not-state_0 doLong(FP80Number, Object, InteropLibrary, InteropLibrary) */) {
                        // Takes 0 when no cache exists, 1 when the existing cache matched and 2
                        // when it existed but did not match. A new cache is built only for 0, so
                        // each variant keeps at most one cached buffer library, and a second kind
                        // of buffer moves on to the uncached variant.
                        int s0_bufferInterop__shared_ = 0;
                        // Repeats only when the compare-and-set below loses a race with another
                        // thread.
                        while (true) {
                            InteropLibrary bufferInterop__shared;
                            s0_bufferInterop__shared_ = 0;
                            // Re-reads the field with volatile semantics so a cache installed by
                            // another thread is seen on retry.
                            LongCacheData s0_ = (LongCacheData) LONG_CACHE_UPDATER.getVolatile(this);
                            LongCacheData s0_original_ = s0_;
                            if (s0_ != null) {
                                if (s0_.bufferInterop.accepts(bufferValue)) {
                                    s0_bufferInterop__shared_ = 1;
                                    receiverNumberInterop__shared = receiverNumberInterop;
                                    if (receiverNumberInterop__shared.fitsInLong(receiverValue.number)) {
                                    } else {
                                        s0_bufferInterop__shared_ = 2;
                                        s0_ = null;
                                    }
                                } else {
                                    s0_bufferInterop__shared_ = 2;
                                    s0_ = null;
                                }
                            }
                            if (s0_ == null && s0_bufferInterop__shared_ < 1) {
                                receiverNumberInterop__shared = receiverNumberInterop;
                                if (receiverNumberInterop__shared.fitsInLong(receiverValue.number)) {
                                    // insert adopts the new node into this node's tree, and the
                                    // buffer library is then adopted by that node.
                                    s0_ = (LongCacheData) insert(new LongCacheData());
                                    bufferInterop__shared = (InteropLibrary) s0_.insert((INTEROP_LIBRARY).create(bufferValue));
                                    bufferInterop__shared = Objects.requireNonNull(bufferInterop__shared, "Specialization 'doLong(FP80Number, Object, InteropLibrary, InteropLibrary)' cache 'bufferInterop' returned a 'null' default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
                                    s0_.bufferInterop = (bufferInterop__shared);
                                    // Fails when another thread replaced the cache since it was
                                    // read; continue starts over with the fresh value.
                                    if (!LONG_CACHE_UPDATER.compareAndSet(this, s0_original_, s0_)) {
                                        continue;
                                    }
                                    state_ = state_ | 0b1 /* add-state_0 doLong(FP80Number, Object, InteropLibrary, InteropLibrary) */;
                                    this.state = state_;
                                }
                            }
                            // A null cache means the number does not fit in a long or the one
                            // cached buffer library rejected this buffer, so the uncached long
                            // variant is tried next.
                            if (s0_ != null) {
                                LongDoubleUtil.FP80Number.Serialize.doLong(receiverValue, bufferValue, receiverNumberInterop__shared, s0_.bufferInterop);
                                return;
                            } else {
                                break;
                            }
                        }
                    }
                    InteropLibrary bufferInterop__shared_ = null;
                    InteropLibrary receiverNumberInterop__shared_ = null;
                    {
                        Node encapsulatingNode__ = EncapsulatingNodeReference.getCurrent().set(this);
                        try {
                            receiverNumberInterop__shared_ = receiverNumberInterop;
                            // The uncached long variant accepts any buffer, but still only numbers
                            // that fit in a long.
                            if (receiverNumberInterop__shared_.fitsInLong(receiverValue.number)) {
                                bufferInterop__shared_ = INTEROP_LIBRARY.getUncached();
                                // The uncached variant replaces the cached one: the cache is
                                // dropped and bit 0b1 cleared, so state 0b1 becomes 0b10.
                                this.longCache = null;
                                state_ = state_ & 0xfffffffe /* remove-state_0 doLong(FP80Number, Object, InteropLibrary, InteropLibrary) */;
                                state_ = state_ | 0b10 /* add-state_0 doLong(FP80Number, Object, InteropLibrary, InteropLibrary) */;
                                this.state = state_;
                                LongDoubleUtil.FP80Number.Serialize.doLong(receiverValue, bufferValue, receiverNumberInterop__shared_, bufferInterop__shared_);
                                return;
                            }
                        } finally {
                            EncapsulatingNodeReference.getCurrent().set(encapsulatingNode__);
                        }
                    }
                }
                {
                    InteropLibrary receiverNumberInterop___shared = null;
                    // Mirrors the long block for doDouble, using bits 0b100 and 0b1000 and the
                    // doubleCache field.
                    if ((state_ & 0b1000) == 0 /* is-not-state_0 doDouble(FP80Number, Object, InteropLibrary, InteropLibrary) */) {
                        int s1_bufferInterop___shared_ = 0;
                        while (true) {
                            InteropLibrary bufferInterop___shared;
                            s1_bufferInterop___shared_ = 0;
                            DoubleCacheData s1_ = (DoubleCacheData) DOUBLE_CACHE_UPDATER.getVolatile(this);
                            DoubleCacheData s1_original_ = s1_;
                            if (s1_ != null) {
                                if (s1_.bufferInterop.accepts(bufferValue)) {
                                    s1_bufferInterop___shared_ = 1;
                                    receiverNumberInterop___shared = receiverNumberInterop;
                                    if (receiverNumberInterop___shared.fitsInDouble(receiverValue.number)) {
                                    } else {
                                        s1_bufferInterop___shared_ = 2;
                                        s1_ = null;
                                    }
                                } else {
                                    s1_bufferInterop___shared_ = 2;
                                    s1_ = null;
                                }
                            }
                            if (s1_ == null && s1_bufferInterop___shared_ < 1) {
                                receiverNumberInterop___shared = receiverNumberInterop;
                                if (receiverNumberInterop___shared.fitsInDouble(receiverValue.number)) {
                                    s1_ = (DoubleCacheData) insert(new DoubleCacheData());
                                    bufferInterop___shared = (InteropLibrary) s1_.insert((INTEROP_LIBRARY).create(bufferValue));
                                    bufferInterop___shared = Objects.requireNonNull(bufferInterop___shared, "Specialization 'doDouble(FP80Number, Object, InteropLibrary, InteropLibrary)' cache 'bufferInterop' returned a 'null' default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
                                    s1_.bufferInterop = (bufferInterop___shared);
                                    if (!DOUBLE_CACHE_UPDATER.compareAndSet(this, s1_original_, s1_)) {
                                        continue;
                                    }
                                    state_ = state_ | 0b100 /* add-state_0 doDouble(FP80Number, Object, InteropLibrary, InteropLibrary) */;
                                    this.state = state_;
                                }
                            }
                            if (s1_ != null) {
                                LongDoubleUtil.FP80Number.Serialize.doDouble(receiverValue, bufferValue, receiverNumberInterop___shared, s1_.bufferInterop);
                                return;
                            } else {
                                break;
                            }
                        }
                    }
                    InteropLibrary bufferInterop___shared_ = null;
                    InteropLibrary receiverNumberInterop___shared_ = null;
                    {
                        Node encapsulatingNode__1 = EncapsulatingNodeReference.getCurrent().set(this);
                        try {
                            receiverNumberInterop___shared_ = receiverNumberInterop;
                            if (receiverNumberInterop___shared_.fitsInDouble(receiverValue.number)) {
                                bufferInterop___shared_ = INTEROP_LIBRARY.getUncached();
                                this.doubleCache = null;
                                // Example: state 0b101 masked with 0xfffffffb gives 0b001, and
                                // adding 0b1000 gives 0b1001.
                                state_ = state_ & 0xfffffffb /* remove-state_0 doDouble(FP80Number, Object, InteropLibrary, InteropLibrary) */;
                                state_ = state_ | 0b1000 /* add-state_0 doDouble(FP80Number, Object, InteropLibrary, InteropLibrary) */;
                                this.state = state_;
                                LongDoubleUtil.FP80Number.Serialize.doDouble(receiverValue, bufferValue, receiverNumberInterop___shared_, bufferInterop___shared_);
                                return;
                            }
                        } finally {
                            EncapsulatingNodeReference.getCurrent().set(encapsulatingNode__1);
                        }
                    }
                }
                // Reached only when the number fits in neither a long nor a double.
                throw new UnsupportedSpecializationException(this, null, receiverValue, bufferValue);
            }

            @Override
            public NodeCost getCost() {
                // Reports cost from the state bits, for example 0 is uninitialized, 0b100 is
                // monomorphic and 0b101 is polymorphic.
                int state_ = this.state;
                if (state_ == 0) {
                    return NodeCost.UNINITIALIZED;
                } else {
                    // state_ & (state_ - 1) clears the lowest set bit, so the result is zero only
                    // when exactly one bit is set: 0b100 & 0b011 is 0, while 0b101 & 0b100 is
                    // 0b100.
                    if ((state_ & (state_ - 1)) == 0 /* is-single-state_0 */) {
                        return NodeCost.MONOMORPHIC;
                    }
                }
                return NodeCost.POLYMORPHIC;
            }

            @Override
            public boolean isSerializable(Object receiverValue) {
                assert receiverValue instanceof LongDoubleUtil.FP80Number : "Invalid library usage. Library does not accept given receiver.";
                assert SerializableLibraryExports.assertAdopted(this);
                // No specialization is needed here; the answer comes from
                // FP80Number.isSerializable.
                return ((LongDoubleUtil.FP80Number) receiverValue).isSerializable();
            }

            /**
             * Field handles used for volatile reads and compare-and-set on the two cache fields in
             * executeAndSpecialize.
             */
            static final InlineSupport.ReferenceField<LongCacheData> LONG_CACHE_UPDATER = InlineSupport.ReferenceField.create(MethodHandles.lookup(), "longCache", LongCacheData.class);
            static final InlineSupport.ReferenceField<DoubleCacheData> DOUBLE_CACHE_UPDATER = InlineSupport.ReferenceField.create(MethodHandles.lookup(), "doubleCache", DoubleCacheData.class);

            @DenyReplace
            @GeneratedBy(LongDoubleUtil.FP80Number.class)
            private static final class LongCacheData extends Node implements DSLSupport.SpecializationDataNode {

                @Child InteropLibrary bufferInterop;

                LongCacheData() {
                }

                @Override
                public NodeCost getCost() {
                    return NodeCost.NONE;
                }

            }

            @DenyReplace
            @GeneratedBy(LongDoubleUtil.FP80Number.class)
            private static final class DoubleCacheData extends Node implements DSLSupport.SpecializationDataNode {

                @Child InteropLibrary bufferInterop;

                DoubleCacheData() {
                }

                @Override
                public NodeCost getCost() {
                    return NodeCost.NONE;
                }

            }

        }

        @DenyReplace
        @GeneratedBy(LongDoubleUtil.FP80Number.class)
        private static final class Uncached extends SerializableLibrary {

            protected Uncached() {
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public boolean accepts(Object receiverValue) {
                assert !(receiverValue instanceof LongDoubleUtil.FP80Number) || ((DynamicDispatchLibrary) DYNAMIC_DISPATCH_LIBRARY.getUncached()).dispatch(receiverValue) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                // Unlike the cached accepts, any FP80Number is accepted, because no library is
                // bound to a particular number here.
                return receiverValue instanceof LongDoubleUtil.FP80Number;
            }

            @Override
            public boolean isAdoptable() {
                return false;
            }

            @Override
            public NodeCost getCost() {
                return NodeCost.MEGAMORPHIC;
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public void serialize(Object receiverValue, Object bufferValue) {
                assert accepts(receiverValue) : "Invalid library usage. Library does not accept given receiver.";
                LongDoubleUtil.FP80Number receiver_ = (LongDoubleUtil.FP80Number) receiverValue;
                // Same precedence as the cached node: fitsInLong is checked first, then
                // fitsInDouble, with uncached libraries for both the number and the buffer.
                if (INTEROP_LIBRARY.getUncached(receiver_.number).fitsInLong(receiver_.number)) {
                    LongDoubleUtil.FP80Number.Serialize.doLong(receiver_, bufferValue, INTEROP_LIBRARY.getUncached(receiver_.number), INTEROP_LIBRARY.getUncached(bufferValue));
                    return;
                }
                if (INTEROP_LIBRARY.getUncached(receiver_.number).fitsInDouble(receiver_.number)) {
                    LongDoubleUtil.FP80Number.Serialize.doDouble(receiver_, bufferValue, INTEROP_LIBRARY.getUncached(receiver_.number), INTEROP_LIBRARY.getUncached(bufferValue));
                    return;
                }
                // Neither type fits the number, so no serialization path applies.
                throw newUnsupportedSpecializationException(this, receiver_, bufferValue);
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public boolean isSerializable(Object receiverValue) {
                assert accepts(receiverValue) : "Invalid library usage. Library does not accept given receiver.";
                // Delegates to the receiver as in the cached node.
                return ((LongDoubleUtil.FP80Number) receiverValue).isSerializable();
            }

            @CompilerDirectives.TruffleBoundary
            private static UnsupportedSpecializationException newUnsupportedSpecializationException(Node node, LongDoubleUtil.FP80Number receiver_, Object bufferValue) {
                return new UnsupportedSpecializationException(node, null, receiver_, bufferValue);
            }

        }
    }

    static {
        // Runs when this class is initialized, making the export available to library lookups for
        // FP80Number receivers.
        LibraryExport.register(LongDoubleUtil.FP80Number.class, new SerializableLibraryExports());
    }
}
