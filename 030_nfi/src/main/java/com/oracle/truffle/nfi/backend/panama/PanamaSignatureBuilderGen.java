/*
 * Registers PanamaSignatureBuilder as an exporter of NFIBackendSignatureBuilderLibrary when this
 * class is loaded. It provides a cached and an uncached implementation. The cached one specializes
 * addArgument with a single entry that maps an (args state, type) pair to a precomputed next args
 * state. It specializes build with up to three entries that map an (args state, return type) pair
 * to prepared signature info. When a cache misses and is full, the cached implementation drops it
 * and switches permanently to the generic path. The uncached implementation always takes the
 * generic path. setReturnType and makeVarargs are plain delegations in both.
 */
package com.oracle.truffle.nfi.backend.panama;

import com.oracle.truffle.api.CompilerDirectives;
import com.oracle.truffle.api.dsl.DSLSupport;
import com.oracle.truffle.api.dsl.GeneratedBy;
import com.oracle.truffle.api.dsl.InlineSupport;
import com.oracle.truffle.api.dsl.UnsupportedSpecializationException;
import com.oracle.truffle.api.library.DynamicDispatchLibrary;
import com.oracle.truffle.api.library.LibraryExport;
import com.oracle.truffle.api.library.LibraryFactory;
import com.oracle.truffle.api.nodes.DenyReplace;
import com.oracle.truffle.api.nodes.ExplodeLoop;
import com.oracle.truffle.api.nodes.Node;
import com.oracle.truffle.api.nodes.NodeCost;
import com.oracle.truffle.nfi.backend.spi.NFIBackendSignatureBuilderLibrary;

import java.lang.invoke.MethodHandles;

@GeneratedBy(PanamaSignature.PanamaSignatureBuilder.class)
final class PanamaSignatureBuilderGen {

    /**
     * Used only inside accepts assertions, to check that a builder receiver declares no dynamic
     * dispatch target.
     */
    private static final LibraryFactory<DynamicDispatchLibrary> DYNAMIC_DISPATCH_LIBRARY = LibraryFactory.resolve(DynamicDispatchLibrary.class);

    static {
        // Runs once on class initialization, so later library lookups for PanamaSignatureBuilder
        // find these exports.
        LibraryExport.register(PanamaSignature.PanamaSignatureBuilder.class, new NFIBackendSignatureBuilderLibraryExports());
    }

    private PanamaSignatureBuilderGen() {
    }

    @GeneratedBy(PanamaSignature.PanamaSignatureBuilder.class)
    private static final class NFIBackendSignatureBuilderLibraryExports extends LibraryExport<NFIBackendSignatureBuilderLibrary> {

        private NFIBackendSignatureBuilderLibraryExports() {
            super(NFIBackendSignatureBuilderLibrary.class, PanamaSignature.PanamaSignatureBuilder.class, false, false, 0);
        }

        @Override
        protected NFIBackendSignatureBuilderLibrary createUncached(Object receiverValue) {
            // The uncached library holds no per-receiver state, so a new one is made without
            // inspecting the receiver.
            assert receiverValue instanceof PanamaSignature.PanamaSignatureBuilder;
            NFIBackendSignatureBuilderLibrary uncached = new Uncached();
            return uncached;
        }

        @Override
        protected NFIBackendSignatureBuilderLibrary createCached(Object receiverValue) {
            assert receiverValue instanceof PanamaSignature.PanamaSignatureBuilder;
            // Each cached library starts with state 0 and empty caches, and specializes
            // independently of other instances.
            return new Cached();
        }

        @GeneratedBy(PanamaSignature.PanamaSignatureBuilder.class)
        private static final class Cached extends NFIBackendSignatureBuilderLibrary {

            /**
             * These updaters give the slow paths a volatile read and compareAndSet on the two
             * cache fields, so racing threads never lose an entry silently.
             */
            static final InlineSupport.ReferenceField<AddArgumentCachedData> ADD_ARGUMENT_CACHE_UPDATER = InlineSupport.ReferenceField.create(MethodHandles.lookup(), "addArgumentCache", AddArgumentCachedData.class);
            static final InlineSupport.ReferenceField<BuildCachedData> BUILD_CACHE_UPDATER = InlineSupport.ReferenceField.create(MethodHandles.lookup(), "buildCache", BuildCachedData.class);

            /**
             * Bit 0b1 marks addArgument cached and 0b10 addArgument generic. Bit 0b100 marks build
             * cached and 0b1000 build generic. A generic bit, once set, is never cleared.
             */
            @CompilerDirectives.CompilationFinal private int state;
            /**
             * Holds at most one entry. It is replaced by null when addArgument goes generic.
             */
            @CompilerDirectives.CompilationFinal @InlineSupport.UnsafeAccessedField private AddArgumentCachedData addArgumentCache;
            /**
             * Head of an immutable singly linked list of at most three entries, newest first.
             */
            @CompilerDirectives.CompilationFinal @InlineSupport.UnsafeAccessedField private BuildCachedData buildCache;

            protected Cached() {
            }

            @Override
            public boolean accepts(Object receiverValue) {
                assert !(receiverValue instanceof PanamaSignature.PanamaSignatureBuilder) || PanamaSignatureBuilderGen.DYNAMIC_DISPATCH_LIBRARY.getUncached().dispatch(receiverValue) == null :
                                "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                // Accepts purely by type, so one cached library serves any PanamaSignatureBuilder
                // whose args state and types match its caches.
                return receiverValue instanceof PanamaSignature.PanamaSignatureBuilder;
            }

            @Override
            public void addArgument(Object receiverValue, Object typeValue) {
                assert accepts(receiverValue) : "Invalid library usage. Library does not accept given receiver.";
                assert assertAdopted(this);
                PanamaSignature.PanamaSignatureBuilder receiverValue_ = (PanamaSignature.PanamaSignatureBuilder) receiverValue;
                int stateValue = this.state;
                // Skips both checks and goes straight to specialization while neither addArgument
                // bit is set.
                if ((stateValue & 0b11) != 0 /* is-active addArgument(Object, PanamaType) || addArgument(Object, PanamaType, AddArgument.ArgsState, AddArgument.ArgsState)*/) {
                    if ((stateValue & 0b1) != 0 /* is-active addArgument(Object, PanamaType, AddArgument.ArgsState, AddArgument.ArgsState) */ &&
                                    typeValue instanceof PanamaType) {
                        PanamaType typeValue_ = (PanamaType) typeValue;
                        AddArgumentCachedData s0_ = this.addArgumentCache;
                        // Matching uses reference identity on both the builder's current args
                        // state and the type. A hit passes the stored newState, so the transition
                        // is not recomputed.
                        if ((s0_ != null && receiverValue_.argsState == s0_.oldState && typeValue_ == s0_.cachedType)) {
                            PanamaSignature.PanamaSignatureBuilder.AddArgument.doCached(receiverValue_, typeValue_, s0_.cachedType, s0_.oldState, s0_.newState);
                            return;
                        }
                    }
                    // Any PanamaType is handled here once the generic bit is set, whatever the
                    // args state.
                    if ((stateValue & 0b10) != 0 /* is-active addArgument(Object, PanamaType) */ &&
                                    typeValue instanceof PanamaType) {
                        PanamaType typeValue_ = (PanamaType) typeValue;
                        PanamaSignature.PanamaSignatureBuilder.AddArgument.doGeneric(receiverValue_, typeValue_);
                        return;
                    }
                }
                // No active path fits: the compiled code is invalidated and the choice is made
                // again in the interpreter.
                CompilerDirectives.transferToInterpreterAndInvalidate();
                this.addArgumentAndSpecialize(receiverValue_, typeValue);
            }

            private void addArgumentAndSpecialize(PanamaSignature.PanamaSignatureBuilder receiverValue, Object typeValue) {
                int stateValue = this.state;
                if (typeValue instanceof PanamaType) {
                    PanamaType typeValue_ = (PanamaType) typeValue;
                    // Caching is tried only while the generic bit is clear. Once generic,
                    // addArgument never returns to the cached path.
                    if ((stateValue & 0b10) == 0 /* is-not-active addArgument(Object, PanamaType) */) {
                        while (true) {
                            int count0_ = 0;
                            AddArgumentCachedData s0_ = ADD_ARGUMENT_CACHE_UPDATER.getVolatile(this);
                            AddArgumentCachedData s0_original = s0_;
                            s_: {
                                // A non-matching existing entry counts against the limit of one
                                // and is not reused. For example, a cache holding (stateA, int)
                                // called with (stateA, double) reaches count0_ = 1 and falls
                                // through to generic.
                                if (s0_ != null) {
                                    if ((receiverValue.argsState == s0_.oldState && typeValue_ == s0_.cachedType)) {
                                        break s_;
                                    }
                                    count0_++;
                                    s0_ = null;
                                }
                                if (s0_ == null && count0_ < (1)) {
                                    s0_ = new AddArgumentCachedData();
                                    s0_.cachedType = typeValue_;
                                    s0_.oldState = receiverValue.argsState;
                                    // addArg runs once per entry, here at specialization time.
                                    // Later hits reuse its result through doCached.
                                    s0_.newState = s0_.oldState.addArg(s0_.cachedType);
                                    // another thread changed the cache concurrently; retry
                                    if (!ADD_ARGUMENT_CACHE_UPDATER.compareAndSet(this, s0_original, s0_)) {
                                        continue;
                                    }
                                    stateValue = stateValue | 0b1 /* add-active addArgument(Object, PanamaType, AddArgument.ArgsState, AddArgument.ArgsState) */;
                                    this.state = stateValue;
                                }
                            }
                            if (s0_ != null) {
                                PanamaSignature.PanamaSignatureBuilder.AddArgument.doCached(receiverValue, typeValue_, s0_.cachedType, s0_.oldState, s0_.newState);
                                return;
                            }
                            // Reached only when no entry could be used, which leads to the generic
                            // switch below.
                            break;
                        }
                    }
                    // Drops the single entry, clears 0b1 and sets 0b10, so every later call skips
                    // identity checks.
                    this.addArgumentCache = null;
                    stateValue = stateValue & 0xfffffffe /* remove-active addArgument(Object, PanamaType, AddArgument.ArgsState, AddArgument.ArgsState) */;
                    stateValue = stateValue | 0b10 /* add-active addArgument(Object, PanamaType) */;
                    this.state = stateValue;
                    PanamaSignature.PanamaSignatureBuilder.AddArgument.doGeneric(receiverValue, typeValue_);
                    return;
                }
                // Only PanamaType arguments are supported. Any other type value fails here,
                // whatever the state.
                throw new UnsupportedSpecializationException(this, null, receiverValue, typeValue);
            }

            @Override
            public NodeCost getCost() {
                int stateValue = this.state;
                if ((stateValue & 0b11) == 0 /* is-not-active addArgument(Object, PanamaType) || addArgument(Object, PanamaType, AddArgument.ArgsState, AddArgument.ArgsState)*/) {
                    return NodeCost.UNINITIALIZED;
                } else if (!((((stateValue & 0b11) & ((stateValue & 0b11) - 1)) == 0))) {
                    return NodeCost.POLYMORPHIC;
                } else {
                    return NodeCost.MONOMORPHIC;
                }
            }

            @Override
            @ExplodeLoop
            public Object build(Object receiverValue) {
                assert accepts(receiverValue) : "Invalid library usage. Library does not accept given receiver.";
                assert assertAdopted(this);
                PanamaSignature.PanamaSignatureBuilder receiverValue_ = (PanamaSignature.PanamaSignatureBuilder) receiverValue;
                int stateValue = this.state;
                if ((stateValue & 0b1100) != 0 /* is-active build*/) {
                    if ((stateValue & 0b100) != 0 /* is-active build*/) {
                        // Walks the list from the newest entry. The first entry whose args state
                        // and return type are both identical to the builder's wins.
                        for (BuildCachedData s0_ = this.buildCache; s0_ != null; s0_ = s0_.next) {
                            if ((receiverValue_.argsState == s0_.cachedState) && (receiverValue_.retType == s0_.cachedRetType)) {
                                NFIBackendSignatureBuilderLibrary library = this;
                                // The library passed on is this instance, so doCached can make
                                // further calls through the same cached library.
                                return PanamaSignature.PanamaSignatureBuilder.Build.doCached(receiverValue_, s0_.cachedRetType, s0_.cachedState, library, s0_.cachedSignatureInfo);
                            }
                        }
                    }
                    // Once generic, build recomputes signature info on every call through
                    // doGeneric.
                    if ((stateValue & 0b1000) != 0 /* is-active build*/) {
                        NFIBackendSignatureBuilderLibrary library = this;
                        return PanamaSignature.PanamaSignatureBuilder.Build.doGeneric(receiverValue_, library);
                    }
                }
                CompilerDirectives.transferToInterpreterAndInvalidate();
                return this.buildAndSpecialize(receiverValue_);
            }

            private Object buildAndSpecialize(PanamaSignature.PanamaSignatureBuilder receiverValue) {
                int stateValue = this.state;
                NFIBackendSignatureBuilderLibrary cachedLibrary = null;
                // Cached entries are searched or added only while the generic build bit is clear.
                if ((stateValue & 0b1000) == 0 /* is-not-active build*/) {
                    while (true) {
                        int count1_ = 0;
                        BuildCachedData s0_ = BUILD_CACHE_UPDATER.getVolatile(this);
                        BuildCachedData s0_original = s0_;
                        s_: {
                            // Counts each non-matching entry. With three entries and none
                            // matching, count1_ reaches 3, no entry is added, and the code falls
                            // through to generic.
                            for (; s0_ != null; s0_ = s0_.next) {
                                if ((receiverValue.argsState == s0_.cachedState) && (receiverValue.retType == s0_.cachedRetType)) {
                                    cachedLibrary = this;
                                    break s_;
                                }
                                count1_++;
                            }
                            if (s0_ == null && count1_ < (3)) {
                                // prepend to the existing cache list
                                s0_ = new BuildCachedData(s0_original);
                                s0_.cachedRetType = receiverValue.retType;
                                s0_.cachedState = receiverValue.argsState;
                                cachedLibrary = this;
                                // Signature info is prepared once per entry, before publication.
                                // If the compareAndSet fails, this work is thrown away and redone
                                // on the retry.
                                s0_.cachedSignatureInfo = PanamaSignature.prepareSignatureInfo(s0_.cachedRetType, s0_.cachedState);
                                // another thread changed the cache concurrently; retry
                                if (!BUILD_CACHE_UPDATER.compareAndSet(this, s0_original, s0_)) {
                                    continue;
                                }
                                // The cached bit is set only after the entry is published, so the
                                // fast path never sees the bit with an empty list from this call.
                                stateValue = stateValue | 0b100 /* add-active build*/;
                                this.state = stateValue;
                            }
                        }
                        if (s0_ != null) {
                            return PanamaSignature.PanamaSignatureBuilder.Build.doCached(receiverValue, s0_.cachedRetType, s0_.cachedState, cachedLibrary, s0_.cachedSignatureInfo);
                        }
                        break;
                    }
                }
                // Drops all cached entries, clears 0b100 and sets 0b1000. The switch to generic is
                // permanent for this library instance.
                this.buildCache = null;
                stateValue = stateValue & 0xfffffffb /* remove-active build*/;
                stateValue = stateValue | 0b1000 /* add-active build*/;
                this.state = stateValue;
                NFIBackendSignatureBuilderLibrary library = this;
                return PanamaSignature.PanamaSignatureBuilder.Build.doGeneric(receiverValue, library);
            }

            @Override
            public void setReturnType(Object receiverValue, Object typeValue) {
                assert accepts(receiverValue) : "Invalid library usage. Library does not accept given receiver.";
                assert assertAdopted(this);
                PanamaSignature.PanamaSignatureBuilder receiverValue_ = (PanamaSignature.PanamaSignatureBuilder) receiverValue;
                // Return type setting has no specializations; the builder handles the value
                // itself.
                receiverValue_.setReturnType(typeValue);
            }

            @Override
            public void makeVarargs(Object receiverValue) {
                assert accepts(receiverValue) : "Invalid library usage. Library does not accept given receiver.";
                assert assertAdopted(this);
                PanamaSignature.PanamaSignatureBuilder receiverValue_ = (PanamaSignature.PanamaSignatureBuilder) receiverValue;
                // Also a direct delegation, with no state bits involved.
                receiverValue_.makeVarargs();
            }

            @GeneratedBy(PanamaSignature.PanamaSignatureBuilder.class)
            @DenyReplace
            private static final class AddArgumentCachedData implements DSLSupport.SpecializationDataNode {

                AddArgumentCachedData() {
                }

                @CompilerDirectives.CompilationFinal PanamaType cachedType;
                @CompilerDirectives.CompilationFinal PanamaSignature.ArgsState oldState;
                @CompilerDirectives.CompilationFinal PanamaSignature.ArgsState newState;
            }

            @GeneratedBy(PanamaSignature.PanamaSignatureBuilder.class)
            @DenyReplace
            private static final class BuildCachedData implements DSLSupport.SpecializationDataNode {

                BuildCachedData(BuildCachedData next) {
                    this.next = next;
                }

                /**
                 * Final, so a published list never changes shape; new entries are only added in
                 * front of it.
                 */
                @CompilerDirectives.CompilationFinal final BuildCachedData next;
                @CompilerDirectives.CompilationFinal PanamaSignature.CachedSignatureInfo cachedSignatureInfo;
                @CompilerDirectives.CompilationFinal PanamaType cachedRetType;
                @CompilerDirectives.CompilationFinal PanamaSignature.ArgsState cachedState;
            }
        }

        @GeneratedBy(PanamaSignature.PanamaSignatureBuilder.class)
        @DenyReplace
        private static final class Uncached extends NFIBackendSignatureBuilderLibrary {

            protected Uncached() {
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public boolean accepts(Object receiverValue) {
                assert !(receiverValue instanceof PanamaSignature.PanamaSignatureBuilder) || PanamaSignatureBuilderGen.DYNAMIC_DISPATCH_LIBRARY.getUncached().dispatch(receiverValue) == null :
                                "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                return receiverValue instanceof PanamaSignature.PanamaSignatureBuilder;
            }

            @Override
            public boolean isAdoptable() {
                return false;
            }

            @Override
            public NodeCost getCost() {
                return NodeCost.MEGAMORPHIC;
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public void addArgument(Object receiverValue, Object typeValue) {
                assert accepts(receiverValue) : "Invalid library usage. Library does not accept given receiver.";
                PanamaSignature.PanamaSignatureBuilder receiverValue_ = (PanamaSignature.PanamaSignatureBuilder) receiverValue;
                // Same type rule as the cached path: a PanamaType goes to doGeneric, anything else
                // throws.
                if (typeValue instanceof PanamaType) {
                    PanamaType typeValue_ = (PanamaType) typeValue;
                    PanamaSignature.PanamaSignatureBuilder.AddArgument.doGeneric(receiverValue_, typeValue_);
                    return;
                }
                throw newUnsupportedSpecializationException(this, receiverValue_, typeValue);
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public Object build(Object receiverValue) {
                assert accepts(receiverValue) : "Invalid library usage. Library does not accept given receiver.";
                PanamaSignature.PanamaSignatureBuilder receiverValue_ = (PanamaSignature.PanamaSignatureBuilder) receiverValue;
                NFIBackendSignatureBuilderLibrary library = this;
                // Signature info is prepared on every call, because nothing is kept between calls.
                return PanamaSignature.PanamaSignatureBuilder.Build.doGeneric(receiverValue_, library);
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public void setReturnType(Object receiverValue, Object typeValue) {
                assert accepts(receiverValue) : "Invalid library usage. Library does not accept given receiver.";
                PanamaSignature.PanamaSignatureBuilder receiverValue_ = (PanamaSignature.PanamaSignatureBuilder) receiverValue;
                receiverValue_.setReturnType(typeValue);
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public void makeVarargs(Object receiverValue) {
                assert accepts(receiverValue) : "Invalid library usage. Library does not accept given receiver.";
                PanamaSignature.PanamaSignatureBuilder receiverValue_ = (PanamaSignature.PanamaSignatureBuilder) receiverValue;
                receiverValue_.makeVarargs();
            }

            @CompilerDirectives.TruffleBoundary
            private static UnsupportedSpecializationException newUnsupportedSpecializationException(Node node, Object receiverValue, Object typeValue) {
                return new UnsupportedSpecializationException(node, null, receiverValue, typeValue);
            }

        }
    }

}
