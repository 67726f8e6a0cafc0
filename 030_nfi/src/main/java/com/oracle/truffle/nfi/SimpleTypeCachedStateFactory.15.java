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
import com.oracle.truffle.api.nodes.Node;
import com.oracle.truffle.api.nodes.NodeCost;
import com.oracle.truffle.api.nodes.RootNode;

import java.lang.invoke.MethodHandles;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Generated node factories for SimpleTypeCachedState. The FromFP80 node has a cached
 * buffer specialization, an uncached buffer specialization, a fallback, and an uncached
 * variant.
 */
@GeneratedBy(SimpleTypeCachedState.class)
final class SimpleTypeCachedStateFactory {

    /**
     * One shared factory resolves InteropLibrary for both the cached and the uncached paths below.
     */
    private static final LibraryFactory<InteropLibrary> INTEROP_LIBRARY_ = LibraryFactory.resolve(InteropLibrary.class);

    @GeneratedBy(SimpleTypeCachedState.FromFP80.class)
    static final class FromFP80Factory implements NodeFactory<SimpleTypeCachedState.FromFP80> {

        private static final FromFP80Factory FROM_F_P80_FACTORY_INSTANCE = new FromFP80Factory();

        private FromFP80Factory() {
        }

        @Override
        public Class<SimpleTypeCachedState.FromFP80> getNodeClass() {
            return SimpleTypeCachedState.FromFP80.class;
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
        public SimpleTypeCachedState.FromFP80 createNode(Object... arguments) {
            // Only the zero-argument signature is supported; any argument makes creation fail.
            if (arguments.length == 0) {
                return create();
            } else {
                throw new IllegalArgumentException("Invalid create signature.");
            }
        }

        @Override
        public SimpleTypeCachedState.FromFP80 getUncachedInstance() {
            return FromFP80NodeGen.UNCACHED;
        }

        static NodeFactory<SimpleTypeCachedState.FromFP80> getInstance() {
            return FROM_F_P80_FACTORY_INSTANCE;
        }

        @NeverDefault
        public static SimpleTypeCachedState.FromFP80 create() {
            return new FromFP80NodeGen();
        }

        @NeverDefault
        public static SimpleTypeCachedState.FromFP80 getUncached() {
            return FromFP80NodeGen.UNCACHED;
        }

        @GeneratedBy(SimpleTypeCachedState.FromFP80.class)
        static final class FromFP80NodeGen extends SimpleTypeCachedState.FromFP80 implements GenerateAOT.Provider {

            /**
             * The updater allows an atomic compare-and-set on buffer0_cache, so racing
             * specializations cannot both install a cache.
             */
            static final InlineSupport.ReferenceField<Buffer0Data> BUFFER0_CACHE_UPDATER = InlineSupport.ReferenceField.create(MethodHandles.lookup(), "buffer0_cache", Buffer0Data.class);

            private static final Uncached UNCACHED = new Uncached();

            /**
             * State bits: 0b1 prepareForAOT, 0b10 cached doBuffer, 0b100 uncached doBuffer, 0b1000
             * fallback.
             */
            @CompilerDirectives.CompilationFinal private int state_0_;
            @Node.Child @InlineSupport.UnsafeAccessedField private Buffer0Data buffer0_cache;

            private FromFP80NodeGen() {
            }

            private boolean fallbackGuard_(int state, NFIType type, Object value) {
                // When uncached doBuffer is active, buffer values have already returned in
                // execute, so the guard only has to exclude them while that bit is clear.
                if ((state & 0b100) == 0  /* is-not uncached doBuffer(NFIType, Object, InteropLibrary) */
                                && INTEROP_LIBRARY_.getUncached().hasBufferElements(value) && !INTEROP_LIBRARY_.getUncached().isNumber(value)) {
                    return false;
                }
                return true;
            }

            @Override
            Object execute(NFIType type, Object value) throws UnsupportedTypeException {
                int state = this.state_0_;
                // A node prepared ahead of time is respecialized on its first interpreter run,
                // which clears the AOT state.
                if (CompilerDirectives.inInterpreter() &&  // AOT Code
                                (state & 0b1) != 0  /* is-active prepareForAOT */) {
                    return executeAndSpecialize(type, value);
                }
                // Specializations are tried in order: cached, then uncached, then fallback.
                if ((state & 0b1110) != 0 /* is-active cached doBuffer || uncached doBuffer || fallback */) {
                    if ((state & 0b10) != 0 /* is-active cached doBuffer(NFIType, Object, InteropLibrary) */) {
                        Buffer0Data s1_ = this.buffer0_cache;
                        if (s1_ != null) {
                            if ((s1_.interop_.accepts(value)) && (s1_.interop_.hasBufferElements(value)) && (!s1_.interop_.isNumber(value))) {
                                return doBuffer(type, value, s1_.interop_);
                            }
                        }
                    }
                    if ((state & 0b100) != 0 /* is-active uncached doBuffer(NFIType, Object, InteropLibrary) */) {
                        // The uncached library calls are attributed to this node, and the previous
                        // encapsulating node is restored in finally even if they throw.
                        EncapsulatingNodeReference encapsulating_ = EncapsulatingNodeReference.getCurrent();
                        Node encapsulatingNode_ = encapsulating_.set(this);
                        try {
                            InteropLibrary interop = INTEROP_LIBRARY_.getUncached();
                            if (interop.hasBufferElements(value) && !interop.isNumber(value)) {
                                return buffer1Boundary(state, type, value);
                            }
                        } finally {
                            encapsulating_.set(encapsulatingNode_);
                        }
                    }
                    if ((state & 0b1000) != 0 /* is-active fallback */ && fallbackGuard_(state, type, value)) {
                        return doOther(type, value);
                    }
                }
                // No active specialization matched, so compiled code is invalidated before the
                // state changes.
                CompilerDirectives.transferToInterpreterAndInvalidate();
                return executeAndSpecialize(type, value);
            }

            /**
             * The uncached doBuffer call stays out of compiled code.
             */
            @CompilerDirectives.TruffleBoundary
            private Object buffer1Boundary(int state, NFIType type, Object value) throws UnsupportedTypeException {
                InteropLibrary interop = INTEROP_LIBRARY_.getUncached();
                return doBuffer(type, value, interop);
            }

            private Object executeAndSpecialize(NFIType type, Object value) {
                int state = this.state_0_;
                if ((state & 0b1) != 0 /* is-active prepareForAOT */) {
                    resetAOT_();
                    state = this.state_0_;
                }
                // Once uncached doBuffer is active, no cached library is ever created again.
                if ((state & 0b100) == 0  /* is-not uncached doBuffer(NFIType, Object, InteropLibrary) */) {
                    while (true) {
                        int s1_ = 0;
                        Buffer0Data s1_cache = BUFFER0_CACHE_UPDATER.getVolatile(this);
                        Buffer0Data s1_original_cache = s1_cache;
                        if (s1_cache != null) {
                            // A cached library that no longer accepts the value counts as one used
                            // entry and is discarded.
                            if ((!s1_cache.interop_.accepts(value)) || (!s1_cache.interop_.hasBufferElements(value)) || (s1_cache.interop_.isNumber(value))) {
                                s1_++;
                                s1_cache = null;
                            }
                        }
                        if (s1_cache == null) {
                            // The cache holds at most one library. If the existing one was
                            // rejected, s1_ is 1 and the node moves to the uncached path.
                            if (s1_ < 1) {
                                {
                                    InteropLibrary interop = this.insert(INTEROP_LIBRARY_.create(value));
                                    if (interop.hasBufferElements(value) && !interop.isNumber(value)) {
                                        s1_cache = this.insert(new Buffer0Data());
                                        Objects.requireNonNull(s1_cache.insert(interop), "Specialization 'doBuffer(NFIType, Object, InteropLibrary)' cache 'interop' returned a 'null' default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
                                        s1_cache.interop_ = interop;
                                        // Another thread changed the cache since it was read, so
                                        // the loop reads it again and retries.
                                        if (!BUFFER0_CACHE_UPDATER.compareAndSet(this, s1_original_cache, s1_cache)) {
                                            continue;
                                        }
                                        state = state | 0b10 /* add-active cached doBuffer(NFIType, Object, InteropLibrary) */;
                                        this.state_0_ = state;
                                    }
                                }
                            }
                        }
                        if (s1_cache != null) {
                            return doBuffer(type, value, s1_cache.interop_);
                        }
                        break;
                    }
                }
                InteropLibrary interop = null;
                EncapsulatingNodeReference encapsulating_ = EncapsulatingNodeReference.getCurrent();
                Node encapsulatingNode_ = encapsulating_.set(this);
                try {
                    interop = INTEROP_LIBRARY_.getUncached();
                    if (interop.hasBufferElements(value) && !interop.isNumber(value)) {
                        // The uncached case replaces the cached one: the cache and bit 0b10 are
                        // cleared together.
                        this.buffer0_cache = null;
                        state = state & 0xfffffffd /* remove-active cached doBuffer(NFIType, Object, InteropLibrary) */;
                        state = state | 0b100 /* add-active uncached doBuffer(NFIType, Object, InteropLibrary) */;
                        this.state_0_ = state;
                        return doBuffer(type, value, interop);
                    }
                } finally {
                    encapsulating_.set(encapsulatingNode_);
                }
                // The fallback handles numbers and values without buffer elements.
                state = state | 0b1000 /* add-active fallback */;
                this.state_0_ = state;
                return doOther(type, value);
            }

            @Override
            public NodeCost getCost() {
                int s = this.state_0_;
                if ((s & 0b1110) == 0 /* 0 active */) {
                    return NodeCost.UNINITIALIZED;
                } else if ((s & 0b1110 & ((s & 0b1110) - 1)) == 0 /* is-single-active */) {
                    return NodeCost.MONOMORPHIC;
                } else {
                    return NodeCost.POLYMORPHIC;
                }
            }

            @Override
            public void prepareForAOT(TruffleLanguage<?> language, RootNode root) {
                // AOT preparation mutates state, so an adoptable node must hold the AST lock.
                assert !isAdoptable() || ((ReentrantLock) getLock()).isHeldByCurrentThread() : "During prepare AST lock must be held.";
                if ((state_0_ & 0b1) != 0 /* is-active prepareForAOT */) {
                    return;
                }
                // Only the fallback is activated ahead of time. Bit 0b1 marks the state so
                // resetAOT_ can discard it later.
                state_0_ = state_0_ | 0b1000 /* add-active fallback */;
                int state = state_0_;
                state = state | 0b1 /* add-active prepareForAOT */;
                this.state_0_ = state;
            }

            private void resetAOT_() {
                int state = this.state_0_;
                if ((state & 0b1) == 0 /* is-not prepareForAOT */) {
                    return;
                }
                // Every bit is cleared, including the fallback added by prepareForAOT, so the node
                // respecializes from scratch.
                this.state_0_ = 0;
            }

            @DenyReplace
            @GeneratedBy(SimpleTypeCachedState.FromFP80.class)
            private static final class Buffer0Data extends Node implements DSLSupport.SpecializationDataNode {

                @Node.Child InteropLibrary interop_;

                Buffer0Data() {
                }

                @Override
                public NodeCost getCost() {
                    return NodeCost.NONE;
                }
            }

            @DenyReplace
            @GeneratedBy(SimpleTypeCachedState.FromFP80.class)
            private static final class Uncached extends SimpleTypeCachedState.FromFP80 {

                /**
                 * This instance keeps no state, so every call resolves a library for the value and
                 * checks the buffer guard again.
                 */
                @CompilerDirectives.TruffleBoundary
                @Override
                Object execute(NFIType type, Object value) throws UnsupportedTypeException {
                    if (INTEROP_LIBRARY_.getUncached(value).hasBufferElements(value) && !INTEROP_LIBRARY_.getUncached(value).isNumber(value)) {
                        return doBuffer(type, value, INTEROP_LIBRARY_.getUncached(value));
                    }
                    return doOther(type, value);
                }

                @Override
                public NodeCost getCost() {
                    return NodeCost.MEGAMORPHIC;
                }

                @Override
                public boolean isAdoptable() {
                    // This single shared instance is never placed into a tree.
                    return false;
                }
            }
        }
    }
}
