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
import com.oracle.truffle.nfi.SimpleTypeCachedState.FromFP128;

import java.lang.invoke.MethodHandles;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.locks.ReentrantLock;

@GeneratedBy(SimpleTypeCachedState.class)
final class SimpleTypeCachedStateFactory {

    private static final LibraryFactory<InteropLibrary> INTEROP_LIBRARY_ = LibraryFactory.resolve(InteropLibrary.class);

    @GeneratedBy(SimpleTypeCachedState.FromFP128.class)
    static final class FromFP128Factory implements NodeFactory<FromFP128> {

        private static final FromFP128Factory FROM_F_P128_FACTORY_INSTANCE = new FromFP128Factory();

        private FromFP128Factory() {
        }

        @Override
        public Class<FromFP128> getNodeClass() {
            return FromFP128.class;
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
        public FromFP128 createNode(Object... arguments) {
            // Only the no-argument signature is supported. Any arguments are rejected.
            if (arguments.length == 0) {
                return create();
            }
            throw new IllegalArgumentException("Invalid create signature.");
        }

        @Override
        public FromFP128 getUncachedInstance() {
            return FromFP128NodeGen.UNCACHED;
        }

        static NodeFactory<FromFP128> getInstance() {
            return FROM_F_P128_FACTORY_INSTANCE;
        }

        @NeverDefault
        public static FromFP128 create() {
            return new FromFP128NodeGen();
        }

        @NeverDefault
        public static FromFP128 getUncached() {
            return FromFP128NodeGen.UNCACHED;
        }

        @GeneratedBy(SimpleTypeCachedState.FromFP128.class)
        static final class FromFP128NodeGen extends FromFP128 implements GenerateAOT.Provider {

            static final InlineSupport.ReferenceField<Buffer0Data> BUFFER0_CACHE_UPDATER = InlineSupport.ReferenceField.create(MethodHandles.lookup(), "buffer0_cache", Buffer0Data.class);
            private static final Uncached UNCACHED = new Uncached();
            @CompilerDirectives.CompilationFinal private int state_0_;
            @Node.Child @InlineSupport.UnsafeAccessedField private Buffer0Data buffer0_cache;

            private FromFP128NodeGen() {
            }

            /**
             * Fallback must not take buffer values while buffer1 is inactive. Such values go back
             * to specialization, so they can reach buffer0 or buffer1. Once buffer1 is active, it
             * has already claimed them before this guard runs.
             */
            private boolean fallbackGuard_(int state_0, NFIType arg0Value, Object arg1Value) {
                if ((state_0 & 0b100) == 0 /* is-not buffer1 */
                                && INTEROP_LIBRARY_.getUncached().hasBufferElements(arg1Value)
                                && !INTEROP_LIBRARY_.getUncached().isNumber(arg1Value)) {
                    return false;
                }
                return true;
            }

            @Override
            Object execute(NFIType arg0Value, Object arg1Value) throws UnsupportedTypeException {
                int state_0 = state_0_;
                if (CompilerDirectives.inInterpreter()) {
                    // An AOT-prepared node has fallback preset without ever having seen a value.
                    // The first interpreted call therefore respecializes, and resetAOT_ clears
                    // that preset state.
                    if ((state_0 & 0b1) != 0 /* is-active aot */) {
                        return executeAndSpecialize(arg0Value, arg1Value);
                    }
                }
                // The state bits are 0b1 AOT, 0b10 buffer0 (one cached library), 0b100 buffer1
                // (uncached library) and 0b1000 fallback. Mask 0b1110 tests whether any
                // specialization is active, ignoring the AOT bit.
                if ((state_0 & 0b1110) != 0 /* is-active buffer0 || buffer1 || fallback */) {
                    if ((state_0 & 0b10) != 0 /* is-active buffer0 */) {
                        Buffer0Data s0_ = buffer0_cache;
                        if (s0_ != null) {
                            if (s0_.interop_.accepts(arg1Value) && s0_.interop_.hasBufferElements(arg1Value) && !s0_.interop_.isNumber(arg1Value)) {
                                return doBuffer(arg0Value, arg1Value, s0_.interop_);
                            }
                        }
                    }
                    if ((state_0 & 0b100) != 0 /* is-active buffer1 */) {
                        // The current node is made the encapsulating node while the uncached
                        // library runs, so library calls can locate this node. It is restored in
                        // finally even if doBuffer throws.
                        EncapsulatingNodeReference encapsulating_ = EncapsulatingNodeReference.getCurrent();
                        Node prev_ = encapsulating_.set(this);
                        try {
                            InteropLibrary interop__ = (INTEROP_LIBRARY_.getUncached());
                            if (interop__.hasBufferElements(arg1Value) && !interop__.isNumber(arg1Value)) {
                                return buffer1Boundary(state_0, arg0Value, arg1Value);
                            }
                        } finally {
                            encapsulating_.set(prev_);
                        }
                    }
                    if ((state_0 & 0b1000) != 0 /* is-active fallback */ && fallbackGuard_(state_0, arg0Value, arg1Value)) {
                        return doOther(arg0Value, arg1Value);
                    }
                }
                CompilerDirectives.transferToInterpreterAndInvalidate();
                // Reached when no active specialization accepts the value. Compiled code is
                // invalidated before the state changes.
                return executeAndSpecialize(arg0Value, arg1Value);
            }

            /**
             * Keeps uncached interop calls out of compiled code.
             */
            @CompilerDirectives.TruffleBoundary
            private Object buffer1Boundary(int state_0, NFIType arg0Value, Object arg1Value) throws UnsupportedTypeException {
                InteropLibrary interop__ = (INTEROP_LIBRARY_.getUncached());
                return doBuffer(arg0Value, arg1Value, interop__);
            }

            private Object executeAndSpecialize(NFIType arg0Value, Object arg1Value) {
                int state_0 = state_0_;
                if ((state_0 & 0b1) != 0 /* is-active aot */) {
                    resetAOT_();
                    state_0 = state_0_;
                }
                // Once buffer1 is active, buffer0 is never tried again. The cached library stays
                // cleared, so the node does not swing back and forth between the two.
                if ((state_0 & 0b100) == 0) /* is-not buffer1 */ {
                    while (true) {
                        // Counts cached entries that rejected the value. The limit is 1, so a
                        // rejecting buffer0 cache blocks a second one and the value falls through
                        // to buffer1.
                        int count0_ = 0;
                        Buffer0Data s0_ = BUFFER0_CACHE_UPDATER.getVolatile(this);
                        Buffer0Data s0_original = s0_;
                        if (s0_ != null) {
                            if ((s0_.interop_.accepts(arg1Value) && s0_.interop_.hasBufferElements(arg1Value) && !s0_.interop_.isNumber(arg1Value))) {
                            } else {
                                count0_++;
                                s0_ = null;
                            }
                        }
                        if (s0_ == null && count0_ < (1)) {
                            InteropLibrary interop__ = super.insert((INTEROP_LIBRARY_.create(arg1Value)));
                            if (interop__.hasBufferElements(arg1Value) && !interop__.isNumber(arg1Value)) {
                                s0_ = super.insert(new Buffer0Data());
                                // insert returns the node it adopts. A null here means the library
                                // factory produced no library, which the cache does not allow.
                                Objects.requireNonNull(s0_.insert((interop__)), "Specialization 'doBuffer(NFIType, Object, InteropLibrary)' cache 'interop' returned a 'null' default value. " + "The cache initializer must never return a default value for this cache. " + "Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
                                s0_.interop_ = interop__;
                                // Another thread may have installed or replaced the cache since
                                // the volatile read. In that case the new entry is dropped and the
                                // loop retries against the current cache.
                                if (BUFFER0_CACHE_UPDATER.compareAndSet(this, s0_original, s0_)) {
                                    state_0 = state_0 | 0b10; /* add-active buffer0 */
                                    state_0_ = state_0;
                                } else {
                                    continue;
                                }
                            }
                        }
                        if (s0_ != null) {
                            return doBuffer(arg0Value, arg1Value, s0_.interop_);
                        }
                        break;
                    }
                }
                InteropLibrary interop__ = null;
                EncapsulatingNodeReference encapsulating_ = EncapsulatingNodeReference.getCurrent();
                Node prev_ = encapsulating_.set(this);
                try {
                    interop__ = (INTEROP_LIBRARY_.getUncached());
                    if (interop__.hasBufferElements(arg1Value) && !interop__.isNumber(arg1Value)) {
                        // Moving to buffer1 replaces buffer0. The cache is nulled and bit 0b10 is
                        // cleared by mask 0xfffffffd, so only the uncached path remains for
                        // buffers.
                        this.buffer0_cache = null;
                        state_0 = state_0 & 0xfffffffd /* remove-active buffer0 */;
                        state_0 = state_0 | 0b100 /* add-active buffer1 */;
                        state_0_ = state_0;
                        return doBuffer(arg0Value, arg1Value, interop__);
                    }
                } finally {
                    encapsulating_.set(prev_);
                }
                state_0 = state_0 | 0b1000 /* add-active fallback */;
                state_0_ = state_0;
                return doOther(arg0Value, arg1Value);
            }

            @Override
            public NodeCost getCost() {
                int state_0 = state_0_;
                if ((state_0 & 0b1110) == 0) {
                    return NodeCost.UNINITIALIZED;
                } else {
                    // x & (x - 1) clears the lowest set bit, so zero means exactly one
                    // specialization is active. For example, 0b0100 gives monomorphic, while
                    // 0b1010 & 0b1001 = 0b1000 gives polymorphic.
                    if ((state_0 & 0b1110 & (state_0 & 0b1110) - 1) == 0 /* is-single-active */) {
                        return NodeCost.MONOMORPHIC;
                    }
                }
                return NodeCost.POLYMORPHIC;
            }

            @Override
            public void prepareForAOT(TruffleLanguage<?> language, RootNode root) {
                // AOT preparation mutates state without further synchronization, so an adoptable
                // node requires the AST lock to be held.
                assert !isAdoptable() || ((ReentrantLock) getLock()).isHeldByCurrentThread() : "During prepare AST lock must be held.";
                if ((state_0_ & 0b1) != 0 /* is-active aot */) {
                    return;
                }
                // Only fallback is preactivated, because buffer specializations need a real value
                // to check their guards. The AOT bit is set last.
                state_0_ |= 0b1000 /* add-active fallback */;
                state_0_ = state_0_ | 0b1 /* add-active aot */;
            }

            private void resetAOT_() {
                int state_0 = state_0_;
                if ((state_0 & 0b1) == 0 /* is-not aot */) {
                    return;
                }
                // Clears every bit, including the preset fallback, so specialization starts from
                // the uninitialized state.
                state_0_ = 0;
            }

            @GeneratedBy(SimpleTypeCachedState.FromFP128.class)
            @DenyReplace
            private static final class Buffer0Data extends Node implements DSLSupport.SpecializationDataNode {

                @Node.Child InteropLibrary interop_;

                Buffer0Data() {
                }

                @Override
                public NodeCost getCost() {
                    return NodeCost.NONE;
                }
            }

            @GeneratedBy(SimpleTypeCachedState.FromFP128.class)
            @DenyReplace
            private static final class Uncached extends FromFP128 {

                @Override
                @CompilerDirectives.TruffleBoundary
                Object execute(NFIType arg0Value, Object arg1Value) throws UnsupportedTypeException {
                    if (INTEROP_LIBRARY_.getUncached(arg1Value).hasBufferElements(arg1Value) && !INTEROP_LIBRARY_.getUncached(arg1Value).isNumber(arg1Value)) {
                        return doBuffer(arg0Value, arg1Value, INTEROP_LIBRARY_.getUncached(arg1Value));
                    }
                    return doOther(arg0Value, arg1Value);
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
