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
 * Generated node factories for {@link SimpleTypeCachedState}.
 */
@GeneratedBy(SimpleTypeCachedState.class)
final class SimpleTypeCachedStateFactory {

    private static final LibraryFactory<InteropLibrary> INTEROP_LIBRARY_ = LibraryFactory.resolve(InteropLibrary.class);

    @GeneratedBy(SimpleTypeCachedState.ToInt32.class)
    static final class ToInt32Factory implements NodeFactory<SimpleTypeCachedState.ToInt32> {

        private static final ToInt32Factory TO_INT32_FACTORY_INSTANCE = new ToInt32Factory();

        private ToInt32Factory() {
        }

        @Override
        public Class<SimpleTypeCachedState.ToInt32> getNodeClass() {
            return SimpleTypeCachedState.ToInt32.class;
        }

        @Override
        public List<Class<? extends Node>> getExecutionSignature() {
            return List.of(
                            Node.class,
                            Node.class);
        }

        @Override
        public List<List<Class<?>>> getNodeSignatures() {
            return List.of(
                            List.of(
                            ));
        }

        @Override
        public SimpleTypeCachedState.ToInt32 createNode(Object... arguments) {
            // Only the zero-argument form is supported, and any arguments are rejected.
            if (arguments.length == 0) {
                return create();
            }
            throw new IllegalArgumentException("Invalid create signature.");
        }

        @Override
        public SimpleTypeCachedState.ToInt32 getUncachedInstance() {
            return ToInt32NodeGen.UNCACHED;
        }

        static NodeFactory<SimpleTypeCachedState.ToInt32> getInstance() {
            return TO_INT32_FACTORY_INSTANCE;
        }

        @NeverDefault
        public static SimpleTypeCachedState.ToInt32 create() {
            return new ToInt32NodeGen();
        }

        @NeverDefault
        public static SimpleTypeCachedState.ToInt32 getUncached() {
            return ToInt32NodeGen.UNCACHED;
        }

        @GeneratedBy(SimpleTypeCachedState.ToInt32.class)
        static final class ToInt32NodeGen extends SimpleTypeCachedState.ToInt32 implements GenerateAOT.Provider {

            private static final InlineSupport.StateField NUMBER0__TO_INT32_NUMBER0_STATE_0_UPDATER = InlineSupport.StateField.create(Number0Data.lookup_(), "number0_state_0_");
            private static final InlineSupport.StateField STATE_0_ToInt32_UPDATER = InlineSupport.StateField.create(MethodHandles.lookup(), "state_0_");
            static final InlineSupport.ReferenceField<IntData> INT_CACHE_UPDATER = InlineSupport.ReferenceField.create(MethodHandles.lookup(), "int_cache", IntData.class);
            static final InlineSupport.ReferenceField<Number0Data> NUMBER0_CACHE_UPDATER = InlineSupport.ReferenceField.create(MethodHandles.lookup(), "number0_cache", Number0Data.class);
            static final InlineSupport.ReferenceField<Boolean0Data> BOOLEAN0_CACHE_UPDATER = InlineSupport.ReferenceField.create(MethodHandles.lookup(), "boolean0_cache", Boolean0Data.class);
            /**
             * The cached-number profile lives in bit 0 of each Number0Data's own number0_state_0_,
             * so every cache entry profiles on its own. The uncached-number profile uses bit 9 of
             * state_0_, above the specialization bits 0 to 8.
             */
            private static final InlinedBranchProfile INLINED_NUMBER0_EXCEPTION_ = InlinedBranchProfile.inline(InlineSupport.InlineTarget.create(InlinedBranchProfile.class, NUMBER0__TO_INT32_NUMBER0_STATE_0_UPDATER.subUpdater(0, 1)));
            private static final InlinedBranchProfile INLINED_NUMBER1_EXCEPTION_ = InlinedBranchProfile.inline(InlineSupport.InlineTarget.create(InlinedBranchProfile.class, STATE_0_ToInt32_UPDATER.subUpdater(9, 1)));
            /**
             * Shared stateless instance returned by both getUncached and getUncachedInstance.
             */
            private static final Uncached UNCACHED = new Uncached();

            @CompilerDirectives.CompilationFinal @InlineSupport.UnsafeAccessedField private int state_0_;
            @Child @InlineSupport.UnsafeAccessedField private IntData int_cache;
            @Child @InlineSupport.UnsafeAccessedField private Number0Data number0_cache;
            @Child @InlineSupport.UnsafeAccessedField private Boolean0Data boolean0_cache;

            private ToInt32NodeGen() {
            }

            /**
             * Decides whether doFail applies, returning false for a number or a boolean. A check
             * is skipped when its uncached specialization bit is set, because execute has already
             * taken such values by the time this runs.
             */
            private boolean fallbackGuard_(int state, NFIType type, Object value) {
                if ((state & 0b100000) == 0) {
                    if (INTEROP_LIBRARY_.getUncached().isNumber(value)) {
                        return false;
                    }
                }
                if ((state & 0b10000000) == 0) {
                    if (INTEROP_LIBRARY_.getUncached().isBoolean(value)) {
                        return false;
                    }
                }
                return true;
            }

            @Override
            @ExplodeLoop
            Object execute(NFIType type, Object value) throws UnsupportedTypeException {
                int state = state_0_;
                // bit 0 marks the AOT-prepared state, which is reset on first execution
                if (CompilerDirectives.inInterpreter() && (state & 0b1) != 0) {
                    return executeAndSpecialize(type, value);
                }
                // Mask 0b111110110 covers the specialization bits 1, 2 and 4 to 8. Bit 0 (AOT) and
                // bit 3 (doInt excluded) are not specializations, so a state holding only those
                // still goes to executeAndSpecialize.
                if ((state & 0b111110110) != 0) {
                    // doPrimitive handles a boxed Integer directly, without going through interop.
                    if ((state & 0b10) != 0 && value instanceof Integer) {
                        int valueInt = (int) value;
                        return doPrimitive(type, valueInt);
                    } else if ((state & 0b111110100) != 0) {
                        {
                            IntData node__int_cache = this.int_cache;
                            if ((state & 0b100) != 0) {
                                while (node__int_cache != null) {
                                    if ((node__int_cache.interop_.accepts(value)) && (node__int_cache.interop_.fitsInInt(value))) {
                                        try {
                                            return doInt(type, value, node__int_cache.interop_);
                                        } catch (UnsupportedMessageException ex) {
                                            // doInt threw, so it is excluded from now on. Bit 2 is
                                            // cleared and bit 3 is set so executeAndSpecialize
                                            // never adds it again, and its cache is dropped before
                                            // respecializing.
                                            CompilerDirectives.transferToInterpreterAndInvalidate();
                                            state = state_0_;
                                            state = state & 0xfffffffb;
                                            state = state | 0b1000;
                                            state_0_ = state;
                                            this.int_cache = null;
                                            return executeAndSpecialize(type, value);
                                        }
                                    }
                                    node__int_cache = node__int_cache.next_;
                                }
                            }
                        }
                        {
                            Number0Data node__number0_cache = this.number0_cache;
                            if ((state & 0b10000) != 0) {
                                while (node__number0_cache != null) {
                                    if ((node__number0_cache.interop_.accepts(value)) && (node__number0_cache.interop_.isNumber(value))) {
                                        // The entry itself is passed as the node so the inlined
                                        // profile reads that entry's own state field.
                                        Node node = node__number0_cache;
                                        return SimpleTypeCachedState.ToInt32.doNumber(type, value, node__number0_cache.interop_, node, INLINED_NUMBER0_EXCEPTION_);
                                    }
                                    node__number0_cache = node__number0_cache.next_;
                                }
                            }
                        }
                        if ((state & 0b100000) != 0) {
                            // Uncached library calls are attributed to this node while they run.
                            // The previous node is restored in finally even if the call throws.
                            EncapsulatingNodeReference encapsulating_ = EncapsulatingNodeReference.getCurrent();
                            Node encapsulating = encapsulating_.set(this);
                            try {
                                InteropLibrary numberInterop = INTEROP_LIBRARY_.getUncached();
                                if (numberInterop.isNumber(value)) {
                                    return number1Boundary(state, type, value);
                                }
                            } finally {
                                encapsulating_.set(encapsulating);
                            }
                        }
                        {
                            Boolean0Data node__boolean0_cache = this.boolean0_cache;
                            if ((state & 0b1000000) != 0) {
                                while (node__boolean0_cache != null) {
                                    if ((node__boolean0_cache.interop_.accepts(value)) && (node__boolean0_cache.interop_.isBoolean(value))) {
                                        return doBoolean(type, value, node__boolean0_cache.interop_);
                                    }
                                    node__boolean0_cache = node__boolean0_cache.next_;
                                }
                            }
                        }
                        if ((state & 0b10000000) != 0) {
                            EncapsulatingNodeReference encapsulating_ = EncapsulatingNodeReference.getCurrent();
                            Node encapsulating = encapsulating_.set(this);
                            try {
                                InteropLibrary booleanInterop = INTEROP_LIBRARY_.getUncached();
                                if (booleanInterop.isBoolean(value)) {
                                    return boolean1Boundary(state, type, value);
                                }
                            } finally {
                                encapsulating_.set(encapsulating);
                            }
                        }
                        // doFail runs only for values that are neither numbers nor booleans. Any
                        // other value respecializes.
                        if ((state & 0b100000000) != 0 && fallbackGuard_(state, type, value)) {
                            return doFail(type, value);
                        }
                    }
                }
                CompilerDirectives.transferToInterpreterAndInvalidate();
                return executeAndSpecialize(type, value);
            }

            /**
             * Runs the uncached number specialization behind a boundary.
             */
            @CompilerDirectives.TruffleBoundary
            private Object number1Boundary(int state, NFIType type, Object value) throws UnsupportedTypeException {
                InteropLibrary numberInterop = INTEROP_LIBRARY_.getUncached();
                // Passing this node makes INLINED_NUMBER1_EXCEPTION_ use bit 9 of this node's
                // state_0_.
                Node node = this;
                return SimpleTypeCachedState.ToInt32.doNumber(type, value, numberInterop, node, INLINED_NUMBER1_EXCEPTION_);
            }

            /**
             * Runs the uncached boolean specialization behind a boundary.
             */
            @CompilerDirectives.TruffleBoundary
            private Object boolean1Boundary(int state, NFIType type, Object value) throws UnsupportedTypeException {
                InteropLibrary booleanInterop = INTEROP_LIBRARY_.getUncached();
                return doBoolean(type, value, booleanInterop);
            }

            private Object executeAndSpecialize(NFIType type, Object value) throws UnsupportedTypeException {
                int state = state_0_;
                // The AOT state is cleared first and state is re-read, so the checks below see a
                // zero state.
                if ((state & 0b1) != 0) {
                    resetAOT_();
                    state = state_0_;
                }
                // doPrimitive is added only while doInt, cached doNumber and uncached doNumber
                // (bits 2, 4, 5) are all off, because each of those replaces it.
                if ((state & 0b110100) == 0) {
                    if (value instanceof Integer) {
                        int valueInt = (int) value;
                        state = state | 0b10;
                        state_0_ = state;
                        return doPrimitive(type, valueInt);
                    }
                }
                // doInt is skipped once either doNumber variant is active, or once doInt was
                // excluded after throwing (bit 3).
                if ((state & 0b110000) == 0 && (state & 0b1000) == 0) {
                    while (true) {
                        int count33_ = 0;
                        IntData intData__ = (IntData) INT_CACHE_UPDATER.getVolatile(this);
                        IntData intDataCopy__ = intData__;
                        // Walks the chain to the first entry whose library accepts the value and
                        // fits it in an int, while count33_ counts the entries passed. With three
                        // entries and no match, count33_ is 3, so no entry is added and the value
                        // falls through to doNumber.
                        while (intData__ != null && (!(intData__.interop_.accepts(value)) || !(intData__.interop_.fitsInInt(value)))) {
                            intData__ = intData__.next_;
                            count33_++;
                        }
                        if (intData__ == null) {
                            // This library is specialized for the value's receiver and is used to
                            // test fitsInInt before an entry is made.
                            InteropLibrary intInterop = (InteropLibrary) super.insert(INTEROP_LIBRARY_.create(value));
                            // at most three cached entries per specialization
                            if ((intInterop.fitsInInt(value)) && count33_ < 3) {
                                intData__ = (IntData) super.insert(new IntData(intDataCopy__));
                                Objects.requireNonNull((InteropLibrary) intData__.insert(intInterop),
                                                "Specialization 'doInt(NFIType, Object, InteropLibrary)' cache 'interop' returned a 'null' default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
                                intData__.interop_ = intInterop;
                                // Another thread changed the list head after it was read, so this
                                // retries with the fresh head and no entry is lost. The number and
                                // boolean lists retry the same way.
                                if (!INT_CACHE_UPDATER.compareAndSet(this, intDataCopy__, intData__)) {
                                    continue;
                                }
                                // doInt replaces doPrimitive, so bit 1 is cleared as bit 2 is set.
                                state = state & 0xfffffffd;
                                state = state | 0b100;
                                state_0_ = state;
                            }
                        }
                        if (intData__ != null) {
                            try {
                                return doInt(type, value, intData__.interop_);
                            } catch (UnsupportedMessageException ex) {
                                CompilerDirectives.transferToInterpreterAndInvalidate();
                                state = state_0_;
                                state = state & 0xfffffffb;
                                state = state | 0b1000;
                                state_0_ = state;
                                int_cache = null;
                                return executeAndSpecialize(type, value);
                            }
                        }
                        break;
                    }
                }
                // Holds the matching or newly added cache entry. It stays null only when no entry
                // is used, and then doNumber is not called from this block.
                Node node = null;
                if ((state & 0b100000) == 0) {
                    while (true) {
                        int count33_ = 0;
                        Number0Data number0Data__ = (Number0Data) NUMBER0_CACHE_UPDATER.getVolatile(this);
                        Number0Data number0Data1Copy__ = number0Data__;
                        while (number0Data__ != null) {
                            if ((number0Data__.interop_.accepts(value)) && (number0Data__.interop_.isNumber(value))) {
                                node = number0Data__;
                                break;
                            }
                            number0Data__ = number0Data__.next_;
                            count33_++;
                        }
                        if (number0Data__ == null) {
                            InteropLibrary numberInterop = (InteropLibrary) super.insert(INTEROP_LIBRARY_.create(value));
                            if ((numberInterop.isNumber(value)) && count33_ < 3) {
                                number0Data__ = (Number0Data) super.insert(new Number0Data(number0Data1Copy__));
                                Objects.requireNonNull((InteropLibrary) number0Data__.insert(numberInterop),
                                                "Specialization 'doNumber(NFIType, Object, InteropLibrary, Node, InlinedBranchProfile)' cache 'interop' returned a 'null' default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
                                number0Data__.interop_ = numberInterop;
                                node = number0Data__;
                                if (!NUMBER0_CACHE_UPDATER.compareAndSet(this, number0Data1Copy__, number0Data__)) {
                                    continue;
                                }
                                int_cache = null;
                                // 0xfffffff9 clears bits 1 and 2, because cached doNumber replaces
                                // both doPrimitive and doInt, whose cache was just dropped.
                                state = state & 0xfffffff9;
                                state = state | 0b10000;
                                state_0_ = state;
                            }
                        }
                        // Null here means no entry matched and none was added, either because the
                        // value is not a number or because three entries already exist, so the
                        // uncached check runs next.
                        if (number0Data__ != null) {
                            return SimpleTypeCachedState.ToInt32.doNumber(type, value, number0Data__.interop_, node, INLINED_NUMBER0_EXCEPTION_);
                        }
                        break;
                    }
                }
                Node numberNode = null;
                InteropLibrary numberInterop = null;
                EncapsulatingNodeReference encapsulating_ = EncapsulatingNodeReference.getCurrent();
                Node encapsulating = encapsulating_.set(this);
                try {
                    numberInterop = INTEROP_LIBRARY_.getUncached();
                    if (numberInterop.isNumber(value)) {
                        numberNode = this;
                        int_cache = null;
                        number0_cache = null;
                        // 0xffffffe9 clears bits 1, 2 and 4. The uncached number path replaces
                        // every narrower number path, so their caches are dropped too.
                        state = state & 0xffffffe9;
                        state = state | 0b100000;
                        state_0_ = state;
                        return SimpleTypeCachedState.ToInt32.doNumber(type, value, numberInterop, numberNode, INLINED_NUMBER1_EXCEPTION_);
                    }
                } finally {
                    encapsulating_.set(encapsulating);
                }
                // The cached boolean list is used only while the uncached boolean path (bit 7) is
                // off.
                if ((state & 0b10000000) == 0) {
                    while (true) {
                        int count108_ = 0;
                        Boolean0Data boolean0Data__ = (Boolean0Data) BOOLEAN0_CACHE_UPDATER.getVolatile(this);
                        Boolean0Data boolean0Data2Copy__ = boolean0Data__;
                        while (boolean0Data__ != null && (!(boolean0Data__.interop_.accepts(value)) || !(boolean0Data__.interop_.isBoolean(value)))) {
                            boolean0Data__ = boolean0Data__.next_;
                            count108_++;
                        }
                        if (boolean0Data__ == null) {
                            InteropLibrary booleanInterop = (InteropLibrary) super.insert(INTEROP_LIBRARY_.create(value));
                            if ((booleanInterop.isBoolean(value)) && count108_ < 3) {
                                boolean0Data__ = (Boolean0Data) super.insert(new Boolean0Data(boolean0Data2Copy__));
                                Objects.requireNonNull((InteropLibrary) boolean0Data__.insert(booleanInterop),
                                                "Specialization 'doBoolean(NFIType, Object, InteropLibrary)' cache 'interop' returned a 'null' default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
                                boolean0Data__.interop_ = booleanInterop;
                                if (!BOOLEAN0_CACHE_UPDATER.compareAndSet(this, boolean0Data2Copy__, boolean0Data__)) {
                                    continue;
                                }
                                // No other bit is cleared here, because the boolean paths do not
                                // replace any number path.
                                state = state | 0b1000000;
                                state_0_ = state;
                            }
                        }
                        if (boolean0Data__ != null) {
                            return doBoolean(type, value, boolean0Data__.interop_);
                        }
                        break;
                    }
                }
                InteropLibrary booleanInterop = null;
                EncapsulatingNodeReference boolean0_encapsulating_ = EncapsulatingNodeReference.getCurrent();
                Node boolean0_encapsulating = boolean0_encapsulating_.set(this);
                try {
                    booleanInterop = INTEROP_LIBRARY_.getUncached();
                    if (booleanInterop.isBoolean(value)) {
                        boolean0_cache = null;
                        // The uncached boolean path replaces the cached one, so bit 6 and its list
                        // are cleared.
                        state = state & 0xffffffbf;
                        state = state | 0b10000000;
                        state_0_ = state;
                        return doBoolean(type, value, booleanInterop);
                    }
                } finally {
                    boolean0_encapsulating_.set(boolean0_encapsulating);
                }
                // Bit 8 marks doFail. It is reached only when the value is neither a number nor a
                // boolean.
                state = state | 0b100000000;
                state_0_ = state;
                return doFail(type, value);
            }

            @Override
            public NodeCost getCost() {
                int state = state_0_;
                // No specialization bit is set, meaning nothing has run yet or the state was
                // reset.
                if ((state & 0b111110110) == 0) {
                    return NodeCost.UNINITIALIZED;
                }
                // exactly one specialization is active
                if ((state & 0b111110110 & (state & 0b111110110) - 1) == 0) {
                    // Even with a single bit set, such as 0b10000 where 0b10000 & 0b01111 is 0,
                    // the node counts as monomorphic only if each cache list holds at most one
                    // entry.
                    IntData s1_ = int_cache;
                    Number0Data s2_ = number0_cache;
                    Boolean0Data s4_ = boolean0_cache;
                    if ((s1_ == null || s1_.next_ == null) && (s2_ == null || s2_.next_ == null) && (s4_ == null || s4_.next_ == null)) {
                        return NodeCost.MONOMORPHIC;
                    }
                }
                return NodeCost.POLYMORPHIC;
            }

            @Override
            public void prepareForAOT(TruffleLanguage<?> language, RootNode root) {
                // Preparation must run under the AST lock whenever the node can be adopted.
                assert !isAdoptable() || ((ReentrantLock) getLock()).isHeldByCurrentThread() : "During prepare AST lock must be held.";
                // Already prepared. Bit 0 stays set until executeAndSpecialize resets it.
                if ((state_0_ & 0b1) != 0) {
                    return;
                }
                // Only doPrimitive (bit 1) and doFail (bit 8) are enabled ahead of time, since
                // neither takes a cached library.
                state_0_ = state_0_ | 0b10;
                state_0_ = state_0_ | 0b100000000;
                int state = state_0_;
                // Bit 0 is set last so execute resets this state the first time it runs in the
                // interpreter.
                state = state | 0b1;
                state_0_ = state;
            }

            private void resetAOT_() {
                int state = state_0_;
                if ((state & 0b1) == 0) {
                    return;
                }
                // Discards every bit, including the specializations enabled ahead of time, so
                // specialization starts over from real values.
                state_0_ = 0;
            }

            /**
             * Cache entry for doInt holding one InteropLibrary per accepted receiver, chained
             * through next_. New entries are placed at the head.
             */
            @GeneratedBy(SimpleTypeCachedState.ToInt32.class)
            @DenyReplace
            private static final class IntData extends Node implements DSLSupport.SpecializationDataNode {

                @Child IntData next_;
                @Child InteropLibrary interop_;

                IntData(IntData next_) {
                    this.next_ = next_;
                }

                @Override
                public NodeCost getCost() {
                    return NodeCost.NONE;
                }
            }

            @GeneratedBy(SimpleTypeCachedState.ToInt32.class)
            @DenyReplace
            private static final class Number0Data extends Node implements DSLSupport.SpecializationDataNode {

                @Child Number0Data next_;
                @CompilerDirectives.CompilationFinal @InlineSupport.UnsafeAccessedField private int number0_state_0_;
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

            @GeneratedBy(SimpleTypeCachedState.ToInt32.class)
            @DenyReplace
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

            @GeneratedBy(SimpleTypeCachedState.ToInt32.class)
            @DenyReplace
            private static final class Uncached extends SimpleTypeCachedState.ToInt32 {

                @Override
                @CompilerDirectives.TruffleBoundary
                Object execute(NFIType type, Object value) throws UnsupportedTypeException {
                    // Uses the same order as the cached node: numbers first, then booleans,
                    // otherwise doFail.
                    if (INTEROP_LIBRARY_.getUncached(value).isNumber(value)) {
                        return SimpleTypeCachedState.ToInt32.doNumber(type, value, INTEROP_LIBRARY_.getUncached(value), this, InlinedBranchProfile.getUncached());
                    } else if (INTEROP_LIBRARY_.getUncached(value).isBoolean(value)) {
                        return doBoolean(type, value, INTEROP_LIBRARY_.getUncached(value));
                    }
                    return doFail(type, value);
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
