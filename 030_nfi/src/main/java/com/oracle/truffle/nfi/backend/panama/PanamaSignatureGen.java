/*
 * Exports NFIBackendSignatureLibrary for PanamaSignature receivers in two forms: a cached node
 * that specializes call and createClosure on the argument shapes it has seen, and an uncached
 * variant that picks a path per call with no recorded state. The static initializer registers the
 * export so that library lookups for PanamaSignature find it. In the cached node one int,
 * state_0_, records the active specializations: bits 0-2 for call, bits 3-5 for createClosure, and
 * bits 6-8 hold branch profiles of the call fallback. Fast paths read that state and the cache
 * lists; on a miss they drop to the interpreter, and the specialize methods add cache entries with
 * compare-and-set and widen the state, so a specialization replaced by a more general one is not
 * entered again.
 */
package com.oracle.truffle.nfi.backend.panama;

import com.oracle.truffle.api.Assumption;
import com.oracle.truffle.api.CompilerDirectives;
import com.oracle.truffle.api.dsl.DSLSupport;
import com.oracle.truffle.api.dsl.GeneratedBy;
import com.oracle.truffle.api.dsl.InlineSupport;
import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.library.DynamicDispatchLibrary;
import com.oracle.truffle.api.library.LibraryExport;
import com.oracle.truffle.api.library.LibraryFactory;
import com.oracle.truffle.api.nodes.DenyReplace;
import com.oracle.truffle.api.nodes.Node;
import com.oracle.truffle.api.nodes.NodeCost;
import com.oracle.truffle.api.profiles.InlinedBranchProfile;
import com.oracle.truffle.nfi.backend.spi.NFIBackendSignatureLibrary;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.util.Objects;

@GeneratedBy(PanamaSignature.class)
final class PanamaSignatureGen {

    /**
     * Used only inside the accepts assertions, to check that a PanamaSignature receiver does not
     * also resolve through dynamic dispatch.
     */
    private static final LibraryFactory<DynamicDispatchLibrary> DYNAMIC_DISPATCH_LIBRARY_ = LibraryFactory.resolve(DynamicDispatchLibrary.class);
    /**
     * Source of the interop libraries: cached ones created for one receiver value in the call
     * cache, and uncached ones for the fallback and the Uncached export.
     */
    private static final LibraryFactory<InteropLibrary> INTEROP_LIBRARY_ = LibraryFactory.resolve(InteropLibrary.class);

    static {
        // Runs once when the class initializes, binding this export to PanamaSignature so that
        // cached and uncached library instances can be created for it.
        LibraryExport.register(PanamaSignature.class, new NFIBackendSignatureLibraryExports());
    }

    private PanamaSignatureGen() {
    }

    @GeneratedBy(PanamaSignature.class)
    private static final class NFIBackendSignatureLibraryExports extends LibraryExport<NFIBackendSignatureLibrary> {

        private NFIBackendSignatureLibraryExports() {
            super(NFIBackendSignatureLibrary.class, PanamaSignature.class, false, false, 0);
        }

        @Override
        protected NFIBackendSignatureLibrary createUncached(Object receiver) {
            assert receiver instanceof PanamaSignature;
            NFIBackendSignatureLibrary uncached = new Uncached();
            return uncached;
        }

        @Override
        protected NFIBackendSignatureLibrary createCached(Object receiver) {
            assert receiver instanceof PanamaSignature;
            return new Cached();
        }

        @GeneratedBy(PanamaSignature.class)
        private static final class Cached extends NFIBackendSignatureLibrary {

            /**
             * Accesses the per-entry callGeneric0_state_0_ of each call cache entry, so every
             * entry keeps its own three profile bits; lookup_() supplies a lookup with private
             * access to that field.
             */
            private static final InlineSupport.StateField CALL_GENERIC0__CALL_CALL_GENERIC0_STATE_0_UPDATER = InlineSupport.StateField.create(CallCallGeneric0Data.lookup_(), "callGeneric0_state_0_");
            /**
             * Accesses this node's own state_0_, whose bits 6-8 are shared with the fallback
             * profiles.
             */
            private static final InlineSupport.StateField STATE_0_Call_UPDATER = InlineSupport.StateField.create(MethodHandles.lookup(), "state_0_");
            /**
             * Gives volatile reads and compare-and-set on the cache list heads, so specializing
             * threads that race publish their entries without losing each other's.
             */
            static final InlineSupport.ReferenceField<CallCallGeneric0Data> CALL_CALL_GENERIC0_CACHE_UPDATER = InlineSupport.ReferenceField.create(MethodHandles.lookup(), "call_callGeneric0_cache", CallCallGeneric0Data.class);
            static final InlineSupport.ReferenceField<CreateClosureCachedExecutableData> CREATE_CLOSURE_CACHED_EXECUTABLE_CACHE_UPDATER = InlineSupport.ReferenceField.create(MethodHandles.lookup(), "createClosure_cachedExecutable_cache", CreateClosureCachedExecutableData.class);
            static final InlineSupport.ReferenceField<CreateClosureCachedSignatureData> CREATE_CLOSURE_CACHED_SIGNATURE_CACHE_UPDATER = InlineSupport.ReferenceField.create(MethodHandles.lookup(), "createClosure_cachedSignature_cache", CreateClosureCachedSignatureData.class);
            /**
             * These three profiles map to bits 0, 1 and 2 of an entry's callGeneric0_state_0_; the
             * entry itself is passed as the node argument, so each entry profiles its own
             * branches.
             */
            private static final InlinedBranchProfile INLINED_CALL_CALL_GENERIC0_IS_EXECUTABLE_ = InlinedBranchProfile.inline(InlineSupport.InlineTarget.create(InlinedBranchProfile.class, CALL_GENERIC0__CALL_CALL_GENERIC0_STATE_0_UPDATER.subUpdater(0, 1)));
            private static final InlinedBranchProfile INLINED_CALL_CALL_GENERIC0_TO_NATIVE_ = InlinedBranchProfile.inline(InlineSupport.InlineTarget.create(InlinedBranchProfile.class, CALL_GENERIC0__CALL_CALL_GENERIC0_STATE_0_UPDATER.subUpdater(1, 1)));
            private static final InlinedBranchProfile INLINED_CALL_CALL_GENERIC0_ERROR_ = InlinedBranchProfile.inline(InlineSupport.InlineTarget.create(InlinedBranchProfile.class, CALL_GENERIC0__CALL_CALL_GENERIC0_STATE_0_UPDATER.subUpdater(2, 1)));
            /**
             * These three profiles map to bits 6, 7 and 8 of state_0_ and are used with this node,
             * so they sit beside the specialization bits 0-5 in one int.
             */
            private static final InlinedBranchProfile INLINED_CALL_CALL_GENERIC1_IS_EXECUTABLE_ = InlinedBranchProfile.inline(InlineSupport.InlineTarget.create(InlinedBranchProfile.class, STATE_0_Call_UPDATER.subUpdater(6, 1)));
            private static final InlinedBranchProfile INLINED_CALL_CALL_GENERIC1_TO_NATIVE_ = InlinedBranchProfile.inline(InlineSupport.InlineTarget.create(InlinedBranchProfile.class, STATE_0_Call_UPDATER.subUpdater(7, 1)));
            private static final InlinedBranchProfile INLINED_CALL_CALL_GENERIC1_ERROR_ = InlinedBranchProfile.inline(InlineSupport.InlineTarget.create(InlinedBranchProfile.class, STATE_0_Call_UPDATER.subUpdater(8, 1)));
            /**
             * Bit 0 callPanama, bit 1 cached-interop callGeneric, bit 2 uncached-interop
             * callGeneric, bit 3 per-executable closure cache, bit 4 per-signature closure cache,
             * bit 5 generic createClosure, bits 6-8 fallback profiles.
             */
            @CompilerDirectives.CompilationFinal @InlineSupport.UnsafeAccessedField private int state_0_;
            /**
             * Executor node for the PanamaSymbol path; null until that path has been specialized
             * once.
             */
            @Node.Child private FunctionExecuteNode call_callPanama_functionExecute_;
            /**
             * Head of a list of at most three entries, newest first, each holding an interop
             * library that accepts one kind of target value.
             */
            @Node.Child @InlineSupport.UnsafeAccessedField private CallCallGeneric0Data call_callGeneric0_cache;
            /**
             * Executor node shared by every call that takes the uncached-interop fallback.
             */
            @Node.Child private FunctionExecuteNode call_callGeneric1_functionExecute_;
            /**
             * Head of the per-executable closure cache; the entries are not nodes, so the field is
             * only compilation-final and not a child.
             */
            @CompilerDirectives.CompilationFinal @InlineSupport.UnsafeAccessedField private CreateClosureCachedExecutableData createClosure_cachedExecutable_cache;
            /**
             * Head of the per-signature closure cache, holding at most three signature infos.
             */
            @CompilerDirectives.CompilationFinal @InlineSupport.UnsafeAccessedField private CreateClosureCachedSignatureData createClosure_cachedSignature_cache;

            protected Cached() {
            }

            @Override
            public boolean accepts(Object receiver) {
                assert !(receiver instanceof PanamaSignature) || DYNAMIC_DISPATCH_LIBRARY_.getUncached().dispatch(receiver) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                return receiver instanceof PanamaSignature;
            }

            @Override
            @com.oracle.truffle.api.nodes.ExplodeLoop
            public Object call(Object arg0Value_, Object arg1Value, Object... arg2Value) throws com.oracle.truffle.api.interop.ArityException, com.oracle.truffle.api.interop.UnsupportedTypeException, com.oracle.truffle.api.interop.UnsupportedMessageException {
                assert accepts(arg0Value_) : "Invalid library usage. Library does not accept given receiver.";
                assert NFIBackendSignatureLibraryExports.assertAdopted(this);
                PanamaSignature arg0Value = (PanamaSignature) arg0Value_;
                {
                    int state_0 = state_0_;
                    if ((state_0 & 0b111) != 0 /* is-active callPanama(PanamaSignature, PanamaSymbol, Object[], FunctionExecuteNode) || callGeneric(PanamaSignature, Object, Object[], InteropLibrary, Node, InlinedBranchProfile, InlinedBranchProfile, InlinedBranchProfile, FunctionExecuteNode) || callGeneric(PanamaSignature, Object, Object[], InteropLibrary, Node, InlinedBranchProfile, InlinedBranchProfile, InlinedBranchProfile, FunctionExecuteNode) */) {
                        // The symbol path needs both its state bit and an actual PanamaSymbol; any
                        // other target type goes on to the generic paths.
                        if ((state_0 & 0b1) != 0 /* is-active callPanama(PanamaSignature, PanamaSymbol, Object[], FunctionExecuteNode) */ && arg1Value instanceof PanamaSymbol) {
                            PanamaSymbol arg1Value_ = (PanamaSymbol) arg1Value;
                            FunctionExecuteNode functionExecute__ = this.call_callPanama_functionExecute_;
                            if (functionExecute__ != null) {
                                return PanamaSignature.Call.callPanama(arg0Value, arg1Value_, arg2Value, functionExecute__);
                            }
                        }
                        if ((state_0 & 0b110) != 0 /* is-active callGeneric(PanamaSignature, Object, Object[], InteropLibrary, Node, InlinedBranchProfile, InlinedBranchProfile, InlinedBranchProfile, FunctionExecuteNode) || callGeneric(PanamaSignature, Object, Object[], InteropLibrary, Node, InlinedBranchProfile, InlinedBranchProfile, InlinedBranchProfile, FunctionExecuteNode) */) {
                            if ((state_0 & 0b10) != 0 /* is-active callGeneric(PanamaSignature, Object, Object[], InteropLibrary, Node, InlinedBranchProfile, InlinedBranchProfile, InlinedBranchProfile, FunctionExecuteNode) */) {
                                // The first entry whose library accepts arg1Value is used, and
                                // that entry is passed as the node so the branch profiles read its
                                // own state.
                                for (CallCallGeneric0Data s1_ = this.call_callGeneric0_cache; s1_ != null; s1_ = s1_.next_) {
                                    if (s1_.interop_.accepts(arg1Value)) {
                                        Node node__ = (s1_);
                                        return PanamaSignature.Call.callGeneric(arg0Value, arg1Value, arg2Value, s1_.interop_, node__, INLINED_CALL_CALL_GENERIC0_IS_EXECUTABLE_, INLINED_CALL_CALL_GENERIC0_TO_NATIVE_, INLINED_CALL_CALL_GENERIC0_ERROR_, s1_.functionExecute_);
                                    }
                                }
                            }
                            if ((state_0 & 0b100) != 0 /* is-active callGeneric(PanamaSignature, Object, Object[], InteropLibrary, Node, InlinedBranchProfile, InlinedBranchProfile, InlinedBranchProfile, FunctionExecuteNode) */) {
                                FunctionExecuteNode functionExecute__1 = this.call_callGeneric1_functionExecute_;
                                if (functionExecute__1 != null) {
                                    // The fallback runs behind a Truffle boundary, since it uses
                                    // uncached interop that is not meant to be compiled into this
                                    // path.
                                    return call_CallGeneric1Boundary(state_0, arg0Value, arg1Value, arg2Value, functionExecute__1);
                                }
                            }
                        }
                    }
                }
                // No active path fits these arguments, so compiled code is invalidated before the
                // state is changed.
                CompilerDirectives.transferToInterpreterAndInvalidate();
                return callAndSpecialize(arg0Value, arg1Value, arg2Value);
            }

            @CompilerDirectives.TruffleBoundary
            private Object call_CallGeneric1Boundary(int state_0, PanamaSignature arg0Value, Object arg1Value, Object[] arg2Value, FunctionExecuteNode functionExecute__1) throws com.oracle.truffle.api.interop.ArityException, com.oracle.truffle.api.interop.UnsupportedTypeException, com.oracle.truffle.api.interop.UnsupportedMessageException {
                InteropLibrary interop__ = null;
                Node node__ = null;
                com.oracle.truffle.api.nodes.EncapsulatingNodeReference encapsulating_ = com.oracle.truffle.api.nodes.EncapsulatingNodeReference.getCurrent();
                Node prev_ = encapsulating_.set(this);
                try {
                    interop__ = (InteropLibrary) INTEROP_LIBRARY_.getUncached(arg1Value);
                    node__ = (this);
                    return PanamaSignature.Call.callGeneric(arg0Value, arg1Value, arg2Value, interop__, node__, INLINED_CALL_CALL_GENERIC1_IS_EXECUTABLE_, INLINED_CALL_CALL_GENERIC1_TO_NATIVE_, INLINED_CALL_CALL_GENERIC1_ERROR_, functionExecute__1);
                } finally {
                    encapsulating_.set(prev_);
                }
            }

            /**
             * Chooses the first path that applies and records it: PanamaSymbol targets always get
             * callPanama; other targets get a cached interop entry unless the fallback is already
             * active or the three-entry limit is reached, and otherwise switch this node to the
             * uncached fallback.
             */
            private Object callAndSpecialize(PanamaSignature arg0Value, Object arg1Value, Object[] arg2Value) throws com.oracle.truffle.api.interop.ArityException, com.oracle.truffle.api.interop.UnsupportedTypeException {
                int state_0 = state_0_;
                if (arg1Value instanceof PanamaSymbol) {
                    PanamaSymbol arg1Value_ = (PanamaSymbol) arg1Value;
                    // Insert adopts the new executor as a child of this node before it is used or
                    // published.
                    FunctionExecuteNode functionExecute__ = (FunctionExecuteNode) this.insert((FunctionExecuteNodeGen.create()));
                    Objects.requireNonNull(functionExecute__, "Specialization 'callPanama(PanamaSignature, PanamaSymbol, Object[], FunctionExecuteNode)' cache 'functionExecute' returned a 'null' default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
                    // Orders the executor's construction before the field write and the state bit
                    // that announce it, so a reader seeing the bit finds a fully built node.
                    VarHandle.storeStoreFence();
                    this.call_callPanama_functionExecute_ = functionExecute__;
                    state_0 = state_0 | 0b1 /* add-active callPanama(PanamaSignature, PanamaSymbol, Object[], FunctionExecuteNode) */;
                    state_0_ = state_0;
                    return PanamaSignature.Call.callPanama(arg0Value, arg1Value_, arg2Value, functionExecute__);
                }
                Node node__ = null;
                {
                    // Once bit 2 is set the cached-interop cache is never extended again; every
                    // new target goes straight to the fallback.
                    if ((state_0 & 0b100) == 0 /* is-not-active callGeneric(PanamaSignature, Object, Object[], InteropLibrary, Node, InlinedBranchProfile, InlinedBranchProfile, InlinedBranchProfile, FunctionExecuteNode) */) {
                        // Loops only when the compare-and-set below loses to another thread; the
                        // list is then rescanned from its new head.
                        while (true) {
                            int count1_ = 0;
                            // Snapshot of the list head that the compare-and-set later checks
                            // against.
                            CallCallGeneric0Data s1_ = CALL_CALL_GENERIC0_CACHE_UPDATER.getVolatile(this);
                            CallCallGeneric0Data s1_original = s1_;
                            for (; s1_ != null; s1_ = s1_.next_) {
                                if (s1_.interop_.accepts(arg1Value)) {
                                    node__ = (s1_);
                                    break;
                                }
                                count1_++;
                            }
                            // Adds an entry only when no entry accepts the value and fewer than
                            // three exist: with one non-matching entry count1_ is 1 and a second
                            // entry is added, while with three non-matching entries count1_ is 3
                            // and control moves to the fallback.
                            if (s1_ == null && count1_ < (3)) {
                                // The new entry links to the old head, so it is prepended;
                                // inserting it adopts it under this node before its own children
                                // are inserted.
                                s1_ = this.insert(new CallCallGeneric0Data(s1_original));
                                // The library is created for this particular value, so its accepts
                                // test decides which later targets reuse the entry.
                                InteropLibrary interop__ = s1_.insert(INTEROP_LIBRARY_.create(arg1Value));
                                interop__ = Objects.requireNonNull(interop__, "Specialization 'callGeneric(PanamaSignature, Object, Object[], InteropLibrary, Node, InlinedBranchProfile, InlinedBranchProfile, InlinedBranchProfile, FunctionExecuteNode)' cache 'interop' returned a 'null' default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
                                s1_.interop_ = interop__;
                                node__ = (s1_);
                                FunctionExecuteNode functionExecute__1 = s1_.insert((FunctionExecuteNodeGen.create()));
                                Objects.requireNonNull(functionExecute__1, "Specialization 'callGeneric(PanamaSignature, Object, Object[], InteropLibrary, Node, InlinedBranchProfile, InlinedBranchProfile, InlinedBranchProfile, FunctionExecuteNode)' cache 'functionExecute' returned a 'null' default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
                                s1_.functionExecute_ = functionExecute__1;
                                // Publishes the entry only if the head is still the snapshot; if
                                // another thread changed the list the entry is discarded and the
                                // scan is repeated.
                                if (CALL_CALL_GENERIC0_CACHE_UPDATER.compareAndSet(this, s1_original, s1_)) {
                                    state_0 = state_0 | 0b10 /* add-active callGeneric(PanamaSignature, Object, Object[], InteropLibrary, Node, InlinedBranchProfile, InlinedBranchProfile, InlinedBranchProfile, FunctionExecuteNode) */;
                                    state_0_ = state_0;
                                } else {
                                    continue;
                                }
                            }
                            // s1_ is non-null here when an existing entry matched or a new one was
                            // published.
                            if (s1_ != null) {
                                return PanamaSignature.Call.callGeneric(arg0Value, arg1Value, arg2Value, s1_.interop_, node__, INLINED_CALL_CALL_GENERIC0_IS_EXECUTABLE_, INLINED_CALL_CALL_GENERIC0_TO_NATIVE_, INLINED_CALL_CALL_GENERIC0_ERROR_, s1_.functionExecute_);
                            }
                            break;
                        }
                    }
                }
                // Uncached-interop fallback, reached for a non-symbol target when the cache is
                // full or bit 2 is already active.
                InteropLibrary interop__ = null;
                Node node__1 = null;
                {
                    com.oracle.truffle.api.nodes.EncapsulatingNodeReference encapsulating_ = com.oracle.truffle.api.nodes.EncapsulatingNodeReference.getCurrent();
                    Node prev_ = encapsulating_.set(this);
                    try {
                        interop__ = INTEROP_LIBRARY_.getUncached(arg1Value);
                        node__1 = (this);
                        FunctionExecuteNode functionExecute__1 = (FunctionExecuteNode) this.insert((FunctionExecuteNodeGen.create()));
                        Objects.requireNonNull(functionExecute__1, "Specialization 'callGeneric(PanamaSignature, Object, Object[], InteropLibrary, Node, InlinedBranchProfile, InlinedBranchProfile, InlinedBranchProfile, FunctionExecuteNode)' cache 'functionExecute' returned a 'null' default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
                        VarHandle.storeStoreFence();
                        this.call_callGeneric1_functionExecute_ = functionExecute__1;
                        // The cached entries are dropped once the fallback takes over, because
                        // callAndSpecialize never scans them again while bit 2 is set.
                        this.call_callGeneric0_cache = null;
                        // Clears bit 1 and sets bit 2; for example state 0b011 becomes 0b001 after
                        // the mask and 0b101 after the or, so the symbol path stays active.
                        state_0 = (state_0 & 0xfffffffd /* remove-active callGeneric(PanamaSignature, Object, Object[], InteropLibrary, Node, InlinedBranchProfile, InlinedBranchProfile, InlinedBranchProfile, FunctionExecuteNode) */) | 0b100 /* add-active callGeneric(PanamaSignature, Object, Object[], InteropLibrary, Node, InlinedBranchProfile, InlinedBranchProfile, InlinedBranchProfile, FunctionExecuteNode) */;
                        state_0_ = state_0;
                        return PanamaSignature.Call.callGeneric(arg0Value, arg1Value, arg2Value, interop__, node__1, INLINED_CALL_CALL_GENERIC1_IS_EXECUTABLE_, INLINED_CALL_CALL_GENERIC1_TO_NATIVE_, INLINED_CALL_CALL_GENERIC1_ERROR_, functionExecute__1);
                    } finally {
                        encapsulating_.set(prev_);
                    }
                }
            }

            @Override
            public NodeCost getCost() {
                int state_0 = state_0_;
                if ((state_0 & 0b111) == 0 /* is-not-active callPanama(PanamaSignature, PanamaSymbol, Object[], FunctionExecuteNode) || callGeneric(PanamaSignature, Object, Object[], InteropLibrary, Node, InlinedBranchProfile, InlinedBranchProfile, InlinedBranchProfile, FunctionExecuteNode) || callGeneric(PanamaSignature, Object, Object[], InteropLibrary, Node, InlinedBranchProfile, InlinedBranchProfile, InlinedBranchProfile, FunctionExecuteNode) */) {
                    return NodeCost.UNINITIALIZED;
                } else {
                    // m & (m - 1) is zero when at most one bit of m is set: for m = 0b010, 0b010 &
                    // 0b001 is 0, so the node counts as single-path, while m = 0b011 gives 0b010
                    // and the node is polymorphic.
                    if ((state_0 & (state_0 & 0b111) & (state_0 & 0b111) - 1) == 0 /* is-single-active callPanama(PanamaSignature, PanamaSymbol, Object[], FunctionExecuteNode) || callGeneric(PanamaSignature, Object, Object[], InteropLibrary, Node, InlinedBranchProfile, InlinedBranchProfile, InlinedBranchProfile, FunctionExecuteNode) || callGeneric(PanamaSignature, Object, Object[], InteropLibrary, Node, InlinedBranchProfile, InlinedBranchProfile, InlinedBranchProfile, FunctionExecuteNode) */) {
                        CallCallGeneric0Data s1_ = this.call_callGeneric0_cache;
                        // One active path is still polymorphic when the cached-interop list holds
                        // two or more entries.
                        if (s1_ == null || s1_.next_ == null) {
                            return NodeCost.MONOMORPHIC;
                        }
                    }
                    return NodeCost.POLYMORPHIC;
                }
            }

            @Override
            @com.oracle.truffle.api.nodes.ExplodeLoop
            public Object createClosure(Object arg0Value_, Object arg1Value) {
                assert accepts(arg0Value_) : "Invalid library usage. Library does not accept given receiver.";
                assert NFIBackendSignatureLibraryExports.assertAdopted(this);
                PanamaSignature arg0Value = (PanamaSignature) arg0Value_;
                {
                    int state_0 = state_0_;
                    if ((state_0 & 0b111000) != 0 /* is-active doCachedExecutable || doCachedSignature || createClosure */) {
                        if ((state_0 & 0b1000) != 0 /* is-active doCachedExecutable */) {
                            for (CreateClosureCachedExecutableData s0_ = this.createClosure_cachedExecutable_cache; s0_ != null; s0_ = s0_.next_) {
                                // An entry whose captured single-context assumption has become
                                // invalid is removed and the call respecializes rather than
                                // reusing the stale closure info.
                                if (!com.oracle.truffle.api.Assumption.isValidAssumption(s0_.assumption0_)) {
                                    CompilerDirectives.transferToInterpreterAndInvalidate();
                                    removeCachedExecutable_(s0_);
                                    return createClosureAndSpecialize(arg0Value, arg1Value);
                                }
                                // Both checks compare identity, so an equal but distinct
                                // executable object misses this entry.
                                if (arg0Value.signatureInfo == s0_.cachedSignatureInfo_ && arg1Value == s0_.cachedExecutable_) {
                                    return PanamaSignature.CreateClosure.doCachedExecutable(arg0Value, arg1Value, s0_.cachedSignatureInfo_, s0_.cachedExecutable_, s0_.cachedClosureInfo_);
                                }
                            }
                        }
                        if ((state_0 & 0b10000) != 0 /* is-active doCachedSignature */) {
                            for (CreateClosureCachedSignatureData s1_ = this.createClosure_cachedSignature_cache; s1_ != null; s1_ = s1_.next_) {
                                if (arg0Value.signatureInfo == s1_.cachedSignatureInfo_) {
                                    return PanamaSignature.CreateClosure.doCachedSignature(arg0Value, arg1Value, s1_.cachedSignatureInfo_, s1_.cachedClosureInfo_);
                                }
                            }
                        }
                        if ((state_0 & 0b100000) != 0 /* is-active createClosure(PanamaSignature, Object) */) {
                            return PanamaSignature.CreateClosure.createClosure(arg0Value, arg1Value);
                        }
                    }
                }
                CompilerDirectives.transferToInterpreterAndInvalidate();
                return createClosureAndSpecialize(arg0Value, arg1Value);
            }

            /**
             * Widens in three steps: per-(signature, executable) entries while neither wider mode
             * is active, then per-signature entries while the generic mode is inactive, then the
             * generic mode; each step clears the narrower caches.
             */
            private PanamaClosure createClosureAndSpecialize(PanamaSignature arg0Value, Object arg1Value) {
                int state_0 = state_0_;
                {
                    // Executable entries are only considered while bits 4 and 5 are clear; once
                    // the node has widened it never narrows again.
                    if ((state_0 & 0b110000) == 0 /* is-not-active doCachedSignature || createClosure */) {
                        while (true) {
                            int count0_ = 0;
                            CreateClosureCachedExecutableData s0_ = CREATE_CLOSURE_CACHED_EXECUTABLE_CACHE_UPDATER.getVolatile(this);
                            CreateClosureCachedExecutableData s0_original = s0_;
                            for (; s0_ != null; s0_ = s0_.next_) {
                                // A matching entry must also still hold a valid assumption; an
                                // invalid one is skipped and counted toward the limit.
                                if (arg0Value.signatureInfo == s0_.cachedSignatureInfo_ && arg1Value == s0_.cachedExecutable_ && com.oracle.truffle.api.Assumption.isValidAssumption(s0_.assumption0_)) {
                                    break;
                                }
                                count0_++;
                            }
                            if (s0_ == null) {
                                // New executable entries are made only while the single-context
                                // assumption holds and fewer than three exist; otherwise s0_ stays
                                // null and the signature cache is tried.
                                Assumption assumption0 = PanamaNFILanguage.getSingleContextAssumption();
                                if (com.oracle.truffle.api.Assumption.isValidAssumption(assumption0) && count0_ < (3)) {
                                    s0_ = new CreateClosureCachedExecutableData(s0_original);
                                    s0_.cachedSignatureInfo_ = arg0Value.signatureInfo;
                                    s0_.cachedExecutable_ = arg1Value;
                                    // Closure info is built once per entry and reused for every
                                    // later call with the same signature info and executable.
                                    s0_.cachedClosureInfo_ = PanamaClosure.MonomorphicClosureInfo.create(s0_.cachedSignatureInfo_, s0_.cachedExecutable_);
                                    s0_.assumption0_ = assumption0;
                                    // Publishes only if the head is unchanged since the snapshot;
                                    // a lost race restarts the scan.
                                    if (CREATE_CLOSURE_CACHED_EXECUTABLE_CACHE_UPDATER.compareAndSet(this, s0_original, s0_)) {
                                        state_0 = state_0 | 0b1000 /* add-active doCachedExecutable */;
                                        state_0_ = state_0;
                                    } else {
                                        continue;
                                    }
                                }
                            }
                            if (s0_ != null) {
                                return PanamaSignature.CreateClosure.doCachedExecutable(arg0Value, arg1Value, s0_.cachedSignatureInfo_, s0_.cachedExecutable_, s0_.cachedClosureInfo_);
                            }
                            break;
                        }
                    }
                    if ((state_0 & 0b100000) == 0 /* is-not-active createClosure(PanamaSignature, Object) */) {
                        while (true) {
                            int count1_ = 0;
                            CreateClosureCachedSignatureData s1_ = CREATE_CLOSURE_CACHED_SIGNATURE_CACHE_UPDATER.getVolatile(this);
                            CreateClosureCachedSignatureData s1_original = s1_;
                            for (; s1_ != null; s1_ = s1_.next_) {
                                if (arg0Value.signatureInfo == s1_.cachedSignatureInfo_) {
                                    break;
                                }
                                count1_++;
                            }
                            // At most three signature infos are cached; a fourth distinct one
                            // moves the node to the generic path.
                            if (s1_ == null && count1_ < (3)) {
                                s1_ = new CreateClosureCachedSignatureData(s1_original);
                                s1_.cachedSignatureInfo_ = arg0Value.signatureInfo;
                                s1_.cachedClosureInfo_ = PanamaClosure.PolymorphicClosureInfo.create(s1_.cachedSignatureInfo_);
                                if (CREATE_CLOSURE_CACHED_SIGNATURE_CACHE_UPDATER.compareAndSet(this, s1_original, s1_)) {
                                    // Switching to per-signature caching drops the executable
                                    // cache and clears bit 3; for example 0b001000 becomes
                                    // 0b010000.
                                    this.createClosure_cachedExecutable_cache = null;
                                    state_0 = (state_0 & 0xfffffff7 /* remove-active doCachedExecutable */) | 0b10000 /* add-active doCachedSignature */;
                                    state_0_ = state_0;
                                } else {
                                    continue;
                                }
                            }
                            if (s1_ != null) {
                                return PanamaSignature.CreateClosure.doCachedSignature(arg0Value, arg1Value, s1_.cachedSignatureInfo_, s1_.cachedClosureInfo_);
                            }
                            break;
                        }
                    }
                    // Generic mode clears both closure caches; the mask clears bits 3 and 4, so
                    // 0b011000 becomes 0b100000.
                    this.createClosure_cachedExecutable_cache = null;
                    this.createClosure_cachedSignature_cache = null;
                    state_0 = (state_0 & 0xffffffe7 /* remove-active doCachedExecutable || doCachedSignature */) | 0b100000 /* add-active createClosure(PanamaSignature, Object) */;
                    state_0_ = state_0;
                    return PanamaSignature.CreateClosure.createClosure(arg0Value, arg1Value);
                }
            }

            /**
             * Removes one entry from the executable list, retrying until the compare-and-set
             * succeeds; because next_ is final, removing an entry past the head rebuilds the
             * entries before it through remove.
             */
            void removeCachedExecutable_(CreateClosureCachedExecutableData s0_) {
                CreateClosureCachedExecutableData cur;
                CreateClosureCachedExecutableData original;
                CreateClosureCachedExecutableData update;
                do {
                    cur = this.createClosure_cachedExecutable_cache;
                    original = cur;
                    update = null;
                    while (cur != null) {
                        if (cur == s0_) {
                            // Removing the head only needs the head to become its successor; no
                            // copies are made.
                            if (cur == original) {
                                update = cur.next_;
                            } else {
                                update = original.remove(s0_);
                            }
                            break;
                        } else {
                            cur = cur.next_;
                        }
                    }
                } while (cur != null && !CREATE_CLOSURE_CACHED_EXECUTABLE_CACHE_UPDATER.compareAndSet(this, original, update));
            }

            @GeneratedBy(PanamaSignature.class)
            @DenyReplace
            private static final class CallCallGeneric0Data extends Node implements DSLSupport.SpecializationDataNode {

                @Node.Child CallCallGeneric0Data next_;
                /**
                 * Bits 0-2 hold this entry's three branch profiles used by the cached-interop
                 * callGeneric path.
                 */
                @CompilerDirectives.CompilationFinal @InlineSupport.UnsafeAccessedField private int callGeneric0_state_0_;
                @Node.Child InteropLibrary interop_;
                @Node.Child FunctionExecuteNode functionExecute_;

                CallCallGeneric0Data(CallCallGeneric0Data next_) {
                    this.next_ = next_;
                }

                @Override
                public NodeCost getCost() {
                    // Reports no cost of its own; the owning node's getCost accounts for the
                    // cache.
                    return NodeCost.NONE;
                }

                /**
                 * Gives the StateField creation a lookup with access to this class's private state
                 * field.
                 */
                private static MethodHandles.Lookup lookup_() {
                    return MethodHandles.lookup();
                }
            }

            @GeneratedBy(PanamaSignature.class)
            @DenyReplace
            private static final class CreateClosureCachedExecutableData implements DSLSupport.SpecializationDataNode {

                /**
                 * Final, so the list is never relinked in place; removal builds new copies
                 * instead.
                 */
                @CompilerDirectives.CompilationFinal final CreateClosureCachedExecutableData next_;
                @CompilerDirectives.CompilationFinal PanamaSignature.CachedSignatureInfo cachedSignatureInfo_;
                @CompilerDirectives.CompilationFinal Object cachedExecutable_;
                @CompilerDirectives.CompilationFinal PanamaClosure.MonomorphicClosureInfo cachedClosureInfo_;
                /**
                 * The single-context assumption current when the entry was made; the fast path
                 * drops the entry once it is invalid.
                 */
                @CompilerDirectives.CompilationFinal Assumption assumption0_;

                CreateClosureCachedExecutableData(CreateClosureCachedExecutableData next_) {
                    this.next_ = next_;
                }

                /**
                 * Returns a copy of this entry whose chain omits search, copying every entry up to
                 * search and sharing those after it: for A->B->C, A.remove(C) builds B' with next
                 * null and returns A' -> B'; if search is absent the whole chain is copied.
                 */
                CreateClosureCachedExecutableData remove(CreateClosureCachedExecutableData search) {
                    CreateClosureCachedExecutableData newNext = next_;
                    if (newNext != null) {
                        if (search == newNext) {
                            newNext = newNext.next_;
                        } else {
                            newNext = newNext.remove(search);
                        }
                    }
                    CreateClosureCachedExecutableData copy = new CreateClosureCachedExecutableData(newNext);
                    copy.cachedSignatureInfo_ = this.cachedSignatureInfo_;
                    copy.cachedExecutable_ = this.cachedExecutable_;
                    copy.cachedClosureInfo_ = this.cachedClosureInfo_;
                    copy.assumption0_ = this.assumption0_;
                    return copy;
                }
            }

            @GeneratedBy(PanamaSignature.class)
            @DenyReplace
            private static final class CreateClosureCachedSignatureData implements DSLSupport.SpecializationDataNode {

                /**
                 * Final for the same reason as in the executable entries; this list only grows by
                 * prepending and is dropped as a whole.
                 */
                @CompilerDirectives.CompilationFinal final CreateClosureCachedSignatureData next_;
                @CompilerDirectives.CompilationFinal PanamaSignature.CachedSignatureInfo cachedSignatureInfo_;
                @CompilerDirectives.CompilationFinal PanamaClosure.PolymorphicClosureInfo cachedClosureInfo_;

                CreateClosureCachedSignatureData(CreateClosureCachedSignatureData next_) {
                    this.next_ = next_;
                }
            }
        }

        @GeneratedBy(PanamaSignature.class)
        @DenyReplace
        private static final class Uncached extends NFIBackendSignatureLibrary {

            protected Uncached() {
            }

            @CompilerDirectives.TruffleBoundary
            @Override
            public boolean accepts(Object receiver) {
                assert !(receiver instanceof PanamaSignature) || DYNAMIC_DISPATCH_LIBRARY_.getUncached().dispatch(receiver) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                return receiver instanceof PanamaSignature;
            }

            @Override
            public boolean isAdoptable() {
                // Not adoptable, so one instance can serve callers without being placed in a node
                // tree.
                return false;
            }

            @Override
            public NodeCost getCost() {
                // Always reported as megamorphic because it handles every receiver and target
                // without caching.
                return NodeCost.MEGAMORPHIC;
            }

            @CompilerDirectives.TruffleBoundary
            @Override
            public Object call(Object arg0Value_, Object arg1Value, Object... arg2Value) throws com.oracle.truffle.api.interop.ArityException, com.oracle.truffle.api.interop.UnsupportedTypeException {
                assert accepts(arg0Value_) : "Invalid library usage. Library does not accept given receiver.";
                PanamaSignature arg0Value = (PanamaSignature) arg0Value_;
                if (arg1Value instanceof PanamaSymbol) {
                    PanamaSymbol arg1Value_ = (PanamaSymbol) arg1Value;
                    return PanamaSignature.Call.callPanama(arg0Value, arg1Value_, arg2Value, FunctionExecuteNodeGen.getUncached());
                }
                return PanamaSignature.Call.callGeneric(arg0Value, arg1Value, arg2Value, INTEROP_LIBRARY_.getUncached(arg1Value), this, InlinedBranchProfile.getUncached(), InlinedBranchProfile.getUncached(), InlinedBranchProfile.getUncached(), FunctionExecuteNodeGen.getUncached());
            }

            @CompilerDirectives.TruffleBoundary
            @Override
            public Object createClosure(Object arg0Value_, Object arg1Value) {
                assert accepts(arg0Value_) : "Invalid library usage. Library does not accept given receiver.";
                PanamaSignature arg0Value = (PanamaSignature) arg0Value_;
                return PanamaSignature.CreateClosure.createClosure(arg0Value, arg1Value);
            }
        }
    }
}
