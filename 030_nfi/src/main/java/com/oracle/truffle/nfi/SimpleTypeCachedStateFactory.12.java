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
     * This library factory is shared by all nodes. It resolves both the uncached libraries and the
     * per-value cached ones.
     */
    private static final LibraryFactory<InteropLibrary> INTEROP_LIBRARY_ = LibraryFactory.resolve(InteropLibrary.class);

    @GeneratedBy(SimpleTypeCachedState.ToFloat.class)
    static final class ToFloatFactory implements NodeFactory<SimpleTypeCachedState.ToFloat> {

        @GeneratedBy(SimpleTypeCachedState.ToFloat.class)
        static final class ToFloatNodeGen extends SimpleTypeCachedState.ToFloat implements GenerateAOT.Provider {

            private static final InlineSupport.StateField NUMBER0__TO_FLOAT_NUMBER0_STATE_0_UPDATER = InlineSupport.StateField.create(Number0Data.lookup_(), "number0_state_0_");
            private static final InlineSupport.StateField STATE_0_ToFloat_UPDATER = InlineSupport.StateField.create(MethodHandles.lookup(), "state_0_");
            static final InlineSupport.ReferenceField<FloatData> FLOAT_CACHE_UPDATER = InlineSupport.ReferenceField.create(MethodHandles.lookup(), "float_cache", FloatData.class);
            static final InlineSupport.ReferenceField<Number0Data> NUMBER0_CACHE_UPDATER = InlineSupport.ReferenceField.create(MethodHandles.lookup(), "number0_cache", Number0Data.class);
            static final InlineSupport.ReferenceField<Boolean0Data> BOOLEAN0_CACHE_UPDATER = InlineSupport.ReferenceField.create(MethodHandles.lookup(), "boolean0_cache", Boolean0Data.class);
            /**
             * Each Number0Data entry keeps its own profile bit, in bit 0 of number0_state_0_. For
             * that reason doNumber must get the entry as its node, not this.
             */
            private static final InlinedBranchProfile INLINED_NUMBER0_EXCEPTION_ = InlinedBranchProfile.inline(InlineSupport.InlineTarget.create(InlinedBranchProfile.class, NUMBER0__TO_FLOAT_NUMBER0_STATE_0_UPDATER.subUpdater(0, 1)));
            /**
             * This profile stores its state in bit 10 of state_0_. That bit is outside every
             * specialization mask (0b1111110110 covers bits 1 to 9), so setting it never changes
             * dispatch or getCost.
             */
            private static final InlinedBranchProfile INLINED_NUMBER1_EXCEPTION_ = InlinedBranchProfile.inline(InlineSupport.InlineTarget.create(InlinedBranchProfile.class, STATE_0_ToFloat_UPDATER.subUpdater(10, 1)));

            private static final Uncached UNCACHED = new Uncached();

            /**
             * Bit layout of this field. Bit 0 means prepared for AOT. Bit 1 is doPrimitive(float)
             * and bit 6 is doPrimitive(double). Bit 2 is the cached doFloat. Bit 3 means doFloat
             * is excluded for good. Bit 4 is the cached doNumber and bit 5 is the uncached
             * doNumber. Bit 7 is the cached doBoolean and bit 8 is the uncached doBoolean. Bit 9
             * is doFail. Bit 10 belongs to INLINED_NUMBER1_EXCEPTION_.
             */
            @CompilerDirectives.CompilationFinal @InlineSupport.UnsafeAccessedField private int state_0_;
            @Child @InlineSupport.UnsafeAccessedField private FloatData float_cache;
            @Child @InlineSupport.UnsafeAccessedField private Number0Data number0_cache;
            @Child @InlineSupport.UnsafeAccessedField private Boolean0Data boolean0_cache;

            private ToFloatNodeGen() {
            }

            private boolean fallbackGuard_(int state_0, NFIType nfiType, Object value) {
                // A number or boolean is refused here only while the matching uncached
                // specialization is still inactive. When it is active, execute has already tried
                // it earlier and returned, so the check is skipped.
                if (((state_0 & 0b100000)) == 0 && ((InteropLibrary) INTEROP_LIBRARY_.getUncached()).isNumber(value)) {
                } else if (((state_0 & 0b100000000)) == 0 && ((InteropLibrary) INTEROP_LIBRARY_.getUncached()).isBoolean(value)) {
                } else {
                    return true;
                }
                return false;
            }

            @Override
            @ExplodeLoop
            Object execute(NFIType nfiType, Object value) throws UnsupportedTypeException {
                int state_0 = state_0_;
                // bit 0 marks the AOT-prepared state
                if (CompilerDirectives.inInterpreter() && (state_0 & 0b1) != 0) {
                    return executeAndSpecialize(nfiType, value);
                }
                // These are the active specialization bits. Bit 0 (AOT) and bit 3 (exclusion) do
                // not count.
                if ((state_0 & 0b1111110110) != 0) {
                    if ((state_0 & 0b10) != 0 && value instanceof Float) {
                        float floatValue = (float) value;
                        return doPrimitive(nfiType, floatValue);
                    }
                    if ((state_0 & 0b1000000) != 0 && value instanceof Double) {
                        double doubleValue = (double) value;
                        return doPrimitive(nfiType, doubleValue);
                    }
                    // These are the specializations other than the two primitive ones.
                    if ((state_0 & 0b1110110100) != 0) {
                        if ((state_0 & 0b100) != 0) {
                            for (FloatData s2_ = float_cache; s2_ != null; s2_ = s2_.next_) {
                                if ((s2_.interop_.accepts(value)) && (s2_.interop_.fitsInFloat(value))) {
                                    try {
                                        return doFloat(nfiType, value, s2_.interop_);
                                    } catch (UnsupportedMessageException ex) {
                                        // doFloat threw, so it is removed and marked excluded with
                                        // bit 3. executeAndSpecialize then never installs it
                                        // again. The state is reloaded first because the local
                                        // copy may be stale after deoptimization.
                                        CompilerDirectives.transferToInterpreterAndInvalidate();
                                        state_0 = state_0_;
                                        state_0 = state_0 & 0xfffffffb;
                                        state_0 = state_0 | 0b1000;
                                        state_0_ = state_0;
                                        float_cache = null;
                                        return executeAndSpecialize(nfiType, value);
                                    }
                                }
                            }
                        }
                        if ((state_0 & 0b10000) != 0) {
                            for (Number0Data s3_ = number0_cache; s3_ != null; s3_ = s3_.next_) {
                                if ((s3_.interop_.accepts(value)) && (s3_.interop_.isNumber(value))) {
                                    {
                                        Node node__ = (s3_);
                                        return SimpleTypeCachedState.ToFloat.doNumber(nfiType, value, s3_.interop_, node__, INLINED_NUMBER0_EXCEPTION_);
                                    }
                                }
                            }
                        }
                        if ((state_0 & 0b100000) != 0) {
                            {
                                // The uncached library reports this node as the current location.
                                // The previous node is restored in finally, even if the call
                                // throws.
                                EncapsulatingNodeReference encapsulating_ = EncapsulatingNodeReference.getCurrent();
                                Node prev_ = encapsulating_.set(this);
                                try {
                                    InteropLibrary interop__ = (InteropLibrary) INTEROP_LIBRARY_.getUncached();
                                    if (interop__.isNumber(value)) {
                                        return number1Boundary(state_0, nfiType, value);
                                    }
                                } finally {
                                    encapsulating_.set(prev_);
                                }
                            }
                        }
                        if ((state_0 & 0b10000000) != 0) {
                            for (Boolean0Data s5_ = boolean0_cache; s5_ != null; s5_ = s5_.next_) {
                                if ((s5_.interop_.accepts(value)) && (s5_.interop_.isBoolean(value))) {
                                    return doBoolean(nfiType, value, s5_.interop_);
                                }
                            }
                        }
                        if ((state_0 & 0b100000000) != 0) {
                            {
                                EncapsulatingNodeReference encapsulating_ = EncapsulatingNodeReference.getCurrent();
                                Node prev_ = encapsulating_.set(this);
                                try {
                                    InteropLibrary interop__ = (InteropLibrary) INTEROP_LIBRARY_.getUncached();
                                    if (interop__.isBoolean(value)) {
                                        return boolean1Boundary(state_0, nfiType, value);
                                    }
                                } finally {
                                    encapsulating_.set(prev_);
                                }
                            }
                        }
                        // doFail runs only for values that fallbackGuard_ does not leave to
                        // another specialization.
                        if ((state_0 & 0b1000000000) != 0 && fallbackGuard_(state_0, nfiType, value)) {
                            return doFail(nfiType, value);
                        }
                    }
                }
                // No active specialization matched, so the compiled code is invalidated before the
                // state changes.
                CompilerDirectives.transferToInterpreterAndInvalidate();
                return executeAndSpecialize(nfiType, value);
            }

            /**
             * Calls to the uncached library are kept out of compiled code. This node is passed so
             * that the profile writes bit 10 of this node's state.
             */
            @CompilerDirectives.TruffleBoundary
            private Object number1Boundary(int state_0, NFIType nfiType, Object value) throws UnsupportedTypeException {
                InteropLibrary interop__ = (InteropLibrary) INTEROP_LIBRARY_.getUncached();
                Node node__ = (this);
                return SimpleTypeCachedState.ToFloat.doNumber(nfiType, value, interop__, node__, INLINED_NUMBER1_EXCEPTION_);
            }

            @CompilerDirectives.TruffleBoundary
            private Object boolean1Boundary(int state_0, NFIType nfiType, Object value) throws UnsupportedTypeException {
                InteropLibrary interop__1 = (InteropLibrary) INTEROP_LIBRARY_.getUncached();
                return doBoolean(nfiType, value, interop__1);
            }

            private Object executeAndSpecialize(NFIType nfiType, Object value) throws UnsupportedTypeException {
                int state_0 = state_0_;
                // resetAOT_ sets the whole state to zero. AOT preparation sets only bits 1, 6 and
                // 9, so no cache lists are lost.
                if ((state_0 & 0b1) != 0) {
                    resetAOT_();
                    state_0 = state_0_;
                }
                // The primitive fast paths are added only while doFloat and both doNumber forms
                // are inactive, because those replace them.
                if ((state_0 & 0b110100) == 0 && value instanceof Float) {
                    float floatValue = (float) value;
                    state_0 = state_0 | 0b10;
                    state_0_ = state_0;
                    return doPrimitive(nfiType, floatValue);
                }
                if ((state_0 & 0b110100) == 0 && value instanceof Double) {
                    double doubleValue = (double) value;
                    state_0 = state_0 | 0b1000000;
                    state_0_ = state_0;
                    return doPrimitive(nfiType, doubleValue);
                }
                // doFloat is skipped once it has been excluded, or once a doNumber form has
                // replaced it.
                if ((state_0 & 0b110000) == 0 && (state_0 & 0b1000) == 0) {
                    while (true) {
                        int count2_ = 0;
                        FloatData s2_ = FLOAT_CACHE_UPDATER.getVolatile(this);
                        FloatData s2_original = (s2_);
                        while (s2_ != null) {
                            if ((s2_.interop_.accepts(value)) && (s2_.interop_.fitsInFloat(value))) {
                                break;
                            }
                            s2_ = s2_.next_;
                            count2_++;
                        }
                        if (s2_ == null) {
                            // A library is created for this value and adopted by this node. It is
                            // kept only if the value fits in a float and the cache has room.
                            InteropLibrary interop__2 = (InteropLibrary) this.insert((INTEROP_LIBRARY_).create(value));
                            // Each cache holds at most 3 entries. A value that fails the guard, or
                            // arrives when the cache is full, falls through to the next
                            // specialization.
                            if ((interop__2.fitsInFloat(value)) && count2_ < (3)) {
                                // New entries are put at the head, with the old list as their
                                // tail.
                                s2_ = this.insert(new FloatData(s2_original));
                                // A null library is not accepted as a cache value.
                                Objects.requireNonNull((s2_.insert(interop__2)), "Specialization 'doFloat(NFIType, Object, InteropLibrary)' cache 'interop' returned a 'null' default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
                                s2_.interop_ = interop__2;
                                // The new entry is published only if the list head is still the
                                // one that was read. If another thread changed the list, the
                                // lookup is retried against the fresh head.
                                if (!FLOAT_CACHE_UPDATER.compareAndSet(this, s2_original, s2_)) {
                                    continue;
                                }
                                // Cached doFloat replaces both primitive specializations, bits 1
                                // and 6.
                                state_0 = state_0 & 0xffffffbd;
                                state_0 = state_0 | 0b100;
                                state_0_ = state_0;
                            }
                        }
                        // s2_ is null here when no entry matched and none was added. In that case
                        // the other specializations are tried.
                        if (s2_ != null) {
                            try {
                                return doFloat(nfiType, value, s2_.interop_);
                            } catch (UnsupportedMessageException ex) {
                                CompilerDirectives.transferToInterpreterAndInvalidate();
                                state_0 = state_0_;
                                state_0 = state_0 & 0xfffffffb;
                                state_0 = state_0 | 0b1000;
                                state_0_ = state_0;
                                float_cache = null;
                                return executeAndSpecialize(nfiType, value);
                            }
                        }
                        break;
                    }
                }
                // For cached doNumber the profile node is the matching entry, so the inlined
                // profile reads that entry's own state field.
                Node node__ = null;
                if ((state_0 & 0b100000) == 0) {
                    while (true) {
                        int count3_ = 0;
                        Number0Data s3_ = NUMBER0_CACHE_UPDATER.getVolatile(this);
                        Number0Data s3_original = (s3_);
                        while (s3_ != null) {
                            if ((s3_.interop_.accepts(value)) && (s3_.interop_.isNumber(value))) {
                                node__ = (s3_);
                                break;
                            }
                            s3_ = s3_.next_;
                            count3_++;
                        }
                        if (s3_ == null) {
                            InteropLibrary interop__ = (InteropLibrary) this.insert((INTEROP_LIBRARY_).create(value));
                            if ((interop__.isNumber(value)) && count3_ < (3)) {
                                s3_ = this.insert(new Number0Data(s3_original));
                                Objects.requireNonNull((s3_.insert(interop__)), "Specialization 'doNumber(NFIType, Object, InteropLibrary, Node, InlinedBranchProfile)' cache 'interop' returned a 'null' default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
                                s3_.interop_ = interop__;
                                node__ = (s3_);
                                if (!NUMBER0_CACHE_UPDATER.compareAndSet(this, s3_original, s3_)) {
                                    continue;
                                }
                                // Cached doNumber replaces doFloat and both primitive
                                // specializations, so the float cache is dropped together with
                                // bits 1, 2 and 6.
                                float_cache = null;
                                state_0 = state_0 & 0xffffffb9;
                                state_0 = state_0 | 0b10000;
                                state_0_ = state_0;
                            }
                        }
                        if (s3_ != null) {
                            return SimpleTypeCachedState.ToFloat.doNumber(nfiType, value, s3_.interop_, node__, INLINED_NUMBER0_EXCEPTION_);
                        }
                        break;
                    }
                }
                Node node__1 = null;
                InteropLibrary interop__ = null;
                {
                    EncapsulatingNodeReference encapsulating_ = EncapsulatingNodeReference.getCurrent();
                    Node prev_ = encapsulating_.set(this);
                    try {
                        interop__ = (InteropLibrary) INTEROP_LIBRARY_.getUncached();
                        // This is reached when the number cache is full or already replaced. The
                        // uncached doNumber then replaces bits 1, 2, 4 and 6, and both earlier
                        // caches are dropped.
                        if (interop__.isNumber(value)) {
                            node__1 = (this);
                            float_cache = null;
                            number0_cache = null;
                            state_0 = state_0 & 0xffffffa9;
                            state_0 = state_0 | 0b100000;
                            state_0_ = state_0;
                            return SimpleTypeCachedState.ToFloat.doNumber(nfiType, value, interop__, node__1, INLINED_NUMBER1_EXCEPTION_);
                        }
                    } finally {
                        encapsulating_.set(prev_);
                    }
                }
                if ((state_0 & 0b100000000) == 0) {
                    while (true) {
                        int count5_ = 0;
                        Boolean0Data s5_ = BOOLEAN0_CACHE_UPDATER.getVolatile(this);
                        Boolean0Data s5_original = (s5_);
                        while (s5_ != null) {
                            if ((s5_.interop_.accepts(value)) && (s5_.interop_.isBoolean(value))) {
                                break;
                            }
                            s5_ = s5_.next_;
                            count5_++;
                        }
                        if (s5_ == null) {
                            InteropLibrary interop__1 = (InteropLibrary) this.insert((INTEROP_LIBRARY_).create(value));
                            if ((interop__1.isBoolean(value)) && count5_ < (3)) {
                                s5_ = this.insert(new Boolean0Data(s5_original));
                                Objects.requireNonNull((s5_.insert(interop__1)), "Specialization 'doBoolean(NFIType, Object, InteropLibrary)' cache 'interop' returned a 'null' default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
                                s5_.interop_ = interop__1;
                                if (!BOOLEAN0_CACHE_UPDATER.compareAndSet(this, s5_original, s5_)) {
                                    continue;
                                }
                                state_0 = state_0 | 0b10000000;
                                state_0_ = state_0;
                            }
                        }
                        if (s5_ != null) {
                            return doBoolean(nfiType, value, s5_.interop_);
                        }
                        break;
                    }
                }
                InteropLibrary interop__1 = null;
                {
                    EncapsulatingNodeReference encapsulating_ = EncapsulatingNodeReference.getCurrent();
                    Node prev_ = encapsulating_.set(this);
                    try {
                        interop__1 = (InteropLibrary) INTEROP_LIBRARY_.getUncached();
                        if (interop__1.isBoolean(value)) {
                            boolean0_cache = null;
                            // The uncached doBoolean replaces the cached one, so bit 7 and its
                            // list are cleared.
                            state_0 = state_0 & 0xffffff7f;
                            state_0 = state_0 | 0b100000000;
                            state_0_ = state_0;
                            return doBoolean(nfiType, value, interop__1);
                        }
                    } finally {
                        encapsulating_.set(prev_);
                    }
                }
                // The value is neither a number nor a boolean, so only doFail is left.
                state_0 = state_0 | 0b1000000000;
                state_0_ = state_0;
                return doFail(nfiType, value);
            }

            public NodeCost getCost() {
                int state_0 = this.state_0_;
                if ((state_0 & 0b1111110110) == 0) {
                    return NodeCost.UNINITIALIZED;
                } else {
                    // x & (x - 1) clears the lowest set bit, so the result is zero only when
                    // exactly one specialization is active. For example, 0b10 & 0b01 = 0 counts as
                    // one. 0b110 & 0b101 = 0b100 counts as more than one.
                    if ((state_0 & 0b1111110110 & ((state_0 & 0b1111110110) - 1)) == 0) {
                        FloatData s2_ = this.float_cache;
                        Number0Data s3_ = this.number0_cache;
                        Boolean0Data s5_ = this.boolean0_cache;
                        // One active specialization still counts as polymorphic if its cache chain
                        // holds more than one entry.
                        if (((s2_ == null || s2_.next_ == null)) && ((s3_ == null || s3_.next_ == null)) && ((s5_ == null || s5_.next_ == null))) {
                            return NodeCost.MONOMORPHIC;
                        }
                    }
                    return NodeCost.POLYMORPHIC;
                }
            }

            @Override
            public void prepareForAOT(TruffleLanguage<?> language, RootNode root) {
                // The AST lock must be held while AOT state is written, except on nodes that
                // cannot be adopted.
                assert !isAdoptable() || ((ReentrantLock) getLock()).isHeldByCurrentThread() : "During prepare AST lock must be held.";
                // Preparation runs only once. A second call keeps the existing state.
                if ((state_0_ & 0b1) != 0) {
                    return;
                }
                // AOT prepares only the primitive float and double paths and the fallback. These
                // need no cached library.
                state_0_ |= 0b10;
                state_0_ |= 0b1000000;
                state_0_ |= 0b1000000000;
                int state_0 = state_0_;
                state_0 |= 0b1;
                /* is-active AOT */
                state_0_ = state_0;
            }

            /**
             * This clears all specialization bits, not only bit 0. It does nothing unless the node
             * is in the AOT-prepared state.
             */
            private void resetAOT_() {
                int state_0 = this.state_0_;
                if ((state_0 & 0b1) == 0) {
                    return;
                }
                this.state_0_ = 0;
            }

            /**
             * Each entry is one element of a singly linked list of cached libraries for doFloat.
             * The entry and its library are both children, so they are adopted into the tree.
             */
            @GeneratedBy(SimpleTypeCachedState.ToFloat.class)
            @DenyReplace
            private static final class FloatData extends Node implements DSLSupport.SpecializationDataNode {

                @Child FloatData next_;
                @Child InteropLibrary interop_;

                FloatData(FloatData next_) {
                    this.next_ = next_;
                }

                public NodeCost getCost() {
                    return NodeCost.NONE;
                }

            }

            @GeneratedBy(SimpleTypeCachedState.ToFloat.class)
            @DenyReplace
            private static final class Number0Data extends Node implements DSLSupport.SpecializationDataNode {

                @Child Number0Data next_;
                @CompilerDirectives.CompilationFinal @InlineSupport.UnsafeAccessedField private int number0_state_0_;
                @Child InteropLibrary interop_;

                Number0Data(Number0Data next_) {
                    this.next_ = next_;
                }

                public NodeCost getCost() {
                    return NodeCost.NONE;
                }

                private static MethodHandles.Lookup lookup_() {
                    return MethodHandles.lookup();
                }

            }

            @GeneratedBy(SimpleTypeCachedState.ToFloat.class)
            @DenyReplace
            private static final class Boolean0Data extends Node implements DSLSupport.SpecializationDataNode {

                @Child Boolean0Data next_;
                @Child InteropLibrary interop_;

                Boolean0Data(Boolean0Data next_) {
                    this.next_ = next_;
                }

                public NodeCost getCost() {
                    return NodeCost.NONE;
                }

            }

            @GeneratedBy(SimpleTypeCachedState.ToFloat.class)
            @DenyReplace
            private static final class Uncached extends SimpleTypeCachedState.ToFloat {

                @Override
                @CompilerDirectives.TruffleBoundary
                Object execute(NFIType nfiType, Object value) throws UnsupportedTypeException {
                    // The uncached library is picked according to the value itself.
                    if (((InteropLibrary) INTEROP_LIBRARY_.getUncached(value)).isNumber(value)) {
                        return SimpleTypeCachedState.ToFloat.doNumber(nfiType, value, (InteropLibrary) INTEROP_LIBRARY_.getUncached(value), this, InlinedBranchProfile.getUncached());
                    } else if (((InteropLibrary) INTEROP_LIBRARY_.getUncached(value)).isBoolean(value)) {
                        return doBoolean(nfiType, value, (InteropLibrary) INTEROP_LIBRARY_.getUncached(value));
                    } else {
                        return doFail(nfiType, value);
                    }
                }

                public NodeCost getCost() {
                    return NodeCost.MEGAMORPHIC;
                }

                @Override
                public boolean isAdoptable() {
                    return false;
                }

            }
        }
    }
}
