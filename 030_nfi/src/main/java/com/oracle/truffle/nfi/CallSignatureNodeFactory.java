/*
 * Holds the specializing node classes behind CallSignatureNode's nested node types: a cached
 * call-signature node, an optimized signature call, an optimized closure call and a symbol-unwrap
 * helper. Each node keeps an int state bitmask in which bit 0 marks a node prepared for
 * ahead-of-time compilation and higher bits mark which specialization is active. execute checks
 * those bits and the cached fields on a fast path; on a miss it deoptimizes and calls
 * executeAndSpecialize, which installs caches, sets bits, then runs the chosen specialization.
 * prepareForAOT turns specializations on in advance and sets bit 0; the first interpreted call
 * afterwards clears that state through resetAOT_ and specializes again from real arguments.
 * Inlined helper nodes keep no fields of their own and read and write bit ranges and child slots
 * of a host node passed to them at call time.
 */
package com.oracle.truffle.nfi;

import com.oracle.truffle.api.CompilerDirectives;
import com.oracle.truffle.api.TruffleLanguage;
import com.oracle.truffle.api.dsl.DSLSupport;
import com.oracle.truffle.api.dsl.GenerateAOT;
import com.oracle.truffle.api.dsl.GeneratedBy;
import com.oracle.truffle.api.dsl.InlineSupport;
import com.oracle.truffle.api.dsl.NeverDefault;
import com.oracle.truffle.api.dsl.UnsupportedSpecializationException;
import com.oracle.truffle.api.interop.ArityException;
import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.interop.UnsupportedMessageException;
import com.oracle.truffle.api.interop.UnsupportedTypeException;
import com.oracle.truffle.api.library.LibraryFactory;
import com.oracle.truffle.api.nodes.DenyReplace;
import com.oracle.truffle.api.nodes.EncapsulatingNodeReference;
import com.oracle.truffle.api.nodes.ExplodeLoop;
import com.oracle.truffle.api.nodes.IndirectCallNode;
import com.oracle.truffle.api.nodes.Node;
import com.oracle.truffle.api.nodes.NodeCost;
import com.oracle.truffle.api.nodes.NodeUtil;
import com.oracle.truffle.api.nodes.RootNode;
import com.oracle.truffle.api.profiles.InlinedBranchProfile;
import com.oracle.truffle.nfi.backend.spi.NFIBackendSignatureLibrary;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.util.concurrent.locks.ReentrantLock;

@GeneratedBy(CallSignatureNode.class)
@SuppressWarnings({"unused", "cast", "hiding", "unchecked", "unused", "static-method"})
final class CallSignatureNodeFactory {

    // Resolved once and shared by every node here: CachedCallSignatureNodeGen creates dispatched
    // instances with limit 3, OptimizedCallSignatureNodeGen with limit 1, and the uncached path
    // asks it for the uncached instance.
    private static final LibraryFactory<NFIBackendSignatureLibrary> N_F_I_BACKEND_SIGNATURE_LIBRARY_ = LibraryFactory.resolve(NFIBackendSignatureLibrary.class);
    // Used only by the closure node, which calls create(receiver) for its single cached entry and
    // getUncached(receiver) once it has given up caching.
    private static final LibraryFactory<InteropLibrary> INTEROP_LIBRARY_ = LibraryFactory.resolve(InteropLibrary.class);

    // Chooses among three specializations by whether the signature's cachedState is null: up to
    // three direct entries keyed by cachedState identity, then a single indirect call node for any
    // non-null cachedState, and a slow path for a null cachedState. State bits are 0b0001 AOT,
    // 0b0010 direct, 0b0100 indirect and 0b1000 slow path.
    @GeneratedBy(CallSignatureNode.CachedCallSignatureNode.class)
    static final class CachedCallSignatureNodeGen extends CallSignatureNode.CachedCallSignatureNode implements GenerateAOT.Provider {

        /**
         * Lives in SlowPathData, not in this node, and is split among the inlined slow-path
         * helpers by subUpdater(offset, length): bit 0 for the branch profile, bits 1 to 3 for the
         * argument converter, bits 4 to 6 for the return converter and bits 7 to 9 for the symbol
         * unwrap node.
         */
        private static final InlineSupport.StateField SLOW_PATH__CACHED_CALL_SIGNATURE_NODE_SLOW_PATH_STATE_0_UPDATER = InlineSupport.StateField.create(CachedCallSignatureNodeGen.SlowPathData.lookup_(), "slowPath_state_0_");
        /**
         * Gives atomic getVolatile and compareAndSet on the head of the direct list, so two
         * threads that specialize at once cannot silently overwrite each other's new entry.
         */
        @SuppressWarnings("unused") static final InlineSupport.ReferenceField<CachedCallSignatureNodeGen.OptimizedDirectData> OPTIMIZED_DIRECT_CACHE_UPDATER = InlineSupport.ReferenceField.create(MethodHandles.lookup(), "optimizedDirect_cache", CachedCallSignatureNodeGen.OptimizedDirectData.class);
        private static final InlinedBranchProfile INLINED_SLOW_PATH_EXCEPTION_ = InlinedBranchProfile.inline(InlineSupport.InlineTarget.create(InlinedBranchProfile.class, CachedCallSignatureNodeGen.SLOW_PATH__CACHED_CALL_SIGNATURE_NODE_SLOW_PATH_STATE_0_UPDATER.subUpdater(0, 1)));
        /**
         * Static and shared by every instance: the converter keeps no per-node data itself, but
         * reads its state bits and its child node slot slowPath_convertArg__field1_ from whatever
         * SlowPathData is passed as the node argument at call time.
         */
        private static final ConvertTypeNode.ConvertToNativeNode INLINED_SLOW_PATH_CONVERT_ARG_ = ConvertTypeNodeFactory.ConvertToNativeNodeGen.inline(InlineSupport.InlineTarget.create(ConvertTypeNode.ConvertToNativeNode.class, CachedCallSignatureNodeGen.SLOW_PATH__CACHED_CALL_SIGNATURE_NODE_SLOW_PATH_STATE_0_UPDATER.subUpdater(1, 3), InlineSupport.ReferenceField.create(CachedCallSignatureNodeGen.SlowPathData.lookup_(), "slowPath_convertArg__field1_", Node.class)));
        /**
         * Same layout as the argument converter, using bits 4 to 6 and the
         * slowPath_convertRet__field1_ child slot of SlowPathData.
         */
        private static final ConvertTypeNode.ConvertFromNativeNode INLINED_SLOW_PATH_CONVERT_RET_ = ConvertTypeNodeFactory.ConvertFromNativeNodeGen.inline(InlineSupport.InlineTarget.create(ConvertTypeNode.ConvertFromNativeNode.class, CachedCallSignatureNodeGen.SLOW_PATH__CACHED_CALL_SIGNATURE_NODE_SLOW_PATH_STATE_0_UPDATER.subUpdater(4, 3), InlineSupport.ReferenceField.create(CachedCallSignatureNodeGen.SlowPathData.lookup_(), "slowPath_convertRet__field1_", Node.class)));
        private static final CallSignatureNode.BackendSymbolUnwrapNode INLINED_SLOW_PATH_BACKEND_SYMBOL_UNWRAP_NODE_ = BackendSymbolUnwrapNodeGen.inline(InlineSupport.InlineTarget.create(CallSignatureNode.BackendSymbolUnwrapNode.class, CachedCallSignatureNodeGen.SLOW_PATH__CACHED_CALL_SIGNATURE_NODE_SLOW_PATH_STATE_0_UPDATER.subUpdater(7, 3)));
        /**
         * One instance shared by every caller of getUncached; it is never adopted into a tree.
         */
        private static final CachedCallSignatureNodeGen.Uncached UNCACHED = new CachedCallSignatureNodeGen.Uncached();

        /**
         * Compilation-final, so compiled code folds it as a constant; every write happens on the
         * interpreter side after transferToInterpreterAndInvalidate, which discards code built
         * from the old value.
         */
        @CompilerDirectives.CompilationFinal private int state_0_;

        /**
         * Head of a singly linked list of at most three direct entries; new entries are prepended,
         * and the field is set to null once the indirect specialization takes over.
         */
        @Node.Child @InlineSupport.UnsafeAccessedField private CachedCallSignatureNodeGen.OptimizedDirectData optimizedDirect_cache;
        /**
         * Set once the direct list would grow past three entries or by prepareForAOT; a single
         * IndirectCallNode then serves every non-null cachedState.
         */
        @Node.Child private IndirectCallNode optimizedIndirect_call_;
        /**
         * Holds the slow-path child nodes and the state word of the inlined helpers; it is only
         * read when bit 0b1000 is set and the field is non-null.
         */
        @Node.Child private CachedCallSignatureNodeGen.SlowPathData slowPath_cache;

        private CachedCallSignatureNodeGen() {
        }

        @Override
        @ExplodeLoop
        Object execute(NFISignature signature, Object receiver, Object[] args) throws ArityException, UnsupportedTypeException, UnsupportedMessageException {
            // Read once into a local so all checks below see one snapshot of the bits.
            int state = state_0_;
            // An AOT-prepared node has caches built without real arguments; in the interpreter it
            // goes straight to respecialization, while compiled code keeps using the prepared
            // specializations.
            if (CompilerDirectives.inInterpreter() && (state & 0b1) != 0 /* is-active AOT */) {
                return executeAndSpecialize(signature, receiver, args);
            }
            // Mask 0b1110 covers the three specializations; if none is active this skips to
            // specialization.
            if ((state & 0b1110) != 0 /* is-active doOptimizedDirect(NFISignature, Object, Object[], SignatureCachedState, CallSignatureNode) || doOptimizedIndirect(NFISignature, Object, Object[], IndirectCallNode) || doSlowPath(NFISignature, Object, Object[], Node, InlinedBranchProfile, ConvertToNativeNode, ConvertFromNativeNode, NFIBackendSignatureLibrary, BackendSymbolUnwrapNode) */) {
                if ((state & 0b0010) != 0 /* is-active doOptimizedDirect(NFISignature, Object, Object[], SignatureCachedState, CallSignatureNode) */) {
                    for (CachedCallSignatureNodeGen.OptimizedDirectData s = this.optimizedDirect_cache; s != null; s = s.next_) {
                        assert (com.oracle.truffle.api.dsl.DSLSupport.assertIdempotence(s.cachedState_ != null));
                        // Entries match by reference identity of cachedState, so two signatures
                        // that share one SignatureCachedState object use the same entry and the
                        // same call node.
                        if (signature.cachedState == s.cachedState_) {
                            return doOptimizedDirect(signature, receiver, args, s.cachedState_, s.call_);
                        }
                    }
                }
                if ((state & 0b0100) != 0 /* is-active doOptimizedIndirect(NFISignature, Object, Object[], IndirectCallNode) */) {
                    IndirectCallNode call__ = this.optimizedIndirect_call_;
                    if (call__ != null) {
                        // The indirect specialization accepts any non-null cachedState, including
                        // ones never seen before.
                        if (((signature.cachedState != null))) {
                            return doOptimizedIndirect(signature, receiver, args, call__);
                        }
                    }
                }
                if ((state & 0b1000) != 0 /* is-active doSlowPath(NFISignature, Object, Object[], Node, InlinedBranchProfile, ConvertToNativeNode, ConvertFromNativeNode, NFIBackendSignatureLibrary, BackendSymbolUnwrapNode) */) {
                    CachedCallSignatureNodeGen.SlowPathData s = this.slowPath_cache;
                    if (s != null) {
                        // The slow path handles only signatures without cachedState, so it never
                        // overlaps the direct or indirect cases.
                        if ((signature.cachedState == null)) {
                            // The SlowPathData instance is passed as the node because the inlined
                            // profile, converters and unwrap node keep their bits and children
                            // inside it.
                            Node node__ = (s);
                            return CallSignatureNode.CachedCallSignatureNode.doSlowPath(signature, receiver, args, node__, INLINED_SLOW_PATH_EXCEPTION_, INLINED_SLOW_PATH_CONVERT_ARG_, INLINED_SLOW_PATH_CONVERT_RET_, s.nativeLibrary_, INLINED_SLOW_PATH_BACKEND_SYMBOL_UNWRAP_NODE_);
                        }
                    }
                }
            }
            // Reached when no active specialization accepts the signature; invalidating compiled
            // code first lets the state change below take effect.
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(signature, receiver, args);
        }

        private Object executeAndSpecialize(NFISignature signature, Object receiver, Object[] args) throws ArityException, UnsupportedTypeException, UnsupportedMessageException {
            // Runs in the interpreter; it decides which specialization fits these arguments,
            // records it in state_0_ and runs it at once.
            int state = state_0_;
            // Clears AOT-prepared state first so respecialization starts from an empty bitmask
            // rather than from the prepared caches.
            if ((state & 0b1) != 0 /* is-active AOT */) {
                this.resetAOT_();
                state = state_0_;
            }
            // Snapshot of the active specializations before this call, compared in the finally
            // block to detect a move to a more general specialization.
            int oldState = state & 0b1110 /* is-active doOptimizedDirect(NFISignature, Object, Object[], SignatureCachedState, CallSignatureNode) || doOptimizedIndirect(NFISignature, Object, Object[], IndirectCallNode) || doSlowPath(NFISignature, Object, Object[], Node, InlinedBranchProfile, ConvertToNativeNode, ConvertFromNativeNode, NFIBackendSignatureLibrary, BackendSymbolUnwrapNode) */;
            try {
                // Direct entries are considered only while the indirect specialization is
                // inactive; once it is active, no direct entry is ever added again.
                if ((state & 0b0100) == 0 /* is-not-active doOptimizedIndirect(NFISignature, Object, Object[], IndirectCallNode) */) {
                    // Loops only to retry after a failed compareAndSet; every other path leaves
                    // through return or break.
                    while (true) {
                        int count1_ = 0;
                        // Volatile read of the list head, which another thread may have replaced
                        // since execute read it.
                        CachedCallSignatureNodeGen.OptimizedDirectData s = (CachedCallSignatureNodeGen.OptimizedDirectData) CachedCallSignatureNodeGen.OPTIMIZED_DIRECT_CACHE_UPDATER.getVolatile(this);
                        CachedCallSignatureNodeGen.OptimizedDirectData original = s;
                        for (; s != null; s = s.next_) {
                            assert (com.oracle.truffle.api.dsl.DSLSupport.assertIdempotence(s.cachedState_ != null));
                            if (signature.cachedState == s.cachedState_) {
                                break;
                            }
                            // Counts the entries that did not match; this count enforces the limit
                            // of three direct entries.
                            count1_++;
                        }
                        if (s == null) {
                            {
                                NFISignature.SignatureCachedState cachedState__ = signature.cachedState;
                                if (cachedState__ != null) {
                                    // Example: with entries for states A, B and C and a signature
                                    // whose state is D, count1_ ends at 3, no entry is added and s
                                    // stays null, so control falls through to the indirect
                                    // specialization.
                                    if (count1_ < 3) {
                                        // The new entry is prepended with original as its next
                                        // link, and is inserted under this node so it gets a
                                        // parent.
                                        s = this.insert(new CachedCallSignatureNodeGen.OptimizedDirectData(original));
                                        s.cachedState_ = cachedState__;
                                        {
                                            // The per-state call node comes from the cachedState
                                            // itself and is adopted under the entry, not under
                                            // this node.
                                            CallSignatureNode call__ = (s.insert(cachedState__.createOptimizedSignatureCall()));
                                            if (call__ == null) {
                                                throw new java.lang.NullPointerException("Specialization 'doOptimizedDirect(NFISignature, Object, Object[], SignatureCachedState, CallSignatureNode)' cache 'call' returned a 'null' default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
                                            }
                                            s.call_ = call__;
                                        }
                                        // Fails if another thread changed the list head after the
                                        // read above; the entry built here is dropped and the loop
                                        // searches the new list, which may already hold a match.
                                        if (!CachedCallSignatureNodeGen.OPTIMIZED_DIRECT_CACHE_UPDATER.compareAndSet(this, original, s)) {
                                            continue;
                                        }
                                        state |= 0b0010 /* add-active doOptimizedDirect(NFISignature, Object, Object[], SignatureCachedState, CallSignatureNode) */;
                                        state_0_ = state;
                                    }
                                }
                            }
                        }
                        // s is non-null when an entry was found or added; it stays null when
                        // cachedState is null or the limit was hit.
                        if (s != null) {
                            return doOptimizedDirect(signature, receiver, args, s.cachedState_, s.call_);
                        }
                        break;
                    }
                }
                // A non-null cachedState that got no direct entry switches this node to the
                // indirect specialization.
                if ((signature.cachedState != null)) {
                    {
                        // The fence orders the writes made while inserting the new node before the
                        // field write, so another thread reading the field without a lock never
                        // sees a half-built child.
                        VarHandle.storeStoreFence();
                        this.optimizedIndirect_call_ = this.insert(IndirectCallNode.create());
                    }
                    // Dropping the list and clearing bit 0b0010 with 0xfffffffd means later calls
                    // with a formerly cached state also take the indirect path.
                    this.optimizedDirect_cache = null;
                    state = state & 0xfffffffd /* remove-active doOptimizedDirect(NFISignature, Object, Object[], SignatureCachedState, CallSignatureNode) */;
                    state |= 0b0100 /* add-active doOptimizedIndirect(NFISignature, Object, Object[], IndirectCallNode) */;
                    state_0_ = state;
                    return doOptimizedIndirect(signature, receiver, args, optimizedIndirect_call_);
                }
                Node node__ = null;
                if ((signature.cachedState != null)) {
                    throw new UnsupportedSpecializationException(this, null, signature, receiver, args);
                }
                // Only signatures with a null cachedState get here; a fresh SlowPathData holds the
                // state of the inlined helpers and the backend library.
                CachedCallSignatureNodeGen.SlowPathData s = this.insert(new CachedCallSignatureNodeGen.SlowPathData());
                node__ = (s);
                // A dispatched library with limit 3 caches up to three receiver types before it
                // goes generic; it is adopted under SlowPathData.
                NFIBackendSignatureLibrary nativeLibrary__ = (s.insert(CallSignatureNodeFactory.N_F_I_BACKEND_SIGNATURE_LIBRARY_.createDispatched(3)));
                if (nativeLibrary__ == null) {
                    throw new java.lang.NullPointerException("Specialization 'doSlowPath(NFISignature, Object, Object[], Node, InlinedBranchProfile, ConvertToNativeNode, ConvertFromNativeNode, NFIBackendSignatureLibrary, BackendSymbolUnwrapNode)' cache 'nativeLibrary' returned a 'null' default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
                }
                s.nativeLibrary_ = nativeLibrary__;
                {
                    // Same publishing order as for the indirect call node: the library is set in
                    // the data node before the data node becomes visible.
                    VarHandle.storeStoreFence();
                    this.slowPath_cache = s;
                }
                state |= 0b1000 /* add-active doSlowPath(NFISignature, Object, Object[], Node, InlinedBranchProfile, ConvertToNativeNode, ConvertFromNativeNode, NFIBackendSignatureLibrary, BackendSymbolUnwrapNode) */;
                state_0_ = state;
                return CallSignatureNode.CachedCallSignatureNode.doSlowPath(signature, receiver, args, node__, INLINED_SLOW_PATH_EXCEPTION_, INLINED_SLOW_PATH_CONVERT_ARG_, INLINED_SLOW_PATH_CONVERT_RET_, nativeLibrary__, INLINED_SLOW_PATH_BACKEND_SYMBOL_UNWRAP_NODE_);
            } finally {
                // Skipped on the first specialization, when oldState is 0, so moving from
                // uninitialized to a first specialization is never reported as polymorphic.
                if (oldState != 0) {
                    checkForPolymorphicSpecialize(oldState);
                }
            }
        }

        private void checkForPolymorphicSpecialize(int oldState) {
            // Reports only the first move from a state with neither indirect nor slow path active
            // to one with either. Example: oldState 0b0010 (direct only) and new state 0b0100
            // gives 0b0010 & 0b1100 == 0 and 0b0100 & 0b1100 != 0, so the report fires.
            if ((oldState & 0b1100) /* is-not doOptimizedIndirect(NFISignature, Object, Object[], IndirectCallNode) || doSlowPath(NFISignature, Object, Object[], Node, InlinedBranchProfile, ConvertToNativeNode, ConvertFromNativeNode, NFIBackendSignatureLibrary, BackendSymbolUnwrapNode) */ == 0 && (state_0_ & 0b1100) /* is-active doOptimizedIndirect(NFISignature, Object, Object[], IndirectCallNode) || doSlowPath(NFISignature, Object, Object[], Node, InlinedBranchProfile, ConvertToNativeNode, ConvertFromNativeNode, NFIBackendSignatureLibrary, BackendSymbolUnwrapNode) */ != 0) {
                reportPolymorphicSpecialize();
            }
        }

        @SuppressWarnings("unchecked")
        public NodeCost getCost() {
            int state = state_0_;
            if ((state & 0b1110) == 0 /* is-not-active doOptimizedDirect(NFISignature, Object, Object[], SignatureCachedState, CallSignatureNode) || doOptimizedIndirect(NFISignature, Object, Object[], IndirectCallNode) || doSlowPath(NFISignature, Object, Object[], Node, InlinedBranchProfile, ConvertToNativeNode, ConvertFromNativeNode, NFIBackendSignatureLibrary, BackendSymbolUnwrapNode) */) {
                return NodeCost.UNINITIALIZED;
            } else {
                // Because minus binds tighter than and, this is x & (x - 1) == 0 with x = state &
                // 0b1110, which holds when exactly one specialization bit is set. Example: x =
                // 0b0110 gives 0b0110 & 0b0101 = 0b0100, so the node is polymorphic.
                if ((state & 0b1110 & (state & 0b1110) /* is-active doOptimizedDirect(NFISignature, Object, Object[], SignatureCachedState, CallSignatureNode) || doOptimizedIndirect(NFISignature, Object, Object[], IndirectCallNode) || doSlowPath(NFISignature, Object, Object[], Node, InlinedBranchProfile, ConvertToNativeNode, ConvertFromNativeNode, NFIBackendSignatureLibrary, BackendSymbolUnwrapNode) */ - 1) == 0) {
                    CachedCallSignatureNodeGen.OptimizedDirectData s = this.optimizedDirect_cache;
                    // A lone direct specialization with two or more entries still counts as
                    // polymorphic; with indirect or slow path alone the list is null, so the node
                    // is monomorphic.
                    if ((s == null || s.next_ == null)) {
                        return NodeCost.MONOMORPHIC;
                    }
                }
                return NodeCost.POLYMORPHIC;
            }
        }

        @Override
        public void prepareForAOT(TruffleLanguage<?> language, RootNode root) {
            // When the node can be adopted, the caller must hold the AST lock, since fields are
            // written without compareAndSet.
            assert !this.isAdoptable() || ((ReentrantLock) getLock()).isHeldByCurrentThread() : "During prepare AST lock must be held.";
            // Already prepared: running the preparation twice would replace live child nodes.
            if ((state_0_ & 0b1) != 0 /* is-active AOT */) {
                return;
            }
            // The fence orders earlier initialization writes before the child is published.
            VarHandle.storeStoreFence();
            {
                this.optimizedIndirect_call_ = this.insert(IndirectCallNode.create());
            }
            // Preparation activates the indirect and slow-path specializations and never the
            // direct one, since no cachedState is known yet.
            this.optimizedDirect_cache = null;
            state_0_ = state_0_ & 0xfffffffd /* remove-active doOptimizedDirect(NFISignature, Object, Object[], SignatureCachedState, CallSignatureNode) */;
            state_0_ = state_0_ | 0b0100 /* add-active doOptimizedIndirect(NFISignature, Object, Object[], IndirectCallNode) */;
            {
                CachedCallSignatureNodeGen.SlowPathData s = this.insert(new CachedCallSignatureNodeGen.SlowPathData());
                {
                    NFIBackendSignatureLibrary nativeLibrary__ = (s.insert(CallSignatureNodeFactory.N_F_I_BACKEND_SIGNATURE_LIBRARY_.createDispatched(3)));
                    if (nativeLibrary__ == null) {
                        throw new java.lang.NullPointerException("Specialization 'doSlowPath(NFISignature, Object, Object[], Node, InlinedBranchProfile, ConvertToNativeNode, ConvertFromNativeNode, NFIBackendSignatureLibrary, BackendSymbolUnwrapNode)' cache 'nativeLibrary' returned a 'null' default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
                    }
                    s.nativeLibrary_ = nativeLibrary__;
                    // The exception branch profile lives in the new SlowPathData, so it is passed
                    // as the node whose state bits are changed.
                    INLINED_SLOW_PATH_EXCEPTION_.disable(s);
                }
                VarHandle.storeStoreFence();
                this.slowPath_cache = s;
            }
            // Each inlined helper prepares its own bits and children inside slowPath_cache; the
            // assertions guard against unbounded recursion through nested preparation.
            assert NodeUtil.assertRecursion(CachedCallSignatureNodeGen.INLINED_SLOW_PATH_CONVERT_ARG_, 1);
            ((GenerateAOT.Provider) CachedCallSignatureNodeGen.INLINED_SLOW_PATH_CONVERT_ARG_).prepareForAOT(language, root, this.slowPath_cache);
            assert NodeUtil.assertRecursion(CachedCallSignatureNodeGen.INLINED_SLOW_PATH_CONVERT_RET_, 1);
            ((GenerateAOT.Provider) CachedCallSignatureNodeGen.INLINED_SLOW_PATH_CONVERT_RET_).prepareForAOT(language, root, this.slowPath_cache);
            // Only a library that also implements GenerateAOT.Provider can be prepared; any other
            // library stays as created.
            if (slowPath_cache.nativeLibrary_ instanceof GenerateAOT.Provider) {
                assert NodeUtil.assertRecursion(slowPath_cache.nativeLibrary_, 1);
                ((GenerateAOT.Provider) slowPath_cache.nativeLibrary_).prepareForAOT(language, root);
            }
            assert NodeUtil.assertRecursion(INLINED_SLOW_PATH_BACKEND_SYMBOL_UNWRAP_NODE_, 1);
            ((GenerateAOT.Provider) INLINED_SLOW_PATH_BACKEND_SYMBOL_UNWRAP_NODE_).prepareForAOT(language, root, this.slowPath_cache);
            state_0_ = state_0_ | 0b1000 /* add-active doSlowPath(NFISignature, Object, Object[], Node, InlinedBranchProfile, ConvertToNativeNode, ConvertFromNativeNode, NFIBackendSignatureLibrary, BackendSymbolUnwrapNode) */;
            // Resulting state is 0b1101: indirect, slow path and AOT all active; bit 0 is set last
            // so execute sees the AOT bit only once the other fields are in place.
            state_0_ = state_0_ | 0b0001 /* add-active AOT */;
        }

        private void resetAOT_() {
            // A no-op unless the AOT bit is set, so caches built by normal specialization are
            // kept.
            int state = state_0_;
            if ((state & 0b0001 /* is-not-active AOT */) == 0) {
                return;
            }
            // Zeroing the whole word clears the AOT bit and every specialization bit together; the
            // inlined helper state goes away with the dropped SlowPathData.
            state = 0;
            state_0_ = state;
            optimizedIndirect_call_ = null;
            slowPath_cache = null;
        }

        @CompilerDirectives.TruffleBoundary
        private static UnsupportedSpecializationException newUnsupportedSpecializationException3(Node thisNode_, Object __signature, Object __receiver, Object __args) {
            return new UnsupportedSpecializationException(thisNode_, null, __signature, __receiver, __args);
        }

        @NeverDefault
        public static CallSignatureNode.CachedCallSignatureNode create() {
            // Each call yields a new, uninitialized node whose state is 0, so the first execute
            // always specializes.
            return new CachedCallSignatureNodeGen();
        }

        @NeverDefault
        public static CallSignatureNode.CachedCallSignatureNode getUncached() {
            return CachedCallSignatureNodeGen.UNCACHED;
        }

        /**
         * One direct entry: a cachedState key, the call node made for it, and the next entry in
         * the list.
         */
        @GeneratedBy(CallSignatureNode.CachedCallSignatureNode.class)
        @DenyReplace
        private static final class OptimizedDirectData extends Node implements DSLSupport.SpecializationDataNode {

            @Node.Child CachedCallSignatureNodeGen.OptimizedDirectData next_;
            /**
             * Compared by identity in execute; set once before the entry is published by
             * compareAndSet.
             */
            @CompilerDirectives.CompilationFinal NFISignature.SignatureCachedState cachedState_;
            /**
             * Made by cachedState.createOptimizedSignatureCall and adopted under this entry.
             */
            @Node.Child CallSignatureNode call_;

            OptimizedDirectData(CachedCallSignatureNodeGen.OptimizedDirectData next_) {
                this.next_ = next_;
            }

            public NodeCost getCost() {
                // Reports NONE so this holder is not counted as a node of its own when the
                // parent's cost is judged.
                return NodeCost.NONE;
            }
        }

        /**
         * Host node for the slow path; its fields are reached through InlineSupport handles, not
         * through its own methods.
         */
        @GeneratedBy(CallSignatureNode.CachedCallSignatureNode.class)
        @DenyReplace
        private static final class SlowPathData extends Node implements DSLSupport.SpecializationDataNode {

            /**
             * Packed bits of the inlined profile, both converters and the unwrap node, accessed
             * only through the subUpdater ranges set up on the outer class.
             */
            @CompilerDirectives.CompilationFinal @InlineSupport.UnsafeAccessedField private int slowPath_state_0_;
            /**
             * Child slot owned by the inlined argument converter.
             */
            @Node.Child @InlineSupport.UnsafeAccessedField private Node slowPath_convertArg__field1_;
            /**
             * Child slot owned by the inlined return converter.
             */
            @Node.Child @InlineSupport.UnsafeAccessedField private Node slowPath_convertRet__field1_;
            /**
             * Backend signature library used by doSlowPath; it is set before slowPath_cache
             * publishes this node.
             */
            @Node.Child NFIBackendSignatureLibrary nativeLibrary_;

            SlowPathData() {
            }

            public NodeCost getCost() {
                return NodeCost.NONE;
            }

            @SuppressWarnings("unused")
            private static MethodHandles.Lookup lookup_() {
                return MethodHandles.lookup();
            }
        }

        /**
         * Caching-free form with the same split by cachedState: an uncached indirect call node for
         * a non-null state and uncached helpers for the slow path.
         */
        @GeneratedBy(CallSignatureNode.CachedCallSignatureNode.class)
        @DenyReplace
        private static final class Uncached extends CallSignatureNode.CachedCallSignatureNode {

            @Override
            @CompilerDirectives.TruffleBoundary
            Object execute(NFISignature signature, Object receiver, Object[] args) throws ArityException, UnsupportedTypeException, UnsupportedMessageException {
                // Any non-null cachedState goes through the uncached IndirectCallNode; no direct
                // entries exist in this form.
                if ((signature.cachedState != null)) {
                    return doOptimizedIndirect(signature, receiver, args, IndirectCallNode.getUncached());
                }
                if ((signature.cachedState == null)) {
                    // Passes this node as the node argument, and each helper is its uncached
                    // variant, so no state bits are read or written.
                    return CallSignatureNode.CachedCallSignatureNode.doSlowPath(signature, receiver, args, this, InlinedBranchProfile.getUncached(), ConvertTypeNodeFactory.ConvertToNativeNodeGen.getUncached(), ConvertTypeNodeFactory.ConvertFromNativeNodeGen.getUncached(), CallSignatureNodeFactory.N_F_I_BACKEND_SIGNATURE_LIBRARY_.getUncached(), BackendSymbolUnwrapNodeGen.getUncached());
                }
                throw newUnsupportedSpecializationException3(this, signature, receiver, args);
            }

            public NodeCost getCost() {
                // Reported as megamorphic since it handles every input without specializing.
                return NodeCost.MEGAMORPHIC;
            }

            @Override
            public boolean isAdoptable() {
                // The instance is a shared static singleton, so it must never get a parent.
                return false;
            }
        }
    }

    // Single specialization doCall with a backend signature library of limit 1, an inlined
    // exception profile and an inlined symbol unwrap node. State bits: bit 0 AOT, bit 1 doCall,
    // bit 2 exception profile, bits 3 to 5 unwrap node; retType and argsState go to the superclass
    // unchanged.
    @GeneratedBy(CallSignatureNode.OptimizedCallSignatureNode.class)
    @SuppressWarnings({"unused", "cast", "hiding", "unchecked", "unused", "static-method"})
    static final class OptimizedCallSignatureNodeGen extends CallSignatureNode.OptimizedCallSignatureNode implements GenerateAOT.Provider {

        // Handle to this node's own state_0_, so the inlined profile and unwrap node store their
        // bits next to the specialization bits.
        private static final InlineSupport.StateField STATE_0_OptimizedCallSignatureNode_UPDATER = InlineSupport.StateField.create(MethodHandles.lookup(), "state_0_");
        // Exception profile occupies bit 2 of state_0_.
        private static final InlinedBranchProfile INLINED_EXCEPTION_ = InlinedBranchProfile.inline(InlineSupport.InlineTarget.create(InlinedBranchProfile.class, OptimizedCallSignatureNodeGen.STATE_0_OptimizedCallSignatureNode_UPDATER.subUpdater(2, 1)));
        // Unwrap node occupies bits 3 to 5 of state_0_, matching the three bits its inline method
        // requires.
        private static final CallSignatureNode.BackendSymbolUnwrapNode INLINED_BACKEND_SYMBOL_UNWRAP_NODE_ = BackendSymbolUnwrapNodeGen.inline(InlineSupport.InlineTarget.create(CallSignatureNode.BackendSymbolUnwrapNode.class, OptimizedCallSignatureNodeGen.STATE_0_OptimizedCallSignatureNode_UPDATER.subUpdater(3, 3)));

        @CompilerDirectives.CompilationFinal @InlineSupport.UnsafeAccessedField private int state_0_;
        // Dispatched library with limit 1; it is null until the first specialization or AOT
        // preparation.
        @Node.Child private NFIBackendSignatureLibrary backendLibrary_;

        private OptimizedCallSignatureNodeGen(NFIType.TypeCachedState retType, NFISignature.ArgsCachedState argsState) {
            super(retType, argsState);
        }

        @Override
        Object execute(NFISignature signature, Object receiver, Object[] args) throws ArityException, UnsupportedTypeException, UnsupportedMessageException {
            int state = state_0_;
            if (CompilerDirectives.inInterpreter() && (state & 0b1) != 0 /* is-active AOT */) {
                return executeAndSpecialize(signature, receiver, args);
            }
            // Only one specialization exists, so the check is just its bit plus a non-null
            // library.
            if ((state & 0b10) != 0 /* is-active doCall(NFISignature, Object, Object[], InlinedBranchProfile, NFIBackendSignatureLibrary, BackendSymbolUnwrapNode) */) {
                NFIBackendSignatureLibrary backendLibrary__ = this.backendLibrary_;
                if (backendLibrary__ != null) {
                    return doCall(signature, receiver, args, INLINED_EXCEPTION_, backendLibrary__, INLINED_BACKEND_SYMBOL_UNWRAP_NODE_);
                }
            }
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(signature, receiver, args);
        }

        private Object executeAndSpecialize(NFISignature signature, Object receiver, Object[] args) throws ArityException, UnsupportedTypeException, UnsupportedMessageException {
            int state = state_0_;
            if ((state & 0b1) != 0 /* is-active AOT */) {
                this.resetAOT_();
                state = state_0_;
            }
            // There is no guard to test: every visit here installs a new library, adopted under
            // this node, and activates doCall.
            NFIBackendSignatureLibrary backendLibrary__ = (this.insert(CallSignatureNodeFactory.N_F_I_BACKEND_SIGNATURE_LIBRARY_.createDispatched(1)));
            if (backendLibrary__ == null) {
                throw new java.lang.NullPointerException("Specialization 'doCall(NFISignature, Object, Object[], InlinedBranchProfile, NFIBackendSignatureLibrary, BackendSymbolUnwrapNode)' cache 'backendLibrary' returned a 'null' default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
            }
            {
                // The fence orders the library's initialization before it becomes visible through
                // the field.
                VarHandle.storeStoreFence();
                this.backendLibrary_ = backendLibrary__;
            }
            state |= 0b10 /* add-active doCall(NFISignature, Object, Object[], InlinedBranchProfile, NFIBackendSignatureLibrary, BackendSymbolUnwrapNode) */;
            state_0_ = state;
            return doCall(signature, receiver, args, INLINED_EXCEPTION_, backendLibrary__, INLINED_BACKEND_SYMBOL_UNWRAP_NODE_);
        }

        public NodeCost getCost() {
            int state = state_0_;
            // With a single specialization the node is either uninitialized or monomorphic, never
            // polymorphic.
            if ((state & 0b10) == 0 /* is-not-active doCall(NFISignature, Object, Object[], InlinedBranchProfile, NFIBackendSignatureLibrary, BackendSymbolUnwrapNode) */) {
                return NodeCost.UNINITIALIZED;
            } else {
                return NodeCost.MONOMORPHIC;
            }
        }

        @Override
        public void prepareForAOT(TruffleLanguage<?> language, RootNode root) {
            // When the node can be adopted, the caller must hold the AST lock while fields are
            // written.
            assert !this.isAdoptable() || ((ReentrantLock) getLock()).isHeldByCurrentThread() : "During prepare AST lock must be held.";
            if ((state_0_ & 0b1) != 0 /* is-active AOT */) {
                return;
            }
            NFIBackendSignatureLibrary backendLibrary__ = (this.insert(CallSignatureNodeFactory.N_F_I_BACKEND_SIGNATURE_LIBRARY_.createDispatched(1)));
            if (backendLibrary__ == null) {
                throw new java.lang.NullPointerException("Specialization 'doCall(NFISignature, Object, Object[], InlinedBranchProfile, NFIBackendSignatureLibrary, BackendSymbolUnwrapNode)' cache 'backendLibrary' returned a 'null' default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
            }
            VarHandle.storeStoreFence();
            this.backendLibrary_ = backendLibrary__;
            // This node is passed because the profile's bit lives in this node's own state_0_.
            INLINED_EXCEPTION_.disable(this);
            // Only a library that also implements GenerateAOT.Provider is prepared further.
            if (backendLibrary_ instanceof GenerateAOT.Provider) {
                assert NodeUtil.assertRecursion(backendLibrary_, 1);
                ((GenerateAOT.Provider) backendLibrary_).prepareForAOT(language, root);
            }
            assert NodeUtil.assertRecursion(INLINED_BACKEND_SYMBOL_UNWRAP_NODE_, 1);
            ((GenerateAOT.Provider) INLINED_BACKEND_SYMBOL_UNWRAP_NODE_).prepareForAOT(language, root, this);
            state_0_ = state_0_ | 0b10 /* add-active doCall(NFISignature, Object, Object[], InlinedBranchProfile, NFIBackendSignatureLibrary, BackendSymbolUnwrapNode) */;
            // Sets the AOT bit after doCall is active, so execute never sees the AOT bit without a
            // library in place.
            state_0_ = state_0_ | 0b0001 /* add-active AOT */;
        }

        private void resetAOT_() {
            int state = state_0_;
            if ((state & 0b0001 /* is-not-active AOT */) == 0) {
                return;
            }
            state = 0;
            // Zeroing state_0_ also clears the unwrap node's bits 3 to 5, since they share this
            // word.
            state_0_ = state;
            // Resets the exception profile through its own accessor before the library is dropped.
            OptimizedCallSignatureNodeGen.INLINED_EXCEPTION_.reset(this);
            backendLibrary_ = null;
        }

        @NeverDefault
        public static CallSignatureNode.OptimizedCallSignatureNode create(NFIType.TypeCachedState retType, NFISignature.ArgsCachedState argsState) {
            return new OptimizedCallSignatureNodeGen(retType, argsState);
        }
    }

    // Runs doCall with one of two interop sources: a single cached InteropLibrary that must accept
    // the receiver, or an uncached InteropLibrary behind a TruffleBoundary once a second receiver
    // shape appears. State bits: bit 0 AOT, bit 1 cached call, bit 2 uncached call, bit 3 its
    // exception profile.
    @GeneratedBy(CallSignatureNode.OptimizedCallClosureNode.class)
    @SuppressWarnings({"unused", "cast", "hiding", "unchecked", "unused", "static-method"})
    static final class OptimizedCallClosureNodeGen extends CallSignatureNode.OptimizedCallClosureNode implements GenerateAOT.Provider {

        // Handle to the state word inside Call0Data; the cached variant's exception profile uses
        // its bit 0.
        private static final InlineSupport.StateField CALL0__OPTIMIZED_CALL_CLOSURE_NODE_CALL0_STATE_0_UPDATER = InlineSupport.StateField.create(OptimizedCallClosureNodeGen.Call0Data.lookup_(), "call0_state_0_");
        private static final InlineSupport.StateField STATE_0_OptimizedCallClosureNode_UPDATER = InlineSupport.StateField.create(MethodHandles.lookup(), "state_0_");
        // Gives atomic compareAndSet on call0_cache so concurrent specialization installs at most
        // one entry.
        static final InlineSupport.ReferenceField<OptimizedCallClosureNodeGen.Call0Data> CALL0_CACHE_UPDATER = InlineSupport.ReferenceField.create(MethodHandles.lookup(), "call0_cache", OptimizedCallClosureNodeGen.Call0Data.class);
        private static final InlinedBranchProfile INLINED_CALL0_EXCEPTION_ = InlinedBranchProfile.inline(InlineSupport.InlineTarget.create(InlinedBranchProfile.class, OptimizedCallClosureNodeGen.CALL0__OPTIMIZED_CALL_CLOSURE_NODE_CALL0_STATE_0_UPDATER.subUpdater(0, 1)));
        // The uncached variant's profile lives in bit 3 of this node's own state_0_, since that
        // variant has no data node.
        private static final InlinedBranchProfile INLINED_CALL1_EXCEPTION_ = InlinedBranchProfile.inline(InlineSupport.InlineTarget.create(InlinedBranchProfile.class, OptimizedCallClosureNodeGen.STATE_0_OptimizedCallClosureNode_UPDATER.subUpdater(3, 1)));

        @CompilerDirectives.CompilationFinal @InlineSupport.UnsafeAccessedField private int state_0_;
        // The one cached entry; set to null when the node switches to the uncached variant.
        @Node.Child @InlineSupport.UnsafeAccessedField private OptimizedCallClosureNodeGen.Call0Data call0_cache;

        private OptimizedCallClosureNodeGen(NFIType.TypeCachedState retType, NFISignature.ArgsCachedState argsState) {
            super(retType, argsState);
        }

        @Override
        Object execute(NFISignature signature, Object receiver, Object[] args) throws ArityException, UnsupportedTypeException, UnsupportedMessageException {
            int state = state_0_;
            if (CompilerDirectives.inInterpreter() && (state & 0b1) != 0 /* is-active AOT */) {
                return executeAndSpecialize(signature, receiver, args);
            }
            if ((state & 0b110) != 0 /* is-active doCall(NFISignature, Object, Object[], Node, InlinedBranchProfile, InteropLibrary) */) {
                if ((state & 0b0010) != 0 /* is-active doCall(NFISignature, Object, Object[], Node, InlinedBranchProfile, InteropLibrary) */) {
                    OptimizedCallClosureNodeGen.Call0Data s = this.call0_cache;
                    // accepts ties the cached library to the receiver it was created for; a
                    // receiver it rejects falls through.
                    if ((s != null && s.interop_.accepts(receiver))) {
                        // Call0Data is passed as the node because the cached variant's profile bit
                        // lives in it.
                        Node node__ = (s);
                        return doCall(signature, receiver, args, node__, INLINED_CALL0_EXCEPTION_, s.interop_);
                    }
                }
                if ((state & 0b0100) != 0 /* is-active doCall(NFISignature, Object, Object[], Node, InlinedBranchProfile, InteropLibrary) */) {
                    // The uncached variant takes every receiver, so no guard is tested before it.
                    return call1Boundary(state, signature, receiver, args);
                }
            }
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(signature, receiver, args);
        }

        // Kept out of compiled code because uncached interop calls are not meant for partial
        // evaluation.
        @CompilerDirectives.TruffleBoundary
        private Object call1Boundary(int state, NFISignature signature, Object receiver, Object[] args) throws ArityException, UnsupportedTypeException, UnsupportedMessageException {
            EncapsulatingNodeReference encapsulating = EncapsulatingNodeReference.getCurrent();
            // Marks this node as the current encapsulating node so uncached library calls can
            // report a location; the finally block restores the previous value even when doCall
            // throws.
            Node prev = encapsulating.set(this);
            try {
                Node node__ = (this);
                InteropLibrary interop__ = (CallSignatureNodeFactory.INTEROP_LIBRARY_.getUncached(receiver));
                return doCall(signature, receiver, args, node__, INLINED_CALL1_EXCEPTION_, interop__);
            } finally {
                encapsulating.set(prev);
            }
        }

        private Object executeAndSpecialize(NFISignature signature, Object receiver, Object[] args) throws ArityException, UnsupportedTypeException, UnsupportedMessageException {
            int state = state_0_;
            if ((state & 0b1) != 0 /* is-active AOT */) {
                this.resetAOT_();
                state = state_0_;
            }
            Node node__ = null;
            // The cached variant is tried only while the uncached one is inactive; once the node
            // goes uncached it never returns to caching.
            if ((state & 0b0100) == 0 /* is-not-active doCall(NFISignature, Object, Object[], Node, InlinedBranchProfile, InteropLibrary) */) {
                while (true) {
                    int count7_ = 0;
                    OptimizedCallClosureNodeGen.Call0Data s = (OptimizedCallClosureNodeGen.Call0Data) OptimizedCallClosureNodeGen.CALL0_CACHE_UPDATER.getVolatile(this);
                    OptimizedCallClosureNodeGen.Call0Data original = s;
                    // An existing entry that rejects the receiver counts as one miss and is
                    // treated as absent.
                    if (s != null) {
                        if (s.interop_.accepts(receiver)) {
                            node__ = (s);
                        } else {
                            count7_++;
                            s = null;
                        }
                    }
                    // Limit of one entry: a new one is made only when no entry existed. Example:
                    // receiver A is cached, then receiver B is rejected, count7_ becomes 1,
                    // nothing is made and the node goes uncached.
                    if (s == null && count7_ < 1) {
                        s = this.insert(new OptimizedCallClosureNodeGen.Call0Data());
                        node__ = (s);
                        {
                            // The library is created for this receiver, so its accepts check
                            // matches later receivers of the same kind.
                            InteropLibrary interop__ = (s.insert(CallSignatureNodeFactory.INTEROP_LIBRARY_.create(receiver)));
                            if (interop__ == null) {
                                throw new java.lang.NullPointerException("Specialization 'doCall(NFISignature, Object, Object[], Node, InlinedBranchProfile, InteropLibrary)' cache 'interop' returned a 'null' default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
                            }
                            s.interop_ = interop__;
                        }
                        // Fails if another thread installed or removed an entry since the read;
                        // the loop then re-checks against the new entry.
                        if (!OptimizedCallClosureNodeGen.CALL0_CACHE_UPDATER.compareAndSet(this, original, s)) {
                            continue;
                        }
                        state |= 0b0010 /* add-active doCall(NFISignature, Object, Object[], Node, InlinedBranchProfile, InteropLibrary) */;
                        state_0_ = state;
                    }
                    if (s != null) {
                        return doCall(signature, receiver, args, node__, INLINED_CALL0_EXCEPTION_, s.interop_);
                    }
                    break;
                }
            }
            // Fallback to the uncached variant, with the encapsulating node set and restored just
            // as in call1Boundary.
            InteropLibrary interop__1 = null;
            Node node = null;
            EncapsulatingNodeReference encapsulating = EncapsulatingNodeReference.getCurrent();
            Node prev = encapsulating.set(this);
            try {
                {
                    node = (this);
                    interop__1 = (CallSignatureNodeFactory.INTEROP_LIBRARY_.getUncached(receiver));
                }
                // Dropping the cached entry and clearing bit 1 with 0xFFFFFFFD makes every later
                // call, including ones for the first receiver, take the uncached path.
                this.call0_cache = null;
                state = state & 0xFFFFFFFD /* remove-active doCall(NFISignature, Object, Object[], Node, InlinedBranchProfile, InteropLibrary) */;
                state |= 0b0100 /* add-active doCall(NFISignature, Object, Object[], Node, InlinedBranchProfile, InteropLibrary) */;
                state_0_ = state;
                return doCall(signature, receiver, args, node, INLINED_CALL1_EXCEPTION_, interop__1);
            } finally {
                encapsulating.set(prev);
            }
        }

        public NodeCost getCost() {
            int state = state_0_;
            if ((state & 0b110) == 0 /* is-not-active doCall(NFISignature, Object, Object[], Node, InlinedBranchProfile, InteropLibrary) */) {
                return NodeCost.UNINITIALIZED;
            } else {
                // Same single-bit test as elsewhere: x & (x - 1) == 0 for x = state & 0b110; since
                // switching to bit 2 clears bit 1, only one bit is ever set after specialization.
                if ((state & 0b110 & (state & 0b110) /* is-active doCall(NFISignature, Object, Object[], Node, InlinedBranchProfile, InteropLibrary) */ - 1) == 0) {
                    return NodeCost.MONOMORPHIC;
                }
                return NodeCost.POLYMORPHIC;
            }
        }

        @Override
        public void prepareForAOT(TruffleLanguage<?> language, RootNode root) {
            // When the node can be adopted, the caller must hold the AST lock.
            assert !this.isAdoptable() || ((ReentrantLock) getLock()).isHeldByCurrentThread() : "During prepare AST lock must be held.";
            if ((state_0_ & 0b1) != 0 /* is-active AOT */) {
                return;
            }
            // Activates no specialization and only sets the AOT bit, so the first interpreted
            // execute clears it and specializes from a real receiver.
            state_0_ = state_0_ | 0b0001 /* add-active AOT */;
        }

        private void resetAOT_() {
            int state = state_0_;
            if ((state & 0b0001 /* is-not-active AOT */) == 0) {
                return;
            }
            state = 0;
            // Clears the whole word, including the AOT bit and the uncached variant's profile bit.
            state_0_ = state;
        }

        @NeverDefault
        public static CallSignatureNode.OptimizedCallClosureNode create(NFIType.TypeCachedState retType, NFISignature.ArgsCachedState argsState) {
            return new OptimizedCallClosureNodeGen(retType, argsState);
        }

        // Holds the cached InteropLibrary together with the state word of the cached variant's
        // inlined profile.
        @GeneratedBy(CallSignatureNode.OptimizedCallClosureNode.class)
        @DenyReplace
        private static final class Call0Data extends Node implements DSLSupport.SpecializationDataNode {

            /**
             * Bit 0 belongs to the cached variant's exception profile; it is accessed only through
             * the outer class's handle.
             */
            @CompilerDirectives.CompilationFinal @InlineSupport.UnsafeAccessedField private int call0_state_0_;
            /**
             * Created for the receiver that first reached the cached variant, and adopted under
             * this entry.
             */
            @Node.Child InteropLibrary interop_;

            Call0Data() {
            }

            public NodeCost getCost() {
                return NodeCost.NONE;
            }

            private static MethodHandles.Lookup lookup_() {
                // Gives InlineSupport private access to call0_state_0_ when the outer class builds
                // its handle.
                return MethodHandles.lookup();
            }
        }
    }

    // Supplies only an inlined form and an uncached form of BackendSymbolUnwrapNode, never a
    // standalone node. The inlined form uses three bits: bit 0 AOT, bit 1 unwrapNFISymbol, bit 2
    // noUnwrap.
    @GeneratedBy(CallSignatureNode.BackendSymbolUnwrapNode.class)
    static final class BackendSymbolUnwrapNodeGen {

        /**
         * One instance shared by every caller of getUncached.
         */
        private static final BackendSymbolUnwrapNodeGen.Uncached UNCACHED = new BackendSymbolUnwrapNodeGen.Uncached();

        @NeverDefault
        public static CallSignatureNode.BackendSymbolUnwrapNode getUncached() {
            return BackendSymbolUnwrapNodeGen.UNCACHED;
        }

        @NeverDefault
        public static CallSignatureNode.BackendSymbolUnwrapNode inline(@InlineSupport.RequiredField(value = InlineSupport.StateField.class, bits = 3) InlineSupport.InlineTarget target) {
            return new BackendSymbolUnwrapNodeGen.Inlined(target);
        }

        /**
         * Stateless apart from the field accessor: every bit it reads or writes belongs to the
         * node passed into execute.
         */
        @GeneratedBy(CallSignatureNode.BackendSymbolUnwrapNode.class)
        @DenyReplace
        private static final class Inlined extends CallSignatureNode.BackendSymbolUnwrapNode implements GenerateAOT.Provider {

            /**
             * Bound to three bits of the host's state word, picked by the target from the host's
             * subUpdater range.
             */
            private final InlineSupport.StateField state_0_;

            private Inlined(InlineSupport.InlineTarget target) {
                assert target.getTargetClass().isAssignableFrom(CallSignatureNode.BackendSymbolUnwrapNode.class);
                // Takes the host's three bits starting at index 0 of the target's first state
                // field.
                this.state_0_ = target.getState(0, 3);
            }

            @SuppressWarnings("unused")
            private boolean fallbackGuard_(int state, Node node, Object symbol) {
                if ((state & 0b10) == 0 /* is-not-active unwrapNFISymbol(NFISymbol) */ && symbol instanceof NFISymbol) {
                } else {
                    return true;
                }
                return false;
            }

            @Override
            Object execute(Node node, Object symbol) {
                // The bits come from the host node, so one static instance serves every host
                // independently.
                int state = state_0_.get(node);
                if (CompilerDirectives.inInterpreter() && (state & 0b1) != 0 /* is-active AOT */) {
                    return executeAndSpecialize(node, symbol);
                }
                if ((state & 0b110) != 0 /* is-active unwrapNFISymbol(NFISymbol) || noUnwrap(Object) */) {
                    // An active unwrap and an NFISymbol argument take this path before the
                    // fallback is considered.
                    if ((state & 0b10) != 0 /* is-active unwrapNFISymbol(NFISymbol) */ && symbol instanceof NFISymbol) {
                        NFISymbol s = (NFISymbol) symbol;
                        return unwrapNFISymbol(s);
                    }
                    if ((state & 0b100) != 0 /* is-active noUnwrap(Object) */ && fallbackGuard_(state, node, symbol)) {
                        return noUnwrap(symbol);
                    }
                }
                CompilerDirectives.transferToInterpreterAndInvalidate();
                return executeAndSpecialize(node, symbol);
            }

            private Object executeAndSpecialize(Node node, Object symbol) {
                // Bits accumulate: once both cases have been seen, bits 1 and 2 stay set and
                // execute never deoptimizes here again.
                int state = state_0_.get(node);
                if ((state & 0b1) != 0 /* is-active AOT */) {
                    this.resetAOT_(node);
                    state = state_0_.get(node);
                }
                // The choice depends only on the symbol's runtime type: NFISymbol instances are
                // unwrapped, every other object passes through noUnwrap.
                if ((symbol instanceof NFISymbol)) {
                    NFISymbol s = (NFISymbol) symbol;
                    state_0_.set(node, state = state | 0b10 /* add-active unwrapNFISymbol(NFISymbol) */);
                    return unwrapNFISymbol(s);
                }
                state_0_.set(node, state = state | 0b100 /* add-active noUnwrap(Object) */);
                return noUnwrap(symbol);
            }

            @Override
            public boolean isAdoptable() {
                return false;
            }

            @Override
            public void prepareForAOT(TruffleLanguage<?> language, RootNode root, Node node) {
                assert !this.isAdoptable() || ((ReentrantLock) getLock()).isHeldByCurrentThread() : "During prepare AST lock must be held.";
                if ((state_0_.get(node) & 0b1) != 0 /* is-active AOT */) {
                    return;
                }
                // Both specializations are activated ahead of time, since the symbol types are
                // unknown before execution.
                state_0_.set(node, state_0_.get(node) | 0b10 /* add-active unwrapNFISymbol(NFISymbol) */);
                state_0_.set(node, state_0_.get(node) | 0b100 /* add-active noUnwrap(Object) */);
                int state = state_0_.get(node);
                // The AOT bit is set last, after both specialization bits.
                state_0_.set(node, state = state | 0b0001 /* add-active AOT */);
            }

            private void resetAOT_(Node node) {
                int state = state_0_.get(node);
                if ((state & 0b0001 /* is-not-active AOT */) == 0) {
                    return;
                }
                // Writes 0 to the three bits only, leaving the rest of the host's state word as it
                // was.
                state_0_.set(node, 0);
            }
        }

        /**
         * Same type test as the inlined form, with no state and no deoptimization.
         */
        @GeneratedBy(CallSignatureNode.BackendSymbolUnwrapNode.class)
        @DenyReplace
        private static final class Uncached extends CallSignatureNode.BackendSymbolUnwrapNode {

            @Override
            @CompilerDirectives.TruffleBoundary
            Object execute(Node node, Object symbol) {
                if ((symbol instanceof NFISymbol)) {
                    NFISymbol s = (NFISymbol) symbol;
                    return unwrapNFISymbol(s);
                }
                return noUnwrap(symbol);
            }

            public NodeCost getCost() {
                // Reported as megamorphic since it handles every symbol type without specializing.
                return NodeCost.MEGAMORPHIC;
            }

            @Override
            public boolean isAdoptable() {
                return false;
            }
        }
    }
}
