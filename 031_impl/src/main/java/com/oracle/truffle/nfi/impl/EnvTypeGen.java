/*
 * Implements NativeArgumentLibrary for LibFFIType.EnvType receivers: serialize is forwarded to the
 * receiver, and deserialize calls deserializeRet with the NFI language instance. The cached
 * variant is created fresh for each call site and keeps one state bit plus a lazily looked-up
 * language reference. The first deserialize takes the node's lock, fills the reference, sets the
 * bit and then runs the call; later calls read the reference without locking. The uncached variant
 * looks up the reference once in its constructor and fetches the language on every call.
 */
package com.oracle.truffle.nfi.impl;

import com.oracle.truffle.api.CompilerDirectives;
import com.oracle.truffle.api.TruffleLanguage;
import com.oracle.truffle.api.dsl.GeneratedBy;
import com.oracle.truffle.api.interop.UnsupportedTypeException;
import com.oracle.truffle.api.library.DynamicDispatchLibrary;
import com.oracle.truffle.api.library.LibraryExport;
import com.oracle.truffle.api.library.LibraryFactory;
import com.oracle.truffle.api.nodes.NodeCost;

import java.util.concurrent.locks.Lock;

@GeneratedBy(LibFFIType.EnvType.class)
@SuppressWarnings({"unused", "cast", "hiding", "static-method", "unchecked", "rawtypes", "static-method", "this-escape", "deprecation"})
final class EnvTypeGen {

    private EnvTypeGen() {
    }

    // Used only by the accepts assertions to check that receivers name no dynamic dispatch target.
    private static final LibraryFactory<DynamicDispatchLibrary> DYNAMIC_DISPATCH_LIBRARY_ = LibraryFactory.resolve(DynamicDispatchLibrary.class);

    static {
        // Registered when the class is loaded, keyed by the EnvType class.
        LibraryExport.register(LibFFIType.EnvType.class, new NativeArgumentLibraryExports());
    }

    @GeneratedBy(LibFFIType.EnvType.class)
    private static final class NativeArgumentLibraryExports extends LibraryExport<NativeArgumentLibrary> {

        /**
         * This variant does not override isAdoptable, so each instance must be inserted into a
         * node tree before use.
         */
        @GeneratedBy(LibFFIType.EnvType.class)
        private static final class Cached extends NativeArgumentLibrary {

            /**
             * Stays zero until the first deserialize has stored the language reference, after
             * which bit 0 marks the fast path as usable. It is volatile so that a reader who sees
             * the bit also sees the reference written before it.
             */
            @CompilerDirectives.CompilationFinal private volatile int state_;

            /**
             * Null until executeAndSpecialize fills it. Without the lock it is read only after
             * state_ has become nonzero.
             */
            @CompilerDirectives.CompilationFinal private TruffleLanguage.LanguageReference<NFILanguageImpl> nFILanguageImplReference_;

            @Override
            public boolean accepts(Object receiver_) {
                assert !(receiver_ instanceof LibFFIType.EnvType) || DYNAMIC_DISPATCH_LIBRARY_.getUncached().dispatch(receiver_) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                return receiver_ instanceof LibFFIType.EnvType;
            }

            @Override
            public void serialize(LibFFIType receiver_, NativeArgumentBuffer buffer, Object value) throws UnsupportedTypeException {
                assert accepts(receiver_) : "Invalid library usage. Library does not accept given receiver.";
                // Cached instances keep state and use the node's lock, so they are valid only
                // after adoption into a tree that has a root.
                assert getRootNode() != null : "Invalid libray usage. Cached library must be adopted by a RootNode before it is executed.";
                ((LibFFIType.EnvType) receiver_).serialize(buffer, value);
            }

            @Override
            public Object deserialize(LibFFIType arg0Value_, NativeArgumentBuffer arg1Value) {
                assert accepts(arg0Value_) : "Invalid library usage. Library does not accept given receiver.";
                assert getRootNode() != null : "Invalid libray usage. Cached library must be adopted by a RootNode before it is executed.";
                LibFFIType.EnvType arg0Value = (LibFFIType.EnvType) arg0Value_;
                int state = state_;
                // Any nonzero state means the reference has already been stored, so the language
                // can be read without locking.
                if (state != 0 /* is-active */) {
                    TruffleLanguage.LanguageReference<NFILanguageImpl> nFILanguageImplReference__ = this.nFILanguageImplReference_;
                    NFILanguageImpl language__ = (NFILanguageImpl) nFILanguageImplReference__.get();
                    return arg0Value.deserializeRet(arg1Value, language__);
                }
                // On the first call, compiled code is invalidated before specializing, so the new
                // state_ value is treated as a constant on recompilation.
                CompilerDirectives.transferToInterpreterAndInvalidate();
                return executeAndSpecialize(arg0Value, arg1Value);
            }

            /**
             * Slow path, run under the node's lock. A second thread that arrives later finds the
             * reference non-null and skips the lookup.
             */
            private Object executeAndSpecialize(LibFFIType.EnvType arg0Value, NativeArgumentBuffer arg1Value) {
                Lock lock = getLock();
                boolean hasLock = true;
                lock.lock();
                // Read after the lock is taken, so any bits already set are kept when the active
                // bit is OR-ed in.
                int state = state_;
                try {
                    NFILanguageImpl language__ = null;
                    TruffleLanguage.LanguageReference<NFILanguageImpl> nFILanguageImplReference__ = this.nFILanguageImplReference_;
                    // The lookup happens only once per cached instance. The result is stored
                    // before state_ changes, which keeps the fast path from ever reading null.
                    if (nFILanguageImplReference__ == null) {
                        this.nFILanguageImplReference_ = nFILanguageImplReference__ = super.lookupLanguageReference(NFILanguageImpl.class);
                    }
                    language__ = (NFILanguageImpl) nFILanguageImplReference__.get();
                    state |= 0b1 /* add-active */;
                    // The reference field is written before this volatile store, and that order is
                    // what makes the unlocked read in deserialize valid.
                    state_ = state;
                    // The lock is released before calling into the receiver, so deserializeRet
                    // never runs while holding it. Clearing hasLock stops the finally block from
                    // unlocking a second time.
                    lock.unlock();
                    hasLock = false;
                    return arg0Value.deserializeRet(arg1Value, language__);
                } finally {
                    // The lock is still held here only if the lookup or get above threw.
                    if (hasLock) {
                        lock.unlock();
                    }
                }
            }

            @Override
            public NodeCost getCost() {
                int state = state_;
                // Uninitialized until the first deserialize; serialize never changes the state.
                if (state == 0 /* is-uninitialized */) {
                    return NodeCost.UNINITIALIZED;
                } else {
                    return NodeCost.MONOMORPHIC;
                }
            }
        }

        @GeneratedBy(LibFFIType.EnvType.class)
        private static final class Uncached extends NativeArgumentLibrary {

            private final TruffleLanguage.LanguageReference<NFILanguageImpl> nFILanguageImplReference_;

            Uncached() {
                // Done once per uncached instance, which is why createUncached builds a new
                // instance rather than returning a shared constant.
                this.nFILanguageImplReference_ = super.lookupLanguageReference(NFILanguageImpl.class);
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public boolean accepts(Object receiver_) {
                assert !(receiver_ instanceof LibFFIType.EnvType) || DYNAMIC_DISPATCH_LIBRARY_.getUncached().dispatch(receiver_) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                return receiver_ instanceof LibFFIType.EnvType;
            }

            @Override
            public boolean isAdoptable() {
                return false;
            }

            @Override
            public NodeCost getCost() {
                // A single uncached instance may serve any EnvType receiver, so it reports itself
                // as megamorphic.
                return NodeCost.MEGAMORPHIC;
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public void serialize(LibFFIType receiver_, NativeArgumentBuffer buffer, Object value) throws UnsupportedTypeException {
                assert accepts(receiver_) : "Invalid library usage. Library does not accept given receiver.";
                ((LibFFIType.EnvType) receiver_).serialize(buffer, value);
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public Object deserialize(LibFFIType arg0Value_, NativeArgumentBuffer arg1Value) {
                assert accepts(arg0Value_) : "Invalid library usage. Library does not accept given receiver.";
                LibFFIType.EnvType arg0Value = (LibFFIType.EnvType) arg0Value_;
                // The language is fetched from the reference on each call, since this variant
                // keeps no specialization state.
                return arg0Value.deserializeRet(arg1Value, (NFILanguageImpl) this.nFILanguageImplReference_.get());
            }
        }

        private NativeArgumentLibraryExports() {
            // The false flag registers a normal export for the EnvType class rather than a default
            // export.
            super(NativeArgumentLibrary.class, LibFFIType.EnvType.class, false);
        }

        @Override
        protected NativeArgumentLibrary createUncached(Object receiver_) {
            assert receiver_ instanceof LibFFIType.EnvType;
            return new NativeArgumentLibraryExports.Uncached();
        }

        @Override
        protected NativeArgumentLibrary createCached(Object receiver_) {
            assert receiver_ instanceof LibFFIType.EnvType;
            // Each call site gets its own instance, because each one owns its own state_ and
            // cached reference.
            return new NativeArgumentLibraryExports.Cached();
        }
    }
}
