/*
 * Provides the specializing node classes behind SignatureRootNode's abstract nodes. One class
 * builds a signature from argument builder nodes, three pass a return type, an argument or a value
 * to makeVarargs into a signature builder library, and four fetch a type object through the
 * backend library. Every class keeps an int state word that selects between a cached mode and a
 * generic mode. In cached mode, library nodes bound to a receiver already seen are kept in child
 * data nodes; in generic mode, libraries are looked up uncached behind a boundary. execute tries
 * the active mode first; on a miss it deoptimizes and calls executeAndSpecialize, which either
 * adds a cache entry with compareAndSet or switches the node to generic mode for good.
 */
package com.oracle.truffle.nfi;

import com.oracle.truffle.api.CompilerDirectives;
import com.oracle.truffle.api.dsl.DSLSupport;
import com.oracle.truffle.api.dsl.GeneratedBy;
import com.oracle.truffle.api.dsl.InlineSupport;
import com.oracle.truffle.api.dsl.NeverDefault;
import com.oracle.truffle.api.library.LibraryFactory;
import com.oracle.truffle.api.nodes.DenyReplace;
import com.oracle.truffle.api.nodes.EncapsulatingNodeReference;
import com.oracle.truffle.api.nodes.ExplodeLoop;
import com.oracle.truffle.api.nodes.Node;
import com.oracle.truffle.api.nodes.NodeCost;
import com.oracle.truffle.nfi.SignatureRootNode.AddArgumentNode;
import com.oracle.truffle.nfi.SignatureRootNode.BuildSignatureNode;
import com.oracle.truffle.nfi.SignatureRootNode.GetArrayTypeNode;
import com.oracle.truffle.nfi.SignatureRootNode.GetEnvTypeNode;
import com.oracle.truffle.nfi.SignatureRootNode.GetSignatureTypeNode;
import com.oracle.truffle.nfi.SignatureRootNode.GetSimpleTypeNode;
import com.oracle.truffle.nfi.SignatureRootNode.MakeVarargs;
import com.oracle.truffle.nfi.SignatureRootNode.SetRetTypeNode;
import com.oracle.truffle.nfi.backend.spi.NFIBackendLibrary;
import com.oracle.truffle.nfi.backend.spi.NFIBackendSignatureBuilderLibrary;
import com.oracle.truffle.nfi.backend.spi.types.NativeSimpleType;
import com.oracle.truffle.nfi.backend.spi.util.ProfiledArrayBuilder.ArrayBuilderFactory;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;

/**
 * Holds the node classes and no instance state of its own; the only shared data are the two
 * library factories below, which every nested class reads.
 */
@GeneratedBy(SignatureRootNode.class)
final class SignatureRootNodeFactory {

    /**
     * Resolved once when the class is initialised and shared by every node here. create binds a
     * library node to one receiver, while getUncached returns a lookup usable for any receiver
     * without a node of its own.
     */
    private static final LibraryFactory<NFIBackendLibrary> NFI_BACKEND_LIBRARY_ = LibraryFactory.resolve(NFIBackendLibrary.class);
    /**
     * Factory for the signature builder library. The return-type, argument and varargs nodes
     * create one per value, and BuildSignatureNodeGen creates a dispatched one with limit 1.
     */
    private static final LibraryFactory<NFIBackendSignatureBuilderLibrary> NFI_BACKEND_SIGNATURE_BUILDER_LIBRARY_ = LibraryFactory.resolve(NFIBackendSignatureBuilderLibrary.class);

    /**
     * Builds a signature by calling doBuild with a backend library, a signature builder library
     * and an array builder factory. In cached mode it keeps a linked list of up to three
     * Build0Data entries, one per backend whose library accepted it. A fourth backend moves it to
     * generic mode, where the backend library is fetched uncached on every call while the
     * signature builder library and factory stay in fields of this node.
     */
    @GeneratedBy(SignatureRootNode.BuildSignatureNode.class)
    @SuppressWarnings("javadoc")
    static final class BuildSignatureNodeGen extends BuildSignatureNode {

        /**
         * Gives volatile reads and compareAndSet on build0_cache, so two threads specializing at
         * once cannot overwrite each other's new head; the fast path in execute reads the plain
         * field instead.
         */
        static final InlineSupport.ReferenceField<Build0Data> BUILD0_CACHE_UPDATER = InlineSupport.ReferenceField.create(MethodHandles.lookup(), "build0_cache", Build0Data.class);
        /**
         * Bit 0b1 marks the cached list active, bit 0b10 the generic mode, and 0 means no call has
         * specialized the node yet. Compiled code folds this field as a constant, so its only
         * writer, executeAndSpecialize, runs after execute has invalidated that code.
         */
        @CompilerDirectives.CompilationFinal private int state_0_;
        /**
         * Head of the cached list, newest entry first; it is set to null once the node turns
         * generic.
         */
        @Node.Child @InlineSupport.UnsafeAccessedField private Build0Data build0_cache;
        /**
         * Written only on the switch to generic mode. It is a dispatched library with limit 1 and
         * is not bound to any receiver, so it serves every backend.
         */
        @Node.Child private NFIBackendSignatureBuilderLibrary build1_sigBuilderLibrary_;
        /**
         * Written together with the library above on the switch to generic mode; execute reads
         * both and needs both non-null to take the generic path.
         */
        @CompilerDirectives.CompilationFinal private ArrayBuilderFactory build1_factory_;

        private BuildSignatureNodeGen(SignatureRootNode.ArgumentBuilderNode[] argBuilders) {
            super(argBuilders);
        }

        /**
         * Fast path: walks the cached list and calls doBuild with the first entry whose backend
         * library accepts api.backend; failing that, in generic mode, it goes through
         * build1Boundary. Any other case falls through to respecialization. Example: with entries
         * for backends C, B and A in that order, a call for A tests C and B before it matches.
         */
        @Override
        @ExplodeLoop
        Object execute(API api) {
            // Read once into a local, so every check in this call sees one consistent state even
            // if another thread rewrites the field meanwhile.
            int state_0 = state_0_;
            if (state_0 != 0) {
                if ((state_0 & 0b1 /* is-active doBuild(API, NFIBackendLibrary, NFIBackendSignatureBuilderLibrary, ArrayBuilderFactory) */) != 0 /* is-active */) {
                    Build0Data s0_ = build0_cache;
                    // ExplodeLoop unrolls this walk in compiled code. The list can never exceed
                    // three entries, because executeAndSpecialize adds one only while fewer than
                    // three have rejected the backend, so the unrolled code stays small.
                    while (s0_ != null) {
                        // accepts tells whether the library bound for this entry also fits the
                        // current backend; only then may the entry's libraries be used.
                        if (s0_.backendLibrary_.accepts(api.backend)) {
                            return doBuild(api, s0_.backendLibrary_, s0_.sigBuilderLibrary_, s0_.factory_);
                        }
                        s0_ = s0_.next_;
                    }
                }
                // Both fields are read and checked before use. A null here sends the call to
                // respecialization instead of passing a missing library to doBuild.
                if ((state_0 & 0b10 /* is-active doBuild(API, NFIBackendLibrary, NFIBackendSignatureBuilderLibrary, ArrayBuilderFactory) */) != 0 /* is-active */) {
                    NFIBackendSignatureBuilderLibrary sigBuilderLibrary__ = this.build1_sigBuilderLibrary_;
                    if (sigBuilderLibrary__ != null) {
                        ArrayBuilderFactory factory__ = this.build1_factory_;
                        if (factory__ != null) {
                            return build1Boundary(state_0, api, sigBuilderLibrary__, factory__);
                        }
                    }
                }
            }
            // Drops the compiled code before executeAndSpecialize rewrites the compilation-final
            // state and cache; without this, compiled code could keep using the old constants.
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(api);
        }

        /**
         * Marked as a boundary, so the compiler does not inline the uncached backend lookup and
         * the doBuild call into the caller; it differs from the cached path only in how the
         * backend library is obtained.
         */
        @CompilerDirectives.TruffleBoundary
        private Object build1Boundary(int state_0, API api, NFIBackendSignatureBuilderLibrary sigBuilderLibrary__, ArrayBuilderFactory factory__) {
            // Registers this node as the current encapsulating node, so that uncached library
            // calls, which have no node of their own, can report it as their location. The finally
            // block restores the previous node even when doBuild throws.
            Node prev_ = EncapsulatingNodeReference.getCurrent().set(this);
            try {
                NFIBackendLibrary backendLibrary__ = (NFIBackendLibrary) SignatureRootNodeFactory.NFI_BACKEND_LIBRARY_.getUncached(api.backend);
                return doBuild(api, backendLibrary__, sigBuilderLibrary__, factory__);
            } finally {
                EncapsulatingNodeReference.getCurrent().set(prev_);
            }
        }

        /**
         * Runs in the interpreter after a miss. Unless generic mode is already on, it looks for an
         * accepting entry in the list and, if none exists while fewer than three entries are
         * present, prepends a new one. Otherwise it switches to generic mode and serves the call
         * with an uncached backend library.
         */
        private Object executeAndSpecialize(API api) {
            int state_0 = state_0_;
            if ((state_0 & 0b10 /* is-active doBuild(API, NFIBackendLibrary, NFIBackendSignatureBuilderLibrary, ArrayBuilderFactory) */) == 0 /* is-not doBuild(API, NFIBackendLibrary, NFIBackendSignatureBuilderLibrary, ArrayBuilderFactory) */) {
                Build0Data s0_d = null;
                // Retries from a fresh read whenever the compareAndSet below fails because another
                // thread replaced the head in the meantime.
                while (true) {
                    int count0_ = 0;
                    // This volatile read pairs with the compareAndSet below. s0_original remembers
                    // the head as read, so the swap succeeds only if no other thread changed it.
                    Build0Data s0_ = BUILD0_CACHE_UPDATER.getVolatile(this);
                    Build0Data s0_original = s0_;
                    while (s0_ != null) {
                        if (s0_.backendLibrary_.accepts(api.backend)) {
                            break;
                        }
                        s0_ = s0_.next_;
                        count0_++;
                    }
                    // count0_ counts the entries that rejected the backend. With 0, 1 or 2 of them
                    // a new entry is added; with 3, the list is full and control falls through to
                    // generic mode.
                    if (s0_ == null && count0_ < 3) {
                        // The new entry links to the old head and so becomes the first element. It
                        // is adopted into the tree first, so that the library nodes inserted below
                        // become its children.
                        s0_d = (Build0Data) this.insert((new Build0Data(s0_original)));
                        // Bound to this backend, so later accepts calls on this entry decide
                        // whether a backend can reuse it.
                        NFIBackendLibrary backendLibrary__ = s0_d.insert((SignatureRootNodeFactory.NFI_BACKEND_LIBRARY_.create(api.backend)));
                        if (backendLibrary__ == null) {
                            throw new NullPointerException(
                                            "Specialization 'doBuild(API, NFIBackendLibrary, NFIBackendSignatureBuilderLibrary, ArrayBuilderFactory)' cache 'backendLibrary' returned a 'null' default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
                        }
                        s0_d.backendLibrary_ = backendLibrary__;
                        // Created dispatched with limit 1 and not bound to any receiver; creating
                        // it needs nothing from api.
                        NFIBackendSignatureBuilderLibrary sigBuilderLibrary__ = s0_d.insert(SignatureRootNodeFactory.NFI_BACKEND_SIGNATURE_BUILDER_LIBRARY_.createDispatched(1));
                        if (sigBuilderLibrary__ == null) {
                            throw new NullPointerException(
                                            "Specialization 'doBuild(API, NFIBackendLibrary, NFIBackendSignatureBuilderLibrary, ArrayBuilderFactory)' cache 'sigBuilderLibrary' returned a 'null' default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
                        }
                        s0_d.sigBuilderLibrary_ = sigBuilderLibrary__;
                        // Each list entry gets a factory of its own, which is never shared with
                        // other entries or with generic mode.
                        ArrayBuilderFactory factory__ = ArrayBuilderFactory.create();
                        if (factory__ == null) {
                            throw new NullPointerException(
                                            "Specialization 'doBuild(API, NFIBackendLibrary, NFIBackendSignatureBuilderLibrary, ArrayBuilderFactory)' cache 'factory' returned a 'null' default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
                        }
                        s0_d.factory_ = factory__;
                        // Publishes the entry only if the head is still the one read above. On
                        // success the cached bit is set and this call is served with the new
                        // entry.
                        if (BUILD0_CACHE_UPDATER.compareAndSet(this, s0_original, s0_d)) {
                            state_0 = state_0 | 0b1 /* add-active doBuild(API, NFIBackendLibrary, NFIBackendSignatureBuilderLibrary, ArrayBuilderFactory) */;
                            state_0_ = state_0;
                            return doBuild(api, s0_d.backendLibrary_, s0_d.sigBuilderLibrary_, s0_d.factory_);
                        }
                        // The race was lost. s0_d is dropped and the loop re-reads the list, which
                        // may now already hold an entry for this backend.
                        continue;
                    }
                    // An existing entry accepts this backend, for example one added by a
                    // concurrent thread, so it is used and no new entry is made.
                    if (s0_ != null) {
                        return doBuild(api, s0_.backendLibrary_, s0_.sigBuilderLibrary_, s0_.factory_);
                    }
                    break;
                }
            }
            // Generic mode is reached when bit 0b10 was already set, or when the list held three
            // entries that all rejected the backend.
            NFIBackendLibrary backendLibrary__ = null;
            Node prev_ = EncapsulatingNodeReference.getCurrent().set(this);
            try {
                // Looked up for this backend and kept only for this call; generic mode stores just
                // the signature builder library and the factory.
                backendLibrary__ = (SignatureRootNodeFactory.NFI_BACKEND_LIBRARY_.getUncached(api.backend));
                // A newly created dispatched library replaces any earlier one in the field; insert
                // adopts it as a child of this node.
                NFIBackendSignatureBuilderLibrary sigBuilderLibrary__ = (NFIBackendSignatureBuilderLibrary) this.insert((SignatureRootNodeFactory.NFI_BACKEND_SIGNATURE_BUILDER_LIBRARY_.createDispatched(1)));
                if (sigBuilderLibrary__ == null) {
                    throw new NullPointerException(
                                    "Specialization 'doBuild(API, NFIBackendLibrary, NFIBackendSignatureBuilderLibrary, ArrayBuilderFactory)' cache 'sigBuilderLibrary' returned a 'null' default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
                }
                // Orders the library's own initialising writes before the field write, so a thread
                // that sees the field also sees a fully built object. The same holds for the
                // factory below.
                VarHandle.storeStoreFence();
                build1_sigBuilderLibrary_ = sigBuilderLibrary__;
                ArrayBuilderFactory factory__ = ArrayBuilderFactory.create();
                if (factory__ == null) {
                    throw new NullPointerException(
                                    "Specialization 'doBuild(API, NFIBackendLibrary, NFIBackendSignatureBuilderLibrary, ArrayBuilderFactory)' cache 'factory' returned a 'null' default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
                }
                VarHandle.storeStoreFence();
                build1_factory_ = factory__;
                // Drops the cached list. With bit 0b1 cleared right after, execute no longer walks
                // it.
                build0_cache = null;
                // Example: state 0b1 becomes 0b0 and then 0b10. The node stays generic from then
                // on, because executeAndSpecialize skips the list while 0b10 is set.
                state_0 = state_0 & 0xfffffffe /* remove-active doBuild(API, NFIBackendLibrary, NFIBackendSignatureBuilderLibrary, ArrayBuilderFactory) */;
                state_0 = state_0 | 0b10 /* add-active doBuild(API, NFIBackendLibrary, NFIBackendSignatureBuilderLibrary, ArrayBuilderFactory) */;
                state_0_ = state_0;
                return doBuild(api, backendLibrary__, sigBuilderLibrary__, factory__);
            } finally {
                EncapsulatingNodeReference.getCurrent().set(prev_);
            }
        }

        /**
         * Returns UNINITIALIZED before the first specialization. It returns MONOMORPHIC when a
         * single mode bit is set and the list holds at most one entry, and POLYMORPHIC otherwise.
         * state_0 & (state_0 - 1) clears the lowest set bit, so it is 0 only when one bit is set;
         * for example 0b10 & 0b01 = 0.
         */
        @Override
        public NodeCost getCost() {
            int state_0 = state_0_;
            if (state_0 == 0) {
                return NodeCost.UNINITIALIZED;
            } else {
                if ((state_0 & (state_0 - 1)) == 0 /* is-single-active  */) {
                    Build0Data s0_ = this.build0_cache;
                    // In cached mode, a second list entry makes the node polymorphic even though
                    // only one state bit is set.
                    if (s0_ == null || s0_.next_ == null) {
                        return NodeCost.MONOMORPHIC;
                    }
                }
                return NodeCost.POLYMORPHIC;
            }
        }

        /**
         * Since the constructor is private, this is the only way to obtain the node; the argument
         * builders go straight to the superclass.
         */
        @NeverDefault
        public static BuildSignatureNode create(SignatureRootNode.ArgumentBuilderNode[] argBuilders) {
            return new BuildSignatureNodeGen(argBuilders);
        }

        /**
         * One cached list entry: the two libraries and the factory for one accepted backend, plus
         * the link to the next older entry. It is a node so its library children are adopted into
         * the tree. DenyReplace keeps it from being replaced by node rewriting, and it reports
         * cost NONE.
         */
        @GeneratedBy(SignatureRootNode.BuildSignatureNode.class)
        @DenyReplace
        @SuppressWarnings("javadoc")
        private static final class Build0Data extends Node implements DSLSupport.SpecializationDataNode {

            /**
             * The older entry, or null at the end of the list; set at construction when the entry
             * is prepended.
             */
            @Node.Child Build0Data next_;
            @Node.Child NFIBackendLibrary backendLibrary_;
            @Node.Child NFIBackendSignatureBuilderLibrary sigBuilderLibrary_;
            /**
             * Compilation-final, so compiled code reads the factory of a cached entry as a
             * constant.
             */
            @CompilerDirectives.CompilationFinal ArrayBuilderFactory factory_;

            Build0Data(Build0Data next_) {
                this.next_ = next_;
            }

            @Override
            public NodeCost getCost() {
                return NodeCost.NONE;
            }
        }
    }

    /**
     * Calls setRetType with a signature builder library chosen for the given value. The cache
     * holds a single SetRetType0Data for the first kind of value seen. A value the cached library
     * rejects sends the node to generic mode, where the library is looked up uncached on each
     * call.
     */
    @GeneratedBy(SignatureRootNode.SetRetTypeNode.class)
    @SuppressWarnings("javadoc")
    static final class SetRetTypeNodeGen extends SetRetTypeNode {

        /**
         * Gives volatile reads and compareAndSet on setRetType0_cache for the specialize step; the
         * fast path reads the field directly.
         */
        static final InlineSupport.ReferenceField<SetRetType0Data> SET_RET_TYPE0_CACHE_UPDATER = InlineSupport.ReferenceField.create(MethodHandles.lookup(), "setRetType0_cache",
                        SetRetType0Data.class);
        /**
         * Bit 0b1 means the single cached entry is active, bit 0b10 means generic mode, and 0
         * means the node has not yet specialized.
         */
        @CompilerDirectives.CompilationFinal private int state_0_;
        /**
         * Holds at most one entry; it is set to null on the switch to generic mode.
         */
        @Node.Child @InlineSupport.UnsafeAccessedField private SetRetType0Data setRetType0_cache;

        private SetRetTypeNodeGen(SignatureRootNode.GetTypeNode retType) {
            super(retType);
        }

        /**
         * Uses the cached library when it accepts value; otherwise, if generic mode is on, it
         * resolves the library per call in setRetType1Boundary. With neither, it deoptimizes and
         * respecializes.
         */
        @Override
        void execute(API api, Object value) {
            int state_0 = state_0_;
            if (state_0 != 0) {
                if ((state_0 & 0b1 /* is-active setRetType(API, Object, NFIBackendSignatureBuilderLibrary) */) != 0 /* is-active */) {
                    SetRetType0Data s0_ = setRetType0_cache;
                    if (s0_ != null) {
                        // The key here is value itself and not the backend, so the library made
                        // for the first value must accept each later one.
                        if (s0_.sigBuilderLib_.accepts(value)) {
                            setRetType(api, value, s0_.sigBuilderLib_);
                            return;
                        }
                    }
                }
                if ((state_0 & 0b10 /* is-active setRetType(API, Object, NFIBackendSignatureBuilderLibrary) */) != 0 /* is-active */) {
                    setRetType1Boundary(state_0, api, value);
                    return;
                }
            }
            // Invalidation comes before executeAndSpecialize, which writes the compilation-final
            // state word that compiled code has folded in.
            CompilerDirectives.transferToInterpreterAndInvalidate();
            executeAndSpecialize(api, value);
        }

        /**
         * Runs outside compiled code. Generic mode keeps no library, so one is looked up for value
         * on every call.
         */
        @CompilerDirectives.TruffleBoundary
        private void setRetType1Boundary(int state_0, API api, Object value) {
            // Makes this node the location reported by the uncached library for errors; the
            // previous node is restored in finally.
            Node prev_ = EncapsulatingNodeReference.getCurrent().set(this);
            try {
                NFIBackendSignatureBuilderLibrary sigBuilderLib__ = (NFIBackendSignatureBuilderLibrary) SignatureRootNodeFactory.NFI_BACKEND_SIGNATURE_BUILDER_LIBRARY_.getUncached(value);
                setRetType(api, value, sigBuilderLib__);
            } finally {
                EncapsulatingNodeReference.getCurrent().set(prev_);
            }
        }

        /**
         * With one entry allowed there are three cases: with no entry yet, one is added; if the
         * entry accepts, it is used; if it rejects, the node goes generic. Example: the first call
         * with builder X creates an entry for X; a later call with a builder that X's library
         * rejects sets count0_ to 1, so no entry is added and the node turns generic.
         */
        private void executeAndSpecialize(API api, Object value) {
            int state_0 = state_0_;
            if ((state_0 & 0b10 /* is-active setRetType(API, Object, NFIBackendSignatureBuilderLibrary) */) == 0 /* is-not setRetType(API, Object, NFIBackendSignatureBuilderLibrary) */) {
                SetRetType0Data s0_d = null;
                while (true) {
                    int count0_ = 0;
                    SetRetType0Data s0_ = SET_RET_TYPE0_CACHE_UPDATER.getVolatile(this);
                    SetRetType0Data s0_original = s0_;
                    if (s0_ != null) {
                        // A rejecting entry counts as a full cache: count0_ = 1 reaches the limit
                        // of one entry, so the entry is neither replaced nor joined by a second.
                        if (!(s0_.sigBuilderLib_.accepts(value))) {
                            s0_ = null;
                            count0_ = 1;
                        }
                    }
                    // Reached only when no entry exists yet and generic mode is off.
                    if (s0_ == null && count0_ < 1) {
                        s0_d = this.insert(new SetRetType0Data());
                        // Bound to this value, so later accepts calls test new values against it.
                        NFIBackendSignatureBuilderLibrary sigBuilderLib__ = s0_d.insert((SignatureRootNodeFactory.NFI_BACKEND_SIGNATURE_BUILDER_LIBRARY_.create(value)));
                        if (sigBuilderLib__ == null) {
                            throw new NullPointerException(
                                            "Specialization 'setRetType(API, Object, NFIBackendSignatureBuilderLibrary)' cache 'sigBuilderLib' returned a 'null' default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
                        }
                        s0_d.sigBuilderLib_ = sigBuilderLib__;
                        // Fails if another thread installed an entry after the read; the loop then
                        // starts over and may find and use that entry.
                        if (SET_RET_TYPE0_CACHE_UPDATER.compareAndSet(this, s0_original, s0_d)) {
                            state_0 = state_0 | 0b1 /* add-active setRetType(API, Object, NFIBackendSignatureBuilderLibrary) */;
                            state_0_ = state_0;
                            setRetType(api, value, s0_d.sigBuilderLib_);
                            return;
                        }
                        continue;
                    }
                    // Reached when the existing entry accepts the value, for example one just
                    // installed by another thread.
                    if (s0_ != null) {
                        setRetType(api, value, s0_.sigBuilderLib_);
                        return;
                    }
                    break;
                }
            }
            // Generic path: the cached entry is dropped and bit 0b1 cleared, so execute goes
            // straight to the boundary method from now on.
            NFIBackendSignatureBuilderLibrary sigBuilderLib__ = null;
            Node prev_ = EncapsulatingNodeReference.getCurrent().set(this);
            try {
                // Looked up for this call only; nothing from it is stored on the node.
                sigBuilderLib__ = (SignatureRootNodeFactory.NFI_BACKEND_SIGNATURE_BUILDER_LIBRARY_.getUncached(value));
                this.setRetType0_cache = null;
                state_0 = state_0 & 0xfffffffe /* remove-active setRetType(API, Object, NFIBackendSignatureBuilderLibrary) */;
                state_0 = state_0 | 0b10 /* add-active setRetType(API, Object, NFIBackendSignatureBuilderLibrary) */;
                state_0_ = state_0;
                setRetType(api, value, sigBuilderLib__);
            } finally {
                EncapsulatingNodeReference.getCurrent().set(prev_);
            }
        }

        /**
         * Returns UNINITIALIZED when state_0 is 0, MONOMORPHIC when exactly one mode bit is set,
         * and POLYMORPHIC when both are.
         */
        @Override
        public NodeCost getCost() {
            int state_0 = state_0_;
            if (state_0 == 0) {
                return NodeCost.UNINITIALIZED;
            } else {
                if ((state_0 & (state_0 - 1)) == 0 /* is-single-active  */) {
                    return NodeCost.MONOMORPHIC;
                }
                return NodeCost.POLYMORPHIC;
            }
        }

        /**
         * The only way to obtain the node; retType goes to the superclass.
         */
        @NeverDefault
        public static SetRetTypeNode create(SignatureRootNode.GetTypeNode retType) {
            return new SetRetTypeNodeGen(retType);
        }

        /**
         * Holds the single cached signature builder library. It is a node so the library is
         * adopted as its child, and DenyReplace prevents it from being rewritten.
         */
        @GeneratedBy(SignatureRootNode.SetRetTypeNode.class)
        @DenyReplace
        @SuppressWarnings("javadoc")
        private static final class SetRetType0Data extends Node implements DSLSupport.SpecializationDataNode {

            /**
             * Created for one value and checked with accepts on every cached call.
             */
            @Node.Child NFIBackendSignatureBuilderLibrary sigBuilderLib_;

            SetRetType0Data() {
            }

            @Override
            public NodeCost getCost() {
                return NodeCost.NONE;
            }
        }
    }

    /**
     * Calls addArgument with a signature builder library chosen for the given value. It uses the
     * same single-entry cache as SetRetTypeNodeGen and turns generic once a value is rejected by
     * the cached library.
     */
    @GeneratedBy(SignatureRootNode.AddArgumentNode.class)
    @SuppressWarnings("javadoc")
    static final class AddArgumentNodeGen extends AddArgumentNode {

        /**
         * Gives compareAndSet on addArgument0_cache, so concurrent first calls never overwrite an
         * entry that another thread has already published.
         */
        static final InlineSupport.ReferenceField<AddArgument0Data> ADD_ARGUMENT0_CACHE_UPDATER = InlineSupport.ReferenceField.create(MethodHandles.lookup(), "addArgument0_cache",
                        AddArgument0Data.class);
        /**
         * Bit 0b1 means the cached entry is in use and bit 0b10 means generic mode; it is
         * compilation-final, so changes happen only after deoptimization.
         */
        @CompilerDirectives.CompilationFinal private int state_0_;
        @Node.Child @InlineSupport.UnsafeAccessedField private AddArgument0Data addArgument0_cache;

        private AddArgumentNodeGen(SignatureRootNode.GetTypeNode argType) {
            super(argType);
        }

        /**
         * Tries the cached library, then the generic boundary, then respecialization, in that
         * order; each path ends in one addArgument call with value.
         */
        @Override
        void execute(API api, Object value) {
            int state_0 = state_0_;
            if (state_0 != 0) {
                if ((state_0 & 0b1 /* is-active addArgument(API, Object, NFIBackendSignatureBuilderLibrary) */) != 0 /* is-active */) {
                    AddArgument0Data s0_ = addArgument0_cache;
                    if (s0_ != null) {
                        if (s0_.sigBuilderLib_.accepts(value)) {
                            addArgument(api, value, s0_.sigBuilderLib_);
                            return;
                        }
                    }
                }
                if ((state_0 & 0b10 /* is-active addArgument(API, Object, NFIBackendSignatureBuilderLibrary) */) != 0 /* is-active */) {
                    addArgument1Boundary(state_0, api, value);
                    return;
                }
            }
            // Invalidation must come before executeAndSpecialize, since that method writes
            // compilation-final fields that compiled code has folded in.
            CompilerDirectives.transferToInterpreterAndInvalidate();
            executeAndSpecialize(api, value);
        }

        /**
         * The uncached library is resolved for value on every call, because generic mode stores
         * none; the boundary keeps that lookup out of compiled code.
         */
        @CompilerDirectives.TruffleBoundary
        private void addArgument1Boundary(int state_0, API api, Object value) {
            Node prev_ = EncapsulatingNodeReference.getCurrent().set(this);
            try {
                NFIBackendSignatureBuilderLibrary sigBuilderLib__ = (NFIBackendSignatureBuilderLibrary) SignatureRootNodeFactory.NFI_BACKEND_SIGNATURE_BUILDER_LIBRARY_.getUncached(value);
                addArgument(api, value, sigBuilderLib__);
            } finally {
                EncapsulatingNodeReference.getCurrent().set(prev_);
            }
        }

        /**
         * Follows the same steps as SetRetTypeNodeGen.executeAndSpecialize: value is the key both
         * for the cached library and for the uncached lookup in generic mode.
         */
        private void executeAndSpecialize(API api, Object value) {
            int state_0 = state_0_;
            if ((state_0 & 0b10 /* is-active addArgument(API, Object, NFIBackendSignatureBuilderLibrary) */) == 0 /* is-not addArgument(API, Object, NFIBackendSignatureBuilderLibrary) */) {
                AddArgument0Data s0_d = null;
                while (true) {
                    int count0_ = 0;
                    AddArgument0Data s0_ = ADD_ARGUMENT0_CACHE_UPDATER.getVolatile(this);
                    AddArgument0Data s0_original = s0_;
                    if (s0_ != null) {
                        // Rejection means a second kind of value has been seen. With a limit of
                        // one entry, the node goes generic rather than replacing the entry.
                        if (!(s0_.sigBuilderLib_.accepts(value))) {
                            s0_ = null;
                            count0_ = 1;
                        }
                    }
                    if (s0_ == null && count0_ < 1) {
                        // Adopted into the tree before the compareAndSet; if the swap fails, this
                        // object is dropped and the next turn of the loop builds a new one.
                        s0_d = this.insert(new AddArgument0Data());
                        NFIBackendSignatureBuilderLibrary sigBuilderLib__ = s0_d.insert((SignatureRootNodeFactory.NFI_BACKEND_SIGNATURE_BUILDER_LIBRARY_.create(value)));
                        if (sigBuilderLib__ == null) {
                            throw new NullPointerException(
                                            "Specialization 'addArgument(API, Object, NFIBackendSignatureBuilderLibrary)' cache 'sigBuilderLib' returned a 'null' default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
                        }
                        s0_d.sigBuilderLib_ = sigBuilderLib__;
                        // On success the entry is visible to execute only after the state bit is
                        // written, which happens on this thread right after the swap.
                        if (ADD_ARGUMENT0_CACHE_UPDATER.compareAndSet(this, s0_original, s0_d)) {
                            state_0 = state_0 | 0b1 /* add-active addArgument(API, Object, NFIBackendSignatureBuilderLibrary) */;
                            state_0_ = state_0;
                            addArgument(api, value, s0_d.sigBuilderLib_);
                            return;
                        }
                        continue;
                    }
                    if (s0_ != null) {
                        addArgument(api, value, s0_.sigBuilderLib_);
                        return;
                    }
                    break;
                }
            }
            // Generic mode, reached when bit 0b10 was already set or the cached entry rejected
            // value.
            NFIBackendSignatureBuilderLibrary sigBuilderLib__ = null;
            Node prev_ = EncapsulatingNodeReference.getCurrent().set(this);
            try {
                sigBuilderLib__ = (SignatureRootNodeFactory.NFI_BACKEND_SIGNATURE_BUILDER_LIBRARY_.getUncached(value));
                // The entry is cleared before the state changes; a reader that sees bit 0b1 but a
                // null entry skips the cached branch.
                this.addArgument0_cache = null;
                state_0 = state_0 & 0xfffffffe /* remove-active addArgument(API, Object, NFIBackendSignatureBuilderLibrary) */;
                state_0 = state_0 | 0b10 /* add-active addArgument(API, Object, NFIBackendSignatureBuilderLibrary) */;
                state_0_ = state_0;
                addArgument(api, value, sigBuilderLib__);
            } finally {
                EncapsulatingNodeReference.getCurrent().set(prev_);
            }
        }

        /**
         * Returns UNINITIALIZED when state_0 is 0, MONOMORPHIC when a single mode bit is set, and
         * POLYMORPHIC when more than one is.
         */
        @Override
        public NodeCost getCost() {
            int state_0 = state_0_;
            if (state_0 == 0) {
                return NodeCost.UNINITIALIZED;
            } else {
                if ((state_0 & (state_0 - 1)) == 0 /* is-single-active  */) {
                    return NodeCost.MONOMORPHIC;
                }
                return NodeCost.POLYMORPHIC;
            }
        }

        /**
         * The only way to obtain the node; argType goes to the superclass.
         */
        @NeverDefault
        public static AddArgumentNode create(SignatureRootNode.GetTypeNode argType) {
            return new AddArgumentNodeGen(argType);
        }

        /**
         * Holds the one cached library for the first kind of value; a node, so the library is
         * adopted into the tree beneath it.
         */
        @GeneratedBy(SignatureRootNode.AddArgumentNode.class)
        @DenyReplace
        @SuppressWarnings("javadoc")
        private static final class AddArgument0Data extends Node implements DSLSupport.SpecializationDataNode {

            @Node.Child NFIBackendSignatureBuilderLibrary sigBuilderLib_;

            AddArgument0Data() {
            }

            @Override
            public NodeCost getCost() {
                return NodeCost.NONE;
            }
        }
    }

    /**
     * Calls makeVarargs with a signature builder library chosen for the given value. It uses the
     * same single-entry cache and generic fallback as AddArgumentNodeGen; only the superclass
     * method invoked differs.
     */
    @GeneratedBy(SignatureRootNode.MakeVarargs.class)
    @SuppressWarnings("javadoc")
    static final class MakeVarargsNodeGen extends MakeVarargs {

        /**
         * Gives atomic access to makeVarargs0_cache, so a failed compareAndSet shows that another
         * thread changed the entry.
         */
        static final InlineSupport.ReferenceField<MakeVarargs0Data> MAKE_VARARGS0_CACHE_UPDATER = InlineSupport.ReferenceField.create(MethodHandles.lookup(), "makeVarargs0_cache",
                        MakeVarargs0Data.class);
        /**
         * Bit 0b1 means cached, bit 0b10 means generic, and 0 means not yet specialized.
         */
        @CompilerDirectives.CompilationFinal private int state_0_;
        @Node.Child @InlineSupport.UnsafeAccessedField private MakeVarargs0Data makeVarargs0_cache;

        /**
         * Takes no arguments; all input arrives through execute.
         */
        private MakeVarargsNodeGen() {
        }

        /**
         * Uses the cached library if it accepts value, else the boundary in generic mode, else
         * respecializes after invalidating compiled code.
         */
        @Override
        void execute(API api, Object value) {
            int state_0 = state_0_;
            if (state_0 != 0) {
                if ((state_0 & 0b1 /* is-active makeVarargs(API, Object, NFIBackendSignatureBuilderLibrary) */) != 0 /* is-active */) {
                    MakeVarargs0Data s0_ = makeVarargs0_cache;
                    if (s0_ != null) {
                        if (s0_.sigBuilderLib_.accepts(value)) {
                            makeVarargs(api, value, s0_.sigBuilderLib_);
                            return;
                        }
                    }
                }
                // With the generic bit set, every call pays for an uncached lookup, but new kinds
                // of value no longer cause deoptimization.
                if ((state_0 & 0b10 /* is-active makeVarargs(API, Object, NFIBackendSignatureBuilderLibrary) */) != 0 /* is-active */) {
                    makeVarargs1Boundary(state_0, api, value);
                    return;
                }
            }
            CompilerDirectives.transferToInterpreterAndInvalidate();
            executeAndSpecialize(api, value);
        }

        /**
         * A boundary, so the uncached lookup and the makeVarargs call are not compiled into the
         * caller.
         */
        @CompilerDirectives.TruffleBoundary
        private void makeVarargs1Boundary(int state_0, API api, Object value) {
            // Sets this node as the encapsulating node for the uncached call and restores the
            // previous one in finally, including on exceptions.
            Node prev_ = EncapsulatingNodeReference.getCurrent().set(this);
            try {
                NFIBackendSignatureBuilderLibrary sigBuilderLib__ = (NFIBackendSignatureBuilderLibrary) SignatureRootNodeFactory.NFI_BACKEND_SIGNATURE_BUILDER_LIBRARY_.getUncached(value);
                makeVarargs(api, value, sigBuilderLib__);
            } finally {
                EncapsulatingNodeReference.getCurrent().set(prev_);
            }
        }

        /**
         * Adds the single entry on the first call, reuses it if it accepts value, and otherwise
         * moves the node to generic mode permanently.
         */
        private void executeAndSpecialize(API api, Object value) {
            int state_0 = state_0_;
            if ((state_0 & 0b10 /* is-active makeVarargs(API, Object, NFIBackendSignatureBuilderLibrary) */) == 0 /* is-not makeVarargs(API, Object, NFIBackendSignatureBuilderLibrary) */) {
                MakeVarargs0Data s0_d = null;
                while (true) {
                    int count0_ = 0;
                    // This volatile read pairs with the compareAndSet below; s0_original keeps the
                    // value read so a concurrent change makes the swap fail.
                    MakeVarargs0Data s0_ = MAKE_VARARGS0_CACHE_UPDATER.getVolatile(this);
                    MakeVarargs0Data s0_original = s0_;
                    if (s0_ != null) {
                        if (!(s0_.sigBuilderLib_.accepts(value))) {
                            s0_ = null;
                            count0_ = 1;
                        }
                    }
                    // Reached only when no entry exists yet; count0_ rises to 1 only when an
                    // existing entry rejected value.
                    if (s0_ == null && count0_ < 1) {
                        s0_d = this.insert(new MakeVarargs0Data());
                        NFIBackendSignatureBuilderLibrary sigBuilderLib__ = s0_d.insert((SignatureRootNodeFactory.NFI_BACKEND_SIGNATURE_BUILDER_LIBRARY_.create(value)));
                        if (sigBuilderLib__ == null) {
                            throw new NullPointerException(
                                            "Specialization 'makeVarargs(API, Object, NFIBackendSignatureBuilderLibrary)' cache 'sigBuilderLib' returned a 'null' default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
                        }
                        s0_d.sigBuilderLib_ = sigBuilderLib__;
                        // Failure means another thread installed an entry first; the loop re-reads
                        // it and tests whether it accepts value.
                        if (MAKE_VARARGS0_CACHE_UPDATER.compareAndSet(this, s0_original, s0_d)) {
                            state_0 = state_0 | 0b1 /* add-active makeVarargs(API, Object, NFIBackendSignatureBuilderLibrary) */;
                            state_0_ = state_0;
                            makeVarargs(api, value, s0_d.sigBuilderLib_);
                            return;
                        }
                        continue;
                    }
                    if (s0_ != null) {
                        makeVarargs(api, value, s0_.sigBuilderLib_);
                        return;
                    }
                    break;
                }
            }
            // Generic path: the entry is dropped and the state set to generic, so later calls skip
            // the cache check.
            NFIBackendSignatureBuilderLibrary sigBuilderLib__ = null;
            Node prev_ = EncapsulatingNodeReference.getCurrent().set(this);
            try {
                sigBuilderLib__ = (SignatureRootNodeFactory.NFI_BACKEND_SIGNATURE_BUILDER_LIBRARY_.getUncached(value));
                this.makeVarargs0_cache = null;
                state_0 = state_0 & 0xfffffffe /* remove-active makeVarargs(API, Object, NFIBackendSignatureBuilderLibrary) */;
                state_0 = state_0 | 0b10 /* add-active makeVarargs(API, Object, NFIBackendSignatureBuilderLibrary) */;
                state_0_ = state_0;
                makeVarargs(api, value, sigBuilderLib__);
            } finally {
                EncapsulatingNodeReference.getCurrent().set(prev_);
            }
        }

        /**
         * Returns UNINITIALIZED for state 0, MONOMORPHIC for a single set bit, and POLYMORPHIC
         * otherwise.
         */
        @Override
        public NodeCost getCost() {
            int state_0 = state_0_;
            if (state_0 == 0) {
                return NodeCost.UNINITIALIZED;
            } else {
                if ((state_0 & (state_0 - 1)) == 0 /* is-single-active  */) {
                    return NodeCost.MONOMORPHIC;
                }
                return NodeCost.POLYMORPHIC;
            }
        }

        /**
         * The only way to obtain the node; the constructor is private.
         */
        @NeverDefault
        public static MakeVarargs create() {
            return new MakeVarargsNodeGen();
        }

        /**
         * Holds the one cached library; DenyReplace keeps the node from being rewritten.
         */
        @GeneratedBy(SignatureRootNode.MakeVarargs.class)
        @DenyReplace
        @SuppressWarnings("javadoc")
        private static final class MakeVarargs0Data extends Node implements DSLSupport.SpecializationDataNode {

            @Node.Child NFIBackendSignatureBuilderLibrary sigBuilderLib_;

            MakeVarargs0Data() {
            }

            @Override
            public NodeCost getCost() {
                return NodeCost.NONE;
            }
        }
    }

    /**
     * Returns what getType yields for the backend in api. Its single cache is keyed on api.backend
     * rather than on a value argument. The node turns generic once a backend arrives that the
     * cached library rejects.
     */
    @GeneratedBy(SignatureRootNode.GetSimpleTypeNode.class)
    @SuppressWarnings("javadoc")
    static final class GetSimpleTypeNodeGen extends GetSimpleTypeNode {

        /**
         * Updater for this class's own getType0_cache; each of the four type nodes declares its
         * own GetType0Data and updater.
         */
        static final InlineSupport.ReferenceField<GetType0Data> GET_TYPE0_CACHE_UPDATER = InlineSupport.ReferenceField.create(MethodHandles.lookup(), "getType0_cache", GetType0Data.class);
        @CompilerDirectives.CompilationFinal private int state_0_;
        @Node.Child @InlineSupport.UnsafeAccessedField private GetType0Data getType0_cache;

        /**
         * type goes to the superclass and stays fixed for the life of the node.
         */
        private GetSimpleTypeNodeGen(NativeSimpleType type) {
            super(type);
        }

        /**
         * Returns getType's result through the cached library, through the boundary in generic
         * mode, or after respecializing when neither applies.
         */
        @Override
        Object execute(API api) {
            int state_0 = state_0_;
            if (state_0 != 0) {
                if ((state_0 & 0b1 /* is-active getType(API, NFIBackendLibrary) */) != 0 /* is-active */) {
                    GetType0Data s0_ = getType0_cache;
                    if (s0_ != null) {
                        // Checks that api.backend is one the cached library can serve; a different
                        // backend fails here and leads to respecialization or the generic path.
                        if (s0_.backendLibrary_.accepts(api.backend)) {
                            return getType(api, s0_.backendLibrary_);
                        }
                    }
                }
                if ((state_0 & 0b10 /* is-active getType(API, NFIBackendLibrary) */) != 0 /* is-active */) {
                    return getType1Boundary(state_0, api);
                }
            }
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(api);
        }

        /**
         * Looks up the backend library uncached for each call; a boundary, so this lookup stays
         * out of compiled code.
         */
        @CompilerDirectives.TruffleBoundary
        private Object getType1Boundary(int state_0, API api) {
            Node prev_ = EncapsulatingNodeReference.getCurrent().set(this);
            try {
                NFIBackendLibrary backendLibrary__ = (NFIBackendLibrary) SignatureRootNodeFactory.NFI_BACKEND_LIBRARY_.getUncached(api.backend);
                return getType(api, backendLibrary__);
            } finally {
                EncapsulatingNodeReference.getCurrent().set(prev_);
            }
        }

        /**
         * Example: the first call with backend P creates an entry for P and sets the state to 0b1.
         * A later call with a backend Q that P's library rejects sets count0_ to 1, skips the add,
         * clears the entry and sets the state to 0b10.
         */
        private Object executeAndSpecialize(API api) {
            int state_0 = state_0_;
            if ((state_0 & 0b10 /* is-active getType(API, NFIBackendLibrary) */) == 0 /* is-not getType(API, NFIBackendLibrary) */) {
                GetType0Data s0_d = null;
                while (true) {
                    int count0_ = 0;
                    GetType0Data s0_ = GET_TYPE0_CACHE_UPDATER.getVolatile(this);
                    GetType0Data s0_original = s0_;
                    if (s0_ != null) {
                        if (!(s0_.backendLibrary_.accepts(api.backend))) {
                            s0_ = null;
                            count0_ = 1;
                        }
                    }
                    // Only an empty cache with generic mode off leads to creating an entry.
                    if (s0_ == null && count0_ < 1) {
                        s0_d = this.insert(new GetType0Data());
                        // Bound to api.backend, so the cached path stays valid only while the same
                        // backend keeps arriving.
                        NFIBackendLibrary backendLibrary__ = s0_d.insert((SignatureRootNodeFactory.NFI_BACKEND_LIBRARY_.create(api.backend)));
                        if (backendLibrary__ == null) {
                            throw new NullPointerException(
                                            "Specialization 'getType(API, NFIBackendLibrary)' cache 'backendLibrary' returned a 'null' default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
                        }
                        s0_d.backendLibrary_ = backendLibrary__;
                        // Succeeds only if no other thread installed an entry since the read;
                        // otherwise the loop retries.
                        if (GET_TYPE0_CACHE_UPDATER.compareAndSet(this, s0_original, s0_d)) {
                            state_0 = state_0 | 0b1 /* add-active getType(API, NFIBackendLibrary) */;
                            state_0_ = state_0;
                            return getType(api, s0_d.backendLibrary_);
                        }
                        continue;
                    }
                    if (s0_ != null) {
                        return getType(api, s0_.backendLibrary_);
                    }
                    break;
                }
            }
            // From here on, every call pays for an uncached lookup of the backend library.
            NFIBackendLibrary backendLibrary__ = null;
            Node prev_ = EncapsulatingNodeReference.getCurrent().set(this);
            try {
                backendLibrary__ = (SignatureRootNodeFactory.NFI_BACKEND_LIBRARY_.getUncached(api.backend));
                this.getType0_cache = null;
                state_0 = state_0 & 0xfffffffe /* remove-active getType(API, NFIBackendLibrary) */;
                state_0 = state_0 | 0b10 /* add-active getType(API, NFIBackendLibrary) */;
                state_0_ = state_0;
                return getType(api, backendLibrary__);
            } finally {
                EncapsulatingNodeReference.getCurrent().set(prev_);
            }
        }

        /**
         * Returns UNINITIALIZED for state 0, MONOMORPHIC for one set bit, and POLYMORPHIC
         * otherwise.
         */
        @Override
        public NodeCost getCost() {
            int state_0 = state_0_;
            if (state_0 == 0) {
                return NodeCost.UNINITIALIZED;
            } else {
                if ((state_0 & (state_0 - 1)) == 0 /* is-single-active  */) {
                    return NodeCost.MONOMORPHIC;
                }
                return NodeCost.POLYMORPHIC;
            }
        }

        /**
         * The only way to obtain the node; type goes to the superclass.
         */
        @NeverDefault
        public static GetSimpleTypeNode create(NativeSimpleType type) {
            return new GetSimpleTypeNodeGen(type);
        }

        /**
         * Holds the backend library cached for one backend; a node, so the library is its adopted
         * child.
         */
        @GeneratedBy(SignatureRootNode.GetSimpleTypeNode.class)
        @DenyReplace
        @SuppressWarnings("javadoc")
        private static final class GetType0Data extends Node implements DSLSupport.SpecializationDataNode {

            @Node.Child NFIBackendLibrary backendLibrary_;

            GetType0Data() {
            }

            @Override
            public NodeCost getCost() {
                return NodeCost.NONE;
            }
        }
    }

    /**
     * Follows the same backend-keyed scheme as GetSimpleTypeNodeGen: one cached backend library,
     * then generic mode. It differs only in the superclass whose getType it calls.
     */
    @GeneratedBy(SignatureRootNode.GetArrayTypeNode.class)
    @SuppressWarnings("javadoc")
    static final class GetArrayTypeNodeGen extends GetArrayTypeNode {

        /**
         * Updater for this class's getType0_cache; it is separate from GetSimpleTypeNodeGen's,
         * although the field has the same name.
         */
        static final InlineSupport.ReferenceField<GetType0Data> GET_TYPE0_CACHE_UPDATER = InlineSupport.ReferenceField.create(MethodHandles.lookup(), "getType0_cache", GetType0Data.class);
        @CompilerDirectives.CompilationFinal private int state_0_;
        @Node.Child @InlineSupport.UnsafeAccessedField private GetType0Data getType0_cache;

        /**
         * type goes to the superclass unchanged.
         */
        private GetArrayTypeNodeGen(NativeSimpleType type) {
            super(type);
        }

        /**
         * Takes the cached, generic or respecialize path, in that order, and returns getType's
         * result.
         */
        @Override
        Object execute(API api) {
            int state_0 = state_0_;
            if (state_0 != 0) {
                if ((state_0 & 0b1 /* is-active getType(API, NFIBackendLibrary) */) != 0 /* is-active */) {
                    GetType0Data s0_ = getType0_cache;
                    if (s0_ != null) {
                        if (s0_.backendLibrary_.accepts(api.backend)) {
                            return getType(api, s0_.backendLibrary_);
                        }
                    }
                }
                if ((state_0 & 0b10 /* is-active getType(API, NFIBackendLibrary) */) != 0 /* is-active */) {
                    return getType1Boundary(state_0, api);
                }
            }
            // Respecialization runs only after the compiled code is invalidated, since it rewrites
            // compilation-final state.
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(api);
        }

        /**
         * Looks up the backend library uncached on each generic call; the boundary keeps this out
         * of compiled code.
         */
        @CompilerDirectives.TruffleBoundary
        private Object getType1Boundary(int state_0, API api) {
            Node prev_ = EncapsulatingNodeReference.getCurrent().set(this);
            try {
                NFIBackendLibrary backendLibrary__ = (NFIBackendLibrary) SignatureRootNodeFactory.NFI_BACKEND_LIBRARY_.getUncached(api.backend);
                return getType(api, backendLibrary__);
            } finally {
                EncapsulatingNodeReference.getCurrent().set(prev_);
            }
        }

        /**
         * Same steps as in GetSimpleTypeNodeGen: add the first entry, reuse an accepting one, or
         * go generic when the entry rejects api.backend.
         */
        private Object executeAndSpecialize(API api) {
            int state_0 = state_0_;
            if ((state_0 & 0b10 /* is-active getType(API, NFIBackendLibrary) */) == 0 /* is-not getType(API, NFIBackendLibrary) */) {
                GetType0Data s0_d = null;
                while (true) {
                    int count0_ = 0;
                    GetType0Data s0_ = GET_TYPE0_CACHE_UPDATER.getVolatile(this);
                    GetType0Data s0_original = s0_;
                    if (s0_ != null) {
                        if (!(s0_.backendLibrary_.accepts(api.backend))) {
                            s0_ = null;
                            count0_ = 1;
                        }
                    }
                    // Reached only when no entry exists; a rejecting entry set count0_ to 1 and
                    // skips this block.
                    if (s0_ == null && count0_ < 1) {
                        s0_d = this.insert(new GetType0Data());
                        NFIBackendLibrary backendLibrary__ = s0_d.insert((SignatureRootNodeFactory.NFI_BACKEND_LIBRARY_.create(api.backend)));
                        if (backendLibrary__ == null) {
                            throw new NullPointerException(
                                            "Specialization 'getType(API, NFIBackendLibrary)' cache 'backendLibrary' returned a 'null' default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
                        }
                        s0_d.backendLibrary_ = backendLibrary__;
                        // If another thread changed the field since the read, the swap fails and
                        // the loop tries again with the new value.
                        if (GET_TYPE0_CACHE_UPDATER.compareAndSet(this, s0_original, s0_d)) {
                            state_0 = state_0 | 0b1 /* add-active getType(API, NFIBackendLibrary) */;
                            state_0_ = state_0;
                            return getType(api, s0_d.backendLibrary_);
                        }
                        continue;
                    }
                    if (s0_ != null) {
                        return getType(api, s0_.backendLibrary_);
                    }
                    break;
                }
            }
            // Generic path: the entry is cleared and the state set to 0b10 without bit 0b1.
            NFIBackendLibrary backendLibrary__ = null;
            Node prev_ = EncapsulatingNodeReference.getCurrent().set(this);
            try {
                backendLibrary__ = (SignatureRootNodeFactory.NFI_BACKEND_LIBRARY_.getUncached(api.backend));
                this.getType0_cache = null;
                state_0 = state_0 & 0xfffffffe /* remove-active getType(API, NFIBackendLibrary) */;
                state_0 = state_0 | 0b10 /* add-active getType(API, NFIBackendLibrary) */;
                state_0_ = state_0;
                return getType(api, backendLibrary__);
            } finally {
                EncapsulatingNodeReference.getCurrent().set(prev_);
            }
        }

        /**
         * Returns UNINITIALIZED for state 0, MONOMORPHIC for one set bit, and POLYMORPHIC
         * otherwise.
         */
        @Override
        public NodeCost getCost() {
            int state_0 = state_0_;
            if (state_0 == 0) {
                return NodeCost.UNINITIALIZED;
            } else {
                if ((state_0 & (state_0 - 1)) == 0 /* is-single-active  */) {
                    return NodeCost.MONOMORPHIC;
                }
                return NodeCost.POLYMORPHIC;
            }
        }

        /**
         * The only way to obtain the node; type goes to the superclass.
         */
        @NeverDefault
        public static GetArrayTypeNode create(NativeSimpleType type) {
            return new GetArrayTypeNodeGen(type);
        }

        /**
         * Caches the backend library for one backend on behalf of this class.
         */
        @GeneratedBy(SignatureRootNode.GetArrayTypeNode.class)
        @DenyReplace
        @SuppressWarnings("javadoc")
        private static final class GetType0Data extends Node implements DSLSupport.SpecializationDataNode {

            @Node.Child NFIBackendLibrary backendLibrary_;

            GetType0Data() {
            }

            @Override
            public NodeCost getCost() {
                return NodeCost.NONE;
            }
        }
    }

    /**
     * Follows the same backend-keyed scheme as the other type nodes, with one cached library and
     * then generic mode. Its cached field is named backend_, and its constructor takes no
     * arguments.
     */
    @GeneratedBy(SignatureRootNode.GetEnvTypeNode.class)
    @SuppressWarnings("javadoc")
    static final class GetEnvTypeNodeGen extends GetEnvTypeNode {

        /**
         * Updater for this class's getType0_cache, used for the volatile read and compareAndSet in
         * executeAndSpecialize.
         */
        static final InlineSupport.ReferenceField<GetType0Data> GET_TYPE0_CACHE_UPDATER = InlineSupport.ReferenceField.create(MethodHandles.lookup(), "getType0_cache", GetType0Data.class);
        @CompilerDirectives.CompilationFinal private int state_0_;
        @Node.Child @InlineSupport.UnsafeAccessedField private GetType0Data getType0_cache;

        /**
         * Takes no arguments; the backend comes from api on each call.
         */
        private GetEnvTypeNodeGen() {
        }

        /**
         * Uses the cached library when it accepts api.backend, the boundary in generic mode, and
         * respecialization otherwise.
         */
        @Override
        Object execute(API api) {
            int state_0 = state_0_;
            if (state_0 != 0) {
                if ((state_0 & 0b1 /* is-active getType(API, NFIBackendLibrary) */) != 0 /* is-active */) {
                    GetType0Data s0_ = getType0_cache;
                    if (s0_ != null) {
                        // The cached library must accept the current backend; otherwise the call
                        // leaves the cached path.
                        if (s0_.backend_.accepts(api.backend)) {
                            return getType(api, s0_.backend_);
                        }
                    }
                }
                if ((state_0 & 0b10 /* is-active getType(API, NFIBackendLibrary) */) != 0 /* is-active */) {
                    return getType1Boundary(state_0, api);
                }
            }
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(api);
        }

        /**
         * A boundary so the uncached lookup and the getType call are not compiled into the caller;
         * the library is looked up anew each time.
         */
        @CompilerDirectives.TruffleBoundary
        private Object getType1Boundary(int state_0, API api) {
            // This node becomes the encapsulating node for the uncached call, and finally restores
            // the earlier one.
            Node prev_ = EncapsulatingNodeReference.getCurrent().set(this);
            try {
                NFIBackendLibrary backend__ = (NFIBackendLibrary) SignatureRootNodeFactory.NFI_BACKEND_LIBRARY_.getUncached(api.backend);
                return getType(api, backend__);
            } finally {
                EncapsulatingNodeReference.getCurrent().set(prev_);
            }
        }

        /**
         * Adds an entry on the first call, reuses it while it accepts api.backend, and switches to
         * generic mode on the first rejection.
         */
        private Object executeAndSpecialize(API api) {
            int state_0 = state_0_;
            if ((state_0 & 0b10 /* is-active getType(API, NFIBackendLibrary) */) == 0 /* is-not getType(API, NFIBackendLibrary) */) {
                GetType0Data s0_d = null;
                while (true) {
                    int count0_ = 0;
                    GetType0Data s0_ = GET_TYPE0_CACHE_UPDATER.getVolatile(this);
                    GetType0Data s0_original = s0_;
                    if (s0_ != null) {
                        if (!(s0_.backend_.accepts(api.backend))) {
                            s0_ = null;
                            count0_ = 1;
                        }
                    }
                    // count0_ stays 0 only when no entry exists, so this is the single place an
                    // entry is created.
                    if (s0_ == null && count0_ < 1) {
                        s0_d = this.insert(new GetType0Data());
                        NFIBackendLibrary backend__ = s0_d.insert((SignatureRootNodeFactory.NFI_BACKEND_LIBRARY_.create(api.backend)));
                        if (backend__ == null) {
                            throw new NullPointerException(
                                            "Specialization 'getType(API, NFIBackendLibrary)' cache 'backend' returned a 'null' default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
                        }
                        s0_d.backend_ = backend__;
                        // Publishes the entry only if the field still holds what was read;
                        // otherwise the loop retries.
                        if (GET_TYPE0_CACHE_UPDATER.compareAndSet(this, s0_original, s0_d)) {
                            state_0 = state_0 | 0b1 /* add-active getType(API, NFIBackendLibrary) */;
                            state_0_ = state_0;
                            return getType(api, s0_d.backend_);
                        }
                        continue;
                    }
                    if (s0_ != null) {
                        return getType(api, s0_.backend_);
                    }
                    break;
                }
            }
            // Generic path: reached when the cached entry rejected the backend or generic mode was
            // already on.
            NFIBackendLibrary backend__ = null;
            Node prev_ = EncapsulatingNodeReference.getCurrent().set(this);
            try {
                backend__ = (SignatureRootNodeFactory.NFI_BACKEND_LIBRARY_.getUncached(api.backend));
                this.getType0_cache = null;
                state_0 = state_0 & 0xfffffffe /* remove-active getType(API, NFIBackendLibrary) */;
                state_0 = state_0 | 0b10 /* add-active getType(API, NFIBackendLibrary) */;
                state_0_ = state_0;
                return getType(api, backend__);
            } finally {
                EncapsulatingNodeReference.getCurrent().set(prev_);
            }
        }

        /**
         * Returns UNINITIALIZED for state 0, MONOMORPHIC for one set bit, and POLYMORPHIC
         * otherwise.
         */
        @Override
        public NodeCost getCost() {
            int state_0 = state_0_;
            if (state_0 == 0) {
                return NodeCost.UNINITIALIZED;
            } else {
                if ((state_0 & (state_0 - 1)) == 0 /* is-single-active  */) {
                    return NodeCost.MONOMORPHIC;
                }
                return NodeCost.POLYMORPHIC;
            }
        }

        /**
         * The only way to obtain the node; the constructor is private.
         */
        @NeverDefault
        public static GetEnvTypeNode create() {
            return new GetEnvTypeNodeGen();
        }

        /**
         * Holds the backend library for the one cached backend.
         */
        @GeneratedBy(SignatureRootNode.GetEnvTypeNode.class)
        @DenyReplace
        @SuppressWarnings("javadoc")
        private static final class GetType0Data extends Node implements DSLSupport.SpecializationDataNode {

            @Node.Child NFIBackendLibrary backend_;

            GetType0Data() {
            }

            @Override
            public NodeCost getCost() {
                return NodeCost.NONE;
            }
        }
    }

    /**
     * Follows the same backend-keyed scheme as the other type nodes: one cached backend library,
     * then generic mode when a rejected backend arrives. The node is built around a
     * BuildSignatureNode handed to its superclass.
     */
    @GeneratedBy(SignatureRootNode.GetSignatureTypeNode.class)
    @SuppressWarnings("javadoc")
    static final class GetSignatureTypeNodeGen extends GetSignatureTypeNode {

        /**
         * Updater for this class's getType0_cache, which gives the atomic operations used while
         * specializing.
         */
        static final InlineSupport.ReferenceField<GetType0Data> GET_TYPE0_CACHE_UPDATER = InlineSupport.ReferenceField.create(MethodHandles.lookup(), "getType0_cache", GetType0Data.class);
        @CompilerDirectives.CompilationFinal private int state_0_;
        @Node.Child @InlineSupport.UnsafeAccessedField private GetType0Data getType0_cache;

        /**
         * buildSignature goes to the superclass; how getType uses it is decided there.
         */
        private GetSignatureTypeNodeGen(BuildSignatureNode buildSignature) {
            super(buildSignature);
        }

        /**
         * Returns getType's result through the cached backend library, the generic boundary, or
         * respecialization, in that order.
         */
        @Override
        Object execute(API api) {
            int state_0 = state_0_;
            if (state_0 != 0) {
                if ((state_0 & 0b1 /* is-active getType(API, NFIBackendLibrary) */) != 0 /* is-active */) {
                    GetType0Data s0_ = getType0_cache;
                    if (s0_ != null) {
                        // A rejecting check here leads to the generic path or to respecialization.
                        if (s0_.backend_.accepts(api.backend)) {
                            return getType(api, s0_.backend_);
                        }
                    }
                }
                if ((state_0 & 0b10 /* is-active getType(API, NFIBackendLibrary) */) != 0 /* is-active */) {
                    return getType1Boundary(state_0, api);
                }
            }
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(api);
        }

        /**
         * Looks up the backend library uncached on each call; the boundary keeps it out of
         * compiled code.
         */
        @CompilerDirectives.TruffleBoundary
        private Object getType1Boundary(int state_0, API api) {
            Node prev_ = EncapsulatingNodeReference.getCurrent().set(this);
            try {
                NFIBackendLibrary backend__ = (NFIBackendLibrary) SignatureRootNodeFactory.NFI_BACKEND_LIBRARY_.getUncached(api.backend);
                return getType(api, backend__);
            } finally {
                EncapsulatingNodeReference.getCurrent().set(prev_);
            }
        }

        /**
         * Same steps as the other type nodes: create the entry once, reuse it while it accepts,
         * and go generic after the first rejection.
         */
        private Object executeAndSpecialize(API api) {
            int state_0 = state_0_;
            if ((state_0 & 0b10 /* is-active getType(API, NFIBackendLibrary) */) == 0 /* is-not getType(API, NFIBackendLibrary) */) {
                GetType0Data s0_d = null;
                while (true) {
                    int count0_ = 0;
                    GetType0Data s0_ = GET_TYPE0_CACHE_UPDATER.getVolatile(this);
                    GetType0Data s0_original = s0_;
                    if (s0_ != null) {
                        if (!(s0_.backend_.accepts(api.backend))) {
                            s0_ = null;
                            count0_ = 1;
                        }
                    }
                    // Creates the entry only when none exists and generic mode is off.
                    if (s0_ == null && count0_ < 1) {
                        s0_d = this.insert(new GetType0Data());
                        NFIBackendLibrary backend__ = s0_d.insert((SignatureRootNodeFactory.NFI_BACKEND_LIBRARY_.create(api.backend)));
                        if (backend__ == null) {
                            throw new NullPointerException(
                                            "Specialization 'getType(API, NFIBackendLibrary)' cache 'backend' returned a 'null' default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
                        }
                        s0_d.backend_ = backend__;
                        // A failed swap means another thread got there first; the loop re-reads
                        // and may reuse that thread's entry.
                        if (GET_TYPE0_CACHE_UPDATER.compareAndSet(this, s0_original, s0_d)) {
                            state_0 = state_0 | 0b1 /* add-active getType(API, NFIBackendLibrary) */;
                            state_0_ = state_0;
                            return getType(api, s0_d.backend_);
                        }
                        continue;
                    }
                    if (s0_ != null) {
                        return getType(api, s0_.backend_);
                    }
                    break;
                }
            }
            // Generic path: the entry is dropped and the state becomes 0b10, so later calls go
            // straight to the boundary.
            NFIBackendLibrary backend__ = null;
            Node prev_ = EncapsulatingNodeReference.getCurrent().set(this);
            try {
                backend__ = (SignatureRootNodeFactory.NFI_BACKEND_LIBRARY_.getUncached(api.backend));
                this.getType0_cache = null;
                state_0 = state_0 & 0xfffffffe /* remove-active getType(API, NFIBackendLibrary) */;
                state_0 = state_0 | 0b10 /* add-active getType(API, NFIBackendLibrary) */;
                state_0_ = state_0;
                return getType(api, backend__);
            } finally {
                EncapsulatingNodeReference.getCurrent().set(prev_);
            }
        }

        /**
         * Returns UNINITIALIZED for state 0, MONOMORPHIC for one set bit, and POLYMORPHIC
         * otherwise.
         */
        @Override
        public NodeCost getCost() {
            int state_0 = state_0_;
            if (state_0 == 0) {
                return NodeCost.UNINITIALIZED;
            } else {
                if ((state_0 & (state_0 - 1)) == 0 /* is-single-active  */) {
                    return NodeCost.MONOMORPHIC;
                }
                return NodeCost.POLYMORPHIC;
            }
        }

        /**
         * The only way to obtain the node; buildSignature goes to the superclass.
         */
        @NeverDefault
        public static GetSignatureTypeNode create(BuildSignatureNode buildSignature) {
            return new GetSignatureTypeNodeGen(buildSignature);
        }

        /**
         * Holds the cached backend library for the one backend seen first.
         */
        @GeneratedBy(SignatureRootNode.GetSignatureTypeNode.class)
        @DenyReplace
        @SuppressWarnings("javadoc")
        private static final class GetType0Data extends Node implements DSLSupport.SpecializationDataNode {

            @Node.Child NFIBackendLibrary backend_;

            GetType0Data() {
            }

            @Override
            public NodeCost getCost() {
                return NodeCost.NONE;
            }
        }
    }
}
