package com.oracle.truffle.nfi;

import com.oracle.truffle.api.CompilerDirectives;
import com.oracle.truffle.api.TruffleLanguage;
import com.oracle.truffle.api.dsl.GenerateAOT;
import com.oracle.truffle.api.dsl.GeneratedBy;
import com.oracle.truffle.api.dsl.NeverDefault;
import com.oracle.truffle.api.dsl.NodeFactory;
import com.oracle.truffle.api.interop.UnsupportedTypeException;
import com.oracle.truffle.api.nodes.DenyReplace;
import com.oracle.truffle.api.nodes.Node;
import com.oracle.truffle.api.nodes.NodeCost;
import com.oracle.truffle.api.nodes.RootNode;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

@SuppressWarnings("unused")
@GeneratedBy(SimpleTypeCachedState.class)
final class SimpleTypeCachedStateFactory {

    @GeneratedBy(SimpleTypeCachedState.FromUInt16.class)
    @SuppressWarnings("unused")
    static final class FromUInt16Factory implements NodeFactory<SimpleTypeCachedState.FromUInt16> {

        private static final FromUInt16Factory FROM_U_INT16_FACTORY_INSTANCE = new FromUInt16Factory();

        private FromUInt16Factory() {
        }

        static NodeFactory<SimpleTypeCachedState.FromUInt16> getInstance() {
            return FROM_U_INT16_FACTORY_INSTANCE;
        }

        @NeverDefault
        public static SimpleTypeCachedState.FromUInt16 create() {
            return new SimpleTypeCachedStateFactory.FromUInt16Factory.FromUInt16NodeGen();
        }

        @NeverDefault
        public static SimpleTypeCachedState.FromUInt16 getUncached() {
            return SimpleTypeCachedStateFactory.FromUInt16Factory.FromUInt16NodeGen.UNCACHED;
        }

        @Override
        public Class<SimpleTypeCachedState.FromUInt16> getNodeClass() {
            return SimpleTypeCachedState.FromUInt16.class;
        }

        @Override
        public SimpleTypeCachedState.FromUInt16 createNode(Object... arguments) {
            // Only the no-argument signature from getNodeSignatures is accepted.
            if (arguments.length == 0) {
                return create();
            }
            throw new IllegalArgumentException("Invalid create signature.");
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
        public SimpleTypeCachedState.FromUInt16 getUncachedInstance() {
            return SimpleTypeCachedStateFactory.FromUInt16Factory.FromUInt16NodeGen.UNCACHED;
        }

        @GeneratedBy(SimpleTypeCachedState.FromUInt16.class)
        static final class FromUInt16NodeGen extends SimpleTypeCachedState.FromUInt16 implements GenerateAOT.Provider {

            private static final SimpleTypeCachedStateFactory.FromUInt16Factory.FromUInt16NodeGen.Uncached UNCACHED = new SimpleTypeCachedStateFactory.FromUInt16Factory.FromUInt16NodeGen.Uncached();

            @CompilerDirectives.CompilationFinal private int state_0_;

            private FromUInt16NodeGen() {
            }

            private boolean fallbackGuard_(int state_0, NFIType arg0Value, Object arg1Value) {
                // doOther takes only what doPrimitive does not. A Short seen while doPrimitive is
                // still inactive must fail this guard so it reaches executeAndSpecialize and turns
                // doPrimitive on, instead of being handed to doOther.
                if ((state_0 & 0b10) == 0 /* is-not-state_0 doPrimitive(NFIType, short) */ && arg1Value instanceof Short) {
                    return false;
                }
                return true;
            }

            @Override
            Object execute(NFIType arg0Value, Object arg1Value) throws UnsupportedTypeException {
                int state_0 = this.state_0_;
                // State prepared for AOT has every specialization switched on. The first
                // interpreted call drops it so the bits are relearned from real arguments.
                if (CompilerDirectives.inInterpreter() && (state_0 & 0b1) != 0 /* is-state_0 prepared for AOT */) {
                    return executeAndSpecialize(arg0Value, arg1Value);
                }
                if ((state_0 & 0b110) != 0 /* is-state_0 doPrimitive(NFIType, short) || doOther(NFIType, Object) */) {
                    if ((state_0 & 0b10) != 0 /* is-state_0 doPrimitive(NFIType, short) */ && arg1Value instanceof Short) {
                        short arg1Value_ = (short) arg1Value;
                        return doPrimitive(arg0Value, arg1Value_);
                    }
                    if ((state_0 & 0b100) != 0 /* is-state_0 doOther(NFIType, Object) */ && fallbackGuard_(state_0, arg0Value, arg1Value)) {
                        return doOther(arg0Value, arg1Value);
                    }
                }
                // Invalidate before state_0_ changes, so compiled code built for the old bits is
                // discarded rather than running with a new specialization it never checked.
                CompilerDirectives.transferToInterpreterAndInvalidate();
                return executeAndSpecialize(arg0Value, arg1Value);
            }

            private Object executeAndSpecialize(NFIType arg0Value, Object arg1Value) {
                int state = state_0_;
                // Clear the AOT preset first; otherwise the bits being added would sit on top of
                // the all-active preset.
                if ((state & 0b1) != 0) {
                    this.resetAOT_();
                    state = state_0_;
                }
                if (arg1Value instanceof Short) {
                    short arg1Value_ = (short) arg1Value;
                    this.state_0_ = state = state | 0b10 /* add-state_0 doPrimitive(NFIType, short) */;
                    return doPrimitive(arg0Value, arg1Value_);
                }
                this.state_0_ = state = state | 0b100 /* add-state_0 doOther(NFIType, Object) */;
                return doOther(arg0Value, arg1Value);
            }

            @Override
            public NodeCost getCost() {
                int state_0 = this.state_0_;
                if ((state_0 & 0b110) == 0b0 /* no specialization active */) {
                    return NodeCost.UNINITIALIZED;
                } else {
                    // x & (x - 1) clears the lowest set bit, so zero means exactly one
                    // specialization. For example, 0b010 gives MONOMORPHIC, and 0b110 gives 0b100,
                    // which is POLYMORPHIC.
                    if (((state_0 & 0b110) & ((state_0 & 0b110) - 1)) == 0 /* is-single-active  */) {
                        return NodeCost.MONOMORPHIC;
                    }
                }
                return NodeCost.POLYMORPHIC;
            }

            @Override
            public void prepareForAOT(TruffleLanguage<?> language, RootNode root) {
                // Writes to state_0_ here are not atomic, so a node that can be adopted must be
                // prepared under its AST lock.
                assert !isAdoptable() || ((ReentrantLock) getLock()).isHeldByCurrentThread() : "During prepare AST lock must be held.";
                // Preparing again is a no-op once the AOT bit is set.
                if ((state_0_ & 0b1) != 0) {
                    return;
                }
                // Both specializations are enabled ahead of time so compiled code accepts Short
                // and any other value without respecializing.
                state_0_ |= 0b10;

                state_0_ |= 0b100;

                state_0_ |= 0b1;
            }

            private void resetAOT_() {
                int state_0 = state_0_;
                if ((state_0 & 0b1) == 0b0 /* is-not-state_0 prepared for AOT */) {
                    return;
                }
                // This clears the specialization bits too, not just the AOT flag, leaving the node
                // uninitialized.
                this.state_0_ = state_0 = 0b0;
            }

            /**
             * Stateless fallback that always dispatches by type. It is shared as UNCACHED, so it
             * cannot be adopted or replaced.
             */
            @DenyReplace
            @GeneratedBy(SimpleTypeCachedState.FromUInt16.class)
            private static final class Uncached extends SimpleTypeCachedState.FromUInt16 {

                @Override
                @CompilerDirectives.TruffleBoundary
                Object execute(NFIType arg0Value, Object arg1Value) throws UnsupportedTypeException {
                    if (arg1Value instanceof Short) {
                        short arg1Value_ = (short) arg1Value;
                        return doPrimitive(arg0Value, arg1Value_);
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
