package com.oracle.truffle.nfi;

import com.oracle.truffle.api.CompilerDirectives;
import com.oracle.truffle.api.TruffleLanguage;
import com.oracle.truffle.api.dsl.DSLSupport;
import com.oracle.truffle.api.dsl.GenerateAOT;
import com.oracle.truffle.api.dsl.GeneratedBy;
import com.oracle.truffle.api.dsl.InlineSupport;
import com.oracle.truffle.api.dsl.NeverDefault;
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
import java.util.List;
import java.util.Objects;
import java.util.concurrent.locks.ReentrantLock;

@GeneratedBy(SimpleTypeCachedState.class)
final class SimpleTypeCachedStateFactory {

    private static final LibraryFactory<InteropLibrary> INTEROP_LIBRARY_ = LibraryFactory.resolve(InteropLibrary.class);

    @GeneratedBy(value = SimpleTypeCachedState.ToInt64.class)
    static final class ToInt64Factory implements NodeFactory<SimpleTypeCachedState.ToInt64> {

        private static final ToInt64Factory TO_INT64_FACTORY_INSTANCE = new ToInt64Factory();

        private ToInt64Factory() {
        }

        @Override
        public Class<SimpleTypeCachedState.ToInt64> getNodeClass() {
            return SimpleTypeCachedState.ToInt64.class;
        }

        @Override
        public List<Class<? extends Node>> getExecutionSignature() {
            return List.of(Node.class, Node.class);
        }

        @Override
        public List<List<Class<?>>> getNodeSignatures() {
            return List.of(List.of());
        }

        @Override
        public SimpleTypeCachedState.ToInt64 createNode(java.lang.Object... arguments) {
            // Only the empty argument list is accepted, matching the single empty entry in
            // getNodeSignatures.
            if (arguments.length == 0) {
                return create();
            }
            throw new IllegalArgumentException("Invalid create signature.");
        }

        @Override
        public SimpleTypeCachedState.ToInt64 getUncachedInstance() {
            return ToInt64NodeGen.UNCACHED;
        }

        static NodeFactory<SimpleTypeCachedState.ToInt64> getInstance() {
            return TO_INT64_FACTORY_INSTANCE;
        }

        @NeverDefault
        public static SimpleTypeCachedState.ToInt64 create() {
            return new ToInt64NodeGen();
        }

        @NeverDefault
        public static SimpleTypeCachedState.ToInt64 getUncached() {
            return ToInt64NodeGen.UNCACHED;
        }

        @GeneratedBy(value = SimpleTypeCachedState.ToInt64.class)
        static final class ToInt64NodeGen extends SimpleTypeCachedState.ToInt64 implements GenerateAOT.Provider {

            private static final InlineSupport.StateField NUMBER0__TO_INT64_NUMBER0_STATE_0_UPDATER = InlineSupport.StateField.create(Number0Data.lookup_(), "number0_state_0_");
            private static final InlineSupport.StateField STATE_0_ToInt64_UPDATER = InlineSupport.StateField.create(MethodHandles.lookup(), "state_0_");
            static final InlineSupport.ReferenceField<LongData> LONG_CACHE_UPDATER = InlineSupport.ReferenceField.create(MethodHandles.lookup(), "long_cache", LongData.class);
            static final InlineSupport.ReferenceField<Number0Data> NUMBER0_CACHE_UPDATER = InlineSupport.ReferenceField.create(MethodHandles.lookup(), "number0_cache", Number0Data.class);
            static final InlineSupport.ReferenceField<Boolean0Data> BOOLEAN0_CACHE_UPDATER = InlineSupport.ReferenceField.create(MethodHandles.lookup(), "boolean0_cache", Boolean0Data.class);
            /**
             * This profile keeps its bit in bit 0 of each Number0Data's own number0_state_0_. Each
             * cached entry therefore profiles on its own, and the node passed with it must be that
             * Number0Data entry, never this node.
             */
            private static final InlinedBranchProfile INLINED_NUMBER0_EXCEPTION_ = InlinedBranchProfile.inline(
                            InlineSupport.InlineTarget.create(InlinedBranchProfile.class, NUMBER0__TO_INT64_NUMBER0_STATE_0_UPDATER.subUpdater(0, 1)));
            /**
             * This profile keeps its bit in bit 9 of this node's state_0_, above the
             * specialization bits 0 to 8, so the node passed with it must be this.
             */
            private static final InlinedBranchProfile INLINED_NUMBER1_EXCEPTION_ = InlinedBranchProfile.inline(
                            InlineSupport.InlineTarget.create(InlinedBranchProfile.class, STATE_0_ToInt64_UPDATER.subUpdater(9, 1)));
            private static final Uncached UNCACHED = new Uncached();

            /**
             * Compilation-final. Compiled code treats it as constant, so every write is preceded
             * by transferToInterpreterAndInvalidate or happens during specialization.
             */
            @CompilerDirectives.CompilationFinal @InlineSupport.UnsafeAccessedField private int state_0_;
            @Child @InlineSupport.UnsafeAccessedField private LongData long_cache;
            @Child @InlineSupport.UnsafeAccessedField private Number0Data number0_cache;
            @Child @InlineSupport.UnsafeAccessedField private Boolean0Data boolean0_cache;

            private ToInt64NodeGen() {
            }

            @Override
            @ExplodeLoop
            Object execute(NFIType arg0Value, Object arg1Value) throws UnsupportedTypeException {
                int state_0 = state_0_;
                // An AOT-prepared node leaves the interpreter through executeAndSpecialize, which
                // zeroes the preset state before real specialization begins. Compiled code keeps
                // using the preset long(long) and Fail bits.
                if (CompilerDirectives.inInterpreter() && (state_0 & 0b1) != 0 /* is-state_0 AOT_PREPARED */) {
                    return executeAndSpecialize(arg0Value, arg1Value);
                }
                // 0b111110110 covers every specialization bit except AOT_PREPARED (bit 0) and
                // LongData_fallback (bit 3). If none is set, the node is still uninitialized.
                if ((state_0 & 0b111110110) != 0 /* is-state_0 long(long), LongData(Object, InteropLibrary), Number0Data(Object, InteropLibrary, Node, InlinedBranchProfile), Number1(Object, InteropLibrary, Node, InlinedBranchProfile), Boolean0Data(Object, InteropLibrary), Boolean1(Object, InteropLibrary), Fail(Object) */) {
                    if ((state_0 & 0b10) != 0 /* is-state_0 long(long) */ && arg1Value instanceof Long) {
                        long arg1Value_ = (long) arg1Value;
                        return doPrimitive(arg0Value, arg1Value_);
                    } else if ((state_0 & 0b111110100) != 0 /* is-state_0 LongData(Object, InteropLibrary), Number0Data(Object, InteropLibrary, Node, InlinedBranchProfile), Number1(Object, InteropLibrary, Node, InlinedBranchProfile), Boolean0Data(Object, InteropLibrary), Boolean1(Object, InteropLibrary), Fail(Object) */) {
                        if ((state_0 & 0b100) != 0 /* is-state_0 LongData(Object, InteropLibrary) */) {
                            // Each entry holds a library bound to one kind of receiver. accepts
                            // must be checked before fitsInLong, and entries are tried newest
                            // first.
                            for (LongData s1_ = long_cache; s1_ != null; s1_ = s1_.next_) {
                                if ((s1_.interop_.accepts(arg1Value)) && (s1_.interop_.fitsInLong(arg1Value))) {
                                    try {
                                        return doLong(arg0Value, arg1Value, s1_.interop_);
                                    } catch (UnsupportedMessageException ex) {
                                        {
                                            // doLong failed even though fitsInLong accepted the
                                            // value. LongData is dropped for good and bit 3 is
                                            // set, so executeAndSpecialize never builds it again
                                            // (see the check at line 224).
                                            CompilerDirectives.transferToInterpreterAndInvalidate();
                                            state_0 = state_0_;
                                            state_0 = state_0 & 0xfffffffb;
                                            state_0 = state_0 | 0b1000 /* add-state_0 LongData_fallback(Object, InteropLibrary) */;
                                            state_0_ = state_0;
                                            long_cache = null;
                                            return executeAndSpecialize(arg0Value, arg1Value);
                                        }
                                    }
                                }
                            }
                        }
                        if ((state_0 & 0b10000) != 0 /* is-state_0 Number0Data(Object, InteropLibrary, Node, InlinedBranchProfile) */) {
                            for (Number0Data s2_ = number0_cache; s2_ != null; s2_ = s2_.next_) {
                                if ((s2_.interop_.accepts(arg1Value)) && (s2_.interop_.isNumber(arg1Value))) {
                                    Node node__ = (s2_);
                                    return SimpleTypeCachedState.ToInt64.doNumber(arg0Value, arg1Value, s2_.interop_, node__, INLINED_NUMBER0_EXCEPTION_);
                                }
                            }
                        }
                        if ((state_0 & 0b100000) != 0 /* is-state_0 Number1(Object, InteropLibrary, Node, InlinedBranchProfile) */) {
                            // Same encapsulating-node handling as in executeAndSpecialize. The
                            // uncached call sits behind a TruffleBoundary method so it stays out
                            // of compiled code.
                            EncapsulatingNodeReference encapsulating_ = EncapsulatingNodeReference.getCurrent();
                            Node prev_ = encapsulating_.set(this);
                            try {
                                InteropLibrary interop__ = ((SimpleTypeCachedStateFactory.INTEROP_LIBRARY_.getUncached()));
                                if ((interop__.isNumber(arg1Value))) {
                                    return number1Boundary(state_0, arg0Value, arg1Value);
                                }
                            } finally {
                                encapsulating_.set(prev_);
                            }
                        }
                        if ((state_0 & 0b1000000) != 0 /* is-state_0 Boolean0Data(Object, InteropLibrary) */) {
                            for (Boolean0Data s4_ = boolean0_cache; s4_ != null; s4_ = s4_.next_) {
                                if ((s4_.interop_.accepts(arg1Value)) && (s4_.interop_.isBoolean(arg1Value))) {
                                    return doBoolean(arg0Value, arg1Value, s4_.interop_);
                                }
                            }
                        }
                        if ((state_0 & 0b10000000) != 0 /* is-state_0 Boolean1(Object, InteropLibrary) */) {
                            EncapsulatingNodeReference encapsulating_ = EncapsulatingNodeReference.getCurrent();
                            Node prev_ = encapsulating_.set(this);
                            try {
                                InteropLibrary interop__ = ((SimpleTypeCachedStateFactory.INTEROP_LIBRARY_.getUncached()));
                                if ((interop__.isBoolean(arg1Value))) {
                                    return boolean1Boundary(state_0, arg0Value, arg1Value);
                                }
                            } finally {
                                encapsulating_.set(prev_);
                            }
                        }
                        // Fail applies only when fallbackGuard_ confirms that no inactive number
                        // or boolean specialization could take the value. Otherwise control falls
                        // through to respecialize.
                        if ((state_0 & 0b100000000) != 0 /* is-state_0 Fail(Object) */ && fallbackGuard_(state_0, arg0Value, arg1Value)) {
                            return doFail(arg0Value, arg1Value);
                        }
                    }
                }
                // No active specialization matched. Since state_0_ is compilation-final, compiled
                // code must deoptimize before the state changes.
                CompilerDirectives.transferToInterpreterAndInvalidate();
                return executeAndSpecialize(arg0Value, arg1Value);
            }

            @CompilerDirectives.TruffleBoundary
            private Object number1Boundary(int state_0, NFIType arg0Value, Object arg1Value) throws UnsupportedTypeException {
                InteropLibrary interop__ = ((SimpleTypeCachedStateFactory.INTEROP_LIBRARY_.getUncached()));
                Node node__ = (this);
                return SimpleTypeCachedState.ToInt64.doNumber(arg0Value, arg1Value, interop__, node__, INLINED_NUMBER1_EXCEPTION_);
            }

            @CompilerDirectives.TruffleBoundary
            private Object boolean1Boundary(int state_0, NFIType arg0Value, Object arg1Value) throws UnsupportedTypeException {
                InteropLibrary interop__1 = ((SimpleTypeCachedStateFactory.INTEROP_LIBRARY_.getUncached()));
                return doBoolean(arg0Value, arg1Value, interop__1);
            }

            @SuppressWarnings("static-method")
            private boolean fallbackGuard_(int state_0, NFIType arg0Value, Object arg1Value) {
                if (!((state_0 & 0b100000) != 0 /* is-state_0 Number1(Object, InteropLibrary, Node, InlinedBranchProfile) */)) {
                    if ((SimpleTypeCachedStateFactory.INTEROP_LIBRARY_.getUncached().isNumber(arg1Value))) {
                        return false;
                    }
                }
                if (!((state_0 & 0b10000000) != 0 /* is-state_0 Boolean1(Object, InteropLibrary) */)) {
                    if ((SimpleTypeCachedStateFactory.INTEROP_LIBRARY_.getUncached().isBoolean(arg1Value))) {
                        return false;
                    }
                }
                return true;
            }

            private Object executeAndSpecialize(NFIType arg0Value, Object arg1Value) throws UnsupportedTypeException {
                int state_0 = state_0_;
                // resetAOT_ zeroes the whole state, including the preset long and Fail bits, so
                // the local copy must be read again.
                if ((state_0 & 0b1) != 0 /* is-state_0 AOT_PREPARED */) {
                    resetAOT_();
                    state_0 = state_0_;
                }
                // A boxed Long takes the primitive path only while none of LongData, Number0Data
                // or Number1 is active. Those replace long(long) once added, as the masks at 244,
                // 291 and 313 clear bit 1.
                if ((state_0 & 0b110100) == 0 /* is-not-state_0 LongData(Object, InteropLibrary), Number0Data(Object, InteropLibrary, Node, InlinedBranchProfile), Number1(Object, InteropLibrary, Node, InlinedBranchProfile) */ && arg1Value instanceof Long) {
                    long arg1Value_ = (long) arg1Value;
                    state_0 = state_0 | 0b10 /* add-state_0 long(long) */;
                    state_0_ = state_0;
                    return doPrimitive(arg0Value, arg1Value_);
                } else if ((state_0 & 0b110000) == 0 /* is-not-state_0 Number0Data(Object, InteropLibrary, Node, InlinedBranchProfile), Number1(Object, InteropLibrary, Node, InlinedBranchProfile) */ && (state_0 & 0b1000) == 0 /* is-not-state_0 LongData_fallback(Object, InteropLibrary) */) {
                    // Lock-free insert. Read the head, search it, prepend a new entry and publish
                    // it with compareAndSet. If another thread changed the head meanwhile, the
                    // whole search restarts.
                    while (true) {
                        int count1_ = 0;
                        LongData s1_ = LONG_CACHE_UPDATER.getVolatile(this);
                        LongData s1_original = s1_;
                        while (s1_ != null) {
                            if ((s1_.interop_.accepts(arg1Value)) && (s1_.interop_.fitsInLong(arg1Value))) {
                                break;
                            }
                            count1_++;
                            s1_ = s1_.next_;
                        }
                        if (s1_ == null) {
                            // The library is adopted before it is known to be needed. If the value
                            // does not fit in a long, it is simply not stored.
                            InteropLibrary interop__2 = insert(INTEROP_LIBRARY_.create(arg1Value));
                            // At most 3 entries per chain. With 3 entries present, count1_ is 3,
                            // nothing is added and the value moves on to the number
                            // specializations.
                            if ((interop__2.fitsInLong(arg1Value)) && (count1_ < (3))) {
                                // The new entry's next_ is the head read at line 227, so a failed
                                // compareAndSet cannot lose entries another thread added.
                                s1_ = this.insert(new LongData(s1_original));
                                s1_.interop_ = s1_.insert((Objects.requireNonNull(interop__2, "Specialization 'doLong(NFIType, Object, InteropLibrary)' cache 'interop' returned a 'null' default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.")));
                                if (!LONG_CACHE_UPDATER.compareAndSet(this, s1_original, s1_)) {
                                    continue;
                                }
                                // The state bit is written only after the entry is published, so a
                                // reader that sees bit 2 also finds a non-empty chain. 0xfffffffd
                                // clears long(long), bit 1.
                                state_0 = state_0 & 0xfffffffd;
                                state_0 = state_0 | 0b100 /* add-state_0 LongData(Object, InteropLibrary) */;
                                state_0_ = state_0;
                            }
                        }
                        if (s1_ != null) {
                            try {
                                return doLong(arg0Value, arg1Value, s1_.interop_);
                            } catch (UnsupportedMessageException ex) {
                                {
                                    CompilerDirectives.transferToInterpreterAndInvalidate();
                                    state_0 = state_0_;
                                    state_0 = state_0 & 0xfffffffb;
                                    state_0 = state_0 | 0b1000 /* add-state_0 LongData_fallback(Object, InteropLibrary) */;
                                    state_0_ = state_0;
                                    long_cache = null;
                                    return executeAndSpecialize(arg0Value, arg1Value);
                                }
                            }
                        }
                        break;
                    }
                }
                Node node__ = null;
                if ((state_0 & 0b100000) == 0 /* is-not-state_0 Number1(Object, InteropLibrary, Node, InlinedBranchProfile) */) {
                    while (true) {
                        int count2_ = 0;
                        Number0Data s2_ = NUMBER0_CACHE_UPDATER.getVolatile(this);
                        Number0Data s2_original = s2_;
                        while (s2_ != null) {
                            if ((s2_.interop_.accepts(arg1Value)) && (s2_.interop_.isNumber(arg1Value))) {
                                node__ = (s2_);
                                break;
                            }
                            count2_++;
                            s2_ = s2_.next_;
                        }
                        if (s2_ == null) {
                            InteropLibrary interop__ = insert(INTEROP_LIBRARY_.create(arg1Value));
                            if ((interop__.isNumber(arg1Value)) && (count2_ < (3))) {
                                s2_ = this.insert(new Number0Data(s2_original));
                                s2_.interop_ = s2_.insert(Objects.requireNonNull(interop__, "Specialization 'doNumber(NFIType, Object, InteropLibrary, Node, InlinedBranchProfile)' cache 'interop' returned a 'null' default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'."));
                                node__ = (s2_);
                                if (!NUMBER0_CACHE_UPDATER.compareAndSet(this, s2_original, s2_)) {
                                    continue;
                                }
                                // Number0Data replaces LongData. The chain is dropped, and
                                // 0xfffffff9 clears bits 1 and 2.
                                long_cache = null;
                                state_0 = state_0 & 0xfffffff9;
                                state_0 = state_0 | 0b10000 /* add-state_0 Number0Data(Object, InteropLibrary, Node, InlinedBranchProfile) */;
                                state_0_ = state_0;
                            }
                        }
                        if (s2_ != null) {
                            // node__ is the matched or newly built Number0Data, which carries the
                            // profile state for INLINED_NUMBER0_EXCEPTION_.
                            return SimpleTypeCachedState.ToInt64.doNumber(arg0Value, arg1Value, s2_.interop_, node__, INLINED_NUMBER0_EXCEPTION_);
                        }
                        break;
                    }
                }
                Node node__1 = null;
                InteropLibrary interop__ = null;
                // The uncached library is used with this node set as the encapsulating node. The
                // previous node is restored in finally even when doNumber throws.
                EncapsulatingNodeReference encapsulating_ = EncapsulatingNodeReference.getCurrent();
                Node prev_ = encapsulating_.set(this);
                try {
                    {
                        interop__ = (InteropLibrary) INTEROP_LIBRARY_.getUncached();
                        // Reached only when the number chain is full or no entry was added.
                        // Number1 replaces every long and Number0 form: 0xffffffe9 clears bits 1,
                        // 2 and 4, and both chains are dropped.
                        if ((interop__.isNumber(arg1Value))) {
                            node__1 = (this);
                            long_cache = null;
                            number0_cache = null;
                            state_0 = state_0 & 0xffffffe9;
                            state_0 = state_0 | 0b100000 /* add-state_0 Number1(Object, InteropLibrary, Node, InlinedBranchProfile) */;
                            state_0_ = state_0;
                            return SimpleTypeCachedState.ToInt64.doNumber(arg0Value, arg1Value, interop__, node__1, INLINED_NUMBER1_EXCEPTION_);
                        }
                    }
                } finally {
                    encapsulating_.set(prev_);
                }
                // Boolean chain, built like the number chain with the same limit of 3.
                // Boolean0Data leaves the long and number bits untouched.
                if ((state_0 & 0b10000000) == 0 /* is-not-state_0 Boolean1(Object, InteropLibrary) */) {
                    while (true) {
                        int count4_ = 0;
                        Boolean0Data s4_ = BOOLEAN0_CACHE_UPDATER.getVolatile(this);
                        Boolean0Data s4_original = s4_;
                        while (s4_ != null) {
                            if ((s4_.interop_.accepts(arg1Value)) && (s4_.interop_.isBoolean(arg1Value))) {
                                break;
                            }
                            count4_++;
                            s4_ = s4_.next_;
                        }
                        if (s4_ == null) {
                            InteropLibrary interop__1 = insert(INTEROP_LIBRARY_.create(arg1Value));
                            if ((interop__1.isBoolean(arg1Value)) && (count4_ < (3))) {
                                s4_ = this.insert(new Boolean0Data(s4_original));
                                s4_.interop_ = s4_.insert((Objects.requireNonNull(interop__1, "Specialization 'doBoolean(NFIType, Object, InteropLibrary)' cache 'interop' returned a 'null' default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.")));
                                if (!BOOLEAN0_CACHE_UPDATER.compareAndSet(this, s4_original, s4_)) {
                                    continue;
                                }
                                state_0 = state_0 | 0b1000000 /* add-state_0 Boolean0Data(Object, InteropLibrary) */;
                                state_0_ = state_0;
                            }
                        }
                        if (s4_ != null) {
                            return doBoolean(arg0Value, arg1Value, s4_.interop_);
                        }
                        break;
                    }
                }
                InteropLibrary interop__1 = null;
                EncapsulatingNodeReference encapsulating_1 = EncapsulatingNodeReference.getCurrent();
                Node prev_1 = encapsulating_1.set(this);
                try {
                    {
                        interop__1 = (InteropLibrary) INTEROP_LIBRARY_.getUncached();
                        // Boolean1 replaces Boolean0Data. 0xffffffbf clears bit 6 and the chain is
                        // dropped.
                        if ((interop__1.isBoolean(arg1Value))) {
                            boolean0_cache = null;
                            state_0 = state_0 & 0xffffffbf;
                            state_0 = state_0 | 0b10000000 /* add-state_0 Boolean1(Object, InteropLibrary) */;
                            state_0_ = state_0;
                            return doBoolean(arg0Value, arg1Value, interop__1);
                        }
                    }
                } finally {
                    encapsulating_1.set(prev_1);
                }
                // Every number and boolean path has already been ruled out, so Fail is added
                // without a guard.
                state_0 = state_0 | 0b100000000 /* add-state_0 Fail(Object) */;
                state_0_ = state_0;
                return doFail(arg0Value, arg1Value);
            }

            @Override
            public NodeCost getCost() {
                int state_0 = state_0_;
                // No specialization bit is set yet.
                if ((state_0 & 0b111110110) == 0) {
                    return NodeCost.UNINITIALIZED;
                } else if ((state_0 & 0b111110110 & (state_0 & 0b111110110) - 1) == 0 /* is-single-active long(long), LongData(Object, InteropLibrary), Number0Data(Object, InteropLibrary, Node, InlinedBranchProfile), Number1(Object, InteropLibrary, Node, InlinedBranchProfile), Boolean0Data(Object, InteropLibrary), Boolean1(Object, InteropLibrary), Fail(Object) */) {
                    LongData s1_ = long_cache;
                    Number0Data s2_ = number0_cache;
                    Boolean0Data s4_ = boolean0_cache;
                    if (((s1_ == null || s1_.next_ == null)) && ((s2_ == null || s2_.next_ == null)) && ((s4_ == null || s4_.next_ == null))) {
                        return NodeCost.MONOMORPHIC;
                    }
                }
                return NodeCost.POLYMORPHIC;
            }

            @Override
            public void prepareForAOT(TruffleLanguage<?> language, RootNode root) {
                // The AST lock must be held while an adoptable node is prepared.
                assert !isAdoptable() || ((ReentrantLock) getLock()).isHeldByCurrentThread() : "During prepare AST lock must be held.";
                if ((state_0_ & 0b1) != 0 /* is-state_0 AOT_PREPARED*/) {
                    return;
                }
                // Preparation presets only long(long) and Fail, which need no cached library.
                state_0_ |= (0b10 /* set-state_0 long(long)*/);
                state_0_ |= (0b100000000 /* set-state_0 Fail(Object)*/);

                int state_0 = state_0_;
                state_0 = state_0 | 0b1 /* add-state_0 AOT_PREPARED */;
                state_0_ = state_0;
            }

            private void resetAOT_() {
                int state_0 = state_0_;
                if ((state_0 & 0b1) == 0 /* is-not-state_0 AOT_PREPARED */) {
                    return;
                }
                // Clears all bits, including those preset by prepareForAOT, so specialization
                // starts from nothing.
                state_0_ = state_0 = 0;
            }

            @DenyReplace
            @GeneratedBy(value = SimpleTypeCachedState.ToInt64.class)
            private static final class LongData extends Node implements DSLSupport.SpecializationDataNode {

                @Child LongData next_;
                @Child InteropLibrary interop_;

                LongData(LongData next_) {
                    this.next_ = next_;
                }

                @Override
                public NodeCost getCost() {
                    return NodeCost.NONE;
                }
            }

            @DenyReplace
            @GeneratedBy(value = SimpleTypeCachedState.ToInt64.class)
            private static final class Number0Data extends Node implements DSLSupport.SpecializationDataNode {

                /**
                 * Holds the inlined branch profile bit for this entry only.
                 */
                @CompilerDirectives.CompilationFinal @InlineSupport.UnsafeAccessedField private int number0_state_0_;

                @Child Number0Data next_;
                @Child InteropLibrary interop_;

                Number0Data(Number0Data next_) {
                    this.next_ = next_;
                }

                @Override
                public NodeCost getCost() {
                    return NodeCost.NONE;
                }

                private static MethodHandles.Lookup lookup_() {
                    return MethodHandles.lookup();
                }
            }

            @DenyReplace
            @GeneratedBy(value = SimpleTypeCachedState.ToInt64.class)
            private static final class Boolean0Data extends Node implements DSLSupport.SpecializationDataNode {

                @Child Boolean0Data next_;
                @Child InteropLibrary interop_;

                Boolean0Data(Boolean0Data next_) {
                    this.next_ = next_;
                }

                @Override
                public NodeCost getCost() {
                    return NodeCost.NONE;
                }
            }

            @DenyReplace
            @GeneratedBy(value = SimpleTypeCachedState.ToInt64.class)
            private static final class Uncached extends SimpleTypeCachedState.ToInt64 {

                @Override
                @CompilerDirectives.TruffleBoundary
                Object execute(NFIType arg0Value, Object arg1Value) throws UnsupportedTypeException {
                    if ((SimpleTypeCachedStateFactory.INTEROP_LIBRARY_.getUncached(arg1Value).isNumber(arg1Value))) {
                        return SimpleTypeCachedState.ToInt64.doNumber(arg0Value, arg1Value, SimpleTypeCachedStateFactory.INTEROP_LIBRARY_.getUncached(arg1Value), this, InlinedBranchProfile.getUncached());
                    }
                    if ((SimpleTypeCachedStateFactory.INTEROP_LIBRARY_.getUncached(arg1Value).isBoolean(arg1Value))) {
                        return doBoolean(arg0Value, arg1Value, SimpleTypeCachedStateFactory.INTEROP_LIBRARY_.getUncached(arg1Value));
                    }
                    return doFail(arg0Value, arg1Value);
                }

                @Override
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
