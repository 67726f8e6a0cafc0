package com.oracle.truffle.nfi;

import com.oracle.truffle.api.CompilerDirectives;
import com.oracle.truffle.api.TruffleLanguage;
import com.oracle.truffle.api.dsl.GenerateAOT;
import com.oracle.truffle.api.dsl.GeneratedBy;
import com.oracle.truffle.api.dsl.InlineSupport;
import com.oracle.truffle.api.dsl.NeverDefault;
import com.oracle.truffle.api.dsl.NodeFactory;
import com.oracle.truffle.api.dsl.UnsupportedSpecializationException;
import com.oracle.truffle.api.interop.UnsupportedTypeException;
import com.oracle.truffle.api.library.LibraryFactory;
import com.oracle.truffle.api.nodes.DenyReplace;
import com.oracle.truffle.api.nodes.Node;
import com.oracle.truffle.api.nodes.NodeCost;
import com.oracle.truffle.api.nodes.NodeUtil;
import com.oracle.truffle.api.nodes.RootNode;
import com.oracle.truffle.api.profiles.InlinedConditionProfile;
import com.oracle.truffle.nfi.backend.spi.BackendNativePointerLibrary;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.locks.ReentrantLock;

@GeneratedBy(SimpleTypeCachedState.class)
final class SimpleTypeCachedStateFactory {

    /**
     * The library factory is resolved once and shared by the cached and uncached paths.
     */
    private static final LibraryFactory<BackendNativePointerLibrary> BACKEND_NATIVE_POINTER_LIBRARY_ = LibraryFactory.resolve(BackendNativePointerLibrary.class);

    @GeneratedBy(SimpleTypeCachedState.PointerFromNative.class)
    static final class PointerFromNativeFactory implements NodeFactory<SimpleTypeCachedState.PointerFromNative> {

        private static final PointerFromNativeFactory POINTER_FROM_NATIVE_FACTORY_INSTANCE = new PointerFromNativeFactory();

        private PointerFromNativeFactory() {
        }

        @Override
        public Class<SimpleTypeCachedState.PointerFromNative> getNodeClass() {
            return SimpleTypeCachedState.PointerFromNative.class;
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
        public SimpleTypeCachedState.PointerFromNative createNode(Object... arguments) {
            // Only the zero-argument signature is supported; any arguments are rejected.
            if (arguments.length == 0) {
                return create();
            } else {
                throw new IllegalArgumentException("Invalid create signature.");
            }
        }

        @Override
        public SimpleTypeCachedState.PointerFromNative getUncachedInstance() {
            return PointerFromNativeNodeGen.UNCACHED;
        }

        static NodeFactory<SimpleTypeCachedState.PointerFromNative> getInstance() {
            return POINTER_FROM_NATIVE_FACTORY_INSTANCE;
        }

        @NeverDefault
        public static SimpleTypeCachedState.PointerFromNative create() {
            return new PointerFromNativeNodeGen();
        }

        @NeverDefault
        public static SimpleTypeCachedState.PointerFromNative getUncached() {
            return PointerFromNativeNodeGen.UNCACHED;
        }

        @GeneratedBy(SimpleTypeCachedState.PointerFromNative.class)
        static final class PointerFromNativeNodeGen extends SimpleTypeCachedState.PointerFromNative implements GenerateAOT.Provider {

            private static final InlineSupport.StateField STATE_0_PointerFromNative_UPDATER = InlineSupport.StateField.create(MethodHandles.lookup(), "state_0_");
            /**
             * The condition profile keeps its own data in two bits of state_0_, starting at bit 4,
             * so clearing state_0_ also clears the profile.
             */
            private static final InlinedConditionProfile INLINED_OBJECT_IS_POINTER_PROFILE_ = InlinedConditionProfile.inline(InlineSupport.InlineTarget.create(InlinedConditionProfile.class, new InlineSupport.InlinableField[]{PointerFromNativeNodeGen.STATE_0_PointerFromNative_UPDATER.subUpdater(4, 2)}));
            private static final Uncached UNCACHED = new Uncached();

            @CompilerDirectives.CompilationFinal @InlineSupport.UnsafeAccessedField private int state_0_;
            @Node.Child private BackendNativePointerLibrary object_library_;

            private PointerFromNativeNodeGen() {
            }

            @Override
            Object execute(NFIType arg0Value, Object arg1Value) throws UnsupportedTypeException {
                int state_0 = state_0_;
                // bit 0 marks the AOT-prepared state, which is reset on first execution in the interpreter
                if (CompilerDirectives.inInterpreter() && (state_0 & 1) != 0) {
                    return executeAndSpecialize(arg0Value, arg1Value);
                }
                // Bits 1 to 3 (mask 0xe) mark the doNull, doLong and doObject specializations. If
                // none is set, nothing has been specialized yet and the call falls through to
                // specialization.
                if ((state_0 & 0xe) != 0) {
                    if ((state_0 & 2) != 0 && arg1Value == null) {
                        return doNull(arg0Value, arg1Value);
                    }
                    // The Long check comes before the generic object case, so a boxed long always
                    // takes doLong, even after doObject has been enabled.
                    if ((state_0 & 4) != 0 && arg1Value instanceof Long) {
                        long arg1Value_ = (Long) arg1Value;
                        return doLong(arg0Value, arg1Value_);
                    }
                    if ((state_0 & 8) != 0) {
                        BackendNativePointerLibrary library__ = object_library_;
                        // The library can be null here while the doObject bit is set, because it
                        // is published separately. Falling through in that case re-specializes
                        // instead of dispatching on a null child.
                        if (library__ != null && arg1Value != null) {
                            Node node__ = this;
                            return doObject(arg0Value, arg1Value, library__, node__, INLINED_OBJECT_IS_POINTER_PROFILE_);
                        }
                    }
                }
                // Compiled code reached an argument kind no active specialization accepts. It is
                // invalidated so it can be recompiled after the new state bit is set.
                CompilerDirectives.transferToInterpreterAndInvalidate();
                return executeAndSpecialize(arg0Value, arg1Value);
            }

            private Object executeAndSpecialize(NFIType arg0Value, Object arg1Value) {
                int state_0 = state_0_;
                // AOT-prepared state is discarded before the first real specialization. Otherwise
                // the bits set speculatively by prepareForAOT would stay enabled.
                if ((state_0 & 1) != 0) {
                    resetAOT_();
                    state_0 = state_0_;
                }
                if (arg1Value == null) {
                    state_0 |= 2;
                    state_0_ = state_0;
                    return doNull(arg0Value, arg1Value);
                }
                if (arg1Value instanceof Long) {
                    long arg1Value_ = (Long) arg1Value;
                    state_0 |= 4;
                    state_0_ = state_0;
                    return doLong(arg0Value, arg1Value_);
                }
                Node node__ = null;
                if (arg1Value != null) {
                    // A dispatched library with a limit of 1 is inserted as a child so that it is
                    // adopted into this node's tree.
                    BackendNativePointerLibrary library__ = (BackendNativePointerLibrary) insert((BackendNativePointerLibrary) SimpleTypeCachedStateFactory.BACKEND_NATIVE_POINTER_LIBRARY_.createDispatched(1));
                    Objects.requireNonNull(library__, "Specialization 'doObject(NFIType, Object, BackendNativePointerLibrary, Node, InlinedConditionProfile)' cache 'library' returned a 'null' default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
                    // The fence orders the library's construction before the field store, so a
                    // thread that reads object_library_ sees a fully built child.
                    VarHandle.storeStoreFence();
                    object_library_ = library__;
                    node__ = this;
                    state_0 |= 8;
                    state_0_ = state_0;
                    return doObject(arg0Value, arg1Value, library__, node__, INLINED_OBJECT_IS_POINTER_PROFILE_);
                }
                throw new UnsupportedSpecializationException(this, null, new Object[]{arg0Value, arg1Value});
            }

            public NodeCost getCost() {
                int state_0 = state_0_;
                if ((state_0 & 0xe) == 0) {
                    return NodeCost.UNINITIALIZED;
                }
                // x & (x - 1) clears the lowest set bit, so a zero result means exactly one
                // specialization bit is active. For example, 0x4 gives 4 & 3 = 0 (monomorphic),
                // while 0x6 gives 6 & 5 = 4 (polymorphic).
                if ((state_0 & 0xe & (state_0 & 0xe) - 1) == 0) {
                    return NodeCost.MONOMORPHIC;
                }
                return NodeCost.POLYMORPHIC;
            }

            @Override
            public void prepareForAOT(TruffleLanguage<?> language, RootNode root) {
                // Preparation changes children and state, so adoptable nodes require the AST lock.
                assert !isAdoptable() || ((ReentrantLock) getLock()).isHeldByCurrentThread() : "During prepare AST lock must be held.";
                // Bit 0 means preparation has already run, so running it again would insert a
                // second library.
                if ((state_0_ & 1) != 0) {
                    return;
                }
                state_0_ |= 2;
                state_0_ |= 4;
                BackendNativePointerLibrary library__ = (BackendNativePointerLibrary) insert((BackendNativePointerLibrary) SimpleTypeCachedStateFactory.BACKEND_NATIVE_POINTER_LIBRARY_.createDispatched(1));
                Objects.requireNonNull(library__, "Specialization 'doObject(NFIType, Object, BackendNativePointerLibrary, Node, InlinedConditionProfile)' cache 'library' returned a 'null' default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
                VarHandle.storeStoreFence();
                object_library_ = library__;
                // The profile is disabled so AOT-compiled code does not depend on profiling data
                // gathered before any real execution.
                INLINED_OBJECT_IS_POINTER_PROFILE_.disable(this);
                if (object_library_ instanceof GenerateAOT.Provider) {
                    // Preparation continues into the library child only when it supports AOT, with
                    // a guard against unbounded recursion.
                    assert NodeUtil.assertRecursion(object_library_, 1);
                    ((GenerateAOT.Provider) object_library_).prepareForAOT(language, root);
                }
                state_0_ |= 8;
                int state_0 = state_0_;
                // The AOT marker is set last, only after every specialization bit and the library
                // are in place.
                state_0 |= 1;
                state_0_ = state_0;
            }

            private void resetAOT_() {
                int state_0 = state_0_;
                if ((state_0 & 1) == 0) {
                    return;
                }
                // Zeroing the whole word also drops the specialization bits enabled during
                // preparation, so the first real calls specialize from scratch.
                state_0_ = 0;
                object_library_ = null;
                INLINED_OBJECT_IS_POINTER_PROFILE_.reset(this);
            }

            @CompilerDirectives.TruffleBoundary
            private static UnsupportedSpecializationException newUnsupportedSpecializationException2(Node thisNode_, Object arg0Value, Object arg1Value) {
                return new UnsupportedSpecializationException(thisNode_, null, new Object[]{arg0Value, arg1Value});
            }

            @GeneratedBy(SimpleTypeCachedState.PointerFromNative.class)
            @DenyReplace
            private static final class Uncached extends SimpleTypeCachedState.PointerFromNative {

                @Override
                @CompilerDirectives.TruffleBoundary
                Object execute(NFIType arg0Value, Object arg1Value) throws UnsupportedTypeException {
                    if (arg1Value == null) {
                        return doNull(arg0Value, arg1Value);
                    }
                    if (arg1Value instanceof Long) {
                        long arg1Value_ = (Long) arg1Value;
                        return doLong(arg0Value, arg1Value_);
                    }
                    if (arg1Value != null) {
                        return doObject(arg0Value, arg1Value, (BackendNativePointerLibrary) SimpleTypeCachedStateFactory.BACKEND_NATIVE_POINTER_LIBRARY_.getUncached(), this, InlinedConditionProfile.getUncached());
                    }
                    throw PointerFromNativeNodeGen.newUnsupportedSpecializationException2(this, arg0Value, arg1Value);
                }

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

    @GeneratedBy(SimpleTypeCachedState.ToInt8.class)
    static final class ToInt8Factory implements NodeFactory<SimpleTypeCachedState.ToInt8> {

        private static final ToInt8Factory TO_INT8_FACTORY_INSTANCE = new ToInt8Factory();

        private ToInt8Factory() {
        }

        @Override
        public Class<SimpleTypeCachedState.ToInt8> getNodeClass() {
            return SimpleTypeCachedState.ToInt8.class;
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
        public SimpleTypeCachedState.ToInt8 createNode(Object... arguments) {
            if (arguments.length == 0) {
                return create();
            } else {
                throw new IllegalArgumentException("Invalid create signature.");
            }
        }

        @Override
        public SimpleTypeCachedState.ToInt8 getUncachedInstance() {
            return ToInt8NodeGen.UNCACHED;
        }

        static NodeFactory<SimpleTypeCachedState.ToInt8> getInstance() {
            return TO_INT8_FACTORY_INSTANCE;
        }

        @NeverDefault
        public static SimpleTypeCachedState.ToInt8 create() {
            return new ToInt8NodeGen();
        }

        @NeverDefault
        public static SimpleTypeCachedState.ToInt8 getUncached() {
            return ToInt8NodeGen.UNCACHED;
        }
    }
}
