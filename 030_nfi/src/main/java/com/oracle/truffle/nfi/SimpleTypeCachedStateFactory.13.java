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

/**
 * Holds the factory for the ToDouble node of the simple type cached state: the factory
 * methods, the cached node implementation with its specialization caches, and the uncached
 * fallback.
 */
@GeneratedBy(SimpleTypeCachedState.class)
final class SimpleTypeCachedStateFactory {

    /**
     * One resolved library factory is shared by all nodes of this class.
     */
    private static final LibraryFactory<InteropLibrary> INTEROP_LIBRARY_ = LibraryFactory.resolve(InteropLibrary.class);

    @GeneratedBy(SimpleTypeCachedState.ToDouble.class)
    static final class ToDoubleFactory implements NodeFactory<SimpleTypeCachedState.ToDouble> {

        private static final ToDoubleFactory TO_DOUBLE_FACTORY_INSTANCE = new ToDoubleFactory();

        private ToDoubleFactory() {
        }

        @Override
        public Class<SimpleTypeCachedState.ToDouble> getNodeClass() {
            return SimpleTypeCachedState.ToDouble.class;
        }

        @Override
        public List<Class<? extends Node>> getExecutionSignature() {
            return List.of(Node.class, Node.class);
        }

        @Override
        public List<List<Class<?>>> getNodeSignatures() {
            return List.of(
                            List.of());
        }

        @Override
        public SimpleTypeCachedState.ToDouble createNode(Object... arguments) {
            // Only the zero-argument signature is supported; any arguments are rejected.
            if (arguments.length == 0) {
                return create();
            }
            throw new IllegalArgumentException("Invalid create signature.");
        }

        @Override
        public SimpleTypeCachedState.ToDouble getUncachedInstance() {
            return ToDoubleNodeGen.UNCACHED;
        }

        static NodeFactory<SimpleTypeCachedState.ToDouble> getInstance() {
            return TO_DOUBLE_FACTORY_INSTANCE;
        }

        @NeverDefault
        public static SimpleTypeCachedState.ToDouble create() {
            return new ToDoubleNodeGen();
        }

        @NeverDefault
        public static SimpleTypeCachedState.ToDouble getUncached() {
            return ToDoubleNodeGen.UNCACHED;
        }

        @GeneratedBy(SimpleTypeCachedState.ToDouble.class)
        static final class ToDoubleNodeGen extends SimpleTypeCachedState.ToDouble implements GenerateAOT.Provider {

            /**
             * number0_state_0_ is private to Number0Data, so its updater is created through that
             * class's own lookup.
             */
            private static final InlineSupport.StateField NUMBER0__TO_DOUBLE_NUMBER0_STATE_0_UPDATER = InlineSupport.StateField.create(Number0Data.lookup_(), "number0_state_0_");
            private static final InlineSupport.StateField STATE_0_ToDouble_UPDATER = InlineSupport.StateField.create(MethodHandles.lookup(), "state_0_");
            static final InlineSupport.ReferenceField<DoubleData> DOUBLE_CACHE_UPDATER = InlineSupport.ReferenceField.create(MethodHandles.lookup(), "double_cache", DoubleData.class);
            static final InlineSupport.ReferenceField<Number0Data> NUMBER0_CACHE_UPDATER = InlineSupport.ReferenceField.create(MethodHandles.lookup(), "number0_cache", Number0Data.class);
            static final InlineSupport.ReferenceField<Boolean0Data> BOOLEAN0_CACHE_UPDATER = InlineSupport.ReferenceField.create(MethodHandles.lookup(), "boolean0_cache", Boolean0Data.class);
            /**
             * The NUMBER0 profile keeps its bit in each Number0Data entry's own number0_state_0_,
             * while the NUMBER1 profile uses bit 9 of state_0_ on this node. This is why doNumber
             * receives the cache entry as its node for NUMBER0 but this node for NUMBER1; passing
             * the wrong node would make the profile update the wrong field.
             */
            private static final InlinedBranchProfile INLINED_NUMBER0_EXCEPTION_ = InlinedBranchProfile.inline(InlineSupport.InlineTarget.create(InlinedBranchProfile.class, NUMBER0__TO_DOUBLE_NUMBER0_STATE_0_UPDATER.subUpdater(0, 1)));
            private static final InlinedBranchProfile INLINED_NUMBER1_EXCEPTION_ = InlinedBranchProfile.inline(InlineSupport.InlineTarget.create(InlinedBranchProfile.class, STATE_0_ToDouble_UPDATER.subUpdater(9, 1)));
            private static final Uncached UNCACHED = new Uncached();

            /**
             * Bit layout of this word: bit 0 marks the state preset by prepareForAOT, bits 1 to 8
             * are the active or excluded specializations named in the masks below, and bit 9 holds
             * the branch profile of the NUMBER1 path. Compiled code folds these bits as constants,
             * so every write made while compiled must first call
             * transferToInterpreterAndInvalidate.
             */
            @CompilerDirectives.CompilationFinal @InlineSupport.UnsafeAccessedField private int state_0_;
            @Node.Child @InlineSupport.UnsafeAccessedField private DoubleData double_cache;
            @Node.Child @InlineSupport.UnsafeAccessedField private Number0Data number0_cache;
            @Node.Child @InlineSupport.UnsafeAccessedField private Boolean0Data boolean0_cache;

            private ToDoubleNodeGen() {
            }

            /**
             * The fallback must not take a number or boolean that a specialization could still
             * handle. When NUMBER1 or BOOLEAN1 is active, execute has already tested that kind and
             * returned, so the check is skipped here.
             */
            private boolean fallbackGuard_(int state_0, NFIType arg0Value, Object arg1Value) {
                if ((state_0 & 0b100000) == 0 /* is-not SPECIALIZATION_ACTIVE_NUMBER1 */
                                && (INTEROP_LIBRARY_.getUncached().isNumber(arg1Value))) {
                    return false;
                }
                if ((state_0 & 0b10000000) == 0 /* is-not SPECIALIZATION_ACTIVE_BOOLEAN1 */
                                && (INTEROP_LIBRARY_.getUncached().isBoolean(arg1Value))) {
                    return false;
                }
                return true;
            }

            @ExplodeLoop
            @Override
            Object execute(NFIType arg0Value, Object arg1Value) throws UnsupportedTypeException {
                int state_0 = state_0_;
                // A state preset by prepareForAOT is only kept in compiled code. The first
                // execution in the interpreter discards it and specializes on the real argument.
                if (CompilerDirectives.inInterpreter() && (state_0 & 0b1) != 0 /* is-active AOT */) {
                    return executeAndSpecialize(arg0Value, arg1Value);
                }
                if ((state_0 & 0b111110110) != 0 /* is-active SPECIALIZATION_ACTIVE_DOUBLE, SPECIALIZATION_ACTIVE_NUMBER0, SPECIALIZATION_ACTIVE_NUMBER1, SPECIALIZATION_ACTIVE_BOOLEAN0, SPECIALIZATION_ACTIVE_BOOLEAN1, SPECIALIZATION_ACTIVE_FAIL */) {
                    if ((state_0 & 0b10) != 0 /* is-active DOUBLE(double) */ && arg1Value instanceof Double) {
                        double arg1Value_ = (double) arg1Value;
                        return doPrimitive(arg0Value, arg1Value_);
                    }
                    // When DOUBLE(double) is the only active specialization, every other test is
                    // skipped.
                    if ((state_0 & 0b111110100) != 0 /* is-non-single-active NUMBER0,NUMBER1,BOOLEAN0,BOOLEAN1,FAIL */) {
                        if ((state_0 & 0b100) != 0 /* is-active DOUBLE(InteropLibrary) */) {
                            DoubleData s1_ = double_cache;
                            // The list is walked newest first. An entry is only used if its
                            // library accepts the value and the guard holds; otherwise the next
                            // entry is tried.
                            while (s1_ != null) {
                                if ((s1_.interop_.accepts(arg1Value))) {
                                    if ((s1_.interop_.fitsInDouble(arg1Value))) {
                                        try {
                                            return doDouble(arg0Value, arg1Value, s1_.interop_);
                                        } catch (UnsupportedMessageException ex) {
                                            // doDouble threw, so DOUBLE(InteropLibrary) is turned
                                            // off for good. Bit 3 stops executeAndSpecialize from
                                            // installing it again, and the cache list is dropped
                                            // before re-specializing with the same arguments.
                                            CompilerDirectives.transferToInterpreterAndInvalidate();
                                            state_0 = state_0_;
                                            state_0 = state_0 & 0xfffffffb /* remove SPECIALIZATION_ACTIVE_DOUBLE(InteropLibrary) */;
                                            state_0 = state_0 | 0b1000 /* add EXCLUDED_DOUBLE(InteropLibrary) */;
                                            state_0_ = state_0;
                                            double_cache = null;
                                            return executeAndSpecialize(arg0Value, arg1Value);
                                        }
                                    }
                                }
                                s1_ = s1_.next_;
                            }
                        }
                        if ((state_0 & 0b10000) != 0 /* is-active NUMBER0(InteropLibrary) */) {
                            Number0Data s2_ = number0_cache;
                            while (s2_ != null) {
                                if ((s2_.interop_.accepts(arg1Value))) {
                                    if (((s2_.interop_.isNumber(arg1Value)))) {
                                        Node node__ = (s2_);
                                        return doNumber(arg0Value, arg1Value, s2_.interop_, node__, INLINED_NUMBER0_EXCEPTION_);
                                    }
                                }
                                s2_ = s2_.next_;
                            }
                        }
                        if ((state_0 & 0b100000) != 0 /* is-active NUMBER1(Node, InlinedBranchProfile) */) {
                            // Uncached library calls made during this block see this node as the
                            // current location. The previous node is restored in finally, even if
                            // the call throws.
                            EncapsulatingNodeReference encapsulating_ = EncapsulatingNodeReference.getCurrent();
                            Node prev_ = encapsulating_.set(this);
                            try {
                                {
                                    InteropLibrary interop__ = (INTEROP_LIBRARY_.getUncached());
                                    if (((interop__.isNumber(arg1Value)))) {
                                        // The uncached call runs behind a TruffleBoundary so it
                                        // stays out of compiled code.
                                        return number1Boundary(state_0, arg0Value, arg1Value);
                                    }
                                }
                            } finally {
                                encapsulating_.set(prev_);
                            }
                        }
                        if ((state_0 & 0b1000000) != 0 /* is-active BOOLEAN0(InteropLibrary) */) {
                            Boolean0Data s4_ = boolean0_cache;
                            while (s4_ != null) {
                                if ((s4_.interop_.accepts(arg1Value))) {
                                    if (((s4_.interop_.isBoolean(arg1Value)))) {
                                        return doBoolean(arg0Value, arg1Value, s4_.interop_);
                                    }
                                }
                                s4_ = s4_.next_;
                            }
                        }
                        if ((state_0 & 0b10000000) != 0 /* is-active BOOLEAN1(Node, InlinedBranchProfile) */) {
                            EncapsulatingNodeReference encapsulating_ = EncapsulatingNodeReference.getCurrent();
                            Node prev_ = encapsulating_.set(this);
                            try {
                                {
                                    InteropLibrary interop__ = (INTEROP_LIBRARY_.getUncached());
                                    if (((interop__.isBoolean(arg1Value)))) {
                                        return boolean1Boundary(state_0, arg0Value, arg1Value);
                                    }
                                }
                            } finally {
                                encapsulating_.set(prev_);
                            }
                        }
                        if ((state_0 & 0b100000000) != 0 /* is-active FAIL(Object) */) {
                            if (fallbackGuard_(state_0, arg0Value, arg1Value)) {
                                return doFail(arg0Value, arg1Value);
                            }
                        }
                    }
                }
                // No active specialization matched this argument, so compiled code is invalidated
                // before the state changes.
                CompilerDirectives.transferToInterpreterAndInvalidate();
                return executeAndSpecialize(arg0Value, arg1Value);
            }

            @CompilerDirectives.TruffleBoundary
            private Object number1Boundary(int state_0, NFIType arg0Value, Object arg1Value) throws UnsupportedTypeException {
                InteropLibrary interop__ = (INTEROP_LIBRARY_.getUncached());
                Node node__ = (this);
                return doNumber(arg0Value, arg1Value, interop__, node__, INLINED_NUMBER1_EXCEPTION_);
            }

            @CompilerDirectives.TruffleBoundary
            private Object boolean1Boundary(int state_0, NFIType arg0Value, Object arg1Value) throws UnsupportedTypeException {
                InteropLibrary interop__1 = (INTEROP_LIBRARY_.getUncached());
                return doBoolean(arg0Value, arg1Value, interop__1);
            }

            private Object executeAndSpecialize(NFIType arg0Value, Object arg1Value) throws UnsupportedTypeException {
                int state_0 = state_0_;
                if ((state_0 & 0b1) != 0 /* is-active AOT */) {
                    resetAOT_();
                    state_0 = state_0_;
                }
                {
                    // The unboxed double path may only be added while DOUBLE(InteropLibrary),
                    // NUMBER0 and NUMBER1 (bits 2, 4, 5) are inactive, since each of those
                    // replaces it.
                    if ((state_0 & 0b110100) == 0 /* only-active DOUBLE(double) */ && (arg1Value instanceof Double)) {
                        double arg1Value_ = (double) arg1Value;
                        { // Pos
                            state_0 = state_0 | 0b10 /* add SPECIALIZATION_ACTIVE_DOUBLE(double) */;
                            state_0_ = state_0;
                            return doPrimitive(arg0Value, arg1Value_);
                        }
                    }
                }
                {
                    // DOUBLE(InteropLibrary) is only tried while neither number specialization
                    // (bits 4 and 5) is active and it has not been excluded (bit 3).
                    if ((state_0 & 0b110000) == 0 /* only-active DOUBLE(InteropLibrary) */ && ((state_0 & 0b1000)) == 0) {
                        while (true) {
                            int count1_ = 0;
                            DoubleData s1_ = (DoubleData) DOUBLE_CACHE_UPDATER.getVolatile(this);
                            DoubleData s1_original = s1_;
                            while (s1_ != null) {
                                if ((s1_.interop_.accepts(arg1Value))) {
                                    if (((s1_.interop_.fitsInDouble(arg1Value)))) {
                                        break;
                                    }
                                }
                                s1_ = s1_.next_;
                                count1_++;
                            }
                            if (s1_ == null) {
                                InteropLibrary interop__2 = super.insert((INTEROP_LIBRARY_.create(arg1Value)));
                                // Each cache list holds at most three entries. A fourth distinct
                                // receiver is not cached here and falls through to the next
                                // specialization.
                                if ((interop__2.fitsInDouble(arg1Value)) && count1_ < (3)) {
                                    // The new entry is prepended, so the list is ordered newest
                                    // first.
                                    s1_ = super.insert(new DoubleData(s1_original));
                                    // The library is adopted under the cache entry rather than
                                    // this node, so it is replaced together with that entry.
                                    interop__2 = s1_.insert(interop__2);
                                    // A null library would leave an unusable cache entry, so
                                    // creation fails at once with an explicit message.
                                    Objects.requireNonNull(interop__2, "Specialization 'doDouble(NFIType, Object, InteropLibrary)' cache 'interop' returned a 'null' default value." +
                                                    " The cache initializer must never return a default value for this cache." +
                                                    " Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
                                    s1_.interop_ = interop__2;
                                    // Another thread may have changed the list head since it was
                                    // read. If so, the new entry is discarded and the whole lookup
                                    // is retried against the current list.
                                    if (!DOUBLE_CACHE_UPDATER.compareAndSet(this, s1_original, s1_)) {
                                        continue;
                                    }
                                    state_0 = state_0 & 0xfffffffd /* remove SPECIALIZATION_ACTIVE_DOUBLE(double) */;
                                    state_0 = state_0 | 0b100 /* add SPECIALIZATION_ACTIVE_DOUBLE(InteropLibrary) */;
                                    state_0_ = state_0;
                                }
                            }
                            if (s1_ != null) {
                                try {
                                    return doDouble(arg0Value, arg1Value, s1_.interop_);
                                } catch (UnsupportedMessageException ex) {
                                    CompilerDirectives.transferToInterpreterAndInvalidate();
                                    state_0 = state_0_;
                                    state_0 = state_0 & 0xfffffffb /* remove SPECIALIZATION_ACTIVE_DOUBLE(InteropLibrary) */;
                                    state_0 = state_0 | 0b1000 /* add EXCLUDED_DOUBLE(InteropLibrary) */;
                                    state_0_ = state_0;
                                    double_cache = null;
                                    return executeAndSpecialize(arg0Value, arg1Value);
                                }
                            }
                            break;
                        }
                    }
                }
                {
                    // Once NUMBER1 is active, the cached NUMBER0 list is never rebuilt.
                    if ((state_0 & 0b100000) == 0 /* is-not SPECIALIZATION_ACTIVE_NUMBER1 */) {
                        while (true) {
                            Node node__ = null;
                            int count2_ = 0;
                            Number0Data s2_ = (Number0Data) NUMBER0_CACHE_UPDATER.getVolatile(this);
                            Number0Data s2_original = s2_;
                            while (s2_ != null) {
                                if ((s2_.interop_.accepts(arg1Value))) {
                                    if (((s2_.interop_.isNumber(arg1Value)))) {
                                        node__ = (s2_);
                                        break;
                                    }
                                }
                                s2_ = s2_.next_;
                                count2_++;
                            }
                            if (s2_ == null) {
                                InteropLibrary interop__ = super.insert((INTEROP_LIBRARY_.create(arg1Value)));
                                if ((interop__.isNumber(arg1Value)) && count2_ < (3)) {
                                    s2_ = super.insert(new Number0Data(s2_original));
                                    interop__ = s2_.insert(interop__);
                                    Objects.requireNonNull(interop__, "Specialization 'doNumber(NFIType, Object, InteropLibrary, Node, InlinedBranchProfile)' cache 'interop' returned a 'null' default value." +
                                                    " The cache initializer must never return a default value for this cache." +
                                                    " Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
                                    s2_.interop_ = interop__;
                                    node__ = (s2_);
                                    if (!NUMBER0_CACHE_UPDATER.compareAndSet(this, s2_original, s2_)) {
                                        continue;
                                    }
                                    // NUMBER0 covers every value DOUBLE handles, so both DOUBLE
                                    // bits are cleared and the double cache is released.
                                    // 0xfffffff9 clears bits 1 and 2.
                                    double_cache = null;
                                    state_0 = state_0 & 0xfffffff9 /* remove SPECIALIZATION_ACTIVE_DOUBLE(InteropLibrary), SPECIALIZATION_ACTIVE_DOUBLE(double) */;
                                    state_0 = state_0 | 0b10000 /* add SPECIALIZATION_ACTIVE_NUMBER0(InteropLibrary) */;
                                    state_0_ = state_0;
                                }
                            }
                            if (s2_ != null) {
                                return doNumber(arg0Value, arg1Value, s2_.interop_, node__, INLINED_NUMBER0_EXCEPTION_);
                            }
                            break;
                        }
                    }
                }
                {
                    // This is reached when the NUMBER0 list is full or NUMBER1 is already active.
                    // The value is still only claimed if the uncached library reports a number.
                    Node node__1 = null;
                    InteropLibrary interop__ = null;
                    EncapsulatingNodeReference encapsulating_ = EncapsulatingNodeReference.getCurrent();
                    Node prev_ = encapsulating_.set(this);
                    try {
                        interop__ = (INTEROP_LIBRARY_.getUncached());
                        if ((interop__.isNumber(arg1Value))) {
                            node__1 = (this);
                            double_cache = null;
                            number0_cache = null;
                            // NUMBER1 handles any number through the uncached library, so it
                            // replaces both DOUBLE specializations and NUMBER0. 0xffffffe9 clears
                            // bits 1, 2 and 4, and their caches are dropped.
                            state_0 = state_0 & 0xffffffe9 /* remove SPECIALIZATION_ACTIVE_DOUBLE(double), SPECIALIZATION_ACTIVE_DOUBLE(InteropLibrary), SPECIALIZATION_ACTIVE_NUMBER0(InteropLibrary) */;
                            state_0 = state_0 | 0b100000 /* add SPECIALIZATION_ACTIVE_NUMBER1(Node, InlinedBranchProfile) */;
                            state_0_ = state_0;
                            return doNumber(arg0Value, arg1Value, interop__, node__1, INLINED_NUMBER1_EXCEPTION_);
                        }
                    } finally {
                        encapsulating_.set(prev_);
                    }
                }
                {
                    // Once BOOLEAN1 is active, the cached BOOLEAN0 list is never rebuilt.
                    if ((state_0 & 0b10000000) == 0 /* is-not SPECIALIZATION_ACTIVE_BOOLEAN1 */) {
                        while (true) {
                            int count4_ = 0;
                            Boolean0Data s4_ = (Boolean0Data) BOOLEAN0_CACHE_UPDATER.getVolatile(this);
                            Boolean0Data s4_original = s4_;
                            while (s4_ != null) {
                                if ((s4_.interop_.accepts(arg1Value))) {
                                    if (((s4_.interop_.isBoolean(arg1Value)))) {
                                        break;
                                    }
                                }
                                s4_ = s4_.next_;
                                count4_++;
                            }
                            if (s4_ == null) {
                                InteropLibrary interop__1 = super.insert((INTEROP_LIBRARY_.create(arg1Value)));
                                if ((interop__1.isBoolean(arg1Value)) && count4_ < (3)) {
                                    s4_ = super.insert(new Boolean0Data(s4_original));
                                    interop__1 = s4_.insert(interop__1);
                                    Objects.requireNonNull(interop__1, "Specialization 'doBoolean(NFIType, Object, InteropLibrary)' cache 'interop' returned a 'null' default value." +
                                                    " The cache initializer must never return a default value for this cache." +
                                                    " Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
                                    s4_.interop_ = interop__1;
                                    if (!BOOLEAN0_CACHE_UPDATER.compareAndSet(this, s4_original, s4_)) {
                                        continue;
                                    }
                                    state_0 = state_0 | 0b1000000 /* add SPECIALIZATION_ACTIVE_BOOLEAN0(InteropLibrary) */;
                                    state_0_ = state_0;
                                }
                            }
                            if (s4_ != null) {
                                return doBoolean(arg0Value, arg1Value, s4_.interop_);
                            }
                            break;
                        }
                    }
                }
                {
                    InteropLibrary interop__1 = null;
                    EncapsulatingNodeReference encapsulating_ = EncapsulatingNodeReference.getCurrent();
                    Node prev_ = encapsulating_.set(this);
                    try {
                        interop__1 = (INTEROP_LIBRARY_.getUncached());
                        if ((interop__1.isBoolean(arg1Value))) {
                            boolean0_cache = null;
                            // 0xffffffbf clears bit 6, so BOOLEAN1 takes over from the cached
                            // BOOLEAN0 list.
                            state_0 = state_0 & 0xffffffbf /* remove SPECIALIZATION_ACTIVE_BOOLEAN0(InteropLibrary) */;
                            state_0 = state_0 | 0b10000000 /* add SPECIALIZATION_ACTIVE_BOOLEAN1(Node, InlinedBranchProfile) */;
                            state_0_ = state_0;
                            return doBoolean(arg0Value, arg1Value, interop__1);
                        }
                    } finally {
                        encapsulating_.set(prev_);
                    }
                }
                { // Fail
                    state_0 = state_0 | 0b100000000 /* add SPECIALIZATION_ACTIVE_FAIL(Object) */;
                    state_0_ = state_0;
                    return doFail(arg0Value, arg1Value);
                }
            }

            @Override
            public NodeCost getCost() {
                int state_0 = state_0_;
                if ((state_0 & 0b111110110) == 0) {
                    return NodeCost.UNINITIALIZED;
                } else {
                    // x & (x - 1) == 0 holds when at most one bit is set. For example, 0b10000 &
                    // 0b01111 = 0, so NUMBER0 alone counts as single, while 0b10010 & 0b10001 =
                    // 0b10000 does not.
                    if (((state_0 & 0b111110110 & ((state_0 & 0b111110110) - 1)) == 0 /* is-single-active DOUBLE,NUMBER0,NUMBER1,BOOLEAN0,BOOLEAN1 */)) {
                        DoubleData s1_ = double_cache;
                        Number0Data s2_ = number0_cache;
                        Boolean0Data s4_ = boolean0_cache;
                        // A single active specialization is only monomorphic when its cache list
                        // also has at most one entry.
                        if (((s1_ == null || s1_.next_ == null) && (s2_ == null || s2_.next_ == null) && (s4_ == null || s4_.next_ == null))) {
                            return NodeCost.MONOMORPHIC;
                        }
                    }
                    return NodeCost.POLYMORPHIC;
                }
            }

            @Override
            public void prepareForAOT(TruffleLanguage<?> language, RootNode root) {
                // The AST lock must be held while an adoptable node is prepared.
                assert !isAdoptable() || ((ReentrantLock) getLock()).isHeldByCurrentThread() : "During prepare AST lock must be held.";
                // Calling this again after the preset has been applied changes nothing.
                if ((state_0_ & 0b1) != 0) {
                    return;
                }
                // Presets DOUBLE(double) and FAIL, so code prepared ahead of time handles boxed
                // Double arguments directly and sends everything else to doFail.
                state_0_ |= 0b10;
                state_0_ |= 0b100000000;
                int state_0 = state_0_;
                state_0 = state_0 | 0b1 /* add AOT */;
                state_0_ = state_0;
            }

            private void resetAOT_() {
                int state_0 = state_0_;
                if ((state_0 & 0b1) == 0 /* is-not AOT */) {
                    return;
                }
                // Clearing the whole word also drops any exclusion and profile bit, so
                // specialization starts from empty.
                state_0_ = 0;
            }

            @DenyReplace
            @GeneratedBy(SimpleTypeCachedState.ToDouble.class)
            private static final class DoubleData extends Node implements DSLSupport.SpecializationDataNode {

                /**
                 * Cache entries form a singly linked list through next_, ending in null.
                 */
                @Node.Child DoubleData next_;
                @Node.Child InteropLibrary interop_;

                DoubleData(DoubleData next_) {
                    this.next_ = next_;
                }

                @Override
                public NodeCost getCost() {
                    return NodeCost.NONE;
                }

            }

            @DenyReplace
            @GeneratedBy(SimpleTypeCachedState.ToDouble.class)
            private static final class Number0Data extends Node implements DSLSupport.SpecializationDataNode {

                @Node.Child Number0Data next_;
                /**
                 * Holds the branch profile bit for this entry's doNumber calls.
                 */
                @CompilerDirectives.CompilationFinal @InlineSupport.UnsafeAccessedField private int number0_state_0_;
                @Node.Child InteropLibrary interop_;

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
            @GeneratedBy(SimpleTypeCachedState.ToDouble.class)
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

            @DenyReplace
            @GeneratedBy(SimpleTypeCachedState.ToDouble.class)
            private static final class Uncached extends SimpleTypeCachedState.ToDouble {

                @CompilerDirectives.TruffleBoundary
                @Override
                Object execute(NFIType arg0Value, Object arg1Value) throws UnsupportedTypeException {
                    // Without caches, checks run in a fixed order: number first, then boolean,
                    // then doFail. The DOUBLE specializations are never used, and a library is
                    // looked up for each call.
                    if (((INTEROP_LIBRARY_.getUncached(arg1Value)).isNumber(arg1Value))) {
                        return doNumber(arg0Value, arg1Value, INTEROP_LIBRARY_.getUncached(arg1Value), this, InlinedBranchProfile.getUncached());
                    } else {
                        if (((INTEROP_LIBRARY_.getUncached(arg1Value)).isBoolean(arg1Value))) {
                            return doBoolean(arg0Value, arg1Value, INTEROP_LIBRARY_.getUncached(arg1Value));
                        } else {
                            return doFail(arg0Value, arg1Value);
                        }
                    }
                }

                @Override
                public NodeCost getCost() {
                    return NodeCost.MEGAMORPHIC;
                }

                @Override
                public boolean isAdoptable() {
                    // This single shared instance is never adopted into a tree.
                    return false;
                }

            }
        }

    }

}
