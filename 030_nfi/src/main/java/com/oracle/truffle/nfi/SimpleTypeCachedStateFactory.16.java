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
import com.oracle.truffle.api.interop.UnsupportedTypeException;
import com.oracle.truffle.api.library.LibraryFactory;
import com.oracle.truffle.api.nodes.DenyReplace;
import com.oracle.truffle.api.nodes.EncapsulatingNodeReference;
import com.oracle.truffle.api.nodes.ExplodeLoop;
import com.oracle.truffle.api.nodes.Node;
import com.oracle.truffle.api.nodes.NodeCost;
import com.oracle.truffle.api.nodes.NodeUtil;
import com.oracle.truffle.api.nodes.RootNode;
import com.oracle.truffle.nfi.api.SerializableLibrary;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.locks.ReentrantLock;

@GeneratedBy(SimpleTypeCachedState.class)
final class SimpleTypeCachedStateFactory {

    private static final LibraryFactory<InteropLibrary> INTEROP_LIBRARY_ = LibraryFactory.resolve(InteropLibrary.class);

    private static final LibraryFactory<SerializableLibrary> SERIALIZABLE_LIBRARY_ = LibraryFactory.resolve(SerializableLibrary.class);

    @GeneratedBy(SimpleTypeCachedState.ToFP128.class)
    static final class ToFP128Factory implements NodeFactory<com.oracle.truffle.nfi.SimpleTypeCachedState.ToFP128> {

        private static final ToFP128Factory TO_F_P128_FACTORY_INSTANCE = new ToFP128Factory();

        private ToFP128Factory() {
        }

        @GeneratedBy(SimpleTypeCachedState.ToFP128.class)
        static final class ToFP128NodeGen extends com.oracle.truffle.nfi.SimpleTypeCachedState.ToFP128 implements GenerateAOT.Provider {

            @InlineSupport.UnsafeAccessedField
            @Child private Number0Data number0_cache;
            @InlineSupport.UnsafeAccessedField
            @Child private Serializable0Data serializable0_cache;

            @CompilerDirectives.CompilationFinal private int state_0_;

            static final InlineSupport.ReferenceField<Number0Data> NUMBER0_CACHE_UPDATER = InlineSupport.ReferenceField.create(MethodHandles.lookup(), "number0_cache", Number0Data.class);
            static final InlineSupport.ReferenceField<Serializable0Data> SERIALIZABLE0_CACHE_UPDATER = InlineSupport.ReferenceField.create(MethodHandles.lookup(), "serializable0_cache",
                            Serializable0Data.class);

            private static final Uncached UNCACHED = new Uncached();

            private ToFP128NodeGen() {
            }

            private boolean fallbackGuard_(int state, NFIType type, Object value) {
                // When the uncached number path (0b100) is active, execute has already tested
                // isNumber and returned, so the fallback skips the repeat test; the same holds for
                // 0b10000 and isSerializable.
                if ((state & 0b100) == 0) {
                    if (INTEROP_LIBRARY_.getUncached().isNumber(value)) {
                        return false;
                    }
                }
                if ((state & 0b10000) == 0) {
                    if (SERIALIZABLE_LIBRARY_.getUncached().isSerializable(value)) {
                        return false;
                    }
                }
                return true;
            }

            @Override
            @ExplodeLoop
            Object execute(NFIType type, Object value) throws UnsupportedTypeException {
                int state = state_0_;
                // While the AOT bit is set, the interpreter always respecializes so the first real
                // call undoes the AOT preparation before any fast path runs.
                if (CompilerDirectives.inInterpreter() && (state & 0b1) != 0 /* is-active is-aot */) {
                    return executeAndSpecialize(type, value);
                }
                // 0b111110 covers all specialization bits but not the AOT bit 0b1; a state with
                // only the AOT bit falls through to respecialization.
                if ((state & 0b111110) != 0 /* is-active */) {
                    // Specializations are tried in a fixed order: cached number, uncached number,
                    // cached serializable, uncached serializable, then the fallback. Numbers win
                    // over serializable values.
                    if ((state & 0b10) != 0 /* is-active doNumber(NFIType, Object, InteropLibrary) */) {
                        for (Number0Data s = this.number0_cache; s != null; s = s.next_) {
                            // Each entry is used only if its library accepts this receiver and
                            // still reports it as a number.
                            if ((s.interop_.accepts(value)) && (s.interop_.isNumber(value))) {
                                return doNumber(type, value, s.interop_);
                            }
                        }
                    }
                    if ((state & 0b100) != 0 /* is-active doNumber(NFIType, Object, InteropLibrary) */) {
                        // Uncached library calls need a current node, so this node is made the
                        // encapsulating node and the previous one is restored in finally, even
                        // when doNumber throws.
                        EncapsulatingNodeReference encapsulating_ = EncapsulatingNodeReference.getCurrent();
                        Node encapsulatingNode_ = encapsulating_.set(this);
                        try {
                            {
                                InteropLibrary interop__ = (INTEROP_LIBRARY_.getUncached());
                                if ((interop__.isNumber(value))) {
                                    // The uncached library dispatch runs behind a Truffle
                                    // boundary, keeping it out of compiled code.
                                    return number1Boundary(state, type, value);
                                }
                            }
                        } finally {
                            encapsulating_.set(encapsulatingNode_);
                        }
                    }
                    if ((state & 0b1000) != 0 /* is-active doSerializable(NFIType, Object, SerializableLibrary) */) {
                        for (Serializable0Data s = this.serializable0_cache; s != null; s = s.next_) {
                            if ((s.serialize_.accepts(value)) && (s.serialize_.isSerializable(value))) {
                                return doSerializable(type, value, s.serialize_);
                            }
                        }
                    }
                    if ((state & 0b10000) != 0 /* is-active doSerializable(NFIType, Object, SerializableLibrary) */) {
                        EncapsulatingNodeReference encapsulating_ = EncapsulatingNodeReference.getCurrent();
                        Node encapsulatingNode_ = encapsulating_.set(this);
                        try {
                            {
                                SerializableLibrary serialize__ = (SERIALIZABLE_LIBRARY_.getUncached());
                                if ((serialize__.isSerializable(value))) {
                                    return serializable1Boundary(state, type, value);
                                }
                            }
                        } finally {
                            encapsulating_.set(encapsulatingNode_);
                        }
                    }
                    if ((state & 0b100000) != 0 /* is-active doFail(NFIType, Object) */ && ((fallbackGuard_(state, type, value)))) {
                        return doFail(type, value);
                    }
                }
                // Compiled code that reaches here is invalidated, because specializing changes
                // state_0_, which compiled code treats as constant.
                CompilerDirectives.transferToInterpreterAndInvalidate();
                return executeAndSpecialize(type, value);
            }

            @CompilerDirectives.TruffleBoundary
            private Object number1Boundary(int state, NFIType type, Object value) throws UnsupportedTypeException {
                InteropLibrary interop = (INTEROP_LIBRARY_.getUncached());
                return doNumber(type, value, interop);
            }

            @CompilerDirectives.TruffleBoundary
            private Object serializable1Boundary(int state, NFIType type, Object value) throws UnsupportedTypeException {
                SerializableLibrary serialize = (SERIALIZABLE_LIBRARY_.getUncached());
                return doSerializable(type, value, serialize);
            }

            /**
             * Selects and activates the specialization that matches the value, undoing a previous
             * AOT preparation first.
             */
            private Object executeAndSpecialize(NFIType type, Object value) throws UnsupportedTypeException {
                int state = state_0_;
                if ((state & 0b1) != 0) { // is-active is-aot
                    resetAOT_();
                    // resetAOT_ changes state_0_, so the local copy must be refreshed before
                    // testing bits.
                    state = state_0_; // reread state after reset
                }
                if ((state & 0b100) == 0 /* is-not-active doNumber(NFIType, Object, InteropLibrary) */) {
                    while (true) {
                        InteropLibrary interop__ = null;
                        int count0_ = 0;
                        Number0Data s_ = null;
                        Number0Data p_ = null;
                        // The cache is a singly linked list, newest entry first. The head is read
                        // volatile, a new entry is prepended with next = p_, and it is published
                        // only if the head is still p_.
                        s_ = NUMBER0_CACHE_UPDATER.getVolatile(this);
                        p_ = s_;
                        while (s_ != null) {
                            if ((s_.interop_.accepts(value)) && (s_.interop_.isNumber(value))) {
                                break;
                            }
                            s_ = s_.next_;
                            count0_++;
                        }
                        if (s_ == null) {
                            // The library is created for this value and inserted as a child before
                            // isNumber is asked, so the call is made on an adopted node.
                            interop__ = (this.insert((INTEROP_LIBRARY_.create(value))));
                            // count0_ counts the entries that did not match, so at most 3 cached
                            // receivers exist; with 3 entries count0_ is 3 and no new entry is
                            // added.
                            if ((interop__.isNumber(value)) && count0_ < (3)) {
                                s_ = this.insert(new Number0Data(p_));
                                Objects.requireNonNull(s_.insert(interop__), "Specialization 'doNumber(NFIType, Object, InteropLibrary)' cache 'interop' returned a 'null' default value. " + "The cache initializer must never return a default value for this cache. " + "Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
                                s_.interop_ = interop__;
                                // A failed compareAndSet means another thread replaced the head,
                                // so the whole scan reruns against the new list instead of
                                // dropping that thread's entry.
                                if (!NUMBER0_CACHE_UPDATER.compareAndSet(this, p_, s_)) {
                                    // another thread changed the cache, retry
                                    continue;
                                }
                                state = state | 0b10 /* add-active doNumber(NFIType, Object, InteropLibrary) */;
                                state_0_ = state;
                            }
                        }
                        if (s_ != null) {
                            return doNumber(type, value, s_.interop_);
                        }
                        break;
                    }
                }
                InteropLibrary interop = null;
                EncapsulatingNodeReference encapsulating_ = EncapsulatingNodeReference.getCurrent();
                Node encapsulatingNode_ = encapsulating_.set(this);
                try {
                    interop = (INTEROP_LIBRARY_.getUncached());
                    if ((interop.isNumber(value))) {
                        // Switching to the uncached number path drops the per-receiver list and
                        // swaps bit 0b10 for 0b100. From then on the check above skips the cached
                        // path for good.
                        this.number0_cache = null;
                        // 0xfffffffd clears only bit 0b10.
                        state = state & 0xfffffffd /* remove-active doNumber(NFIType, Object, InteropLibrary) */;
                        state = state | 0b100 /* add-active doNumber(NFIType, Object, InteropLibrary) */;
                        state_0_ = state;
                        return doNumber(type, value, interop);
                    }
                } finally {
                    encapsulating_.set(encapsulatingNode_);
                }
                if ((state & 0b10000) == 0 /* is-not-active doSerializable(NFIType, Object, SerializableLibrary) */) {
                    while (true) {
                        SerializableLibrary serialize__ = null;
                        int count0_ = 0;
                        Serializable0Data s_ = null;
                        Serializable0Data p_ = null;
                        s_ = SERIALIZABLE0_CACHE_UPDATER.getVolatile(this);
                        p_ = s_;
                        while (s_ != null) {
                            if ((s_.serialize_.accepts(value)) && (s_.serialize_.isSerializable(value))) {
                                break;
                            }
                            s_ = s_.next_;
                            count0_++;
                        }
                        if (s_ == null) {
                            serialize__ = (this.insert((SERIALIZABLE_LIBRARY_.create(value))));
                            if ((serialize__.isSerializable(value)) && count0_ < (3)) {
                                s_ = this.insert(new Serializable0Data(p_));
                                Objects.requireNonNull(s_.insert(serialize__), "Specialization 'doSerializable(NFIType, Object, SerializableLibrary)' cache 'serialize' returned a 'null' default value. " + "The cache initializer must never return a default value for this cache. " + "Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
                                s_.serialize_ = serialize__;
                                if (!SERIALIZABLE0_CACHE_UPDATER.compareAndSet(this, p_, s_)) {
                                    // another thread changed the cache, retry
                                    continue;
                                }
                                state = state | 0b1000 /* add-active doSerializable(NFIType, Object, SerializableLibrary) */;
                                state_0_ = state;
                            }
                        }
                        if (s_ != null) {
                            return doSerializable(type, value, s_.serialize_);
                        }
                        break;
                    }
                }
                SerializableLibrary serialize = null;
                EncapsulatingNodeReference encapsulatingSerializable_ = EncapsulatingNodeReference.getCurrent();
                Node encapsulatingNodeSerializable_ = encapsulatingSerializable_.set(this);
                try {
                    serialize = (SERIALIZABLE_LIBRARY_.getUncached());
                    if ((serialize.isSerializable(value))) {
                        this.serializable0_cache = null;
                        // 0xfffffff7 clears only bit 0b1000.
                        state = state & 0xfffffff7 /* remove-active doSerializable(NFIType, Object, SerializableLibrary) */;
                        state = state | 0b10000 /* add-active doSerializable(NFIType, Object, SerializableLibrary) */;
                        state_0_ = state;
                        return doSerializable(type, value, serialize);
                    }
                } finally {
                    encapsulatingSerializable_.set(encapsulatingNodeSerializable_);
                }
                // Values that are neither numbers nor serializable activate the fallback, which
                // then stays active alongside the other bits.
                state = state | 0b100000;
                state_0_ = state;
                return doFail(type, value);
            }

            public NodeCost getCost() {
                int state = state_0_;
                if ((state & 0b111110) == 0 /* is-not-active */) {
                    return NodeCost.UNINITIALIZED;
                } else {
                    // x & (x - 1) is zero only when at most one bit is set. For example, 0b1010 &
                    // 0b1001 = 0b1000, so two active specializations report POLYMORPHIC.
                    if (!((((state & 0b111110) & ((state & 0b111110) - 1)) == 0))) {
                        return NodeCost.POLYMORPHIC;
                    } else {
                        Number0Data s0_ = this.number0_cache;
                        Serializable0Data s1_ = this.serializable0_cache;
                        // With a single active specialization, more than one cached entry still
                        // counts as POLYMORPHIC.
                        if (!((((s0_ == null || s0_.next_ == null)) && ((s1_ == null || s1_.next_ == null))))) {
                            return NodeCost.POLYMORPHIC;
                        } else {
                            return NodeCost.MONOMORPHIC;
                        }
                    }
                }
            }

            /**
             * Prepares the node for AOT compilation: installs a dispatched serializable cache,
             * activates it together with the fallback and marks the node as AOT-prepared.
             */
            @Override
            public void prepareForAOT(TruffleLanguage<?> language, RootNode root) {
                // Preparation mutates the tree, so an adoptable node must be prepared while the
                // current thread holds the AST lock.
                assert !isAdoptable() || ((ReentrantLock) getLock()).isHeldByCurrentThread() : "During prepare AST lock must be held.";
                // A second call is a no-op while the AOT bit is set.
                if ((state_0_ & 0b1) != 0) {
                    return; // already prepared for aot
                }
                Serializable0Data serializable0_cache_;
                serializable0_cache_ = this.insert(new Serializable0Data(this.serializable0_cache));
                // The dispatched library with limit 2 is prepended to any existing serializable
                // entries.
                SerializableLibrary serialize_serializable__ = serializable0_cache_.insert((SERIALIZABLE_LIBRARY_.createDispatched(2)));
                Objects.requireNonNull(serialize_serializable__, "Specialization 'doSerializable(NFIType, Object, SerializableLibrary)' cache 'serialize' returned a 'null' default value. " + "The cache initializer must never return a default value for this cache. " + "Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
                serializable0_cache_.serialize_ = serialize_serializable__;
                // The fence makes the entry's child fields visible before the entry is published
                // through serializable0_cache.
                VarHandle.storeStoreFence();
                this.serializable0_cache = serializable0_cache_;
                // A library that itself supports AOT is prepared recursively; the assertion limits
                // this to one level.
                if (serializable0_cache_.serialize_ instanceof Provider) {
                    assert NodeUtil.assertRecursion(serializable0_cache_.serialize_, 1);
                    ((Provider) serializable0_cache_.serialize_).prepareForAOT(language, root);
                }
                // The cached serializable path and the fallback are activated first, and the AOT
                // bit is set last.
                state_0_ |= 0b1000;
                state_0_ |= 0b100000;
                {
                    int state = state_0_;
                    state |= 0b1 /* is-active is-aot */;
                    state_0_ = state;
                }
            }

            /**
             * Undoes the AOT preparation by clearing the state bits and the serializable cache.
             */
            private void resetAOT_() {
                int state = state_0_;
                // Without the AOT bit there is nothing to undo, and the state is left alone.
                if ((state & 0b1) == 0) {
                    return; // nothing to reset
                }
                // Clearing the whole state leaves every specialization inactive, so the next call
                // selects them again from scratch.
                state_0_ = 0b0;
                this.serializable0_cache = null;
            }

            @GeneratedBy(SimpleTypeCachedState.ToFP128.class)
            @DenyReplace
            private static final class Number0Data extends Node implements DSLSupport.SpecializationDataNode {

                /**
                 * next_ links to the older entry; each entry holds one library specialized for the
                 * receivers it accepts.
                 */
                @Child Number0Data next_;
                @Child InteropLibrary interop_;

                Number0Data(Number0Data next) {
                    this.next_ = next;
                }

                public NodeCost getCost() {
                    return NodeCost.NONE;
                }

            }

            @GeneratedBy(SimpleTypeCachedState.ToFP128.class)
            @DenyReplace
            private static final class Serializable0Data extends Node implements DSLSupport.SpecializationDataNode {

                @Child Serializable0Data next_;
                @Child SerializableLibrary serialize_;

                Serializable0Data(Serializable0Data next) {
                    this.next_ = next;
                }

                public NodeCost getCost() {
                    return NodeCost.NONE;
                }

            }

            @GeneratedBy(SimpleTypeCachedState.ToFP128.class)
            @DenyReplace
            private static final class Uncached extends com.oracle.truffle.nfi.SimpleTypeCachedState.ToFP128 {

                @Override
                @CompilerDirectives.TruffleBoundary
                Object execute(NFIType type, Object value) throws UnsupportedTypeException {
                    // The same priority as the cached node applies: number first, then
                    // serializable, then failure.
                    if ((((InteropLibrary) (INTEROP_LIBRARY_.getUncached(value))).isNumber(value))) {
                        return doNumber(type, value, (((InteropLibrary) (INTEROP_LIBRARY_.getUncached(value)))));
                    } else if ((((SerializableLibrary) (SERIALIZABLE_LIBRARY_.getUncached(value))).isSerializable(value))) {
                        return doSerializable(type, value, (((SerializableLibrary) (SERIALIZABLE_LIBRARY_.getUncached(value)))));
                    } else {
                        return doFail(type, value);
                    }
                }

                public NodeCost getCost() {
                    return NodeCost.MEGAMORPHIC;
                }

                /**
                 * This instance is shared by every caller, so it must never be adopted into a
                 * tree.
                 */
                @Override
                public boolean isAdoptable() {
                    return false;
                }
            }
        }

        public Class<com.oracle.truffle.nfi.SimpleTypeCachedState.ToFP128> getNodeClass() {
            return com.oracle.truffle.nfi.SimpleTypeCachedState.ToFP128.class;
        }

        public List<List<Class<?>>> getNodeSignatures() {
            return List.of(List.of());
        }

        public List<Class<? extends Node>> getExecutionSignature() {
            return List.of(Node.class, Node.class);
        }

        @Override
        public com.oracle.truffle.nfi.SimpleTypeCachedState.ToFP128 createNode(Object... arguments) {
            // Only the no-argument signature is supported; any argument is rejected.
            if (arguments.length == 0) {
                return create();
            } else {
                throw new IllegalArgumentException("Invalid create signature.");
            }
        }

        @NeverDefault
        public static com.oracle.truffle.nfi.SimpleTypeCachedState.ToFP128 getUncached() {
            return ToFP128NodeGen.UNCACHED;
        }

        @Override
        public com.oracle.truffle.nfi.SimpleTypeCachedState.ToFP128 getUncachedInstance() {
            return ToFP128NodeGen.UNCACHED;
        }

        static NodeFactory<com.oracle.truffle.nfi.SimpleTypeCachedState.ToFP128> getInstance() {
            return TO_F_P128_FACTORY_INSTANCE;
        }

        @NeverDefault
        public static com.oracle.truffle.nfi.SimpleTypeCachedState.ToFP128 create() {
            return new ToFP128NodeGen();
        }

    }
}
