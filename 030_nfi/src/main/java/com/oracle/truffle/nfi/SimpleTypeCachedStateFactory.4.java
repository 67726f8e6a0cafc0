package com.oracle.truffle.nfi;

import com.oracle.truffle.api.CompilerDirectives;
import com.oracle.truffle.api.TruffleLanguage;
import com.oracle.truffle.api.dsl.DSLSupport;
import com.oracle.truffle.api.dsl.GenerateAOT;
import com.oracle.truffle.api.dsl.GeneratedBy;
import com.oracle.truffle.api.dsl.InlineSupport;
import com.oracle.truffle.api.dsl.NodeFactory;
import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.interop.UnsupportedMessageException;
import com.oracle.truffle.api.interop.UnsupportedTypeException;
import com.oracle.truffle.api.library.LibraryFactory;
import com.oracle.truffle.api.nodes.DenyReplace;
import com.oracle.truffle.api.nodes.EncapsulatingNodeReference;
import com.oracle.truffle.api.nodes.ExplodeLoop;
import com.oracle.truffle.api.nodes.Node;
import com.oracle.truffle.api.nodes.NodeCost;
import com.oracle.truffle.api.nodes.RootNode;
import com.oracle.truffle.api.profiles.InlinedBranchProfile;

import java.lang.invoke.MethodHandles;
import java.util.Objects;
import java.util.concurrent.locks.ReentrantLock;

@GeneratedBy(SimpleTypeCachedState.class)
final class SimpleTypeCachedStateFactory {

    /**
     * Resolved once and shared by every node of this factory.
     */
    private static final LibraryFactory<InteropLibrary> INTEROP_LIBRARY_ = LibraryFactory.resolve(InteropLibrary.class);

    @GeneratedBy(SimpleTypeCachedState.ToInt8.class)
    static final class ToInt8Factory implements NodeFactory<SimpleTypeCachedState.ToInt8> {

        @GeneratedBy(SimpleTypeCachedState.ToInt8.class)
        static final class ToInt8NodeGen extends SimpleTypeCachedState.ToInt8 implements GenerateAOT.Provider {

            @CompilerDirectives.CompilationFinal @InlineSupport.UnsafeAccessedField private int state_0_;
            @Node.Child @InlineSupport.UnsafeAccessedField private ByteData byte_cache;
            @Node.Child @InlineSupport.UnsafeAccessedField private Number0Data number0_cache;
            @Node.Child @InlineSupport.UnsafeAccessedField private Boolean0Data boolean0_cache;

            private static final InlineSupport.StateField NUMBER0__TO_INT8_NUMBER0_STATE_0_UPDATER = InlineSupport.StateField.create(Number0Data.lookup_(), "number0_state_0_");
            private static final InlineSupport.StateField STATE_0_ToInt8_UPDATER = InlineSupport.StateField.create(MethodHandles.lookup(), "state_0_");
            static final InlineSupport.ReferenceField<ByteData> BYTE_CACHE_UPDATER = InlineSupport.ReferenceField.create(MethodHandles.lookup(), "byte_cache", ByteData.class);
            static final InlineSupport.ReferenceField<Number0Data> NUMBER0_CACHE_UPDATER = InlineSupport.ReferenceField.create(MethodHandles.lookup(), "number0_cache", Number0Data.class);
            static final InlineSupport.ReferenceField<Boolean0Data> BOOLEAN0_CACHE_UPDATER = InlineSupport.ReferenceField.create(MethodHandles.lookup(), "boolean0_cache", Boolean0Data.class);
            /**
             * The number0 branch profile keeps its bit in each Number0Data entry's own
             * number0_state_0_. That way every cached entry profiles its exception branch
             * separately.
             */
            private static final InlinedBranchProfile INLINED_NUMBER0_EXCEPTION_ = InlinedBranchProfile.inline(InlineSupport.InlineTarget.create(InlinedBranchProfile.class, NUMBER0__TO_INT8_NUMBER0_STATE_0_UPDATER.subUpdater(0, 1)));
            /**
             * The number1 branch profile lives in bit 10 (0x400) of state_0_. That bit lies
             * outside every specialization mask used here, so it must stay free of specialization
             * flags.
             */
            private static final InlinedBranchProfile INLINED_NUMBER1_EXCEPTION_ = InlinedBranchProfile.inline(InlineSupport.InlineTarget.create(InlinedBranchProfile.class, STATE_0_ToInt8_UPDATER.subUpdater(10, 1)));

            private static final Uncached UNCACHED = new Uncached();

            private ToInt8NodeGen() {
            }

            @GeneratedBy(SimpleTypeCachedState.ToInt8.class)
            @DenyReplace
            private static final class Number0Data extends Node implements DSLSupport.SpecializationDataNode {

                @Node.Child Number0Data next_;
                @CompilerDirectives.CompilationFinal @InlineSupport.UnsafeAccessedField private int number0_state_0_;
                @Node.Child InteropLibrary interop_;

                Number0Data(Number0Data next_) {
                    this.next_ = next_;
                }

                @Override
                public NodeCost getCost() {
                    return NodeCost.NONE;
                }

                /**
                 * This lookup is taken from inside Number0Data so that the StateField updater can
                 * reach its private number0_state_0_ field.
                 */
                private static MethodHandles.Lookup lookup_() {
                    return MethodHandles.lookup();
                }
            }

            @Override
            @ExplodeLoop
            Object execute(NFIType type, Object value) throws UnsupportedTypeException {
                int state = state_0_;
                // An AOT-prepared node is only used as prepared in compiled code. The first
                // interpreter call goes through executeAndSpecialize, which drops the prepared
                // state and specializes again from the actual value.
                if (CompilerDirectives.inInterpreter() && (state & 0x00000001) != 0) {
                    return executeAndSpecialize(type, value);
                }
                // 0x3f6 covers every specialization bit: primitive, byte, number0, number1, char,
                // boolean0, boolean1 and fail. It excludes AOT-prepared (0x1) and byte-excluded
                // (0x8). If none are set, the node is uninitialized and must specialize.
                if ((state & 0x000003f6) != 0) {
                    if ((state & 0x00000002) != 0 && value instanceof Byte) {
                        byte value_byte0_ = (Byte) value;
                        return doPrimitive(type, value_byte0_);
                    }

                    if ((state & 0x00000040) != 0 && value instanceof Character) {
                        char value_char0_ = (Character) value;
                        return doChar(type, value_char0_);
                    }

                    // 0x3b4 is byte, number0, number1, boolean0, boolean1 and fail. These are the
                    // specializations that are not plain instanceof checks.
                    if ((state & 0x000003b4) != 0) {

                        if ((state & 0x00000004) != 0) {
                            for (ByteData s1_ = byte_cache; s1_ != null; s1_ = s1_.next_) {
                                if (s1_.interop_.accepts(value) && s1_.interop_.fitsInByte(value)) {
                                    try {
                                        return doByte(type, value, s1_.interop_);
                                    } catch (UnsupportedMessageException ex) {
                                        // state_0_ is compilation-final, so compiled code must be
                                        // invalidated before it is changed.
                                        CompilerDirectives.transferToInterpreterAndInvalidate();
                                        state = state_0_;
                                        // Once doByte has thrown, byte is removed and marked
                                        // excluded, so line 213 never adds it again. The cache is
                                        // dropped and the value is respecialized.
                                        state = state & 0xfffffffb /* remove byte */;
                                        state = state | 0x00000008 /* add byte excluded */;
                                        state_0_ = state;
                                        byte_cache = null;
                                        return executeAndSpecialize(type, value);
                                    }
                                }
                            }
                        }

                        if ((state & 0x00000010) != 0) {
                            for (Number0Data s2_ = number0_cache; s2_ != null; s2_ = s2_.next_) {
                                if (s2_.interop_.accepts(value) && s2_.interop_.isNumber(value)) {
                                    // The cache entry, not this node, is passed as the inline
                                    // target, because the number0 profile state is a field of that
                                    // entry.
                                    Node thisNode_ = s2_;
                                    return doNumber(type, value, s2_.interop_, thisNode_, INLINED_NUMBER0_EXCEPTION_);
                                }
                            }
                        }

                        if ((state & 0x00000020) != 0) {
                            {
                                EncapsulatingNodeReference encapsulating_ = EncapsulatingNodeReference.getCurrent();
                                Node prev_ = encapsulating_.set(this);
                                try {
                                    InteropLibrary interop__ = INTEROP_LIBRARY_.getUncached();
                                    if (interop__.isNumber(value)) {
                                        return number1Boundary(state, type, value);
                                    }
                                } finally {
                                    encapsulating_.set(prev_);
                                }
                            }
                        }

                        if ((state & 0x00000080) != 0) {
                            for (Boolean0Data s5_ = boolean0_cache; s5_ != null; s5_ = s5_.next_) {
                                if (s5_.interop_.accepts(value) && s5_.interop_.isBoolean(value)) {
                                    return doBoolean(type, value, s5_.interop_);
                                }
                            }
                        }

                        if ((state & 0x00000100) != 0) {
                            {
                                EncapsulatingNodeReference encapsulating_ = EncapsulatingNodeReference.getCurrent();
                                Node prev_ = encapsulating_.set(this);
                                try {
                                    InteropLibrary interop__ = INTEROP_LIBRARY_.getUncached();
                                    if (interop__.isBoolean(value)) {
                                        return boolean1Boundary(state, type, value);
                                    }
                                } finally {
                                    encapsulating_.set(prev_);
                                }
                            }
                        }

                        if ((state & 0x00000200) != 0) {
                            if (fallbackGuard_(state, type, value)) {
                                return doFail(type, value);
                            }
                        }

                    }
                }
                // No active specialization accepted the value, so compiled code is invalidated
                // before specializing.
                CompilerDirectives.transferToInterpreterAndInvalidate();
                return executeAndSpecialize(type, value);
            }

            /**
             * Behind a boundary, because the uncached library is not meant to be partially
             * evaluated.
             */
            @CompilerDirectives.TruffleBoundary
            private Object number1Boundary(int state,
                            NFIType type,
                            Object value) throws UnsupportedTypeException {
                InteropLibrary interop__ = INTEROP_LIBRARY_.getUncached();
                // This node is the inline target because the number1 profile bit is stored in its
                // state_0_.
                Node thisNode__ = this;
                return doNumber(type, value, interop__, thisNode__, INLINED_NUMBER1_EXCEPTION_);
            }

            @CompilerDirectives.TruffleBoundary
            private Object boolean1Boundary(int state,
                            NFIType type,
                            Object value) throws UnsupportedTypeException {
                InteropLibrary interop__ = INTEROP_LIBRARY_.getUncached();
                return doBoolean(type, value, interop__);
            }

            private byte executeAndSpecialize(NFIType type, Object value) throws UnsupportedTypeException {
                int state = state_0_;
                if ((state & 0x00000001) != 0 /* is-active AOT-prepared */) {
                    resetAOT_();
                    // reread state after resetAOT_
                    state = state_0_;
                }
                // primitive applies only while byte, number0 and number1 are all inactive. Once
                // one of those is active, Byte values go through the cached libraries instead.
                if ((state & 0x00000034) == 0 /* byte, number0 and number1 not active */ && value instanceof Byte) {
                    byte value_byte0__ = (Byte) value;
                    state = state | 0x00000002 /* add primitive */;
                    state_0_ = state;
                    return doPrimitive(type, value_byte0__);
                }

                if (value instanceof Character) {
                    char value_char0__ = (Character) value;
                    state = state | 0x00000040 /* add char */;
                    state_0_ = state;
                    return doChar(type, value_char0__);
                }

                // byte is skipped once number0 or number1 is active, since both accept any number,
                // and also after it has been excluded.
                if ((state & 0x00000030) == 0 /* number0 and number1 not active */ && (state & 0x00000008) == 0 /* byte not excluded */) {
                    while (true) {
                        ByteData s1_ = BYTE_CACHE_UPDATER.getVolatile(this);
                        ByteData s1_original_ = s1_;
                        int s1_cache_count = 0;
                        // Scans for an entry whose library accepts the value and reports that it
                        // fits in a byte. The count of entries passed is used for the limit check
                        // below.
                        while (s1_ != null && (!s1_.interop_.accepts(value) || !s1_.interop_.fitsInByte(value))) {
                            s1_cache_count++;
                            s1_ = s1_.next_;
                        }
                        if (s1_ == null) {
                            InteropLibrary interop__ = insert(INTEROP_LIBRARY_.create(value));
                            // At most three byte entries are cached. With three already present,
                            // s1_ stays null and the value falls through to the number
                            // specializations.
                            if (interop__.fitsInByte(value) && s1_cache_count < 3) {
                                // The new entry is linked in front of the head that was read, so
                                // the existing entries are kept.
                                s1_ = insert(new ByteData(s1_original_));
                                Objects.requireNonNull(s1_.insert(interop__), "Specialization 'doByte(NFIType, Object, InteropLibrary)' cache 'interop' returned a 'null' default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
                                s1_.interop_ = interop__;
                                // The CAS fails if another thread changed the head since it was
                                // read. The new entry is discarded and the list is scanned again.
                                if (!BYTE_CACHE_UPDATER.compareAndSet(this, s1_original_, s1_)) {
                                    // Retry if the cache could not be populated.
                                    continue;
                                }
                                // Adding byte removes primitive, matching the guard at line 199.
                                state = state & 0xfffffffd /* remove primitive */;
                                state = state | 0x00000004 /* add byte */;
                                state_0_ = state;
                            }
                        }

                        // A null entry means no cached library matched and no new one could be
                        // added, so control passes to number0.
                        if (s1_ != null) {
                            try {
                                return doByte(type, value, s1_.interop_);
                            } catch (UnsupportedMessageException ex) {
                                CompilerDirectives.transferToInterpreterAndInvalidate();
                                state = state_0_;
                                state = state & 0xfffffffb /* remove byte */;
                                state = state | 0x00000008 /* add byte excluded */;
                                state_0_ = state;
                                byte_cache = null;
                                return executeAndSpecialize(type, value);
                            }
                        }
                        break;
                    }
                }

                Node thisNode__ = null;
                // number0 is no longer extended once the generic number1 specialization has taken
                // over.
                if ((state & 0x00000020) == 0 /* number1 not active */) {
                    while (true) {
                        Number0Data s2_ = NUMBER0_CACHE_UPDATER.getVolatile(this);
                        Number0Data s2_original_ = s2_;
                        int s2_cache_count = 0;
                        while (s2_ != null) {
                            if (s2_.interop_.accepts(value) && s2_.interop_.isNumber(value)) {
                                thisNode__ = s2_;
                                break;
                            }
                            s2_cache_count++;
                            s2_ = s2_.next_;
                        }
                        if (s2_ == null) {
                            InteropLibrary interop__ = insert(INTEROP_LIBRARY_.create(value));
                            // Same limit of three entries as the byte cache.
                            if (interop__.isNumber(value) && s2_cache_count < 3) {
                                s2_ = insert(new Number0Data(s2_original_));
                                Objects.requireNonNull(s2_.insert(interop__), "Specialization 'doNumber(NFIType, Object, InteropLibrary, Node, InlinedBranchProfile)' cache 'interop' returned a 'null' default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
                                s2_.interop_ = interop__;
                                thisNode__ = s2_;
                                if (!NUMBER0_CACHE_UPDATER.compareAndSet(this, s2_original_, s2_)) {
                                    // Retry if the cache could not be populated.
                                    continue;
                                }
                                // number0 subsumes byte, so the byte cache and the primitive and
                                // byte bits are cleared.
                                byte_cache = null;
                                state = state & 0xfffffff9 /* remove byte, primitive */;
                                state = state | 0x00000010 /* add number0 */;
                                state_0_ = state;
                            }
                        }

                        if (s2_ != null) {
                            return doNumber(type, value, s2_.interop_, thisNode__, INLINED_NUMBER0_EXCEPTION_);
                        }
                        break;
                    }
                }
                Node thisNode__1 = null;
                InteropLibrary interop__ = null;
                {
                    // While the uncached library runs, this node is reported as the current
                    // encapsulating node. The previous node is restored in finally even if the
                    // call throws.
                    EncapsulatingNodeReference encapsulating_ = EncapsulatingNodeReference.getCurrent();
                    Node prev_ = encapsulating_.set(this);
                    try {
                        interop__ = INTEROP_LIBRARY_.getUncached();
                        if (interop__.isNumber(value)) {
                            thisNode__1 = this;
                            // number1 handles every number through the uncached library. It
                            // replaces number0, byte and primitive together with their caches.
                            byte_cache = null;
                            number0_cache = null;
                            state = state & 0xffffffe9 /* remove number0, byte, primitive */;
                            state = state | 0x00000020 /* add number1 */;
                            state_0_ = state;
                            return doNumber(type, value, interop__, thisNode__1, INLINED_NUMBER1_EXCEPTION_);
                        }
                    } finally {
                        encapsulating_.set(prev_);
                    }
                }

                // Once boolean1 is active, the boolean0 cache is no longer extended.
                if ((state & 0x00000100) == 0 /* boolean1 not active */) {
                    while (true) {
                        Boolean0Data s5_ = BOOLEAN0_CACHE_UPDATER.getVolatile(this);
                        Boolean0Data s5_original_ = s5_;
                        int s5_cache_count = 0;
                        while (s5_ != null && (!s5_.interop_.accepts(value) || !s5_.interop_.isBoolean(value))) {
                            s5_cache_count++;
                            s5_ = s5_.next_;
                        }
                        if (s5_ == null) {
                            InteropLibrary interop__s5_ = insert(INTEROP_LIBRARY_.create(value));
                            if (interop__s5_.isBoolean(value) && s5_cache_count < 3) {
                                s5_ = insert(new Boolean0Data(s5_original_));
                                Objects.requireNonNull(s5_.insert(interop__s5_), "Specialization 'doBoolean(NFIType, Object, InteropLibrary)' cache 'interop' returned a 'null' default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
                                s5_.interop_ = interop__s5_;
                                if (!BOOLEAN0_CACHE_UPDATER.compareAndSet(this, s5_original_, s5_)) {
                                    // Retry if the cache could not be populated.
                                    continue;
                                }
                                state = state | 0x00000080 /* add boolean0 */;
                                state_0_ = state;
                            }
                        }

                        if (s5_ != null) {
                            return doBoolean(type, value, s5_.interop_);
                        }
                        break;
                    }
                }
                InteropLibrary interop__s5_ = null;
                {
                    EncapsulatingNodeReference encapsulating_ = EncapsulatingNodeReference.getCurrent();
                    Node prev_ = encapsulating_.set(this);
                    try {
                        interop__s5_ = INTEROP_LIBRARY_.getUncached();
                        if (interop__s5_.isBoolean(value)) {
                            // boolean1 replaces boolean0, so its cache is dropped.
                            boolean0_cache = null;
                            state = state & 0xffffff7f /* remove boolean0 */;
                            state = state | 0x00000100 /* add boolean1 */;
                            state_0_ = state;
                            return doBoolean(type, value, interop__s5_);
                        }
                    } finally {
                        encapsulating_.set(prev_);
                    }
                }

                // fail is the last resort: nothing that could still be specialized accepts the
                // value.
                state = state | 0x00000200 /* add fail */;
                state_0_ = state;
                return doFail(type, value);
            }

            @Override
            public NodeCost getCost() {
                int state = state_0_;
                if ((state & 0x000003f6) == 0) {
                    return NodeCost.UNINITIALIZED;
                } else {
                    // x & (x - 1) clears the lowest set bit, so the result is 0 only if at most
                    // one bit is set. For example, 0x40 & 0x3f = 0, giving single-active; 0x42 &
                    // 0x41 = 0x40, giving more than one.
                    if (((state & 0x000003f6 & ((state & 0x000003f6) - 1)) == 0 /* is-single-active */)) {
                        ByteData s1_ = byte_cache;
                        Number0Data s2_ = number0_cache;
                        Boolean0Data s5_ = boolean0_cache;
                        // MONOMORPHIC also requires each cache to hold at most one entry.
                        if ((s1_ == null || s1_.next_ == null) && (s2_ == null || s2_.next_ == null) && (s5_ == null || s5_.next_ == null)) {
                            return NodeCost.MONOMORPHIC;
                        }
                    }
                }
                return NodeCost.POLYMORPHIC;
            }

            @Override
            public void prepareForAOT(TruffleLanguage<?> language, RootNode root) {
                // When the node can be adopted, AOT preparation must run while this thread holds
                // the AST lock.
                assert !isAdoptable() || ((ReentrantLock) getLock()).isHeldByCurrentThread() : "During prepare AST lock must be held.";
                if ((state_0_ & 0x00000001) != 0) /* is-active AOT-prepared */ {
                    return;
                } else {
                    {
                        // Only the specializations that need no cached library are prepared ahead
                        // of time.
                        this.state_0_ |= 0x00000002 /* add primitive */;
                        this.state_0_ |= 0x00000040 /* add char */;
                        this.state_0_ |= 0x00000200 /* add fail */;
                    }
                }
                int state = state_0_;
                // The AOT-prepared bit is set last, after the specialization bits.
                state = state | 0x00000001 /* add AOT-prepared */;
                state_0_ = state;
            }

            private void resetAOT_() {
                int state = state_0_;
                if ((state & 0x00000001) == 0 /* is-not AOT-prepared */) {
                    return;
                }
                // This clears every bit, not just the AOT-prepared bit. The primitive, char and
                // fail bits that prepareForAOT set are discarded too, so the node starts over as
                // uninitialized.
                state_0_ = 0;
            }

            @GeneratedBy(SimpleTypeCachedState.ToInt8.class)
            @DenyReplace
            private static final class ByteData extends Node implements DSLSupport.SpecializationDataNode {

                @Node.Child ByteData next_;
                @Node.Child InteropLibrary interop_;

                ByteData(ByteData next_) {
                    this.next_ = next_;
                }

                @Override
                public NodeCost getCost() {
                    return NodeCost.NONE;
                }
            }

            @GeneratedBy(SimpleTypeCachedState.ToInt8.class)
            @DenyReplace
            private static final class Boolean0Data extends Node implements DSLSupport.SpecializationDataNode {

                @Node.Child Boolean0Data next_;
                @Node.Child InteropLibrary interop_;

                Boolean0Data(Boolean0Data next_) {
                    this.next_ = next_;
                }

                @Override
                public NodeCost getCost() {
                    return NodeCost.NONE;
                }
            }

            /**
             * Returns true only when no specialization that could still be activated accepts the
             * value. A Character without char, or a number or boolean without its generic
             * specialization, returns false so the node respecializes rather than failing.
             */
            private boolean fallbackGuard_(int state, NFIType type, Object value) {
                if (!((state & 0x00000040) != 0) /* is-not char */ && value instanceof Character) {
                    return false;
                }

                if (!((state & 0x00000020) != 0) /* is-not number1 */ && (INTEROP_LIBRARY_.getUncached()).isNumber(value)) {
                    return false;
                }

                if (!((state & 0x00000100) != 0) /* is-not boolean1 */ && (INTEROP_LIBRARY_.getUncached()).isBoolean(value)) {
                    return false;
                }

                return true;
            }

            @GeneratedBy(SimpleTypeCachedState.ToInt8.class)
            @DenyReplace
            private static final class Uncached extends SimpleTypeCachedState.ToInt8 {

                @Override
                @CompilerDirectives.TruffleBoundary
                Object execute(NFIType type, Object value) throws UnsupportedTypeException {
                    // Same order as the cached node: char, then number, then boolean, then fail.
                    if (value instanceof Character) {
                        char value_char0_ = (Character) value;
                        return doChar(type, value_char0_);
                    }
                    Node thisNode_ = this;
                    if (INTEROP_LIBRARY_.getUncached(value).isNumber(value)) {
                        InteropLibrary interop_ = INTEROP_LIBRARY_.getUncached(value);
                        // The uncached profile keeps no state.
                        InlinedBranchProfile exception__ = InlinedBranchProfile.getUncached();
                        return doNumber(type, value, interop_, thisNode_, exception__);
                    }
                    if (INTEROP_LIBRARY_.getUncached(value).isBoolean(value)) {
                        InteropLibrary interop__ = INTEROP_LIBRARY_.getUncached(value);
                        return doBoolean(type, value, interop__);
                    }
                    return doFail(type, value);
                }

                @Override
                public NodeCost getCost() {
                    return NodeCost.MEGAMORPHIC;
                }

                @Override
                public boolean isAdoptable() {
                    // This instance is never adopted into a tree, so it can be shared.
                    return false;
                }
            }
        }

    }

}
