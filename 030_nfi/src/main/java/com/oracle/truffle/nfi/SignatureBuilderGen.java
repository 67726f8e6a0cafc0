/*
 * Implements the backend signature-builder library for NFISignature.SignatureBuilder receivers by
 * routing each message to the builder's static specialization methods, passing a library bound to
 * the receiver's backendBuilder. A static initializer registers the export, which creates either a
 * Cached node tied to one receiver's backend builder or an Uncached instance. The Cached node
 * records active specializations in one int bit set and keeps one-entry identity caches for
 * addArgument and build. A fast-path miss drops to the interpreter and specializes, installing a
 * cache entry with compareAndSet or switching for good to the generic method. Uncached always
 * takes the generic paths and looks up the backend library on every call.
 */
package com.oracle.truffle.nfi;

import com.oracle.truffle.api.CompilerDirectives;
import com.oracle.truffle.api.dsl.DSLSupport;
import com.oracle.truffle.api.dsl.GeneratedBy;
import com.oracle.truffle.api.dsl.InlineSupport;
import com.oracle.truffle.api.dsl.UnsupportedSpecializationException;
import com.oracle.truffle.api.library.DynamicDispatchLibrary;
import com.oracle.truffle.api.library.LibraryExport;
import com.oracle.truffle.api.library.LibraryFactory;
import com.oracle.truffle.api.nodes.DenyReplace;
import com.oracle.truffle.api.nodes.Node;
import com.oracle.truffle.api.nodes.NodeCost;
import com.oracle.truffle.nfi.backend.spi.NFIBackendSignatureBuilderLibrary;

import java.lang.invoke.MethodHandles;
import java.util.Objects;

/**
 * Holder for the library constants and the export registration; the private constructor blocks
 * instances.
 */
@GeneratedBy(NFISignature.SignatureBuilder.class)
final class SignatureBuilderGen {

    /**
     * Used only inside assertions, to check that an exported receiver does not also ask for
     * dynamic dispatch.
     */
    private static final LibraryFactory<DynamicDispatchLibrary> DYNAMIC_DISPATCH_LIBRARY = LibraryFactory.resolve(DynamicDispatchLibrary.class);
    /**
     * Supplies the backend library: a cached instance per Cached node, created from the receiver's
     * backendBuilder, or an uncached one looked up on each Uncached call.
     */
    private static final LibraryFactory<NFIBackendSignatureBuilderLibrary> NFI_BACKEND_SIGNATURE_BUILDER_LIBRARY = LibraryFactory.resolve(NFIBackendSignatureBuilderLibrary.class);

    static {
        // Runs once when this class loads, so library lookups for SignatureBuilder receivers
        // resolve to the Cached and Uncached implementations below.
        LibraryExport.register(NFISignature.SignatureBuilder.class, new NFIBackendSignatureBuilderLibraryExports());
    }

    private SignatureBuilderGen() {
        // no instances
    }

    /**
     * Export object that builds the library instances for SignatureBuilder receivers.
     */
    @GeneratedBy(NFISignature.SignatureBuilder.class)
    private static final class NFIBackendSignatureBuilderLibraryExports extends LibraryExport<NFIBackendSignatureBuilderLibrary> {

        private NFIBackendSignatureBuilderLibraryExports() {
            super(NFIBackendSignatureBuilderLibrary.class, NFISignature.SignatureBuilder.class, false, false, 0);
        }

        @Override
        protected NFIBackendSignatureBuilderLibrary createUncached(Object receiver) {
            // Checked only when assertions are on; the Uncached instance never looks at the
            // receiver it was created for.
            assert receiver instanceof NFISignature.SignatureBuilder;
            return new Uncached();
        }

        @Override
        protected NFIBackendSignatureBuilderLibrary createCached(Object receiver) {
            assert receiver instanceof NFISignature.SignatureBuilder;
            // The receiver is needed only so the constructor can bind the backend library to its
            // backendBuilder.
            return new Cached(receiver);
        }

        /**
         * Node form of the library; each message checks state bits and cached identities first,
         * and specializes on a miss.
         */
        @GeneratedBy(NFISignature.SignatureBuilder.class)
        private static final class Cached extends NFIBackendSignatureBuilderLibrary {

            /**
             * Created for the backendBuilder of the receiver this node was made for; accepts()
             * rejects receivers whose backendBuilder this child does not accept, so every call
             * through the node can reuse it.
             */
            @Node.Child
            private NFIBackendSignatureBuilderLibrary backendBuilderLibrary;

            /**
             * Bit set of active specializations: 0b1 addArgument doCached, 0b10 addArgument
             * doGeneric, 0b100 setReturnType doSet, 0b1000 build doCached, 0b10000 build
             * doGeneric.
             */
            @CompilerDirectives.CompilationFinal private int state;
            /**
             * One-entry caches: read plainly on the fast path, but read volatile and written with
             * compareAndSet through the updaters while specializing.
             */
            @CompilerDirectives.CompilationFinal @InlineSupport.UnsafeAccessedField private AddArgumentCachedData addArgument_cached_cache;
            @CompilerDirectives.CompilationFinal @InlineSupport.UnsafeAccessedField private BuildCachedData build_cached_cache;

            /**
             * Field handles that let specialization read the cache fields volatile and swap them
             * atomically.
             */
            static final InlineSupport.ReferenceField<AddArgumentCachedData> ADD_ARGUMENT_CACHED_CACHE_UPDATER = InlineSupport.ReferenceField.create(MethodHandles.lookup(),
                            "addArgument_cached_cache", AddArgumentCachedData.class);

            static final InlineSupport.ReferenceField<BuildCachedData> BUILD_CACHED_CACHE_UPDATER = InlineSupport.ReferenceField.create(MethodHandles.lookup(),
                            "build_cached_cache", BuildCachedData.class);

            protected Cached(Object receiver) {
                NFISignature.SignatureBuilder castReceiver = (NFISignature.SignatureBuilder) receiver;
                // The backendBuilder is read once here; later receivers must pass the accepts()
                // check against this child.
                this.backendBuilderLibrary = NFI_BACKEND_SIGNATURE_BUILDER_LIBRARY.create(castReceiver.backendBuilder);
            }

            @Override
            public boolean accepts(Object receiver) {
                // Assertion only: a SignatureBuilder receiver must not resolve to a dynamic
                // dispatch target.
                assert !(receiver instanceof NFISignature.SignatureBuilder) ||
                                ((DynamicDispatchLibrary) DYNAMIC_DISPATCH_LIBRARY.getUncached()).dispatch(receiver) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                if (!(receiver instanceof NFISignature.SignatureBuilder)) {
                    return false;
                }
                // A receiver with a backend builder the child library cannot handle needs a
                // different Cached node, so it is refused here.
                if (!backendBuilderLibrary.accepts(((NFISignature.SignatureBuilder) receiver).backendBuilder)) {
                    return false;
                }
                return true;
            }

            @Override
            public void addArgument(Object receiver, Object arg1) {
                assert receiver instanceof NFISignature.SignatureBuilder : "Invalid library usage. Library does not accept given receiver.";
                assert NFIBackendSignatureBuilderLibraryExports.assertAdopted(this);
                NFISignature.SignatureBuilder builder = (NFISignature.SignatureBuilder) receiver;
                // State is read once into a local so every check in this call sees the same bits.
                int state = this.state;
                // Fast path is used only if an addArgument specialization is already active and
                // the argument is an NFIType.
                if ((state & 0b11) != 0 /* is-active doCached(...) || doGeneric(...) */) {
                    if (arg1 instanceof NFIType) {
                        NFIType type = (NFIType) arg1;
                        if ((state & 0b1) != 0 /* is-active doCached(SignatureBuilder, NFIType, ArgsCachedState, TypeCachedState, ArgsCachedState, NFIBackendSignatureBuilderLibrary) */) {
                            AddArgumentCachedData s1_ = addArgument_cached_cache;
                            // Hit only when both states are the very same objects that were
                            // cached; for builder state A and type state T, the stored A.addArg(T)
                            // result is reused instead of being computed again.
                            if (s1_ != null && builder.argsState == s1_.prevArgsState && type.cachedState == s1_.argState) {
                                NFIBackendSignatureBuilderLibrary backendLibrary__ = this.backendBuilderLibrary;
                                NFISignature.SignatureBuilder.AddArgument.doCached(builder, type, s1_.prevArgsState, s1_.argState, s1_.newArgsState, backendLibrary__);
                                return;
                            }
                        }
                        if ((state & 0b10) != 0 /* is-active doGeneric(SignatureBuilder, NFIType, NFIBackendSignatureBuilderLibrary) */) {
                            NFIBackendSignatureBuilderLibrary backendLibrary__ = this.backendBuilderLibrary;
                            NFISignature.SignatureBuilder.AddArgument.doGeneric(builder, type, backendLibrary__);
                            return;
                        }
                    }
                }
                // Any miss invalidates compiled code for this node, because specializing below may
                // change the state bits.
                CompilerDirectives.transferToInterpreterAndInvalidate();
                addArgumentAndSpecialize(builder, arg1);
            }

            /**
             * Chooses and records a specialization for addArgument, then runs it; only NFIType
             * arguments are supported.
             */
            private void addArgumentAndSpecialize(NFISignature.SignatureBuilder builder, Object arg1) {
                int state = this.state;
                if (arg1 instanceof NFIType) {
                    NFIType type = (NFIType) arg1;
                    NFIBackendSignatureBuilderLibrary backendLibrary__ = null;
                    // Once doGeneric is active no new cache entry is tried, so the node never
                    // returns to doCached.
                    if ((state & 0b10) == 0 /* is-not doGeneric(SignatureBuilder, NFIType, NFIBackendSignatureBuilderLibrary) */) {
                        while (true) {
                            int count1_ = 0;
                            // count1_ counts existing entries; the limit is one, so a mismatching
                            // entry blocks a new one and leads to doGeneric.
                            AddArgumentCachedData s1_ = ADD_ARGUMENT_CACHED_CACHE_UPDATER.getVolatile(this);
                            AddArgumentCachedData s1_original = s1_;
                            if (s1_ != null) {
                                if (builder.argsState == s1_.prevArgsState && type.cachedState == s1_.argState) {
                                    backendLibrary__ = this.backendBuilderLibrary;
                                } else {
                                    // Mismatch: the entry stays counted, so the block below is
                                    // skipped and control falls through to the generic path.
                                    s1_ = null;
                                }
                                count1_ = 1;
                            }
                            // A new entry is built only when the cache holds none at all.
                            if (s1_ == null && count1_ < 1) {
                                s1_ = new AddArgumentCachedData();
                                NFISignature.ArgsCachedState prevArgsState = builder.argsState;
                                Objects.requireNonNull(prevArgsState, "Specialization 'doCached(SignatureBuilder, NFIType, ArgsCachedState, TypeCachedState, ArgsCachedState, NFIBackendSignatureBuilderLibrary)' cache 'prevArgsState' returned a 'null' default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
                                s1_.prevArgsState = prevArgsState;
                                NFIType.TypeCachedState argState = type.cachedState;
                                Objects.requireNonNull(argState, "Specialization 'doCached(SignatureBuilder, NFIType, ArgsCachedState, TypeCachedState, ArgsCachedState, NFIBackendSignatureBuilderLibrary)' cache 'argState' returned a 'null' default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
                                s1_.argState = argState;
                                // The successor args state is computed once here and stored, so
                                // cached calls get it without calling addArg again.
                                NFISignature.ArgsCachedState newArgsState = prevArgsState.addArg(argState);
                                Objects.requireNonNull(newArgsState, "Specialization 'doCached(SignatureBuilder, NFIType, ArgsCachedState, TypeCachedState, ArgsCachedState, NFIBackendSignatureBuilderLibrary)' cache 'newArgsState' returned a 'null' default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
                                s1_.newArgsState = newArgsState;
                                backendLibrary__ = this.backendBuilderLibrary;
                                // Publishes the entry only if the field still holds the value read
                                // above; on failure the loop rereads and then either hits the
                                // other thread's entry or falls to doGeneric.
                                if (!ADD_ARGUMENT_CACHED_CACHE_UPDATER.compareAndSet(this, s1_original, s1_)) {
                                    // another thread changed the cache; retry
                                    continue;
                                }
                                this.state = state = state | 0b1 /* add-active doCached(SignatureBuilder, NFIType, ArgsCachedState, TypeCachedState, ArgsCachedState, NFIBackendSignatureBuilderLibrary) */;
                            }
                            if (s1_ != null) {
                                NFISignature.SignatureBuilder.AddArgument.doCached(builder, type, s1_.prevArgsState, s1_.argState, s1_.newArgsState, backendLibrary__);
                                return;
                            }
                            break;
                        }
                    }
                    // Generic path: the cache is dropped and bit 0b1 cleared as 0b10 is set, so a
                    // state of 0b1 becomes 0b10 and later calls skip the identity check.
                    NFIBackendSignatureBuilderLibrary backendLibrary__1 = null;
                    backendLibrary__1 = this.backendBuilderLibrary;
                    this.addArgument_cached_cache = null;
                    state = state & 0xfffffffe /* remove-active doCached(SignatureBuilder, NFIType, ArgsCachedState, TypeCachedState, ArgsCachedState, NFIBackendSignatureBuilderLibrary) */;
                    state = state | 0b10 /* add-active doGeneric(SignatureBuilder, NFIType, NFIBackendSignatureBuilderLibrary) */;
                    this.state = state;
                    NFISignature.SignatureBuilder.AddArgument.doGeneric(builder, type, backendLibrary__1);
                    return;
                }
                // Any argument that is not an NFIType has no specialization and is rejected.
                throw new UnsupportedSpecializationException(this, null, builder, arg1);
            }

            /**
             * Reports cost from the addArgument bits alone; the setReturnType and build bits do
             * not affect the result.
             */
            @SuppressWarnings("static-method")
            public NodeCost getCost() {
                int state = this.state;
                // With no addArgument bit set, for example state 0b100 after only setReturnType,
                // the node counts as uninitialized; a single bit such as 0b10 gives 0b10 & 0b01 ==
                // 0, so it is monomorphic.
                if ((state & 0b11) == 0) {
                    /*
                     * When no specialization is activated we are uninitialized.
                     */
                    return NodeCost.UNINITIALIZED;
                } else if (((state & 0b11) & ((state & 0b11) - 1)) == 0) {
                    /*
                     * Only a single bit in the state is set we are monomorphic.
                     */
                    return NodeCost.MONOMORPHIC;
                }
                return NodeCost.POLYMORPHIC;
            }

            @Override
            public void setReturnType(Object receiver, Object arg1) {
                assert receiver instanceof NFISignature.SignatureBuilder : "Invalid library usage. Library does not accept given receiver.";
                assert NFIBackendSignatureBuilderLibraryExports.assertAdopted(this);
                NFISignature.SignatureBuilder builder = (NFISignature.SignatureBuilder) receiver;
                int state = this.state;
                // setReturnType has one specialization, so the fast path needs only bit 0b100 and
                // an NFIType argument.
                if ((state & 0b100) != 0 /* is-active doSet(SignatureBuilder, NFIType, NFIBackendSignatureBuilderLibrary) */) {
                    if (arg1 instanceof NFIType) {
                        NFIType type = (NFIType) arg1;
                        NFIBackendSignatureBuilderLibrary backendLibrary__ = this.backendBuilderLibrary;
                        NFISignature.SignatureBuilder.SetReturnType.doSet(builder, type, backendLibrary__);
                        return;
                    }
                }
                CompilerDirectives.transferToInterpreterAndInvalidate();
                setReturnTypeAndSpecialize(builder, arg1);
            }

            private void setReturnTypeAndSpecialize(NFISignature.SignatureBuilder builder, Object arg1) {
                int state = this.state;
                NFIBackendSignatureBuilderLibrary backendLibrary__ = null;
                if (arg1 instanceof NFIType) {
                    NFIType type = (NFIType) arg1;
                    backendLibrary__ = this.backendBuilderLibrary;
                    // Sets the bit before the call, and nothing ever clears it.
                    this.state = state = state | 0b100 /* add-active doSet(SignatureBuilder, NFIType, NFIBackendSignatureBuilderLibrary) */;
                    NFISignature.SignatureBuilder.SetReturnType.doSet(builder, type, backendLibrary__);
                    return;
                }
                // Non-NFIType return types are rejected.
                throw new UnsupportedSpecializationException(this, null, builder, arg1);
            }

            @Override
            public Object build(Object receiver) {
                assert receiver instanceof NFISignature.SignatureBuilder : "Invalid library usage. Library does not accept given receiver.";
                assert NFIBackendSignatureBuilderLibraryExports.assertAdopted(this);
                NFISignature.SignatureBuilder builder = (NFISignature.SignatureBuilder) receiver;
                int state = this.state;
                // Fast path for build when its cached or generic specialization is already active.
                if ((state & 0b11000) != 0 /* is-active doCached(...) || doGeneric(...) */) {
                    if ((state & 0b1000) != 0 /* is-active doCached(SignatureBuilder, SignatureCachedState, NFIBackendSignatureBuilderLibrary) */) {
                        BuildCachedData s0_ = build_cached_cache;
                        // Reused only when the builder's current args and return-type states are
                        // identical to those stored in the cached signature state.
                        if (s0_ != null && builder.argsState == s0_.cachedState.args && builder.retTypeState == s0_.cachedState.retType) {
                            NFIBackendSignatureBuilderLibrary backendLibrary__ = this.backendBuilderLibrary;
                            return NFISignature.SignatureBuilder.Build.doCached(builder, s0_.cachedState, backendLibrary__);
                        }
                    }
                    if ((state & 0b10000) != 0 /* is-active doGeneric(SignatureBuilder, NFIBackendSignatureBuilderLibrary) */) {
                        NFIBackendSignatureBuilderLibrary backendLibrary__ = this.backendBuilderLibrary;
                        return NFISignature.SignatureBuilder.Build.doGeneric(builder, backendLibrary__);
                    }
                }
                // On a miss, compiled code is invalidated before the state changes.
                CompilerDirectives.transferToInterpreterAndInvalidate();
                return buildAndSpecialize(builder);
            }

            /**
             * Same one-entry caching pattern as addArgumentAndSpecialize, keyed on the builder's
             * args and return-type states.
             */
            private NFISignature buildAndSpecialize(NFISignature.SignatureBuilder builder) {
                int state = this.state;
                NFIBackendSignatureBuilderLibrary backendLibrary__ = null;
                if ((state & 0b10000) == 0 /* is-not doGeneric(SignatureBuilder, NFIBackendSignatureBuilderLibrary) */) {
                    while (true) {
                        int count0_ = 0;
                        BuildCachedData s0_ = BUILD_CACHED_CACHE_UPDATER.getVolatile(this);
                        BuildCachedData s0_original = s0_;
                        if (s0_ != null) {
                            // A mismatching entry sets s0_ to null but keeps count0_ at 1, which
                            // forces the generic path.
                            if (builder.argsState == s0_.cachedState.args && builder.retTypeState == s0_.cachedState.retType) {
                                backendLibrary__ = this.backendBuilderLibrary;
                            } else {
                                s0_ = null;
                            }
                            count0_ = 1;
                        }
                        if (s0_ == null && count0_ < 1) {
                            // Builds a signature state from the builder, then checks that it
                            // matches the builder's current states before caching it; if not, s0_
                            // stays null and the generic path is taken.
                            NFISignature.SignatureCachedState cachedState = NFISignature.SignatureCachedState.create(builder);
                            if (builder.argsState == cachedState.args && builder.retTypeState == cachedState.retType) {
                                s0_ = new BuildCachedData();
                                Objects.requireNonNull(cachedState, "Specialization 'doCached(SignatureBuilder, SignatureCachedState, NFIBackendSignatureBuilderLibrary)' cache 'cachedState' returned a 'null' default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
                                s0_.cachedState = cachedState;
                                backendLibrary__ = this.backendBuilderLibrary;
                                // Installs the entry only if the field still holds what was read;
                                // if another thread got there first, the loop retries against its
                                // entry.
                                if (!BUILD_CACHED_CACHE_UPDATER.compareAndSet(this, s0_original, s0_)) {
                                    // another thread changed the cache; retry
                                    continue;
                                }
                                this.state = state = state | 0b1000 /* add-active doCached(SignatureBuilder, SignatureCachedState, NFIBackendSignatureBuilderLibrary) */;
                            }
                        }
                        if (s0_ != null) {
                            // Both a fresh entry and a hit on an existing one end here with
                            // doCached.
                            return NFISignature.SignatureBuilder.Build.doCached(builder, s0_.cachedState, backendLibrary__);
                        }
                        break;
                    }
                }
                // Generic path: the mask 0xfffffff7 clears bit 0b1000 and bit 0b10000 is set, so
                // build never caches again on this node.
                NFIBackendSignatureBuilderLibrary backendLibrary__1 = null;
                backendLibrary__1 = this.backendBuilderLibrary;
                this.build_cached_cache = null;
                state = state & 0xfffffff7 /* remove-active doCached(SignatureBuilder, SignatureCachedState, NFIBackendSignatureBuilderLibrary) */;
                state = state | 0b10000 /* add-active doGeneric(SignatureBuilder, NFIBackendSignatureBuilderLibrary) */;
                this.state = state;
                return NFISignature.SignatureBuilder.Build.doGeneric(builder, backendLibrary__1);
            }

            /**
             * makeVarargs has no specializations and always forwards to the builder with the
             * cached backend library.
             */
            @Override
            public void makeVarargs(Object receiver) {
                assert receiver instanceof NFISignature.SignatureBuilder : "Invalid library usage. Library does not accept given receiver.";
                assert NFIBackendSignatureBuilderLibraryExports.assertAdopted(this);
                NFISignature.SignatureBuilder builder = (NFISignature.SignatureBuilder) receiver;
                NFIBackendSignatureBuilderLibrary backendLibrary__ = this.backendBuilderLibrary;
                (builder).makeVarargs(backendLibrary__);
            }

            /**
             * Cache entry for addArgument: the builder's previous args state, the argument type's
             * state, and the args state that results from adding it.
             */
            @GeneratedBy(NFISignature.SignatureBuilder.class)
            @DenyReplace
            private static final class AddArgumentCachedData implements DSLSupport.SpecializationDataNode {

                @CompilerDirectives.CompilationFinal NFISignature.ArgsCachedState prevArgsState;
                @CompilerDirectives.CompilationFinal NFIType.TypeCachedState argState;
                @CompilerDirectives.CompilationFinal NFISignature.ArgsCachedState newArgsState;

                AddArgumentCachedData() {
                }
            }

            /**
             * Cache entry for build: the signature state whose args and retType are compared by
             * identity against the builder.
             */
            @GeneratedBy(NFISignature.SignatureBuilder.class)
            @DenyReplace
            private static final class BuildCachedData implements DSLSupport.SpecializationDataNode {

                @CompilerDirectives.CompilationFinal NFISignature.SignatureCachedState cachedState;

                BuildCachedData() {
                }
            }

        }
        /**
         * Library form for uncached use; each method goes straight to the generic specialization.
         */
        @GeneratedBy(NFISignature.SignatureBuilder.class)
        @DenyReplace
        private static final class Uncached extends NFIBackendSignatureBuilderLibrary {

            protected Uncached() {
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public boolean accepts(Object receiver) {
                assert !(receiver instanceof NFISignature.SignatureBuilder) ||
                                ((DynamicDispatchLibrary) DYNAMIC_DISPATCH_LIBRARY.getUncached()).dispatch(receiver) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                // Only the receiver class is checked; no backend check is needed because each call
                // looks up an uncached library for the receiver's own backendBuilder.
                return receiver instanceof NFISignature.SignatureBuilder;
            }

            @Override
            public boolean isAdoptable() {
                // Cannot be adopted into a node tree, so nothing here uses the node state.
                return false;
            }

            /**
             * Always reported as megamorphic, since no specialization is ever narrowed.
             */
            public NodeCost getCost() {
                return NodeCost.MEGAMORPHIC;
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public void addArgument(Object receiver, Object arg1) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                NFISignature.SignatureBuilder builder = (NFISignature.SignatureBuilder) receiver;
                if (arg1 instanceof NFIType) {
                    NFIType type = (NFIType) arg1;
                    // Always doGeneric, with the uncached backend library for this receiver's
                    // backendBuilder.
                    NFISignature.SignatureBuilder.AddArgument.doGeneric(builder, type, NFI_BACKEND_SIGNATURE_BUILDER_LIBRARY.getUncached(builder.backendBuilder));
                    return;
                }
                throw newUnsupportedSpecializationException(this, builder, arg1);
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public void setReturnType(Object receiver, Object arg1) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                NFISignature.SignatureBuilder builder = (NFISignature.SignatureBuilder) receiver;
                if (arg1 instanceof NFIType) {
                    NFIType type = (NFIType) arg1;
                    // As in the Cached form, any NFIType goes to doSet; other values are rejected.
                    NFISignature.SignatureBuilder.SetReturnType.doSet(builder, type, NFI_BACKEND_SIGNATURE_BUILDER_LIBRARY.getUncached(builder.backendBuilder));
                    return;
                }
                throw newUnsupportedSpecializationException(this, builder, arg1);
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public Object build(Object receiver) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                NFISignature.SignatureBuilder builder = (NFISignature.SignatureBuilder) receiver;
                // Build never caches here, so every call rebuilds through doGeneric.
                return NFISignature.SignatureBuilder.Build.doGeneric(builder, NFI_BACKEND_SIGNATURE_BUILDER_LIBRARY.getUncached(builder.backendBuilder));
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public void makeVarargs(Object receiver) {
                // Like the Cached form, makeVarargs forwards directly, here with an uncached
                // backend library.
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                NFISignature.SignatureBuilder builder = (NFISignature.SignatureBuilder) receiver;
                (builder).makeVarargs(NFI_BACKEND_SIGNATURE_BUILDER_LIBRARY.getUncached(builder.backendBuilder));
            }

            /**
             * Builds the rejection exception for non-NFIType arguments.
             */
            @CompilerDirectives.TruffleBoundary
            private static UnsupportedSpecializationException newUnsupportedSpecializationException(Node thisNode, Object builder, Object arg1) {
                return new UnsupportedSpecializationException(thisNode, null, builder, arg1);
            }

        }
    }
}
