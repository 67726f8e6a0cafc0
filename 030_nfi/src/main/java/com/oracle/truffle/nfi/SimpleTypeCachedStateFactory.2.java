package com.oracle.truffle.nfi;

import com.oracle.truffle.api.CompilerDirectives;
import com.oracle.truffle.api.TruffleLanguage;
import com.oracle.truffle.api.dsl.DSLSupport;
import com.oracle.truffle.api.dsl.GenerateAOT;
import com.oracle.truffle.api.dsl.GeneratedBy;
import com.oracle.truffle.api.dsl.InlineSupport;
import com.oracle.truffle.api.dsl.NeverDefault;
import com.oracle.truffle.api.dsl.NodeFactory;
import com.oracle.truffle.api.dsl.UnsupportedSpecializationException;
import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.interop.UnsupportedTypeException;
import com.oracle.truffle.api.library.LibraryFactory;
import com.oracle.truffle.api.nodes.DenyReplace;
import com.oracle.truffle.api.nodes.EncapsulatingNodeReference;
import com.oracle.truffle.api.nodes.ExplodeLoop;
import com.oracle.truffle.api.nodes.Node;
import com.oracle.truffle.api.nodes.NodeCost;
import com.oracle.truffle.api.nodes.RootNode;

import java.lang.invoke.MethodHandles;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.locks.ReentrantLock;

@GeneratedBy(SimpleTypeCachedState.class)
final class SimpleTypeCachedStateFactory {

    /**
     * The library factory is resolved once and shared by every node created here.
     */
    private static final LibraryFactory<InteropLibrary> INTEROP_LIBRARY_ = LibraryFactory.resolve(InteropLibrary.class);

    @GeneratedBy(SimpleTypeCachedState.NullableToNative.class)
    static final class NullableToNativeFactory implements NodeFactory<SimpleTypeCachedState.NullableToNative> {

        private static final NullableToNativeFactory NULLABLE_TO_NATIVE_FACTORY_INSTANCE = new NullableToNativeFactory();

        private NullableToNativeFactory() {
        }

        @Override
        public Class<SimpleTypeCachedState.NullableToNative> getNodeClass() {
            return SimpleTypeCachedState.NullableToNative.class;
        }

        @Override
        public List<Class<? extends Node>> getExecutionSignature() {
            // This lists one entry for each execute argument, type and value.
            return List.of(Node.class, Node.class);
        }

        @Override
        public List<List<Class<?>>> getNodeSignatures() {
            return List.of(List.of());
        }

        @Override
        public SimpleTypeCachedState.NullableToNative createNode(Object... arguments) {
            // Only the no-argument signature is supported, matching the single empty list in
            // getNodeSignatures. Any argument leads to IllegalArgumentException.
            if (arguments.length == 0) {
                return create();
            }
            throw new IllegalArgumentException("Invalid create signature.");
        }

        @Override
        public SimpleTypeCachedState.NullableToNative getUncachedInstance() {
            return NullableToNativeNodeGen.UNCACHED;
        }

        static NodeFactory<SimpleTypeCachedState.NullableToNative> getInstance() {
            return NULLABLE_TO_NATIVE_FACTORY_INSTANCE;
        }

        @NeverDefault
        public static SimpleTypeCachedState.NullableToNative create() {
            return new NullableToNativeNodeGen();
        }

        @NeverDefault
        public static SimpleTypeCachedState.NullableToNative getUncached() {
            return NullableToNativeNodeGen.UNCACHED;
        }

        @GeneratedBy(SimpleTypeCachedState.NullableToNative.class)
        static final class NullableToNativeNodeGen extends SimpleTypeCachedState.NullableToNative implements GenerateAOT.Provider {

            static final InlineSupport.ReferenceField<Null0Data> NULL0_CACHE_UPDATER = InlineSupport.ReferenceField.create(MethodHandles.lookup(), "null0_cache", Null0Data.class);
            static final InlineSupport.ReferenceField<Object0Data> OBJECT0_CACHE_UPDATER = InlineSupport.ReferenceField.create(MethodHandles.lookup(), "object0_cache", Object0Data.class);
            private static final Uncached UNCACHED = new Uncached();

            /**
             * state_0_ holds bit 0 for AOT preparation and bits 1 to 4 for the active
             * specializations.
             */
            @CompilerDirectives.CompilationFinal private int state_0_;
            @Node.Child @InlineSupport.UnsafeAccessedField private Null0Data null0_cache;
            @Node.Child @InlineSupport.UnsafeAccessedField private Object0Data object0_cache;

            private NullableToNativeNodeGen() {
            }

            @ExplodeLoop
            @Override
            Object execute(NFIType type, Object value) throws UnsupportedTypeException {
                int state_0 = state_0_;
                // Bit 0 marks a node prepared ahead of time by prepareForAOT. In the interpreter,
                // such a node always goes through executeAndSpecialize, which clears the mark and
                // the whole state word so that the node specializes from the values it actually
                // sees.
                if (CompilerDirectives.inInterpreter() && (state_0 & 0b1) != 0) {
                    return executeAndSpecialize(type, value);
                }
                // 0b11110 covers the four specialization bits: 0b10 cached null, 0b100 uncached
                // null, 0b1000 cached object and 0b10000 uncached object. If none of them is set,
                // no guard can match.
                if ((state_0 & 0b11110) != 0) {
                    if ((state_0 & 0b10) != 0) {
                        Null0Data s0_ = null0_cache;
                        while (s0_ != null) {
                            if (s0_.interop_.accepts(value) && s0_.interop_.isNull(value)) {
                                return doNull(type, value, s0_.interop_);
                            }
                            s0_ = s0_.next_;
                        }
                    }
                    if ((state_0 & 0b100) != 0) {/* Boundary specialization */
                        // The node is made the current encapsulating node while the uncached
                        // library runs, so calls made through it are attributed to this node. The
                        // previous node is restored in finally, even if isNull throws.
                        EncapsulatingNodeReference encapsulating_ = EncapsulatingNodeReference.getCurrent();
                        Node prev_ = encapsulating_.set(this);
                        try {
                            InteropLibrary interop__ = (InteropLibrary) SimpleTypeCachedStateFactory.INTEROP_LIBRARY_.getUncached();
                            if (interop__.isNull(value)) {
                                return null1Boundary(state_0, type, value);
                            }
                        } finally {
                            encapsulating_.set(prev_);
                        }
                    }
                    if ((state_0 & 0b1000) != 0) {
                        Object0Data s2_ = object0_cache;
                        while (s2_ != null) {
                            if (s2_.interop_.accepts(value) && !s2_.interop_.isNull(value)) {
                                return doObject(type, value, s2_.interop_);
                            }
                            s2_ = s2_.next_;
                        }
                    }
                    if ((state_0 & 0b10000) != 0) {/* Boundary specialization */
                        EncapsulatingNodeReference encapsulating_ = EncapsulatingNodeReference.getCurrent();
                        Node prev_ = encapsulating_.set(this);
                        try {
                            InteropLibrary interop__ = (InteropLibrary) SimpleTypeCachedStateFactory.INTEROP_LIBRARY_.getUncached();
                            if (!interop__.isNull(value)) {
                                return object1Boundary(state_0, type, value);
                            }
                        } finally {
                            encapsulating_.set(prev_);
                        }
                    }
                }
                // No active specialization accepted the value, or the node is still uninitialized.
                // Compiled code is invalidated first because the specialization below may change
                // state_0_ and the caches, which compiled code treats as constant.
                CompilerDirectives.transferToInterpreterAndInvalidate();
                return executeAndSpecialize(type, value);
            }

            @CompilerDirectives.TruffleBoundary
            private Object null1Boundary(int state_0, NFIType type, Object value) throws UnsupportedTypeException {
                InteropLibrary interop__ = (InteropLibrary) SimpleTypeCachedStateFactory.INTEROP_LIBRARY_.getUncached();
                return doNull(type, value, interop__);
            }

            @CompilerDirectives.TruffleBoundary
            private Object object1Boundary(int state_0, NFIType type, Object value) throws UnsupportedTypeException {
                InteropLibrary interop__ = (InteropLibrary) SimpleTypeCachedStateFactory.INTEROP_LIBRARY_.getUncached();
                return doObject(type, value, interop__);
            }

            private Object executeAndSpecialize(NFIType type, Object value) {
                int state_0 = state_0_;
                if ((state_0 & 0b1) != 0) {
                    resetAOT_();
                    state_0 = state_0_;
                }
                // Once 0b100 is set, the cached null chain has been dropped for good and is never
                // searched or extended again.
                if ((state_0 & 0b100) == 0) {
                    while (true) {
                        int count0_ = 0;
                        // The list head is read with a volatile read so that an entry published by
                        // another thread's compareAndSet is seen fully built. count0_ ends as the
                        // number of entries that did not match.
                        Null0Data s0_ = (Null0Data) NULL0_CACHE_UPDATER.getVolatile(this);
                        Null0Data s0_original = s0_;
                        while (s0_ != null && !(s0_.interop_.accepts(value) && s0_.interop_.isNull(value))) {
                            s0_ = s0_.next_;
                            count0_++;
                        }
                        if (s0_ == null) {
                            InteropLibrary interop__ = (InteropLibrary) insert((InteropLibrary) SimpleTypeCachedStateFactory.INTEROP_LIBRARY_.create(value));
                            // A new entry is added only when the guard holds and the chain has
                            // fewer than 3 entries. Once it is full, a fourth receiver falls
                            // through to the uncached null specialization below.
                            if (interop__.isNull(value) && count0_ < 3) {
                                s0_ = (Null0Data) insert(new Null0Data(s0_original));
                                s0_.interop_ = Objects.requireNonNull((InteropLibrary) s0_.insert(interop__),
                                                "Specialization 'doNull(NFIType, Object, InteropLibrary)' cache 'interop' returned a 'null' default value. The cache initializer must never return a default value for this cache. "
                                                                +
                                                                "Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
                                // Another thread replaced the head after it was read. The loop
                                // starts over and searches the new list again, so that the other
                                // entry is not overwritten.
                                if (!NULL0_CACHE_UPDATER.compareAndSet(this, s0_original, s0_)) {
                                    continue;
                                }
                                state_0 |= 0b10 /* add NullableToNative.doNull(NFIType, Object, InteropLibrary) for 'interop' */;
                                state_0_ = state_0;
                            }
                        }
                        if (s0_ != null) {
                            return doNull(type, value, s0_.interop_);
                        }
                        break;
                    }
                }
                {
                    InteropLibrary interop__ = null;
                    /* Boundary specialization */
                    EncapsulatingNodeReference encapsulating_ = EncapsulatingNodeReference.getCurrent();
                    Node prev_ = encapsulating_.set(this);
                    try {
                        interop__ = (InteropLibrary) SimpleTypeCachedStateFactory.INTEROP_LIBRARY_.getUncached();
                        if (interop__.isNull(value)) {
                            // Moving to the uncached variant removes the cached chain and its bit
                            // in the same state write. execute tests 0b10 before 0b100, so a stale
                            // bit would make it walk a discarded chain. For example, state 0b1010
                            // becomes 0b1100.
                            null0_cache = null;
                            state_0 = state_0 & 0xfffffffd /* remove NullableToNative.doNull(NFIType, Object, InteropLibrary) for 'interop' */;
                            state_0 = state_0 | 0b100;
                            state_0_ = state_0;
                            return doNull(type, value, interop__);
                        }
                    } finally {
                        encapsulating_.set(prev_);
                    }
                }
                if ((state_0 & 0b10000) == 0) {
                    while (true) {
                        int count2_ = 0;
                        Object0Data s2_ = (Object0Data) OBJECT0_CACHE_UPDATER.getVolatile(this);
                        Object0Data s2_original = s2_;
                        while (s2_ != null && !(s2_.interop_.accepts(value) && !s2_.interop_.isNull(value))) {
                            s2_ = s2_.next_;
                            count2_++;
                        }
                        if (s2_ == null) {
                            InteropLibrary interop__ = (InteropLibrary) insert((InteropLibrary) SimpleTypeCachedStateFactory.INTEROP_LIBRARY_.create(value));
                            // Same rule as for null values: there are at most 3 cached object
                            // entries, and later receivers move the node to the uncached object
                            // specialization.
                            if (!interop__.isNull(value) && count2_ < 3) {
                                s2_ = (Object0Data) insert(new Object0Data(s2_original));
                                s2_.interop_ = Objects.requireNonNull((InteropLibrary) s2_.insert(interop__),
                                                "Specialization 'doObject(NFIType, Object, InteropLibrary)' cache 'interop' returned a 'null' default value. The cache initializer must never return a default value for this cache. "
                                                                +
                                                                "Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
                                if (!OBJECT0_CACHE_UPDATER.compareAndSet(this, s2_original, s2_)) {
                                    continue;
                                }
                                state_0 |= 0b1000 /* add NullableToNative.doObject(NFIType, Object, InteropLibrary) for 'interop' */;
                                state_0_ = state_0;
                            }
                        }
                        if (s2_ != null) {
                            return doObject(type, value, s2_.interop_);
                        }
                        break;
                    }
                }
                {
                    InteropLibrary interop__ = null;
                    /* Boundary specialization */
                    EncapsulatingNodeReference encapsulating_ = EncapsulatingNodeReference.getCurrent();
                    Node prev_ = encapsulating_.set(this);
                    try {
                        interop__ = (InteropLibrary) SimpleTypeCachedStateFactory.INTEROP_LIBRARY_.getUncached();
                        if (!interop__.isNull(value)) {
                            // The cached object chain and bit 0b1000 are dropped together with
                            // setting 0b10000, for the same reason as in the null path.
                            object0_cache = null;
                            state_0 = state_0 & 0xfffffff7 /* remove NullableToNative.doObject(NFIType, Object, InteropLibrary) for 'interop' */;
                            state_0 = state_0 | 0b10000;
                            state_0_ = state_0;
                            return doObject(type, value, interop__);
                        }
                    } finally {
                        encapsulating_.set(prev_);
                    }
                }
                // Reached only when neither isNull nor its negation selected a specialization.
                throw new UnsupportedSpecializationException(this, null, type, value);
            }

            @Override
            public NodeCost getCost() {
                int state_0 = state_0_;
                if ((state_0 & 0b11110) == 0) {
                    return NodeCost.UNINITIALIZED;
                } else {
                    // x & (x - 1) is zero only when exactly one specialization bit is set. For
                    // example, 0b1000 & 0b0111 is 0, which can be monomorphic, while 0b1010 gives
                    // 0b1000, which is polymorphic. A chain with more than one entry also counts
                    // as polymorphic.
                    if ((state_0 & 0b11110 & ((state_0 & 0b11110) - 1)) == 0) {
                        Null0Data s0_ = null0_cache;
                        Object0Data s2_ = object0_cache;
                        if ((s0_ == null || s0_.next_ == null) && (s2_ == null || s2_.next_ == null)) {
                            return NodeCost.MONOMORPHIC;
                        }
                    }
                    return NodeCost.POLYMORPHIC;
                }
            }

            @Override
            public void prepareForAOT(TruffleLanguage<?> language, RootNode root) {
                // Preparation must hold the AST lock unless the node cannot be adopted.
                assert !isAdoptable() || ((ReentrantLock) getLock()).isHeldByCurrentThread() : "During prepare AST lock must be held.";
                // Preparing twice has no further effect. Only bit 0 is set here; the real
                // specialization happens on the first interpreted execution.
                if ((state_0_ & 0b1) != 0) {
                    return;
                }
                int state_0 = state_0_;
                state_0 = state_0 | 0b1;
                state_0_ = state_0;
            }

            private void resetAOT_() {
                int state_0 = state_0_;
                if ((state_0 & 0b1) == 0) {
                    return;
                }
                // This clears every bit, not just bit 0, so any specialization recorded before
                // preparation is forgotten.
                state_0_ = 0;
            }

            @CompilerDirectives.TruffleBoundary
            private static UnsupportedSpecializationException newUnsupportedSpecializationException2(Node thisNode_, Object type, Object value) {
                return new UnsupportedSpecializationException(thisNode_, null, type, value);
            }

            /**
             * One entry of the cached null chain. New entries are prepended, and next_ holds the
             * previous head. The entry reports cost NONE so that only the owning node's cost is
             * counted.
             */
            @DenyReplace
            @GeneratedBy(SimpleTypeCachedState.NullableToNative.class)
            private static final class Null0Data extends Node implements DSLSupport.SpecializationDataNode {

                @Child Null0Data next_;
                @Child InteropLibrary interop_;

                Null0Data(Null0Data next_) {
                    this.next_ = next_;
                }

                @Override
                public NodeCost getCost() {
                    return NodeCost.NONE;
                }

            }

            /**
             * One entry of the cached object chain. It is built and linked in the same way as
             * Null0Data.
             */
            @DenyReplace
            @GeneratedBy(SimpleTypeCachedState.NullableToNative.class)
            private static final class Object0Data extends Node implements DSLSupport.SpecializationDataNode {

                @Child Object0Data next_;
                @Child InteropLibrary interop_;

                Object0Data(Object0Data next_) {
                    this.next_ = next_;
                }

                @Override
                public NodeCost getCost() {
                    return NodeCost.NONE;
                }

            }

            /**
             * The shared instance is used where no AST is available. Each call resolves an
             * uncached library for the value, never caches anything and cannot be adopted into a
             * tree.
             */
            @DenyReplace
            @GeneratedBy(SimpleTypeCachedState.NullableToNative.class)
            private static final class Uncached extends SimpleTypeCachedState.NullableToNative {

                @CompilerDirectives.TruffleBoundary
                @Override
                Object execute(NFIType type, Object value) throws UnsupportedTypeException {
                    // Null values go to doNull and every other value goes to doObject, mirroring
                    // the order of the cached specializations.
                    if (((InteropLibrary) (SimpleTypeCachedStateFactory.INTEROP_LIBRARY_.getUncached(value))).isNull(value)) {
                        return doNull(type, value, (InteropLibrary) (SimpleTypeCachedStateFactory.INTEROP_LIBRARY_.getUncached(value)));
                    }
                    if (!(((InteropLibrary) (SimpleTypeCachedStateFactory.INTEROP_LIBRARY_.getUncached(value))).isNull(value))) {
                        return doObject(type, value, (InteropLibrary) (SimpleTypeCachedStateFactory.INTEROP_LIBRARY_.getUncached(value)));
                    }
                    throw NullableToNativeNodeGen.newUnsupportedSpecializationException2(this, type, value);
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
