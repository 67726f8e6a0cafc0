package com.oracle.truffle.nfi;

import com.oracle.truffle.api.CompilerDirectives;
import com.oracle.truffle.api.TruffleLanguage;
import com.oracle.truffle.api.dsl.GenerateAOT;
import com.oracle.truffle.api.dsl.GeneratedBy;
import com.oracle.truffle.api.dsl.InlineSupport;
import com.oracle.truffle.api.dsl.NeverDefault;
import com.oracle.truffle.api.dsl.NodeFactory;
import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.interop.UnsupportedMessageException;
import com.oracle.truffle.api.interop.UnsupportedTypeException;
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

    private static final com.oracle.truffle.api.library.LibraryFactory<InteropLibrary> INTEROP_LIBRARY_ = com.oracle.truffle.api.library.LibraryFactory.resolve(InteropLibrary.class);

    @GeneratedBy(SimpleTypeCachedState.ToInt16.class)
    static final class ToInt16Factory implements NodeFactory<SimpleTypeCachedState.ToInt16> {

        private static final SimpleTypeCachedStateFactory.ToInt16Factory TO_INT16_FACTORY_INSTANCE = new SimpleTypeCachedStateFactory.ToInt16Factory();

        private ToInt16Factory() {
        }

        @Override
        public Class<SimpleTypeCachedState.ToInt16> getNodeClass() {
            return SimpleTypeCachedState.ToInt16.class;
        }

        @Override
        public java.util.List<Class<? extends Node>> getExecutionSignature() {
            return java.util.List.of(
                    Node.class,
                    Node.class);
        }

        @Override
        public java.util.List<java.util.List<Class<?>>> getNodeSignatures() {
            return java.util.List.of(
                    java.util.List.of());
        }

        @Override
        public SimpleTypeCachedState.ToInt16 createNode(java.lang.Object... arguments) {
            // Only the zero-argument form is supported; any argument is rejected.
            if (arguments.length == 0) {
                return create();
            }
            throw new IllegalArgumentException("Invalid create signature.");
        }

        @Override
        public SimpleTypeCachedState.ToInt16 getUncachedInstance() {
            return SimpleTypeCachedStateFactory.ToInt16Factory.ToInt16NodeGen.UNCACHED;
        }

        static NodeFactory<SimpleTypeCachedState.ToInt16> getInstance() {
            return TO_INT16_FACTORY_INSTANCE;
        }

        @NeverDefault
        public static SimpleTypeCachedState.ToInt16 create() {
            return new ToInt16NodeGen();
        }

        @NeverDefault
        public static SimpleTypeCachedState.ToInt16 getUncached() {
            return SimpleTypeCachedStateFactory.ToInt16Factory.ToInt16NodeGen.UNCACHED;
        }

        @GeneratedBy(SimpleTypeCachedState.ToInt16.class)
        static final class ToInt16NodeGen extends SimpleTypeCachedState.ToInt16 implements GenerateAOT.Provider {

            /**
             * Number0Data is a separate class with a private field, so the updater needs that
             * class's own lookup. A lookup from this class would not reach number0_state_0_.
             */
            private static final com.oracle.truffle.api.dsl.InlineSupport.StateField NUMBER0__TO_INT16_NUMBER0_STATE_0_UPDATER = com.oracle.truffle.api.dsl.InlineSupport.StateField.create(SimpleTypeCachedStateFactory.ToInt16Factory.ToInt16NodeGen.Number0Data.lookup_(), "number0_state_0_");
            private static final com.oracle.truffle.api.dsl.InlineSupport.StateField STATE_0_ToInt16_UPDATER = com.oracle.truffle.api.dsl.InlineSupport.StateField.create(MethodHandles.lookup(), "state_0_");
            static final com.oracle.truffle.api.dsl.InlineSupport.ReferenceField<SimpleTypeCachedStateFactory.ToInt16Factory.ToInt16NodeGen.ShortData> SHORT_CACHE_UPDATER = com.oracle.truffle.api.dsl.InlineSupport.ReferenceField.create(MethodHandles.lookup(), "short_cache", SimpleTypeCachedStateFactory.ToInt16Factory.ToInt16NodeGen.ShortData.class);
            static final com.oracle.truffle.api.dsl.InlineSupport.ReferenceField<SimpleTypeCachedStateFactory.ToInt16Factory.ToInt16NodeGen.Number0Data> NUMBER0_CACHE_UPDATER = com.oracle.truffle.api.dsl.InlineSupport.ReferenceField.create(MethodHandles.lookup(), "number0_cache", SimpleTypeCachedStateFactory.ToInt16Factory.ToInt16NodeGen.Number0Data.class);
            static final com.oracle.truffle.api.dsl.InlineSupport.ReferenceField<SimpleTypeCachedStateFactory.ToInt16Factory.ToInt16NodeGen.Boolean0Data> BOOLEAN0_CACHE_UPDATER = com.oracle.truffle.api.dsl.InlineSupport.ReferenceField.create(MethodHandles.lookup(), "boolean0_cache", SimpleTypeCachedStateFactory.ToInt16Factory.ToInt16NodeGen.Boolean0Data.class);

            @GeneratedBy(SimpleTypeCachedState.ToInt16.class)
            @DenyReplace
            private static final class ShortData extends Node implements com.oracle.truffle.api.dsl.DSLSupport.SpecializationDataNode {

                /**
                 * Entries form a singly linked chain, newest first, each with its own cached
                 * library specialized for the receiver it was created with.
                 */
                @Child SimpleTypeCachedStateFactory.ToInt16Factory.ToInt16NodeGen.ShortData next_;
                @Child InteropLibrary interop_;

                ShortData(SimpleTypeCachedStateFactory.ToInt16Factory.ToInt16NodeGen.ShortData next_) {
                    this.next_ = next_;
                }

                @Override
                public NodeCost getCost() {
                    return NodeCost.NONE;
                }

            }

            @GeneratedBy(SimpleTypeCachedState.ToInt16.class)
            @DenyReplace
            private static final class Number0Data extends Node implements com.oracle.truffle.api.dsl.DSLSupport.SpecializationDataNode {

                @Child SimpleTypeCachedStateFactory.ToInt16Factory.ToInt16NodeGen.Number0Data next_;
                @CompilerDirectives.CompilationFinal @InlineSupport.UnsafeAccessedField private int number0_state_0_;
                @Child InteropLibrary interop_;

                Number0Data(SimpleTypeCachedStateFactory.ToInt16Factory.ToInt16NodeGen.Number0Data next_) {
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

            @GeneratedBy(SimpleTypeCachedState.ToInt16.class)
            @DenyReplace
            private static final class Boolean0Data extends Node implements com.oracle.truffle.api.dsl.DSLSupport.SpecializationDataNode {

                @Child SimpleTypeCachedStateFactory.ToInt16Factory.ToInt16NodeGen.Boolean0Data next_;
                @Child InteropLibrary interop_;

                Boolean0Data(SimpleTypeCachedStateFactory.ToInt16Factory.ToInt16NodeGen.Boolean0Data next_) {
                    this.next_ = next_;
                }

                @Override
                public NodeCost getCost() {
                    return NodeCost.NONE;
                }

            }

            @CompilerDirectives.CompilationFinal @InlineSupport.UnsafeAccessedField private int state_0_;
            @Child @InlineSupport.UnsafeAccessedField private SimpleTypeCachedStateFactory.ToInt16Factory.ToInt16NodeGen.ShortData short_cache;
            @Child @InlineSupport.UnsafeAccessedField private SimpleTypeCachedStateFactory.ToInt16Factory.ToInt16NodeGen.Number0Data number0_cache;
            @Child @InlineSupport.UnsafeAccessedField private SimpleTypeCachedStateFactory.ToInt16Factory.ToInt16NodeGen.Boolean0Data boolean0_cache;

            /**
             * This profile keeps its bit in number0_state_0_ of each Number0Data entry, not in
             * this node. The node handed to doNumber with it must therefore be the matching cache
             * entry, or the profile reads the wrong object.
             */
            private static final InlinedBranchProfile INLINED_NUMBER0_EXCEPTION_ = InlinedBranchProfile.inline(com.oracle.truffle.api.dsl.InlineSupport.InlineTarget.create(InlinedBranchProfile.class, SimpleTypeCachedStateFactory.ToInt16Factory.ToInt16NodeGen.NUMBER0__TO_INT16_NUMBER0_STATE_0_UPDATER.subUpdater(0, 1)));
            /**
             * This profile uses bit 9 of state_0_, above all specialization bits 0 to 8, so the
             * node handed with it must be this node. Zeroing state_0_ in resetAOT_ also resets
             * this profile.
             */
            private static final InlinedBranchProfile INLINED_NUMBER1_EXCEPTION_ = InlinedBranchProfile.inline(com.oracle.truffle.api.dsl.InlineSupport.InlineTarget.create(InlinedBranchProfile.class, SimpleTypeCachedStateFactory.ToInt16Factory.ToInt16NodeGen.STATE_0_ToInt16_UPDATER.subUpdater(9, 1)));

            private static final SimpleTypeCachedStateFactory.ToInt16Factory.ToInt16NodeGen.Uncached UNCACHED = new SimpleTypeCachedStateFactory.ToInt16Factory.ToInt16NodeGen.Uncached();

            private ToInt16NodeGen() {
            }

            private boolean fallbackGuard_(int state, NFIType type, Object value) {
                // A value that is a number or boolean is not a fallback case. A check is skipped
                // when the matching uncached path (bit 5 or bit 7) is active, because execute
                // already tried that path before reaching doFail.
                if ((state & 0b100000) == 0 /* is-not number1 */  && ((InteropLibrary) SimpleTypeCachedStateFactory.INTEROP_LIBRARY_.getUncached()).isNumber(value)) {
                    return false;
                } else if ((state & 0b10000000) == 0 /* is-not boolean1 */  && ((InteropLibrary) SimpleTypeCachedStateFactory.INTEROP_LIBRARY_.getUncached()).isBoolean(value)) {
                    return false;
                }
                return true;
            }

            @ExplodeLoop
            @Override
            Object execute(NFIType type, Object value) throws UnsupportedTypeException {
                int state = state_0_;
                // A state prepared ahead of time is used only by compiled code. The first
                // interpreter call goes through executeAndSpecialize, which clears that state and
                // specializes on the real value.
                if (CompilerDirectives.inInterpreter() && (state & 0b1) != 0 /* is-prepared-for-AOT */) {
                    return executeAndSpecialize(type, value);
                } else {
                    // The mask 0b111110110 covers every active-specialization bit (1, 2 and 4 to
                    // 8) but leaves out the AOT bit 0 and the exclusion bit 3. A zero result means
                    // nothing is specialized yet, so control drops to respecialization below.
                    if ((state & 0b111110110) != 0) {
                        if ((state & 0b000000010) != 0 /* is-active doPrimitive(NFIType, short) */  && value instanceof Short) {
                            short shortValue = (Short) value;
                            return doPrimitive(type, shortValue);
                        }
                        if ((state & 0b111110100) != 0) {
                            if ((state & 0b000000100) != 0 /* is-active doShort(NFIType, Object, InteropLibrary) */ ) {
                                SimpleTypeCachedStateFactory.ToInt16Factory.ToInt16NodeGen.ShortData s0_ = this.short_cache;
                                while (s0_ != null) {
                                    if ((s0_.interop_.accepts(value)) && (s0_.interop_.fitsInShort(value))) {
                                        try {
                                            // An UnsupportedMessageException from doShort removes
                                            // doShort for good: bit 3 marks it excluded, the cache
                                            // is dropped and the call respecializes. The exclusion
                                            // bit is what stops the retry from choosing doShort
                                            // again, so the recursion ends.
                                            return doShort(type, value, s0_.interop_);
                                        } catch (UnsupportedMessageException ex) {
                                            // The state is reread here instead of reusing the
                                            // local copy, since respecialization may have changed
                                            // it since execute began.
                                            CompilerDirectives.transferToInterpreterAndInvalidate();
                                            state = state_0_;
                                            state = state & 0xfffffffb /* remove-active doShort(NFIType, Object, InteropLibrary) */;
                                            state = state | 0b00001000 /* add-excluded doShort(NFIType, Object, InteropLibrary) */;
                                            state_0_ = state;
                                            this.short_cache = null;
                                            return executeAndSpecialize(type, value);
                                        }
                                    }
                                    s0_ = s0_.next_;
                                }
                            }
                            if ((state & 0b000010000) != 0 /* is-active doNumber with cached interop */ ) {
                                SimpleTypeCachedStateFactory.ToInt16Factory.ToInt16NodeGen.Number0Data s1_ = this.number0_cache;
                                while (s1_ != null) {
                                    if ((s1_.interop_.accepts(value)) && (s1_.interop_.isNumber(value))) {
                                        Node node__ = (s1_);
                                        return SimpleTypeCachedState.ToInt16.doNumber(type, value, s1_.interop_, node__, INLINED_NUMBER0_EXCEPTION_);
                                    }
                                    s1_ = s1_.next_;
                                }
                            }
                            if ((state & 0b000100000) != 0 /* is-active number1Boundary(int, NFIType, Object) */ ) {
                                {
                                    // While the uncached library runs, this node is set as the
                                    // encapsulating node so the uncached calls can locate
                                    // themselves. The finally block restores the previous node
                                    // even when the call throws.
                                    Node encapsulatingNode__ = EncapsulatingNodeReference.getCurrent().set(this);
                                    try {
                                        InteropLibrary interop__ = ((InteropLibrary) SimpleTypeCachedStateFactory.INTEROP_LIBRARY_.getUncached());
                                        if (interop__.isNumber(value)) {
                                            return number1Boundary(state, type, value);
                                        }
                                    } finally {
                                        EncapsulatingNodeReference.getCurrent().set(encapsulatingNode__);
                                    }
                                }
                            }
                            if ((state & 0b001000000) != 0 /* is-active doBoolean with cached interop */ ) {
                                SimpleTypeCachedStateFactory.ToInt16Factory.ToInt16NodeGen.Boolean0Data s3_ = this.boolean0_cache;
                                while (s3_ != null) {
                                    if ((s3_.interop_.accepts(value)) && (s3_.interop_.isBoolean(value))) {
                                        return doBoolean(type, value, s3_.interop_);
                                    }
                                    s3_ = s3_.next_;
                                }
                            }
                            if ((state & 0b010000000) != 0 /* is-active boolean1Boundary(int, NFIType, Object) */ ) {
                                {
                                    Node encapsulatingNode__1 = EncapsulatingNodeReference.getCurrent().set(this);
                                    try {
                                        InteropLibrary interop1__ = ((InteropLibrary) SimpleTypeCachedStateFactory.INTEROP_LIBRARY_.getUncached());
                                        if (interop1__.isBoolean(value)) {
                                            return boolean1Boundary(state, type, value);
                                        }
                                    } finally {
                                        EncapsulatingNodeReference.getCurrent().set(encapsulatingNode__1);
                                    }
                                }
                            }
                            if ((state & 0b100000000) != 0 /* is-active doFail(NFIType, Object) */  && fallbackGuard_(state, type, value)) {
                                return doFail(type, value);
                            }
                        }
                    }
                    // No active specialization accepted the value. Deoptimizing before
                    // respecializing keeps compiled code from running with a state that is about
                    // to change.
                    CompilerDirectives.transferToInterpreterAndInvalidate();
                    return executeAndSpecialize(type, value);
                }
            }

            @CompilerDirectives.TruffleBoundary
            private Object number1Boundary(int state, NFIType type, Object value) throws UnsupportedTypeException {
                InteropLibrary interop;
                interop = ((InteropLibrary) SimpleTypeCachedStateFactory.INTEROP_LIBRARY_.getUncached());
                Node node;
                node = (this);
                return SimpleTypeCachedState.ToInt16.doNumber(type, value, interop, node, INLINED_NUMBER1_EXCEPTION_);
            }

            @CompilerDirectives.TruffleBoundary
            private Object boolean1Boundary(int state, NFIType type, Object value) throws UnsupportedTypeException {
                InteropLibrary interop1;
                interop1 = ((InteropLibrary) SimpleTypeCachedStateFactory.INTEROP_LIBRARY_.getUncached());
                return doBoolean(type, value, interop1);
            }

            private Object executeAndSpecialize(NFIType type, Object value) throws UnsupportedTypeException {
                int state = state_0_;
                if ((state & 0b1) != 0 /* is-prepared-for-AOT */) {
                    resetAOT_();
                    state = state_0_;
                }
                // doPrimitive is taken only while none of doShort, doNumber or the uncached number
                // path is active. Once one of those is active, a boxed Short goes through it
                // instead.
                if ((state & 0b000110100) == 0 /* is-not doShort, doNumber, number1 */ && value instanceof Short) {
                    short shortValue = (Short) value;
                    int newState = state_0_;
                    newState = newState | 0b00000010 /* set-active doPrimitive(NFIType, short) */;
                    state_0_ = state = newState;
                    return doPrimitive(type, shortValue);
                }
                // doShort is never considered again once doNumber (bit 4) or the uncached number
                // path (bit 5) is active, since those handle every number, or once doShort was
                // excluded (bit 3).
                if ((state & 0b000110000) == 0 /* is-not doNumber, number1 */  && (state & 0b1000) == 0 /* is-not-excluded doShort(NFIType, Object, InteropLibrary) */ ) {
                    while (true) {
                        SimpleTypeCachedStateFactory.ToInt16Factory.ToInt16NodeGen.ShortData s0_original = (SimpleTypeCachedStateFactory.ToInt16Factory.ToInt16NodeGen.ShortData) SHORT_CACHE_UPDATER.getVolatile(this);
                        SimpleTypeCachedStateFactory.ToInt16Factory.ToInt16NodeGen.ShortData s0_ = s0_original;
                        int s0_size = 0;
                        while (s0_ != null) {
                            if ((s0_.interop_.accepts(value)) && (s0_.interop_.fitsInShort(value))) {
                                break;
                            }
                            s0_ = s0_.next_;
                            s0_size++;
                        }
                        if (s0_ == null) {
                            {
                                // The new library is adopted by this node before it is re-inserted
                                // under the cache entry. If the compare-and-set fails, the next
                                // loop pass creates another one.
                                InteropLibrary interop__ = insert(((InteropLibrary) SimpleTypeCachedStateFactory.INTEROP_LIBRARY_.create(value)));
                                if (interop__.fitsInShort(value)) {
                                    // Each cached chain holds at most 3 entries (sizes 0, 1 and 2
                                    // allow one more). When the short chain is full, this value
                                    // falls through to the number specializations.
                                    if (s0_size < 3) {
                                        s0_ = insert(new SimpleTypeCachedStateFactory.ToInt16Factory.ToInt16NodeGen.ShortData(s0_original));
                                        // A null cached library would break the accepts check on
                                        // every later call, so it is rejected here.
                                        Objects.requireNonNull(s0_.insert((interop__)), """
                                                        Specialization 'doShort(NFIType, Object, InteropLibrary)' cache 'interop' returned a 'null' default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.""");
                                        s0_.interop_ = interop__;
                                        // The entry is built with next_ pointing at the head read
                                        // above and published only if the head is still that
                                        // value. If another thread changed the list meanwhile, the
                                        // whole lookup restarts, so a concurrent insert is never
                                        // lost and no duplicate entry is added blindly.
                                        if (!SHORT_CACHE_UPDATER.compareAndSet(this, s0_original, s0_)) {
                                            continue;
                                        }
                                        {
                                            // State bits are set only after the compare-and-set
                                            // succeeds, so the fast path never sees doShort active
                                            // without a published cache entry.
                                            int newState = state_0_;
                                            newState = newState & 0xfffffffd /* remove-active doPrimitive(NFIType, short) */;
                                            newState = newState | 0b00000100 /* set-active doShort(NFIType, Object, InteropLibrary) */;
                                            state_0_ = state = newState;
                                        }
                                    }
                                }
                            }
                        }
                        if (s0_ != null) {
                            try {
                                return doShort(type, value, s0_.interop_);
                            } catch (UnsupportedMessageException ex) {
                                CompilerDirectives.transferToInterpreterAndInvalidate();
                                state = state_0_;
                                state = state & 0xfffffffb /* remove-active doShort(NFIType, Object, InteropLibrary) */;
                                state = state | 0b00001000 /* add-excluded doShort(NFIType, Object, InteropLibrary) */;
                                state_0_ = state;
                                this.short_cache = null;
                                return executeAndSpecialize(type, value);
                            }
                        }
                        break;
                    }
                }
                Node node;
                // node stays null unless a cache entry is found or added. It is handed to doNumber
                // together with the per-entry profile, so it must be the Number0Data entry that
                // owns that profile bit.
                node = null;
                if ((state & 0b000100000) == 0 /* is-not number1 */ ) {
                    while (true) {
                        SimpleTypeCachedStateFactory.ToInt16Factory.ToInt16NodeGen.Number0Data s1_original = (SimpleTypeCachedStateFactory.ToInt16Factory.ToInt16NodeGen.Number0Data) NUMBER0_CACHE_UPDATER.getVolatile(this);
                        SimpleTypeCachedStateFactory.ToInt16Factory.ToInt16NodeGen.Number0Data s1_ = s1_original;
                        int s1_size = 0;
                        while (s1_ != null) {
                            if ((s1_.interop_.accepts(value)) && (s1_.interop_.isNumber(value))) {
                                node = (s1_);
                                break;
                            }
                            s1_ = s1_.next_;
                            s1_size++;
                        }
                        if (s1_ == null) {
                            {
                                InteropLibrary interop = insert(((InteropLibrary) SimpleTypeCachedStateFactory.INTEROP_LIBRARY_.create(value)));
                                if (interop.isNumber(value)) {
                                    // When this chain already holds 3 entries, the value falls
                                    // through to the uncached number path below, which then
                                    // replaces both cached chains.
                                    if (s1_size < 3) {
                                        s1_ = insert(new SimpleTypeCachedStateFactory.ToInt16Factory.ToInt16NodeGen.Number0Data(s1_original));
                                        Objects.requireNonNull(s1_.insert((interop)), """
                                                        Specialization 'doNumber(NFIType, Object, InteropLibrary, Node, InlinedBranchProfile)' cache 'interop' returned a 'null' default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.""");
                                        s1_.interop_ = interop;
                                        node = (s1_);
                                        if (!NUMBER0_CACHE_UPDATER.compareAndSet(this, s1_original, s1_)) {
                                            continue;
                                        }
                                        {
                                            int newState = state_0_;
                                            // Activating cached doNumber drops the doShort chain
                                            // and clears bits 1 and 2 (mask 0xfffffff9), because
                                            // doNumber accepts every value those two would.
                                            this.short_cache = null;
                                            newState = newState & 0xfffffff9 /* remove-active doPrimitive(NFIType, short), doShort(NFIType, Object, InteropLibrary) */;
                                            newState = newState | 0b00010000 /* set-active doNumber with cached interop */;
                                            state_0_ = state = newState;
                                        }
                                    }
                                }
                            }
                        }
                        if (s1_ != null) {
                            return SimpleTypeCachedState.ToInt16.doNumber(type, value, s1_.interop_, node, INLINED_NUMBER0_EXCEPTION_);
                        }
                        break;
                    }
                }
                InteropLibrary interop = null;
                {
                    Node encapsulatingNode__ = EncapsulatingNodeReference.getCurrent().set(this);
                    try {
                        interop = ((InteropLibrary) SimpleTypeCachedStateFactory.INTEROP_LIBRARY_.getUncached());
                        if (interop.isNumber(value)) {
                            node = (this);
                            // Switching to the uncached number path discards both cached chains
                            // and clears bits 1, 2 and 4 (mask 0xffffffe9). From then on the
                            // checks in execute for those cases always fail.
                            this.short_cache = null;
                            this.number0_cache = null;
                            int newState = state_0_;
                            newState = newState & 0xffffffe9 /* remove-active doPrimitive(NFIType, short), doShort(NFIType, Object, InteropLibrary), doNumber with cached interop */;
                            newState = newState | 0b00100000 /* set-active number1Boundary(int, NFIType, Object) */;
                            state_0_ = state = newState;
                            return SimpleTypeCachedState.ToInt16.doNumber(type, value, interop, node, INLINED_NUMBER1_EXCEPTION_);
                        }
                    } finally {
                        EncapsulatingNodeReference.getCurrent().set(encapsulatingNode__);
                    }
                }
                if ((state & 0b010000000) == 0 /* is-not boolean1 */ ) {
                    while (true) {
                        SimpleTypeCachedStateFactory.ToInt16Factory.ToInt16NodeGen.Boolean0Data s3_original = (SimpleTypeCachedStateFactory.ToInt16Factory.ToInt16NodeGen.Boolean0Data) BOOLEAN0_CACHE_UPDATER.getVolatile(this);
                        SimpleTypeCachedStateFactory.ToInt16Factory.ToInt16NodeGen.Boolean0Data s3_ = s3_original;
                        int s3_size = 0;
                        while (s3_ != null) {
                            if ((s3_.interop_.accepts(value)) && (s3_.interop_.isBoolean(value))) {
                                break;
                            }
                            s3_ = s3_.next_;
                            s3_size++;
                        }
                        if (s3_ == null) {
                            {
                                InteropLibrary interop1 = insert(((InteropLibrary) SimpleTypeCachedStateFactory.INTEROP_LIBRARY_.create(value)));
                                if (interop1.isBoolean(value)) {
                                    if (s3_size < 3) {
                                        s3_ = insert(new SimpleTypeCachedStateFactory.ToInt16Factory.ToInt16NodeGen.Boolean0Data(s3_original));
                                        Objects.requireNonNull(s3_.insert((interop1)), """
                                                        Specialization 'doBoolean(NFIType, Object, InteropLibrary)' cache 'interop' returned a 'null' default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.""");
                                        s3_.interop_ = interop1;
                                        if (!BOOLEAN0_CACHE_UPDATER.compareAndSet(this, s3_original, s3_)) {
                                            continue;
                                        }
                                        {
                                            int newState = state_0_;
                                            newState = newState | 0b01000000 /* set-active doBoolean with cached interop */;
                                            state_0_ = state = newState;
                                        }
                                    }
                                }
                            }
                        }
                        if (s3_ != null) {
                            return doBoolean(type, value, s3_.interop_);
                        }
                        break;
                    }
                }
                InteropLibrary interop1 = null;
                {
                    Node encapsulatingNode__1 = EncapsulatingNodeReference.getCurrent().set(this);
                    try {
                        interop1 = ((InteropLibrary) SimpleTypeCachedStateFactory.INTEROP_LIBRARY_.getUncached());
                        if (interop1.isBoolean(value)) {
                            // Once the uncached boolean path is active, the cached boolean chain
                            // is dropped and bit 6 cleared (mask 0xffffffbf).
                            this.boolean0_cache = null;
                            int newState = state_0_;
                            newState = newState & 0xffffffbf /* remove-active doBoolean with cached interop */;
                            newState = newState | 0b10000000 /* set-active boolean1Boundary(int, NFIType, Object) */;
                            state_0_ = state = newState;
                            return doBoolean(type, value, interop1);
                        }
                    } finally {
                        EncapsulatingNodeReference.getCurrent().set(encapsulatingNode__1);
                    }
                }
                {
                    // Only values that are neither numbers nor booleans reach this point. doFail
                    // stays active alongside the others, and in execute its fallback guard keeps
                    // it from taking numbers or booleans.
                    int newState = state_0_;
                    newState = newState | 0b100000000 /* set-active doFail(NFIType, Object) */;
                    state_0_ = state = newState;
                }
                return doFail(type, value);
            }

            @Override
            public NodeCost getCost() {
                int state = state_0_;
                if ((state & 0b111110110) == 0) {
                    return NodeCost.UNINITIALIZED;
                } else {
                    // x & (x - 1) clears the lowest set bit, so the result is zero only when
                    // exactly one specialization bit is set. For example, 0b10000 & 0b01111 = 0
                    // (single), while 0b10010 & 0b10001 = 0b10000 (two active).
                    if (((state & 0b111110110 & ((state & 0b111110110) - 1)) == 0 /* is-single-active */)) {
                        ShortData s0_ = this.short_cache;
                        Number0Data s1_ = this.number0_cache;
                        Boolean0Data s3_ = this.boolean0_cache;
                        if ((s0_ == null || s0_.next_ == null) && (s1_ == null || s1_.next_ == null) && (s3_ == null || s3_.next_ == null)) {
                            return NodeCost.MONOMORPHIC;
                        }
                    }
                    return NodeCost.POLYMORPHIC;
                }
            }

            @Override
            public void prepareForAOT(TruffleLanguage<?> language, RootNode root) {
                // AOT preparation changes state_0_ without compare-and-set, so it relies on the
                // AST lock when the node can be adopted.
                assert !isAdoptable() || ((ReentrantLock) getLock()).isHeldByCurrentThread() : "During prepare AST lock must be held.";
                if ((state_0_ & 0b1) != 0 /* is-prepared-for-AOT */) {
                    return;
                }
                {
                    state_0_ = state_0_ | 0b00000010 /* set-active doPrimitive(NFIType, short) */;
                    state_0_ = state_0_ | 0b100000000 /* set-active doFail(NFIType, Object) */;
                }
                int newState = state_0_;
                newState = newState | 0b00000001 /* set-prepared-for-AOT */;
                state_0_ = newState;
            }

            /**
             * state_0_ is reset only when it was prepared ahead of time. Clearing it to 0 drops
             * the preset bits and the number1 profile bit 9, leaving the node uninitialized.
             */
            private void resetAOT_() {
                int state = state_0_;
                if ((state & 0b1) == 0 /* is-not-prepared-for-AOT */) {
                    return;
                }
                state_0_ = 0;
            }

            @GeneratedBy(SimpleTypeCachedState.ToInt16.class)
            @DenyReplace
            private static final class Uncached extends SimpleTypeCachedState.ToInt16 {

                /**
                 * The uncached variant checks number, then boolean, then fails, the same order as
                 * the cached path. It has no short shortcut, so boxed Shorts go through doNumber.
                 */
                @CompilerDirectives.TruffleBoundary
                @Override
                Object execute(NFIType type, Object value) throws UnsupportedTypeException {
                    if (((InteropLibrary) SimpleTypeCachedStateFactory.INTEROP_LIBRARY_.getUncached(value)).isNumber(value)) {
                        return SimpleTypeCachedState.ToInt16.doNumber(type, value, (InteropLibrary) SimpleTypeCachedStateFactory.INTEROP_LIBRARY_.getUncached(value), this, InlinedBranchProfile.getUncached());
                    }
                    if (((InteropLibrary) SimpleTypeCachedStateFactory.INTEROP_LIBRARY_.getUncached(value)).isBoolean(value)) {
                        return doBoolean(type, value, (InteropLibrary) SimpleTypeCachedStateFactory.INTEROP_LIBRARY_.getUncached(value));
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
