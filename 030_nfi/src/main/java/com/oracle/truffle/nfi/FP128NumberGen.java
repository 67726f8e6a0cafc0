/*
 * Registers the SerializableLibrary export for LongDoubleUtil.FP128Number and supplies its cached
 * and uncached implementations, which write the wrapped number into a buffer through interop. Both
 * implementations try the long path before the double path, so a number that fits in a long is
 * written with doLong, and a number that fits in neither raises
 * UnsupportedSpecializationException. The cached variant keeps an int state with one bit per path
 * and buffer-library choice, plus one holder node per path for a cached buffer interop node. Its
 * serialize runs the active paths and, when none matches, drops to the interpreter so
 * executeAndSpecialize can add a path. Both implementations answer isSerializable by asking the
 * receiver itself.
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

@GeneratedBy(LongDoubleUtil.FP128Number.class)
final class FP128NumberGen {
    /**
     * Used only in the accepts assertions, to check that an FP128Number receiver does not also
     * supply a dynamic dispatch target.
     */
    private static final LibraryFactory<DynamicDispatchLibrary> DYNAMIC_DISPATCH_LIBRARY = LibraryFactory.resolve(DynamicDispatchLibrary.class);
    /**
     * Source of both the cached interop nodes, created per number or buffer, and the uncached
     * interop instances used by the boundary and fallback paths.
     */
    private static final LibraryFactory<InteropLibrary> INTEROP_LIBRARY = LibraryFactory.resolve(InteropLibrary.class);

    static {
        // Runs when the class is loaded, which makes this export available to SerializableLibrary
        // lookups for FP128Number receivers.
        LibraryExport.register(LongDoubleUtil.FP128Number.class, new SerializableLibraryExports());
    }

    private FP128NumberGen() {
    }

    @GeneratedBy(LongDoubleUtil.FP128Number.class)
    private static final class SerializableLibraryExports extends LibraryExport<SerializableLibrary> {

        private SerializableLibraryExports() {
            // Binds this export to SerializableLibrary and to FP128Number as the receiver class.
            super(SerializableLibrary.class, LongDoubleUtil.FP128Number.class, false, false, 0);
        }

        @Override
        protected SerializableLibrary createUncached(Object receiver) {
            assert receiver instanceof LongDoubleUtil.FP128Number;
            SerializableLibrary uncached = new Uncached();
            return uncached;
        }

        @Override
        protected SerializableLibrary createCached(Object receiver) {
            assert receiver instanceof LongDoubleUtil.FP128Number;
            // Each cached library is built for one receiver, and its interop node is specialized
            // to that receiver's number; see accepts.
            return new Cached(receiver);
        }

        @GeneratedBy(LongDoubleUtil.FP128Number.class)
        private static final class Cached extends SerializableLibrary {

            /**
             * Interop node created from the number of the receiver passed to the constructor;
             * every serialize and accepts call reuses it, so this library only serves numbers this
             * node accepts.
             */
            @Child private InteropLibrary receiverNumberInterop;

            /**
             * Bit set of active paths: 0b1 is long with a cached buffer node, 0b10 is long with
             * the uncached buffer library, 0b100 is double with a cached buffer node, and 0b1000
             * is double with the uncached buffer library. 0 means nothing is specialized yet.
             * Compiled code treats the value as constant, which is why it is only changed after
             * invalidation.
             */
            @CompilerDirectives.CompilationFinal private int state;
            /**
             * Atomic accessor for the longCache field, found by its name, so executeAndSpecialize
             * can read it with volatile semantics and publish a new LongData by compare-and-set.
             */
            private static final InlineSupport.ReferenceField<LongData> LONG_CACHE_UPDATER = InlineSupport.ReferenceField.create(MethodHandles.lookup(), "longCache", LongData.class);
            private static final InlineSupport.ReferenceField<DoubleData> DOUBLE_CACHE_UPDATER = InlineSupport.ReferenceField.create(MethodHandles.lookup(), "doubleCache", DoubleData.class);
            /**
             * Holds the buffer interop node for the cached long path; at most one is kept, and it
             * is cleared when the long path switches to the uncached buffer library.
             */
            @InlineSupport.UnsafeAccessedField @Child private LongData longCache;
            @InlineSupport.UnsafeAccessedField @Child private DoubleData doubleCache;

            protected Cached(Object receiver) {
                LongDoubleUtil.FP128Number castReceiver = (LongDoubleUtil.FP128Number) receiver;
                this.receiverNumberInterop = INTEROP_LIBRARY.create(castReceiver.number);
            }

            @Override
            public boolean accepts(Object receiver) {
                assert !(receiver instanceof LongDoubleUtil.FP128Number) || DYNAMIC_DISPATCH_LIBRARY.getUncached().dispatch(receiver) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                // Rejects other receiver classes, and also any FP128Number whose number the cached
                // interop node does not accept, so a library made for one number kind is not
                // reused for another.
                if (!(receiver instanceof LongDoubleUtil.FP128Number)) {
                    return false;
                }
                if (!this.receiverNumberInterop.accepts(((LongDoubleUtil.FP128Number) receiver).number)) {
                    return false;
                }
                return true;
            }

            @Override
            public void serialize(Object receiverObject, Object buffer) throws UnsupportedMessageException {
                assert receiverObject instanceof LongDoubleUtil.FP128Number : "Invalid library usage. Library does not accept given receiver.";
                assert SerializableLibraryExports.assertAdopted(this);
                LongDoubleUtil.FP128Number fp128 = (LongDoubleUtil.FP128Number) receiverObject;
                // Reads the state once. The checks below run from cached long to uncached long to
                // cached double to uncached double, and the method returns after the first one
                // whose guards hold.
                int state_0 = this.state;
                if (state_0 != 0 /* is-active */) {
                    if ((state_0 & 0b1) != 0 /* is-state_0 doLong(FP128Number, Object, InteropLibrary, InteropLibrary) */) {
                        LongData longData_ = this.longCache;
                        // The cached buffer node must accept this buffer and the number must fit
                        // in a long; otherwise control falls through to the next path.
                        if (longData_ != null && longData_.bufferInterop.accepts(buffer)) {
                            InteropLibrary numberInterop__ = (this.receiverNumberInterop);
                            if (numberInterop__.fitsInLong(fp128.number)) {
                                LongDoubleUtil.FP128Number.Serialize.doLong(fp128, buffer, numberInterop__, longData_.bufferInterop);
                                return;
                            }
                        }
                    }
                    if ((state_0 & 0b10) != 0 /* is-state_0 doLong(FP128Number, Object, InteropLibrary, InteropLibrary) */) {
                        // Marks this node as the current encapsulating node while uncached interop
                        // runs; the finally block restores the previous one even if serialization
                        // throws.
                        EncapsulatingNodeReference encapsulating = EncapsulatingNodeReference.getCurrent();
                        Node prev = encapsulating.set(this);
                        try {
                            {
                                InteropLibrary numberInterop = (this.receiverNumberInterop);
                                if (numberInterop.fitsInLong(fp128.number)) {
                                    // The guard is checked here, but the buffer write goes through
                                    // serializeLongBoundary so the uncached interop calls stay
                                    // outside compiled code.
                                    serializeLongBoundary(state_0, fp128, buffer);
                                    return;
                                }
                            }
                        } finally {
                            encapsulating.set(prev);
                        }
                    }
                    if ((state_0 & 0b100) != 0 /* is-state_0 doDouble(FP128Number, Object, InteropLibrary, InteropLibrary) */) {
                        DoubleData doubleData_ = this.doubleCache;
                        // Same guard shape as the cached long path, but it tests fitsInDouble and
                        // uses the double holder's buffer node.
                        if (doubleData_ != null && doubleData_.bufferInterop.accepts(buffer)) {
                            InteropLibrary numberInteropDouble__ = (this.receiverNumberInterop);
                            if (numberInteropDouble__.fitsInDouble(fp128.number)) {
                                LongDoubleUtil.FP128Number.Serialize.doDouble(fp128, buffer, numberInteropDouble__, doubleData_.bufferInterop);
                                return;
                            }
                        }
                    }
                    if ((state_0 & 0b1000) != 0 /* is-state_0 doDouble(FP128Number, Object, InteropLibrary, InteropLibrary) */) {
                        EncapsulatingNodeReference encapsulating = EncapsulatingNodeReference.getCurrent();
                        Node prev = encapsulating.set(this);
                        try {
                            {
                                InteropLibrary numberInteropDouble = (this.receiverNumberInterop);
                                if (numberInteropDouble.fitsInDouble(fp128.number)) {
                                    serializeDoubleBoundary(state_0, fp128, buffer);
                                    return;
                                }
                            }
                        } finally {
                            encapsulating.set(prev);
                        }
                    }
                }
                // Reached when no active path matched, for example state 0 on the first call or a
                // number that no longer fits. Compiled code for this node is invalidated because
                // state is about to change.
                CompilerDirectives.transferToInterpreterAndInvalidate();
                executeAndSpecialize(fp128, buffer);
            }

            @CompilerDirectives.TruffleBoundary
            private void serializeLongBoundary(int state, LongDoubleUtil.FP128Number fp128, Object buffer) throws UnsupportedMessageException {
                InteropLibrary numberInterop = (this.receiverNumberInterop);
                InteropLibrary bufferInterop = INTEROP_LIBRARY.getUncached();
                LongDoubleUtil.FP128Number.Serialize.doLong(fp128, buffer, numberInterop, bufferInterop);
            }

            @CompilerDirectives.TruffleBoundary
            private void serializeDoubleBoundary(int state, LongDoubleUtil.FP128Number fp128, Object buffer) throws UnsupportedMessageException {
                InteropLibrary numberInteropDouble = (this.receiverNumberInterop);
                InteropLibrary bufferInteropDouble = INTEROP_LIBRARY.getUncached();
                LongDoubleUtil.FP128Number.Serialize.doDouble(fp128, buffer, numberInteropDouble, bufferInteropDouble);
            }

            /**
             * Picks the first path whose guards hold, updates state and the cache fields, then
             * serializes. Example: with state 0, a number that fits in a long and buffer A, a
             * LongData for A is created and state becomes 0b1. A later buffer B that the node for
             * A rejects sets counter to 1, so the uncached long path takes over and state becomes
             * 0b10.
             */
            private void executeAndSpecialize(LongDoubleUtil.FP128Number fp128, Object buffer) {
                int state_0 = this.state;
                InteropLibrary numberInterop = null;
                // The cached long path is tried only while the uncached long path is inactive, so
                // once 0b10 is set the long path stays uncached.
                if ((state_0 & 0b10) == 0 /* is-not-state_0 doLong(FP128Number, Object, InteropLibrary, InteropLibrary) */) {
                    DON: while (true) {
                        int counter = 0;
                        // Volatile read of the single LongData; longData_ keeps the value seen, so
                        // the compare-and-set below succeeds only if no other thread replaced it
                        // meanwhile.
                        LongData longData = LONG_CACHE_UPDATER.getVolatile(this);
                        LongData longData_ = longData;
                        if (longData != null) {
                            if (longData.bufferInterop.accepts(buffer)) {
                                numberInterop = this.receiverNumberInterop;
                                if (!numberInterop.fitsInLong(fp128.number)) {
                                    // counter records an existing LongData that cannot serve this
                                    // call; with a limit of one entry, such an entry prevents
                                    // creating another.
                                    counter++;
                                    longData = null;
                                }
                            } else {
                                counter++;
                                longData = null;
                            }
                        }
                        if (longData == null && counter < 1) {
                            numberInterop = this.receiverNumberInterop;
                            if (numberInterop.fitsInLong(fp128.number)) {
                                // The new LongData is adopted by this node before its buffer
                                // interop child is inserted, so that child gets a parent in the
                                // tree.
                                longData = insert(new LongData());
                                InteropLibrary bufferInterop;
                                bufferInterop = longData.insert(INTEROP_LIBRARY.create(buffer));
                                // A null buffer interop node is rejected here with a
                                // NullPointerException instead of being stored.
                                bufferInterop = (Objects.requireNonNull(bufferInterop,
                                                "Specialization 'doLong(FP128Number, Object, InteropLibrary, InteropLibrary)' cache 'bufferInterop' returned a 'null' default value. " +
                                                                "The cache initializer must never return a default value for this cache. " +
                                                                "Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'."));
                                longData.bufferInterop = bufferInterop;
                                // If another thread changed longCache since the volatile read, the
                                // freshly built holder is dropped and the loop starts again from a
                                // new read.
                                if (!LONG_CACHE_UPDATER.compareAndSet(this, longData_, longData)) {
                                    continue DON;
                                }
                                // Bit 0b1 is set only after the holder is published, so a set bit
                                // follows a stored LongData.
                                state_0 = state_0 | 0b1 /* add-active-doLong(FP128Number, Object, InteropLibrary, InteropLibrary) */;
                                this.state = state_0;
                            }
                        }
                        // Reached both for a newly created holder and for an existing one that
                        // accepted the buffer; in the second case numberInterop was assigned
                        // during the accept check.
                        if (longData != null) {
                            LongDoubleUtil.FP128Number.Serialize.doLong(fp128, buffer, numberInterop, longData.bufferInterop);
                            return;
                        }
                        break;
                    }
                }
                InteropLibrary bufferInterop;
                InteropLibrary numberInteropLong;
                {
                    bufferInterop = null;
                    numberInteropLong = null;
                    {
                        EncapsulatingNodeReference encapsulating = EncapsulatingNodeReference.getCurrent();
                        Node prev = encapsulating.set(this);
                        try {
                            numberInteropLong = this.receiverNumberInterop;
                            // Fallback for longs: the uncached library takes any buffer, so the
                            // cached holder is released, bit 0b1 is replaced by 0b10, and later
                            // calls use the boundary path.
                            if (numberInteropLong.fitsInLong(fp128.number)) {
                                bufferInterop = INTEROP_LIBRARY.getUncached();
                                this.longCache = null;
                                // 0xfffffffe clears only bit 0b1; for example, state 0b101 becomes
                                // 0b100, and adding 0b10 then gives 0b110.
                                state_0 = state_0 & 0xfffffffe /* remove-active-doLong(FP128Number, Object, InteropLibrary, InteropLibrary) */;
                                state_0 = state_0 | 0b10 /* add-active-doLong(FP128Number, Object, InteropLibrary, InteropLibrary) */;
                                this.state = state_0;
                                LongDoubleUtil.FP128Number.Serialize.doLong(fp128, buffer, numberInteropLong, bufferInterop);
                                return;
                            }
                        } finally {
                            encapsulating.set(prev);
                        }
                    }
                }
                InteropLibrary bufferInteropDouble;
                InteropLibrary numberInteropDouble = null;
                // The double paths are reached only when the number does not fit in a long. They
                // mirror the long logic, using doubleCache and bits 0b100 and 0b1000.
                if ((state_0 & 0b1000) == 0 /* is-not-state_0 doDouble(FP128Number, Object, InteropLibrary, InteropLibrary) */) {
                    DON: while (true) {
                        int counter = 0;
                        DoubleData doubleData = DOUBLE_CACHE_UPDATER.getVolatile(this);
                        DoubleData doubleData_ = doubleData;
                        if (doubleData != null) {
                            if (doubleData.bufferInterop.accepts(buffer)) {
                                numberInteropDouble = this.receiverNumberInterop;
                                if (!numberInteropDouble.fitsInDouble(fp128.number)) {
                                    counter++;
                                    doubleData = null;
                                }
                            } else {
                                counter++;
                                doubleData = null;
                            }
                        }
                        if (doubleData == null && counter < 1) {
                            numberInteropDouble = this.receiverNumberInterop;
                            if (numberInteropDouble.fitsInDouble(fp128.number)) {
                                doubleData = insert(new DoubleData());
                                InteropLibrary bufferInteropDouble__;
                                bufferInteropDouble__ = doubleData.insert(INTEROP_LIBRARY.create(buffer));
                                bufferInteropDouble__ = (Objects.requireNonNull(bufferInteropDouble__,
                                                "Specialization 'doDouble(FP128Number, Object, InteropLibrary, InteropLibrary)' cache 'bufferInterop' returned a 'null' default value. " +
                                                                "The cache initializer must never return a default value for this cache. " +
                                                                "Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'."));
                                doubleData.bufferInterop = bufferInteropDouble__;
                                if (!DOUBLE_CACHE_UPDATER.compareAndSet(this, doubleData_, doubleData)) {
                                    continue DON;
                                }
                                state_0 = state_0 | 0b100 /* add-active-doDouble(FP128Number, Object, InteropLibrary, InteropLibrary) */;
                                this.state = state_0;
                            }
                        }
                        if (doubleData != null) {
                            LongDoubleUtil.FP128Number.Serialize.doDouble(fp128, buffer, numberInteropDouble, doubleData.bufferInterop);
                            return;
                        }
                        break;
                    }
                }
                {
                    bufferInteropDouble = null;
                    numberInteropDouble = null;
                    {
                        EncapsulatingNodeReference encapsulating = EncapsulatingNodeReference.getCurrent();
                        Node prev = encapsulating.set(this);
                        try {
                            numberInteropDouble = this.receiverNumberInterop;
                            if (numberInteropDouble.fitsInDouble(fp128.number)) {
                                bufferInteropDouble = INTEROP_LIBRARY.getUncached();
                                this.doubleCache = null;
                                // 0xfffffffb clears only bit 0b100; for example, 0b110 becomes
                                // 0b010, and adding 0b1000 then gives 0b1010.
                                state_0 = state_0 & 0xfffffffb /* remove-active-doDouble(FP128Number, Object, InteropLibrary, InteropLibrary) */;
                                state_0 = state_0 | 0b1000 /* add-active-doDouble(FP128Number, Object, InteropLibrary, InteropLibrary) */;
                                this.state = state_0;
                                LongDoubleUtil.FP128Number.Serialize.doDouble(fp128, buffer, numberInteropDouble, bufferInteropDouble);
                                return;
                            }
                        } finally {
                            encapsulating.set(prev);
                        }
                    }
                }
                // Neither fitsInLong nor fitsInDouble held, so no path applies and the call fails
                // with the receiver and buffer as its arguments.
                throw new UnsupportedSpecializationException(this, null, fp128, buffer);
            }

            @Override
            public NodeCost getCost() {
                // Derived from state. 0 is uninitialized. Exactly one set bit is monomorphic,
                // since state & (state - 1) is then 0, as in 0b100 & 0b011. Two or more bits, such
                // as 0b101, are polymorphic.
                int state_ = this.state;
                if (state_ == 0) {
                    return NodeCost.UNINITIALIZED;
                } else {
                    if ((state_ & (state_ - 1)) == 0 /* is-single-active */) {
                        return NodeCost.MONOMORPHIC;
                    }
                }
                return NodeCost.POLYMORPHIC;
            }

            @Override
            public boolean isSerializable(Object receiver) {
                assert receiver instanceof LongDoubleUtil.FP128Number : "Invalid library usage. Library does not accept given receiver.";
                assert SerializableLibraryExports.assertAdopted(this);
                // Answered by the receiver itself; no specialization state is read or changed.
                return ((LongDoubleUtil.FP128Number) receiver).isSerializable();
            }

            @GeneratedBy(LongDoubleUtil.FP128Number.class)
            @DenyReplace
            private static final class LongData extends Node implements DSLSupport.SpecializationDataNode {

                @Child InteropLibrary bufferInterop;

                LongData() {
                }

                @Override
                public NodeCost getCost() {
                    return NodeCost.NONE;
                }

            }

            @GeneratedBy(LongDoubleUtil.FP128Number.class)
            @DenyReplace
            private static final class DoubleData extends Node implements DSLSupport.SpecializationDataNode {

                @Child InteropLibrary bufferInterop;

                DoubleData() {
                }

                @Override
                public NodeCost getCost() {
                    return NodeCost.NONE;
                }

            }

        }

        @GeneratedBy(LongDoubleUtil.FP128Number.class)
        @DenyReplace
        private static final class Uncached extends SerializableLibrary {

            protected Uncached() {
            }

            @CompilerDirectives.TruffleBoundary
            @Override
            public boolean accepts(Object receiver) {
                assert !(receiver instanceof LongDoubleUtil.FP128Number) || DYNAMIC_DISPATCH_LIBRARY.getUncached().dispatch(receiver) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                // Accepts any FP128Number, unlike the cached variant, which also checks the kind
                // of wrapped number.
                return receiver instanceof LongDoubleUtil.FP128Number;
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
            public void serialize(Object receiverObject, Object buffer) {
                assert accepts(receiverObject) : "Invalid library usage. Library does not accept given receiver.";
                LongDoubleUtil.FP128Number fp128 = (LongDoubleUtil.FP128Number) receiverObject;
                // Same order as the cached paths: long first, then double, else
                // UnsupportedSpecializationException. Uncached libraries are looked up on each
                // call for both the number and the buffer.
                if (INTEROP_LIBRARY.getUncached(fp128.number).fitsInLong(fp128.number)) {
                    LongDoubleUtil.FP128Number.Serialize.doLong(fp128, buffer, INTEROP_LIBRARY.getUncached(fp128.number), INTEROP_LIBRARY.getUncached(buffer));
                } else if (INTEROP_LIBRARY.getUncached(fp128.number).fitsInDouble(fp128.number)) {
                    LongDoubleUtil.FP128Number.Serialize.doDouble(fp128, buffer, INTEROP_LIBRARY.getUncached(fp128.number), INTEROP_LIBRARY.getUncached(buffer));
                } else {
                    throw newUnsupportedSpecializationException(this, fp128, buffer);
                }
            }

            @CompilerDirectives.TruffleBoundary
            private static UnsupportedSpecializationException newUnsupportedSpecializationException(Node node, Object fp128, Object buffer) {
                // Reports this uncached node as the failing location, together with the receiver
                // and buffer.
                return new UnsupportedSpecializationException(node, null, fp128, buffer);
            }

            @CompilerDirectives.TruffleBoundary
            @Override
            public boolean isSerializable(Object receiver) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                // Like the cached variant, this defers to the receiver; the assertion only checks
                // that the receiver is an FP128Number.
                return ((LongDoubleUtil.FP128Number) receiver).isSerializable();
            }

        }
    }
}
