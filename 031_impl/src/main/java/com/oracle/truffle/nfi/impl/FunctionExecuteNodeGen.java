/*
 * Runs a native function call through one of three strategies, from most specialized to most
 * general. The `state_` bits record which strategies are active, and the `exclude_` bits record
 * which may never be specialized again. `execute` reads `state_` and tries, in order: the
 * per-signature cache (identity match, direct call), the per-argument-count cache, and finally the
 * generic path. When none of these applies, it drops to the interpreter, where
 * `executeAndSpecialize`, holding the node lock, either adds a cache entry or widens to the next
 * strategy and discards the narrower caches. `Uncached` always takes the generic path with the
 * uncached library.
 */
package com.oracle.truffle.nfi.impl;

import com.oracle.truffle.api.CompilerDirectives;
import com.oracle.truffle.api.TruffleLanguage;
import com.oracle.truffle.api.dsl.GeneratedBy;
import com.oracle.truffle.api.interop.ArityException;
import com.oracle.truffle.api.interop.UnsupportedTypeException;
import com.oracle.truffle.api.library.LibraryFactory;
import com.oracle.truffle.api.nodes.DirectCallNode;
import com.oracle.truffle.api.nodes.ExplodeLoop;
import com.oracle.truffle.api.nodes.IndirectCallNode;
import com.oracle.truffle.api.nodes.Node;
import com.oracle.truffle.api.nodes.NodeCost;
import com.oracle.truffle.api.profiles.BranchProfile;

import java.util.concurrent.locks.Lock;

@GeneratedBy(FunctionExecuteNode.class)
final class FunctionExecuteNodeGen extends FunctionExecuteNode {

    private static final LibraryFactory<NativeArgumentLibrary> NATIVE_ARGUMENT_LIBRARY_ = LibraryFactory.resolve(NativeArgumentLibrary.class);

    /**
     * Bit 0b1 means the signature cache is active, 0b10 the argument-count cache, and 0b100 the
     * generic path; 0 means nothing is specialized yet. Compiled code treats the value as
     * constant, so every change happens after `transferToInterpreterAndInvalidate`.
     */
    @CompilerDirectives.CompilationFinal private volatile int state_;
    /**
     * Uses the same bit layout as `state_`. Once a strategy's bit is set here,
     * `executeAndSpecialize` never adds entries for that strategy again.
     */
    @CompilerDirectives.CompilationFinal private volatile int exclude_;
    /**
     * Looked up lazily during specialization, and always set before bit 0b10 or 0b100 is added to
     * `state_`.
     */
    @CompilerDirectives.CompilationFinal private TruffleLanguage.LanguageReference<NFILanguageImpl> languageReference_;
    /**
     * Head of a linked list of per-signature entries, newest first, holding at most 3.
     */
    @Node.Child private CachedSignatureData cachedSignature_cache;
    /**
     * Head of a linked list of per-argument-count entries, newest first, holding at most 3.
     */
    @Node.Child private CachedArgCountData cachedArgCount_cache;
    /**
     * Set only when the generic path is specialized.
     */
    @Node.Child private NativeArgumentLibrary nativeArguments_;

    private FunctionExecuteNodeGen() {
    }

    @ExplodeLoop
    @Override
    public Object execute(NativePointer function, LibFFISignature signature, Object[] args)
                    throws ArityException, UnsupportedTypeException {
        // Read once into a local so that every check below sees the same snapshot.
        int state = state_;
        if (state != 0 /* is-active */) {
            if ((state & 0b1) != 0 /* is-active cachedSignature(NativePointer, LibFFISignature, Object[], LibFFISignature, DirectCallNode) */) {
                for (CachedSignatureData s = this.cachedSignature_cache; s != null; s = s.next_) {
                    // Compares by reference, so two equal but distinct `LibFFISignature` objects
                    // occupy separate entries.
                    if ((signature == s.cachedSignature_)) {
                        return cachedSignature(function, signature, args, s.cachedSignature_, s.execute_);
                    }
                }
            }
            if ((state & 0b10) != 0 /* is-active cachedArgCount(NativePointer, LibFFISignature, Object[], NFILanguageImpl, NativeArgumentLibrary[], IndirectCallNode, BranchProfile) */) {
                for (CachedArgCountData s = this.cachedArgCount_cache; s != null; s = s.next_) {
                    // Matches on argument count alone. For example, every signature with two
                    // argument types shares one entry whose `libraries` array has length 2.
                    if ((signature.getArgTypes().length == s.libraries.length)) {
                        // Non-null here, because specialization sets it before it adds bit 0b10.
                        TruffleLanguage.LanguageReference<NFILanguageImpl> language = this.languageReference_;
                        return cachedArgCount(function, signature, args, language.get(), s.libraries, s.slowPathCall_, s.exception_);
                    }
                }
            }
            if ((state & 0b100) != 0 /* is-active genericExecute(NativePointer, LibFFISignature, Object[], NativeArgumentLibrary, NFILanguageImpl) */) {
                TruffleLanguage.LanguageReference<NFILanguageImpl> language = this.languageReference_;
                return genericExecute(function, signature, args, nativeArguments_, language.get());
            }
        }
        // No active strategy matched this call, so compiled code is invalidated before the state
        // changes.
        CompilerDirectives.transferToInterpreterAndInvalidate();
        return executeAndSpecialize(function, signature, args);
    }

    private Object executeAndSpecialize(NativePointer function, LibFFISignature signature, Object[] args)
                    throws ArityException, UnsupportedTypeException {
        // The node lock serializes specialization across threads; `hasLock` tells the finally
        // block whether it still has to release the lock.
        Lock lock = getLock();
        boolean hasLock = true;
        lock.lock();
        int state = state_;
        int exclude = exclude_;
        try {
            if ((exclude & 0b1) == 0 /* is-not-excluded cachedSignature(NativePointer, LibFFISignature, Object[], LibFFISignature, DirectCallNode) */) {
                // Counts how many entries already exist, so the cache can be capped.
                int count0_ = 0;
                CachedSignatureData t = this.cachedSignature_cache;
                if ((state & 0b1) != 0 /* is-active cachedSignature(NativePointer, LibFFISignature, Object[], LibFFISignature, DirectCallNode) */) {
                    while (t != null) {
                        if ((signature == t.cachedSignature_)) {
                            break;
                        }
                        t = t.next_;
                        count0_++;
                    }
                }

                if (t == null) {
                    // Caps the list at 3 entries. With 3 different signatures already cached, a
                    // fourth falls through to the argument-count strategy.
                    if (count0_ < 3) {
                        // Pushes the new entry onto the head; the old list becomes its `next_`.
                        t = super.insert(new CachedSignatureData(this.cachedSignature_cache));
                        t.cachedSignature_ = signature;
                        t.execute_ = t.<DirectCallNode> insertAccessor(createCachedSignatureCall(t.cachedSignature_));
                        this.cachedSignature_cache = t;
                        state = state | 0b1 /* add-active cachedSignature(NativePointer, LibFFISignature, Object[], LibFFISignature, DirectCallNode) */;
                        state_ = state;
                    }
                }

                // The lock is released before the call, so the native call itself never runs while
                // holding it.
                if (t != null) {
                    lock.unlock();
                    hasLock = false;
                    return cachedSignature(function, signature, args, t.cachedSignature_, t.execute_);
                }
            }

            NFILanguageImpl language0 = null;
            if ((exclude & 0b10) == 0 /* is-not-excluded cachedArgCount(NativePointer, LibFFISignature, Object[], NFILanguageImpl, NativeArgumentLibrary[], IndirectCallNode, BranchProfile) */) {
                int count1_ = 0;
                CachedArgCountData s = this.cachedArgCount_cache;
                if ((state & 0b10) != 0 /* is-active cachedArgCount(NativePointer, LibFFISignature, Object[], NFILanguageImpl, NativeArgumentLibrary[], IndirectCallNode, BranchProfile) */) {
                    while (s != null) {
                        // A match here reuses the existing entry and breaks with `language0`
                        // already set.
                        if ((signature.getArgTypes().length == s.libraries.length)) {
                            TruffleLanguage.LanguageReference<NFILanguageImpl> language = this.languageReference_;
                            if (language == null) {
                                this.languageReference_ = language = super.lookupLanguageReference(NFILanguageImpl.class);
                            }
                            language0 = language.get();
                            break;
                        }
                        s = s.next_;
                        count1_++;
                    }
                }

                if (s == null) {
                    // Creates the libraries for this argument count before the cap is checked.
                    NativeArgumentLibrary[] libraries0 = super.<NativeArgumentLibrary> insert(getGenericNativeArgumentLibraries(signature.getArgTypes().length));
                    if (signature.getArgTypes().length == libraries0.length && count1_ < 3) {
                        s = super.insert(new CachedArgCountData(this.cachedArgCount_cache));
                        TruffleLanguage.LanguageReference<NFILanguageImpl> language = this.languageReference_;
                        if (language == null) {
                            this.languageReference_ = language = super.lookupLanguageReference(NFILanguageImpl.class);
                        }
                        language0 = language.get();
                        s.libraries = s.insertAccessor(libraries0);
                        s.slowPathCall_ = s.insertAccessor(IndirectCallNode.create());
                        s.exception_ = BranchProfile.create();
                        this.cachedArgCount_cache = s;
                        // Adding an argument-count entry excludes the signature strategy for good
                        // and drops its list, so later calls never return to direct calls.
                        exclude = exclude | 0b1 /* add-excluded cachedSignature(NativePointer, LibFFISignature, Object[], LibFFISignature, DirectCallNode) */;
                        exclude_ = exclude;
                        this.cachedSignature_cache = null;
                        state = state & 0xfffffffe /* remove-active cachedSignature(NativePointer, LibFFISignature, Object[], LibFFISignature, DirectCallNode) */;
                        state = state | 0b10 /* add-active cachedArgCount(NativePointer, LibFFISignature, Object[], NFILanguageImpl, NativeArgumentLibrary[], IndirectCallNode, BranchProfile) */;
                        state_ = state;
                    }
                }

                if (s != null) {
                    lock.unlock();
                    hasLock = false;
                    return cachedArgCount(function, signature, args, language0, s.libraries, s.slowPathCall_, s.exception_);
                }
            }

            // Fallback when both caches are excluded or full: both strategies are excluded, both
            // lists are cleared, and only `genericExecute` remains.
            NFILanguageImpl genericLanguage = null;
            this.nativeArguments_ = super.<NativeArgumentLibrary> insert(NATIVE_ARGUMENT_LIBRARY_.createDispatched(5));
            TruffleLanguage.LanguageReference<NFILanguageImpl> language = this.languageReference_;
            if (language == null) {
                this.languageReference_ = language = super.lookupLanguageReference(NFILanguageImpl.class);
            }
            genericLanguage = language.get();
            exclude = exclude | 0b10 /* add-excluded cachedArgCount(NativePointer, LibFFISignature, Object[], NFILanguageImpl, NativeArgumentLibrary[], IndirectCallNode, BranchProfile) */ | 0b1 /* add-excluded cachedSignature(NativePointer, LibFFISignature, Object[], LibFFISignature, DirectCallNode) */;
            exclude_ = exclude;
            this.cachedSignature_cache = null;
            this.cachedArgCount_cache = null;
            // Masking with 0xfffffffc clears both low bits at once; the following 0xfffffffe mask
            // changes nothing further.
            state = state & 0xfffffffc /* remove-active cachedArgCount(NativePointer, LibFFISignature, Object[], NFILanguageImpl, NativeArgumentLibrary[], IndirectCallNode, BranchProfile) */ & 0xfffffffe /* remove-active cachedSignature(NativePointer, LibFFISignature, Object[], LibFFISignature, DirectCallNode) */;
            state = state | 0b100 /* add-active genericExecute(NativePointer, LibFFISignature, Object[], NativeArgumentLibrary, NFILanguageImpl) */;
            state_ = state;
            lock.unlock();
            hasLock = false;
            return genericExecute(function, signature, args, nativeArguments_, genericLanguage);
        } finally {
            if (hasLock) {
                lock.unlock();
            }
        }
    }

    @Override
    public NodeCost getCost() {
        // Returns `UNINITIALIZED` when no bit is set. `oldState & (oldState - 1)` clears the
        // lowest bit, so it is zero when exactly one strategy is active; that, plus at most one
        // entry per list, gives `MONOMORPHIC`. For example, state 0b1 with two signature entries
        // reports `POLYMORPHIC`.
        int oldState = state_;
        if (oldState == 0 /* is-state_ 0b0 = inactive */) {
            return NodeCost.UNINITIALIZED;
        } else {
            if ((oldState & (oldState - 1)) == 0 /* is-single-active  */ && (this.cachedSignature_cache == null || this.cachedSignature_cache.next_ == null) &&
                            (this.cachedArgCount_cache == null || this.cachedArgCount_cache.next_ == null)) {
                return NodeCost.MONOMORPHIC;
            }
            return NodeCost.POLYMORPHIC;
        }
    }

    public static FunctionExecuteNode create() {
        return new FunctionExecuteNodeGen();
    }

    /**
     * Returns one shared instance for all callers.
     */
    public static FunctionExecuteNode getUncached() {
        return Uncached.UNCACHED;
    }

    @GeneratedBy(FunctionExecuteNode.class)
    private static final class Uncached extends FunctionExecuteNode {
        private static final Uncached UNCACHED = new Uncached();

        /**
         * Looked up once, when the singleton is constructed.
         */
        private final TruffleLanguage.LanguageReference<NFILanguageImpl> languageReference_ = lookupLanguageReference(NFILanguageImpl.class);

        private Uncached() {
        }

        @CompilerDirectives.TruffleBoundary
        @Override
        public Object execute(NativePointer function, LibFFISignature signature, Object[] args)
                        throws ArityException, UnsupportedTypeException {
            return genericExecute(function, signature, args, NATIVE_ARGUMENT_LIBRARY_.getUncached(), languageReference_.get());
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

    @GeneratedBy(FunctionExecuteNode.class)
    private static final class CachedSignatureData extends Node {
        @Node.Child CachedSignatureData next_;
        /**
         * Compilation-final, so compiled code folds the identity check against this signature.
         */
        @CompilerDirectives.CompilationFinal LibFFISignature cachedSignature_;
        @Node.Child DirectCallNode execute_;

        CachedSignatureData(CachedSignatureData next_) {
            this.next_ = next_;
        }

        @Override
        public NodeCost getCost() {
            return NodeCost.NONE;
        }

        <T extends com.oracle.truffle.api.nodes.Node> T insertAccessor(T node) {
            // Exposes the protected `insert`, so the enclosing node can adopt children into this
            // entry.
            return super.insert(node);
        }

    }

    @GeneratedBy(FunctionExecuteNode.class)
    private static final class CachedArgCountData extends Node {
        @Node.Child CachedArgCountData next_;
        /**
         * Its length is the key compared against `signature.getArgTypes().length`.
         */
        @Node.Children NativeArgumentLibrary[] libraries;
        @Node.Child IndirectCallNode slowPathCall_;
        @CompilerDirectives.CompilationFinal BranchProfile exception_;

        CachedArgCountData(CachedArgCountData next_) {
            this.next_ = next_;
        }

        @Override
        public NodeCost getCost() {
            return NodeCost.NONE;
        }

        <T extends com.oracle.truffle.api.nodes.Node> T[] insertAccessor(T[] node) {
            // Exposes the protected array `insert`, so the libraries are adopted as children of
            // this entry.
            return super.insert(node);
        }

        <T extends com.oracle.truffle.api.nodes.Node> T insertAccessor(T node) {
            return super.insert(node);
        }

    }
}
