/*
 * Serializes and deserializes closure-typed native arguments for LibFFIType.ClosureType through
 * NativeArgumentLibrary, and registers a cached and an uncached implementation when the class
 * loads. The cached variant records in stateBits which Serialize strategies it has seen: passing
 * an existing LibFFIClosure through, wrapping an executable value in a closure, or handing a
 * non-executable value to pointer serialization. Later calls check only those strategies. A value
 * that none of them matches goes to serializeAndSpecialize, which picks a strategy under the node
 * lock, may grow an identity cache or a per-value cache, and can retire a bounded cache in favour
 * of a generic path by setting excludeBits. The uncached variant runs the same order of checks
 * without keeping any state, and deserialize always delegates to deserializeRet with the language
 * instance.
 */
package com.oracle.truffle.nfi.impl;

import com.oracle.truffle.api.CompilerDirectives;
import com.oracle.truffle.api.CompilerDirectives.CompilationFinal;
import com.oracle.truffle.api.CompilerDirectives.TruffleBoundary;
import com.oracle.truffle.api.TruffleLanguage.ContextReference;
import com.oracle.truffle.api.TruffleLanguage.LanguageReference;
import com.oracle.truffle.api.dsl.GeneratedBy;
import com.oracle.truffle.api.dsl.UnsupportedSpecializationException;
import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.interop.UnsupportedTypeException;
import com.oracle.truffle.api.library.DynamicDispatchLibrary;
import com.oracle.truffle.api.library.LibraryExport;
import com.oracle.truffle.api.library.LibraryFactory;
import com.oracle.truffle.api.nodes.EncapsulatingNodeReference;
import com.oracle.truffle.api.nodes.ExplodeLoop;
import com.oracle.truffle.api.nodes.Node;
import com.oracle.truffle.api.nodes.Node.Child;
import com.oracle.truffle.api.nodes.NodeCost;
import com.oracle.truffle.nfi.impl.LibFFIType.ClosureType.Serialize;

import java.util.concurrent.locks.Lock;

@GeneratedBy(LibFFIType.ClosureType.class)
final class ClosureTypeGen {

    /**
     * DYNAMIC_DISPATCH_LIBRARY is used only by the accepts assertions. The interop and serialize
     * factories supply getUncached instances for the generic paths, and create(value) gives the
     * per-value libraries stored in cache entries.
     */
    private static final LibraryFactory<DynamicDispatchLibrary> DYNAMIC_DISPATCH_LIBRARY = LibraryFactory.resolve(DynamicDispatchLibrary.class);
    private static final LibraryFactory<InteropLibrary> INTEROP_LIBRARY = LibraryFactory.resolve(InteropLibrary.class);
    private static final LibraryFactory<SerializeArgumentLibrary> SERIALIZE_ARGUMENT_LIBRARY = LibraryFactory.resolve(SerializeArgumentLibrary.class);

    private ClosureTypeGen() {
    }

    static {
        // Registering here binds the export to ClosureType, so library lookups for that receiver
        // class resolve to the Cached and Uncached classes below once this class has been
        // initialized.
        LibraryExport.register(LibFFIType.ClosureType.class, new NativeArgumentLibraryExports());
    }

    @GeneratedBy(LibFFIType.ClosureType.class)
    private static final class NativeArgumentLibraryExports extends LibraryExport<NativeArgumentLibrary> {

        private NativeArgumentLibraryExports() {
            super(NativeArgumentLibrary.class, LibFFIType.ClosureType.class, false);
        }

        @Override
        protected NativeArgumentLibrary createUncached(Object receiver) {
            // Each call returns a fresh Uncached instance, whose constructor resolves the context
            // and language references immediately.
            assert receiver instanceof LibFFIType.ClosureType;
            NativeArgumentLibrary uncached = new Uncached();
            return uncached;
        }

        @Override
        protected NativeArgumentLibrary createCached(Object receiver) {
            // The returned node starts with zero state bits, so its first serialize or deserialize
            // always falls through to the matching specializing method.
            assert receiver instanceof LibFFIType.ClosureType;
            return new Cached();
        }

        @GeneratedBy(LibFFIType.ClosureType.class)
        private static final class Cached extends NativeArgumentLibrary {

            /**
             * Head of a linked list of cache entries, newest first, with at most three entries.
             * Each entry binds one executable value, by identity, to its interop library and to
             * the closure made for it. The list is dropped for good once a generic executable path
             * replaces it.
             */
            @Child private ClosureTypeGen.NativeArgumentLibraryExports.Cached.SerializeExecutableCachedData executableCachedCache;
            /**
             * Head of a linked list, newest first and with at most three entries, of interop and
             * serialize libraries for non-executable values. An entry is chosen by whether its
             * libraries accept the value.
             */
            @Child private SerializePointer0Data pointer0Cache;
            /**
             * One interop library shared by the cached slow path. It is created for the first
             * executable value that reached that path and must accept each later value.
             */
            @Child private InteropLibrary slowPath0Interop;
            /**
             * One bit per active specialization: 0b1 closure, 0b10 identity cache, 0b100 cached
             * slow path, 0b1000 uncached slow path, 0b10000 pointer cache, 0b100000 uncached
             * pointer, 0b1000000 deserializeRet. The bits are only changed while the lock is held.
             */
            @CompilationFinal private volatile int stateBits;
            /**
             * Marks specializations that a more general one has replaced, so they are never
             * installed again: 0b1 identity cache, 0b10 cached slow path, 0b100 pointer cache.
             */
            @CompilationFinal private volatile int excludeBits;
            /**
             * Looked up lazily the first time an executable strategy is specialized, then shared
             * by all three executable paths.
             */
            @CompilationFinal private ContextReference<NFIContext> contextReference;
            /**
             * Assigned in deserializeAndSpecialize before bit 0b1000000 is set, so the fast path
             * in deserialize can read it without a null check.
             */
            @CompilationFinal private LanguageReference<NFILanguageImpl> languageReference;

            Cached() {
            }

            @Override
            public boolean accepts(Object receiver_) {
                // Returns true exactly for ClosureType receivers. The assertion checks that such a
                // receiver does not also declare dynamic dispatch, which would bypass this export.
                assert !(receiver_ instanceof LibFFIType.ClosureType) || DYNAMIC_DISPATCH_LIBRARY.getUncached().dispatch(receiver_) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                LibFFIType.ClosureType receiverCast0 = receiver_ instanceof LibFFIType.ClosureType ? (LibFFIType.ClosureType) receiver_ : null;
                if (receiverCast0 != null) {
                    return true;
                }
                return false;
            }

            @Override
            @ExplodeLoop
            public void serialize(LibFFIType receiver, NativeArgumentBuffer buffer, Object value) throws UnsupportedTypeException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                assert getRootNode() != null : "Invalid libray usage. Cached library must be adopted by a RootNode before it is executed.";
                LibFFIType.ClosureType closureType_ = (LibFFIType.ClosureType) receiver;
                int state = stateBits;
                // When no serialize bit is set yet, every check is skipped and the call goes
                // straight to specialization.
                if ((state & 0b111111) != 0 /* is-active doClosure || doExecutableCached || doExecutableSlowPath || doPointer */) {
                    // A value that is already a LibFFIClosure needs only a type check and is
                    // written as is.
                    if ((state & 0b1) != 0 /* is-state_0 doClosure(ClosureType, NativeArgumentBuffer, LibFFIClosure) */ && value instanceof LibFFIClosure) {
                        LibFFIClosure closureValue_ = (LibFFIClosure) value;
                        LibFFIType.ClosureType.Serialize.doClosure(closureType_, buffer, closureValue_);
                        return;
                    }
                    if ((state & 0b111110) != 0 /* is-active doExecutableCached || doExecutableSlowPath || doPointer */) {
                        if ((state & 0b10) != 0 /* is-state_0 doExecutableCached(ClosureType, NativeArgumentBuffer, Object, Object, InteropLibrary, ContextReference<NFIContext>, LibFFIClosure) */) {
                                SerializeExecutableCachedData s1_ = executableCachedCache;
                            // The list never holds more than three entries, which is what allows
                            // @ExplodeLoop to unroll this walk in compiled code.
                            while (s1_ != null) {
                                assert s1_.interop.accepts(s1_.cachedValue);
                                // Matching uses reference equality, so an equal but distinct
                                // object misses and is specialized separately. A hit reuses the
                                // stored cachedClosure instead of creating a closure on every
                                // call.
                                if (((value == s1_.cachedValue))) {
                                    ContextReference<NFIContext> ctxRef = this.contextReference;
                                    assert LibFFIType.ClosureType.Serialize.isOther(s1_.cachedValue);
                                    assert s1_.interop.isExecutable(s1_.cachedValue);
                                    LibFFIType.ClosureType.Serialize.doExecutableCached(closureType_, buffer, value, s1_.cachedValue, s1_.interop, ctxRef, s1_.cachedClosure);
                                    return;
                                }
                                s1_ = s1_.next;
                            }
                        }
                        if ((state & 0b100) != 0 /* is-state_0 doExecutableSlowPath(ClosureType, NativeArgumentBuffer, Object, ContextReference<NFIContext>, InteropLibrary) */) {
                            // The single cached library must accept the value. If it does not,
                            // control moves on to the uncached and pointer checks, and finally to
                            // specialization.
                            if (slowPath0Interop.accepts(value) && (LibFFIType.ClosureType.Serialize.isOther(value)) && (slowPath0Interop.isExecutable(value))) {
                                ContextReference<NFIContext> ctxRef = this.contextReference;
                                LibFFIType.ClosureType.Serialize.doExecutableSlowPath(closureType_, buffer, value, ctxRef, slowPath0Interop);
                                return;
                            }
                        }
                        if ((state & 0b1000) != 0 /* is-state_0 doExecutableSlowPath(ClosureType, NativeArgumentBuffer, Object, ContextReference<NFIContext>, InteropLibrary) */) {
                            // Calls through uncached libraries need a node for their location, so
                            // this node is set as the encapsulating node while they run. The
                            // finally block restores the previous node, even on an exception.
                            EncapsulatingNodeReference encapsulating_ = EncapsulatingNodeReference.getCurrent();
                            Node prev_ = encapsulating_.set(this);
                            try {
                                if ((LibFFIType.ClosureType.Serialize.isOther(value)) && ((InteropLibrary) INTEROP_LIBRARY.getUncached()).isExecutable(value)) {
                                    executableSlowPath1Boundary(state, closureType_, buffer, value);
                                    return;
                                }
                            } finally {
                                encapsulating_.set(prev_);
                            }
                        }
                        if ((state & 0b10000) != 0 /* is-state_0 doPointer(ClosureType, NativeArgumentBuffer, Object, InteropLibrary, SerializeArgumentLibrary) */) {
                                SerializePointer0Data s5_ = pointer0Cache;
                            while (s5_ != null) {
                                // An entry is used only when both of its libraries accept the
                                // value and the value is an other, non-executable object.
                                // Otherwise the walk continues to older entries.
                                if ((s5_.interop.accepts(value)) && s5_.serializeLib.accepts(value)) {
                                    if ((LibFFIType.ClosureType.Serialize.isOther(value)) && !s5_.interop.isExecutable(value)) {
                                        LibFFIType.ClosureType.Serialize.doPointer(closureType_, buffer, value, s5_.interop, s5_.serializeLib);
                                        return;
                                    }
                                }
                                s5_ = s5_.next;
                            }
                        }
                        if ((state & 0b100000) != 0 /* is-state_0 doPointer(ClosureType, NativeArgumentBuffer, Object, InteropLibrary, SerializeArgumentLibrary) */) {
                            EncapsulatingNodeReference encapsulating_ = EncapsulatingNodeReference.getCurrent();
                            Node prev_ = encapsulating_.set(this);
                            try {
                                if ((LibFFIType.ClosureType.Serialize.isOther(value)) && !((InteropLibrary) INTEROP_LIBRARY.getUncached()).isExecutable(value)) {
                                    pointer1Boundary(state, closureType_, buffer, value);
                                    return;
                                }
                            } finally {
                                encapsulating_.set(prev_);
                            }
                        }
                    }
                }
                // No active specialization matched. Compiled code is invalidated because the state
                // bits it was compiled against are about to change.
                CompilerDirectives.transferToInterpreterAndInvalidate();
                serializeAndSpecialize(closureType_, buffer, value);
            }

            // Uncached executable path, kept out of compiled code.
            @TruffleBoundary
            private void executableSlowPath1Boundary(int state, LibFFIType.ClosureType closureType_, NativeArgumentBuffer buffer, Object value) throws UnsupportedTypeException {
                // contextReference is non-null here, because serializeAndSpecialize assigns it
                // before it sets bit 0b1000.
                ContextReference<NFIContext> slowPath1CtxRef = this.contextReference;
                InteropLibrary slowPath1Interop = (InteropLibrary) INTEROP_LIBRARY.getUncached();
                LibFFIType.ClosureType.Serialize.doExecutableSlowPath(closureType_, buffer, value, slowPath1CtxRef, slowPath1Interop);
            }

            // Uncached pointer path, kept out of compiled code.
            @TruffleBoundary
            private void pointer1Boundary(int state, LibFFIType.ClosureType closureType_, NativeArgumentBuffer buffer, Object value) throws UnsupportedTypeException {
                InteropLibrary pointer1Interop = (InteropLibrary) INTEROP_LIBRARY.getUncached();
                SerializeArgumentLibrary pointer1Serialize = (SerializeArgumentLibrary) SERIALIZE_ARGUMENT_LIBRARY.getUncached();
                LibFFIType.ClosureType.Serialize.doPointer(closureType_, buffer, value, pointer1Interop, pointer1Serialize);
            }

            /**
             * Re-runs the strategies in the fast path's order while holding getLock(), records the
             * chosen one in stateBits, and unlocks before calling the Serialize method, so
             * serialization itself runs without the lock. hasLock tells the finally block whether
             * an unlock is still owed.
             */
            private void serializeAndSpecialize(LibFFIType.ClosureType closureType_, NativeArgumentBuffer buffer, Object value) throws UnsupportedTypeException {
                Lock lock = getLock();
                boolean hasLock = true;
                lock.lock();
                try {
                    int state = stateBits;
                    int exclude = excludeBits;
                    // The closure strategy keeps no cached data, so only its bit is added.
                    if (value instanceof LibFFIClosure) {
                        LibFFIClosure closureValue_ = (LibFFIClosure) value;
                        this.stateBits = state = state | 0b1 /* add-active doClosure(ClosureType, NativeArgumentBuffer, LibFFIClosure) */;
                        lock.unlock();
                        hasLock = false;
                        Serialize.doClosure(closureType_, buffer, closureValue_);
                        return;
                    }
                    // The identity cache is considered only until a generic executable path has
                    // excluded it.
                    if ((exclude & 0b1) == 0) {
                        int s1_cacheCount = 0;
                        ClosureTypeGen.NativeArgumentLibraryExports.Cached.SerializeExecutableCachedData s1_ = executableCachedCache;
                        ContextReference<NFIContext> ctxRef = null;
                        // Searches the existing entries; s1_cacheCount counts how many were
                        // visited without a match.
                        if ((state & 0b10) != 0) {
                            while (s1_ != null) {
                                assert s1_.interop.accepts(s1_.cachedValue);
                                if (((value == s1_.cachedValue))) {
                                    assert Serialize.isOther(s1_.cachedValue);
                                    assert s1_.interop.isExecutable(s1_.cachedValue);
                                    ctxRef = this.contextReference;
                                    if (ctxRef == null) {
                                        this.contextReference = ctxRef = (ContextReference<NFIContext>) super.lookupContextReference(NFILanguageImpl.class);
                                    }
                                    break;
                                }
                                s1_ = s1_.next;
                                s1_cacheCount++;
                            }
                        }
                        if (s1_ == null) {
                            Object s1_cachedValue_ = (value);
                            if ((Serialize.isOther(s1_cachedValue_))) {
                                InteropLibrary s1_interop__ = (InteropLibrary) (super.insert(INTEROP_LIBRARY.create(s1_cachedValue_)));
                                if (s1_interop__.isExecutable(s1_cachedValue_)) {
                                    // Example: with entries for A, B and C, a fourth executable
                                    // value D walks three entries and the count reaches 3. No
                                    // entry is created, s1_ stays null, and D moves on to the
                                    // cached slow path, which then excludes the identity cache and
                                    // drops it.
                                    if (s1_cacheCount < 3) {
                                        // The new entry takes the current head as its next entry
                                        // and then becomes the head, so the list is ordered newest
                                        // first.
                                        s1_ = (super.insert(new ClosureTypeGen.NativeArgumentLibraryExports.Cached.SerializeExecutableCachedData(executableCachedCache)));
                                        s1_.cachedValue = s1_cachedValue_;
                                        s1_.interop = s1_.insertAccessor((s1_interop__));
                                        ctxRef = this.contextReference;
                                        if (ctxRef == null) {
                                            this.contextReference = ctxRef = (ContextReference<NFIContext>) super.lookupContextReference(NFILanguageImpl.class);
                                        }
                                        // The closure is built only once per cached value, from
                                        // the type's signature and the context reference, and is
                                        // reused by later identity hits.
                                        s1_.cachedClosure = LibFFIClosure.create(closureType_.signature, value, (ctxRef));
                                        executableCachedCache = s1_;
                                        this.stateBits = state = state | 0b10 /* add-active doExecutableCached(ClosureType, NativeArgumentBuffer, Object, Object, InteropLibrary, ContextReference<NFIContext>, LibFFIClosure) */;
                                    }
                                }
                            }
                        }
                        if (s1_ != null) {
                            lock.unlock();
                            hasLock = false;
                            Serialize.doExecutableCached(closureType_, buffer, value, s1_.cachedValue, s1_.interop, ctxRef, s1_.cachedClosure);
                            return;
                        }
                    }
                    if ((exclude & 0b10) == 0) {
                        boolean slowPath0Found = false;
                        ContextReference<NFIContext> ctxRef = null;
                        // The slow path is reused when it is already installed and its library
                        // accepts the value and finds it executable.
                        if ((state & 0b100) != 0) {
                            if (slowPath0Interop.accepts(value) && (Serialize.isOther(value)) && (slowPath0Interop.isExecutable(value))) {
                                slowPath0Found = true;
                                ctxRef = this.contextReference;
                                if (ctxRef == null) {
                                    this.contextReference = ctxRef = (ContextReference<NFIContext>) super.lookupContextReference(NFILanguageImpl.class);
                                }
                            }
                        }
                        if (!slowPath0Found) {
                            if ((Serialize.isOther(value))) {
                                InteropLibrary s2_slowPath0Interop__ = (InteropLibrary) (super.insert(INTEROP_LIBRARY.create(value)));
                                if (s2_slowPath0Interop__.isExecutable(value)) {
                                    // The slow path is installed only while bit 0b100 is unset. If
                                    // it is set but its library rejects the value, the value falls
                                    // through to the uncached executable path below.
                                    if ((state & 0b100) == 0) {
                                        ctxRef = this.contextReference;
                                        if (ctxRef == null) {
                                            this.contextReference = ctxRef = (ContextReference<NFIContext>) super.lookupContextReference(NFILanguageImpl.class);
                                        }
                                        this.slowPath0Interop = (super.insert((s2_slowPath0Interop__)));
                                        // Installing the cached slow path retires the identity
                                        // cache: the exclude bit stops it from being rebuilt, its
                                        // entries are dropped, and its state bit is cleared before
                                        // the new bit is added.
                                        this.excludeBits = exclude = exclude | 0b1 /* exclude doExecutableCached(ClosureType, NativeArgumentBuffer, Object, Object, InteropLibrary, ContextReference<NFIContext>, LibFFIClosure) */;
                                        executableCachedCache = null;
                                        state = state & ~0b10 /* remove doExecutableCached(ClosureType, NativeArgumentBuffer, Object, Object, InteropLibrary, ContextReference<NFIContext>, LibFFIClosure) */;
                                        this.stateBits = state = state | 0b100 /* add-active doExecutableSlowPath(ClosureType, NativeArgumentBuffer, Object, ContextReference<NFIContext>, InteropLibrary) */;
                                        slowPath0Found = true;
                                    }
                                }
                            }
                        }
                        if (slowPath0Found) {
                            lock.unlock();
                            hasLock = false;
                            Serialize.doExecutableSlowPath(closureType_, buffer, value, ctxRef, slowPath0Interop);
                            return;
                        }
                    }
                    // This is the last resort for executable values. It uses the uncached interop
                    // library, so it handles any executable value the cached forms could not.
                    EncapsulatingNodeReference encapsulating_ = EncapsulatingNodeReference.getCurrent();
                    Node prev_ = encapsulating_.set(this);
                    try {
                        if ((Serialize.isOther(value))) {
                            InteropLibrary slowPath1Interop = (InteropLibrary) (INTEROP_LIBRARY.getUncached());
                            if (slowPath1Interop.isExecutable(value)) {
                                ContextReference<NFIContext> slowPath1CtxRef = this.contextReference;
                                if (slowPath1CtxRef == null) {
                                    this.contextReference = slowPath1CtxRef = (ContextReference<NFIContext>) super.lookupContextReference(NFILanguageImpl.class);
                                }
                                // After this, 0b1000 is the only executable-path bit that can
                                // still be set, since both cached executable forms are excluded
                                // and cleared.
                                this.excludeBits = exclude = exclude | 0b11 /* exclude doExecutableCached, doExecutableSlowPath */;
                                executableCachedCache = null;
                                state = state & ~0b110 /* remove doExecutableCached, doExecutableSlowPath */;
                                this.stateBits = state = state | 0b1000 /* add-active doExecutableSlowPath(ClosureType, NativeArgumentBuffer, Object, ContextReference<NFIContext>, InteropLibrary) */;
                                lock.unlock();
                                hasLock = false;
                                Serialize.doExecutableSlowPath(closureType_, buffer, value, slowPath1CtxRef, slowPath1Interop);
                                return;
                            }
                        }
                    } finally {
                        encapsulating_.set(prev_);
                    }
                    // The pointer cache mirrors the identity cache, but entries are chosen by
                    // library acceptance rather than by identity.
                    if ((exclude & 0b100) == 0) {
                        int s5_cacheCount = 0;
                        SerializePointer0Data s5_ = pointer0Cache;
                        if ((state & 0b10000) != 0) {
                            // Skips entries until one whose libraries accept the value, with the
                            // value being other and not executable. The loop leaves s5_ null if no
                            // entry fits.
                            while ((s5_ != null) && (!(((s5_.interop.accepts(value)) && s5_.serializeLib.accepts(value))) || (!((Serialize.isOther(value))) || (s5_.interop.isExecutable(value)))))                            {
                                s5_ = s5_.next;
                                s5_cacheCount++;
                            }
                        }
                        if (s5_ == null) {
                            if ((Serialize.isOther(value))) {
                                InteropLibrary s5_interop__ = (InteropLibrary) (super.insert(INTEROP_LIBRARY.create(value)));
                                if (s5_interop__.isExecutable(value) == false) {
                                    // The same three-entry limit applies. A fourth distinct kind
                                    // of value leaves s5_ null and leads to the uncached pointer
                                    // path.
                                    if (s5_cacheCount < 3) {
                                        s5_ = (super.insert(new SerializePointer0Data(pointer0Cache)));
                                        s5_.interop = s5_.insertAccessor((s5_interop__));
                                        s5_.serializeLib = s5_.insertAccessor(((SerializeArgumentLibrary) (SERIALIZE_ARGUMENT_LIBRARY.create(value))));
                                        pointer0Cache = s5_;
                                        this.stateBits = state = state | 0b10000 /* add-active doPointer(ClosureType, NativeArgumentBuffer, Object, InteropLibrary, SerializeArgumentLibrary) */;
                                    }
                                }
                            }
                        }
                        if (s5_ != null) {
                            lock.unlock();
                            hasLock = false;
                            Serialize.doPointer(closureType_, buffer, value, s5_.interop, s5_.serializeLib);
                            return;
                        }
                    }
                    EncapsulatingNodeReference encapsulating_1 = EncapsulatingNodeReference.getCurrent();
                    Node prev_1 = encapsulating_1.set(this);
                    try {
                        if ((Serialize.isOther(value))) {
                            InteropLibrary pointer1Interop = (InteropLibrary) (INTEROP_LIBRARY.getUncached());
                            if (!pointer1Interop.isExecutable(value)) {
                                SerializeArgumentLibrary pointer1Serialize_ = (SerializeArgumentLibrary) (SERIALIZE_ARGUMENT_LIBRARY.getUncached());
                                // The uncached pointer path permanently replaces the pointer
                                // cache, dropping its entries and clearing bit 0b10000.
                                this.excludeBits = exclude = exclude | 0b100 /* exclude doPointer(ClosureType, NativeArgumentBuffer, Object, InteropLibrary, SerializeArgumentLibrary) */;
                                pointer0Cache = null;
                                state = state & ~0b10000 /* remove doPointer(ClosureType, NativeArgumentBuffer, Object, InteropLibrary, SerializeArgumentLibrary) */;
                                this.stateBits = state = state | 0b100000 /* add-active doPointer(ClosureType, NativeArgumentBuffer, Object, InteropLibrary, SerializeArgumentLibrary) */;
                                lock.unlock();
                                hasLock = false;
                                Serialize.doPointer(closureType_, buffer, value, pointer1Interop, pointer1Serialize_);
                                return;
                            }
                        }
                    } finally {
                        encapsulating_1.set(prev_1);
                    }
                    // Reached when the value is not a LibFFIClosure and isOther rejects it, so no
                    // Serialize strategy applies.
                    throw new UnsupportedSpecializationException(this, new Node[]{null, null, null}, closureType_, buffer, value);
                } finally {
                    // Unlocks only when no branch has already released the lock before calling a
                    // Serialize method.
                    if (hasLock) {
                        lock.unlock();
                    }
                }
            }

            /**
             * Returns UNINITIALIZED when no serialize bit is set. Returns MONOMORPHIC when exactly
             * one serialize bit is set and each cache holds at most one entry, and POLYMORPHIC
             * otherwise. The deserialize bit 0b1000000 lies outside the mask and does not count.
             */
            public NodeCost getCost() {
                int state = stateBits;
                if (((state & 0b111111) == 0)) {
                    return NodeCost.UNINITIALIZED;
                } else if ((state & 0b111111) == 0b1 || (state & 0b111111) != 0 && (state & 0b111111 & (state & 0b111111) - 1) == 0) {
                        SerializeExecutableCachedData s1_ = executableCachedCache;
                    SerializePointer0Data s5_ = pointer0Cache;
                    if (((
                        ((s1_ == null) || ((s1_.next == null)))) && (
                        ((s5_ == null) || ((s5_.next == null))))))
                    {
                        return NodeCost.MONOMORPHIC;
                    }
                }
                return NodeCost.POLYMORPHIC;
            }

            @Override
            public Object deserialize(LibFFIType receiver, NativeArgumentBuffer buffer) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                assert getRootNode() != null : "Invalid libray usage. Cached library must be adopted by a RootNode before it is executed.";
                LibFFIType.ClosureType closureType_ = (LibFFIType.ClosureType) receiver;
                NFILanguageImpl s0_ = null;
                int state = stateBits;
                // Once deserialize has specialized, it reads the cached language reference
                // directly without taking the lock.
                if ((state & 0b1000000) != 0 /* is-state_0 deserializeRet(NativeArgumentBuffer, NFILanguageImpl) */) {
                        LanguageReference<NFILanguageImpl> s0_languageReference__ = languageReference;
                        s0_ = s0_languageReference__.get();
                        return closureType_.deserializeRet(buffer, s0_);
                }
                CompilerDirectives.transferToInterpreterAndInvalidate();
                return deserializeAndSpecialize(closureType_, buffer);
            }

            /**
             * There is only one strategy, so this resolves the language reference once, sets the
             * bit, and unlocks before calling deserializeRet.
             */
            private Object deserializeAndSpecialize(LibFFIType.ClosureType closureType_, NativeArgumentBuffer buffer) {
                Lock lock = getLock();
                boolean hasLock = true;
                lock.lock();
                try {
                    int state = stateBits;
                    NFILanguageImpl s0_ = null;
                    LanguageReference<NFILanguageImpl> s0_languageReference__ = this.languageReference;
                    if (s0_languageReference__ == null) {
                        this.languageReference = s0_languageReference__ = (LanguageReference<NFILanguageImpl>) super.lookupLanguageReference(NFILanguageImpl.class);
                    }
                    s0_ = (s0_languageReference__.get());
                    this.stateBits = state = state | 0b1000000 /* add-active deserializeRet(NativeArgumentBuffer, NFILanguageImpl) */;
                    lock.unlock();
                    hasLock = false;
                    return closureType_.deserializeRet(buffer, s0_);
                } finally {
                    if (hasLock) {
                        lock.unlock();
                    }
                }
            }

            @GeneratedBy(LibFFIType.ClosureType.class)
            private static final class SerializeExecutableCachedData extends Node {

                @CompilationFinal Object cachedValue;
                @Child InteropLibrary interop;
                @CompilationFinal LibFFIClosure cachedClosure;
                @Child ClosureTypeGen.NativeArgumentLibraryExports.Cached.SerializeExecutableCachedData next;

                SerializeExecutableCachedData(ClosureTypeGen.NativeArgumentLibraryExports.Cached.SerializeExecutableCachedData next) {
                    this.next = next;
                }

                /**
                 * Entries report no cost of their own, so only the owning node's getCost describes
                 * the specialization.
                 */
                public NodeCost getCost() {
                    return NodeCost.NONE;
                }

                <T extends Node> T insertAccessor(T node) {
                    // Lets the owning node adopt a library as a child of this entry instead of
                    // itself, so the library sits in the entry's subtree.
                    return (T) super.insert(node);
                }

            }

            @GeneratedBy(LibFFIType.ClosureType.class)
            private static final class SerializePointer0Data extends Node {

                @Child InteropLibrary interop;
                @Child SerializeArgumentLibrary serializeLib;
                @Child SerializePointer0Data next;

                SerializePointer0Data(SerializePointer0Data next) {
                    this.next = next;
                }

                /**
                 * Entries report no cost of their own, leaving the cost to the owning node.
                 */
                public NodeCost getCost() {
                    return NodeCost.NONE;
                }

                <T extends Node> T insertAccessor(T node) {
                    return (T) super.insert(node);
                }

            }

        }

        @GeneratedBy(LibFFIType.ClosureType.class)
        private static final class Uncached extends NativeArgumentLibrary {

            private final ContextReference<NFIContext> contextReference;
            private final LanguageReference<NFILanguageImpl> languageReference;

            Uncached() {
                // Both references are looked up once here, so later serialize and deserialize
                // calls only read them.
                this.contextReference = lookupContextReference(NFILanguageImpl.class);
                this.languageReference = lookupLanguageReference(NFILanguageImpl.class);
            }

            @Override
            @TruffleBoundary
            public boolean accepts(Object receiver_) {
                assert !(receiver_ instanceof LibFFIType.ClosureType) || DYNAMIC_DISPATCH_LIBRARY.getUncached().dispatch(receiver_) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                LibFFIType.ClosureType receiverCast0 = receiver_ instanceof LibFFIType.ClosureType ? (LibFFIType.ClosureType) receiver_ : null;
                if (receiverCast0 != null) {
                    return true;
                }
                return false;
            }

            @Override
            @TruffleBoundary
            public void serialize(LibFFIType receiver, NativeArgumentBuffer buffer, Object value) throws UnsupportedTypeException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                LibFFIType.ClosureType closureType_ = (LibFFIType.ClosureType) receiver;
                // Same first check as the cached variant: an existing closure is written directly.
                if (value instanceof LibFFIClosure) {
                    LibFFIClosure closureValue_ = (LibFFIClosure) value;
                    Serialize.doClosure(closureType_, buffer, closureValue_);
                    return;
                }
                // With no identity cache here, every executable value takes doExecutableSlowPath.
                // Its closure is therefore not reused across calls through this path.
                if ((LibFFIType.ClosureType.Serialize.isOther(value)) && INTEROP_LIBRARY.getUncached(value).isExecutable(value)) {
                    Serialize.doExecutableSlowPath(closureType_, buffer, value, contextReference, INTEROP_LIBRARY.getUncached(value));
                    return;
                }
                // A non-executable value is handed to pointer serialization, using uncached
                // libraries obtained for this specific value.
                if ((LibFFIType.ClosureType.Serialize.isOther(value)) && !INTEROP_LIBRARY.getUncached(value).isExecutable(value)) {
                    Serialize.doPointer(closureType_, buffer, value, INTEROP_LIBRARY.getUncached(value), SERIALIZE_ARGUMENT_LIBRARY.getUncached(value));
                    return;
                }
                // As in the cached variant, a value that is neither a closure nor an other object
                // has no applicable strategy.
                throw new UnsupportedSpecializationException(this, new Node[]{null, null, null}, closureType_, buffer, value);
            }

            @Override
            @TruffleBoundary
            public Object deserialize(LibFFIType receiver, NativeArgumentBuffer buffer) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                LibFFIType.ClosureType closureType_ = (LibFFIType.ClosureType) receiver;
                return closureType_.deserializeRet(buffer, languageReference.get());
            }

            @Override
            public boolean isAdoptable() {
                // The instance is shared and not adopted into an AST, which is why it keeps no
                // child nodes or mutable state.
                return false;
            }

            public NodeCost getCost() {
                // Always reports MEGAMORPHIC, since it handles every value without specializing.
                return NodeCost.MEGAMORPHIC;
            }

        }

    }
}
