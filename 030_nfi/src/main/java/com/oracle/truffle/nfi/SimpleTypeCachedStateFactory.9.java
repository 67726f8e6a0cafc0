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

@GeneratedBy(SimpleTypeCachedState.class)
@SuppressWarnings("unused")
final class SimpleTypeCachedStateFactory {

    @GeneratedBy(SimpleTypeCachedState.FromUInt32.class)
    static final class FromUInt32Factory implements NodeFactory<SimpleTypeCachedState.FromUInt32> {
        private static final SimpleTypeCachedStateFactory.FromUInt32Factory FROM_U_INT32_FACTORY_INSTANCE = new SimpleTypeCachedStateFactory.FromUInt32Factory();

        private FromUInt32Factory() {
        }

        public Class<SimpleTypeCachedState.FromUInt32> getNodeClass() {
            return SimpleTypeCachedState.FromUInt32.class;
        }

        public List<Class<? extends Node>> getExecutionSignature() {
            return List.of(Node.class, Node.class);
        }

        public List<List<Class<?>>> getNodeSignatures() {
            return List.of(List.of());
        }

        @Override
        public SimpleTypeCachedState.FromUInt32 createNode(Object... arguments) {
            // Only the no-argument signature is accepted; any argument is rejected.
            if (arguments.length == 0) {
                return create();
            }
            throw new IllegalArgumentException("Invalid create signature.");
        }

        @Override
        public SimpleTypeCachedState.FromUInt32 getUncachedInstance() {
            return SimpleTypeCachedStateFactory.FromUInt32Factory.FromUInt32NodeGen.UNCACHED;
        }

        static NodeFactory<SimpleTypeCachedState.FromUInt32> getInstance() {
            return FROM_U_INT32_FACTORY_INSTANCE;
        }

        /**
         * Creates a new instance of the node {@link SimpleTypeCachedState.FromUInt32}.
         */
        @NeverDefault
        public static SimpleTypeCachedState.FromUInt32 create() {
            return new SimpleTypeCachedStateFactory.FromUInt32Factory.FromUInt32NodeGen();
        }

        /**
         * Returns a shareable instance of the uncached node {@link SimpleTypeCachedState.FromUInt32}.
         */
        @NeverDefault
        public static SimpleTypeCachedState.FromUInt32 getUncached() {
            return SimpleTypeCachedStateFactory.FromUInt32Factory.FromUInt32NodeGen.UNCACHED;
        }

        @GeneratedBy(SimpleTypeCachedState.FromUInt32.class)
        static final class FromUInt32NodeGen extends SimpleTypeCachedState.FromUInt32 implements GenerateAOT.Provider {
            private static final Uncached UNCACHED = new Uncached();
            @CompilerDirectives.CompilationFinal private int state_0_;

            private FromUInt32NodeGen() {
            }

            @SuppressWarnings("static-method")
            private boolean fallbackGuard_(int state, NFIType arg0Value, Object arg1Value) {
                // Integers must never reach doOther. While doPrimitive is inactive, an Integer
                // fails this guard and falls through to executeAndSpecialize, which activates
                // doPrimitive for it.
                if ((state & 0b10) == 0     /* is-not doPrimitive */ && arg1Value instanceof Integer) {
                    return false;
                }
                return true;
            }

            @Override
            Object execute(NFIType arg0Value, Object arg1Value) throws UnsupportedTypeException {
                int state_0 = state_0_;
                // After prepareForAOT every specialization is active. The first interpreted call
                // drops that preset state so the node specializes on what it actually receives.
                if (CompilerDirectives.inInterpreter() && (state_0 & 0b1) != 0 /* is-active AOT */) {
                    return executeAndSpecialize(arg0Value, arg1Value);
                }
                if ((state_0 & 0b110) != 0) {
                    if ((state_0 & 0b10) != 0 /* is-active doPrimitive */ && arg1Value instanceof Integer) {
                        int arg1Value_ = (int) arg1Value;
                        return doPrimitive(arg0Value, arg1Value_);
                    }
                    if ((state_0 & 0b100) != 0 /* is-active doOther */ && fallbackGuard_(state_0, arg0Value, arg1Value)) {
                        return doOther(arg0Value, arg1Value);
                    }
                }
                // state_0_ is compilation-final, so compiled code that folded the old bits must be
                // invalidated before the state changes.
                CompilerDirectives.transferToInterpreterAndInvalidate();
                return executeAndSpecialize(arg0Value, arg1Value);
            }

            private Object executeAndSpecialize(NFIType arg0Value, Object arg1Value) {
                int state_0 = state_0_;
                // The AOT state is cleared first so the real specialization bits replace the
                // preset ones instead of adding to them.
                if ((state_0 & 0b1) != 0 /* is-active AOT */) {
                    this.resetAOT_();
                    state_0 = state_0_;
                }
                if (arg1Value instanceof Integer) {
                    int arg1Value_ = (int) arg1Value;
                    this.state_0_ = state_0 = state_0 | 0b10 /* add-active doPrimitive */;
                    return doPrimitive(arg0Value, arg1Value_);
                }
                // This is reached only for non-Integer values. Once both bits are set, the node
                // stays polymorphic and never drops a specialization.
                this.state_0_ = state_0 = state_0 | 0b100 /* add-active doOther */;
                return doOther(arg0Value, arg1Value);
            }

            public NodeCost getCost() {
                int state_0 = state_0_;
                if ((state_0 & 0b110) == 0) {
                    return NodeCost.UNINITIALIZED;
                } else {
                    // x & (x - 1) is zero only when at most one bit is set, so one active
                    // specialization is monomorphic. For example, 0b010 & 0b001 = 0, while 0b110 &
                    // 0b101 = 0b100 means polymorphic.
                    if ((state_0 & 0b110 & ((state_0 & 0b110)/* is-active doPrimitive && doOther*/ - 0b1)) == 0) {
                        return NodeCost.MONOMORPHIC;
                    }
                    return NodeCost.POLYMORPHIC;
                }
            }

            @Override
            public void prepareForAOT(TruffleLanguage<?> language, RootNode root) {
                // State is mutated here, so adoptable nodes require the AST lock held by this
                // thread.
                assert !isAdoptable() || ((ReentrantLock) getLock()).isHeldByCurrentThread() : "During prepare AST lock must be held.";
                {
                    if ((this.state_0_ & 0b1) != 0 /* is-active AOT */) {
                        return;
                    }
                    // Both specializations are activated up front so ahead-of-time compiled code
                    // covers every argument type.
                    this.state_0_ |= 0b10 /* add-active doPrimitive*/;
                    this.state_0_ |= 0b100 /* add-active doOther*/;

                }
                // Bit 0 marks the node as AOT-prepared. A second call returns early at the check
                // above.
                this.state_0_ = this.state_0_ | 1;
            }

            private void resetAOT_() {
                int state_0 = state_0_;
                if ((state_0 & 0b1) == 0) {
                    return;
                }
                // This clears the AOT bit and both specialization bits together, leaving the node
                // uninitialized.
                this.state_0_ = 0;
            }

            @GeneratedBy(SimpleTypeCachedState.FromUInt32.class)
            @DenyReplace
            private static final class Uncached extends SimpleTypeCachedState.FromUInt32 {
                /**
                 * This is the same dispatch without state: Integers go to doPrimitive, everything
                 * else goes to doOther.
                 */
                @Override
                @CompilerDirectives.TruffleBoundary
                Object execute(NFIType arg0Value, Object arg1Value) throws UnsupportedTypeException {
                    if (arg1Value instanceof Integer) {
                        int arg1Value_ = (int) arg1Value;
                        return doPrimitive(arg0Value, arg1Value_);
                    }
                    return doOther(arg0Value, arg1Value);
                }

                public NodeCost getCost() {
                    return NodeCost.MEGAMORPHIC;
                }

                @Override
                @SuppressWarnings("static-method")
                public boolean isAdoptable() {
                    return false;
                }
            }
        }
    }

}
