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
final class SimpleTypeCachedStateFactory {

    @GeneratedBy(SimpleTypeCachedState.FromUInt8.class)
    static final class FromUInt8Factory implements NodeFactory<SimpleTypeCachedState.FromUInt8> {

        @GeneratedBy(SimpleTypeCachedState.FromUInt8.class)
        static final class FromUInt8NodeGen extends SimpleTypeCachedState.FromUInt8 implements GenerateAOT.Provider {

            private static final FromUInt8NodeGen.Uncached UNCACHED = new FromUInt8NodeGen.Uncached();

            @CompilerDirectives.CompilationFinal private int state_0_;

            private FromUInt8NodeGen() {
            }

            private boolean fallbackGuard_(int state, NFIType type, Object value) {
                // A Byte may reach doOther only once doPrimitive is active, and line 48 already
                // takes it then. While doPrimitive is inactive, a Byte fails this guard and goes
                // to executeAndSpecialize, which activates doPrimitive.
                if ((state & 0b10) == 0 /* is-not doPrimitive(NFIType, byte) */ && value instanceof Byte) {
                    return false;
                }
                return true;
            }

            @Override
            Object execute(NFIType type, Object value) throws UnsupportedTypeException {
                int state = state_0_;
                // When prepared ahead of time, the interpreter drops the prepared state on its
                // first call and specializes on real values. Compiled code keeps using the
                // prepared bits.
                if (CompilerDirectives.inInterpreter() && ((state & 0b1) != 0 /* is-active prepared */)) {
                    return executeAndSpecialize(type, value);
                }
                if ((state & 0b110) != 0 /* is-active doPrimitive(NFIType, byte) || doOther(NFIType, Object) */) {
                    if ((state & 0b10) != 0 /* is-active doPrimitive(NFIType, byte) */ && value instanceof Byte) {
                        byte arg1Byte_ = (byte) value;
                        return doPrimitive(type, arg1Byte_);
                    }
                    if ((state & 0b100) != 0 /* is-active doOther(NFIType, Object) */ && fallbackGuard_(state, type, value)) {
                        return doOther(type, value);
                    }
                }
                // state_0_ is compilation-final, so compiled code must be invalidated before the
                // next state change.
                CompilerDirectives.transferToInterpreterAndInvalidate();
                return executeAndSpecialize(type, value);
            }

            private Object executeAndSpecialize(NFIType type, Object value) {
                int state = state_0_;
                // Clears all bits, including both prepared specializations, so only the
                // specializations the actual values need are set again.
                if ((state & 0b1) != 0) {
                    resetAOT_();
                    state = state_0_;
                }
                // Checked before doOther so that a Byte always takes the primitive path.
                if (value instanceof Byte) {
                    byte arg1Byte = (byte) value;
                    state = state | 0b10 /* add-active doPrimitive(NFIType, byte) */;
                    state_0_ = state;
                    return doPrimitive(type, arg1Byte);
                }
                state = state | 0b100 /* add-active doOther(NFIType, Object) */;
                state_0_ = state;
                return doOther(type, value);
            }

            @Override
            public NodeCost getCost() {
                int state = state_0_;
                if ((state & 0b110) == 0 /* is-not doPrimitive(NFIType, byte) || doOther(NFIType, Object) */) {
                    return NodeCost.UNINITIALIZED;
                } else if (!((((state & 0b110 /* is-active doPrimitive(NFIType, byte) || doOther(NFIType, Object) */) & ((state & 0b110) - 1)) == 0) /* is-single doPrimitive(NFIType, byte) || doOther(NFIType, Object) */)) {
                    return NodeCost.POLYMORPHIC;
                }
                return NodeCost.MONOMORPHIC;
            }

            @Override
            public void prepareForAOT(TruffleLanguage<?> language, RootNode root) {
                // State is changed without further synchronization, so an adoptable node needs its
                // AST lock here.
                assert !isAdoptable() || ((ReentrantLock) getLock()).isHeldByCurrentThread() : "During prepare AST lock must be held.";
                if ((state_0_ & 0b1) != 0 /* is-active prepared */) {
                    return;
                }
                // Both specializations are activated so that the prepared code covers every input
                // without specializing at run time. The prepared bit is set last.
                state_0_ = state_0_ | 0b10 /* add-active doPrimitive(NFIType, byte) */;
                state_0_ = state_0_ | 0b100 /* add-active doOther(NFIType, Object) */;
                int state = state_0_;
                state = state | 0b1 /* add-active prepared */;
                state_0_ = state;
            }

            private void resetAOT_() {
                int state = state_0_;
                if ((state & 0b1) == 0 /* is-not prepared */) {
                    return;
                }

                state_0_ = 0;
            }

            /**
             * The uncached node keeps no state and re-checks the value type on every call.
             */
            @DenyReplace
            @GeneratedBy(SimpleTypeCachedState.FromUInt8.class)
            private static final class Uncached extends SimpleTypeCachedState.FromUInt8 {

                @Override
                @CompilerDirectives.TruffleBoundary
                Object execute(NFIType type, Object value) throws UnsupportedTypeException {
                    if (value instanceof Byte) {
                        byte arg1Byte = (byte) value;
                        return doPrimitive(type, arg1Byte);
                    }
                    return doOther(type, value);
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

        private FromUInt8Factory() {
        }

        @Override
        public Class<SimpleTypeCachedState.FromUInt8> getNodeClass() {
            return SimpleTypeCachedState.FromUInt8.class;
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
        public SimpleTypeCachedState.FromUInt8 createNode(Object... arguments) {
            // Only the no-argument signature is accepted. Any other argument count is rejected.
            if (arguments.length == 0) {
                return create();
            }
            throw new IllegalArgumentException("Invalid create signature.");
        }

        @Override
        public SimpleTypeCachedState.FromUInt8 getUncachedInstance() {
            return FromUInt8Factory.FromUInt8NodeGen.UNCACHED;
        }

        static NodeFactory<SimpleTypeCachedState.FromUInt8> getInstance() {
            return FromUInt8Factory.FROM_U_INT8_FACTORY_INSTANCE;
        }

        @NeverDefault
        public static SimpleTypeCachedState.FromUInt8 create() {
            return new FromUInt8Factory.FromUInt8NodeGen();
        }

        @NeverDefault
        public static SimpleTypeCachedState.FromUInt8 getUncached() {
            return FromUInt8Factory.FromUInt8NodeGen.UNCACHED;
        }

        private static final FromUInt8Factory FROM_U_INT8_FACTORY_INSTANCE = new FromUInt8Factory();

    }

}
