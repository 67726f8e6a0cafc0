/*
 * Creates the NodeFactory singletons and node implementations for eighteen value-conversion node
 * types. Each node's execute takes an NFIType and a value and sends the value to one of the
 * conversion routines that its base class defines. Most cached nodes keep an int of bits recording
 * which routines have been reached, plus short newest-first lists of library children, each bound
 * to one receiver. The fast path tests those bits and guards, and any miss falls to
 * executeAndSpecialize, which records a bit and may grow, replace or drop a list. prepareForAOT
 * pre-sets bits under bit 0, and the first interpreter call clears them again.
 */
package com.oracle.truffle.nfi;

import com.oracle.truffle.api.CompilerDirectives;
import com.oracle.truffle.api.TruffleLanguage;
import com.oracle.truffle.api.dsl.DSLSupport;
import com.oracle.truffle.api.dsl.GenerateAOT;
import com.oracle.truffle.api.dsl.GenerateAOT.Provider;
import com.oracle.truffle.api.dsl.GeneratedBy;
import com.oracle.truffle.api.dsl.InlineSupport;
import com.oracle.truffle.api.dsl.NeverDefault;
import com.oracle.truffle.api.dsl.NodeFactory;
import com.oracle.truffle.api.dsl.UnsupportedSpecializationException;
import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.interop.UnsupportedMessageException;
import com.oracle.truffle.api.interop.UnsupportedTypeException;
import com.oracle.truffle.api.library.LibraryFactory;
import com.oracle.truffle.api.nodes.DenyReplace;
import com.oracle.truffle.api.nodes.EncapsulatingNodeReference;
import com.oracle.truffle.api.nodes.ExplodeLoop;
import com.oracle.truffle.api.nodes.Node;
import com.oracle.truffle.api.nodes.NodeCost;
import com.oracle.truffle.api.nodes.NodeUtil;
import com.oracle.truffle.api.nodes.RootNode;
import com.oracle.truffle.api.profiles.InlinedBranchProfile;
import com.oracle.truffle.api.profiles.InlinedConditionProfile;
import com.oracle.truffle.nfi.SimpleTypeCachedState.FromFP128;
import com.oracle.truffle.nfi.api.SerializableLibrary;
import com.oracle.truffle.nfi.backend.spi.BackendNativePointerLibrary;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Holds every factory in this class. Its three static LibraryFactory fields are shared by all
 * nodes, so each node reaches interop, native-pointer and serialization messages through the same
 * resolved factories instead of resolving its own.
 */
@GeneratedBy(SimpleTypeCachedState.class)
final class SimpleTypeCachedStateFactory {

    /**
     * Resolved once during class initialization and used in three forms below. create(value) gives
     * a cached library bound to one kind of receiver, which must later be checked with accepts.
     * getUncached() gives a generic library for any receiver. getUncached(value) gives an uncached
     * library chosen for that value.
     */
    private static final LibraryFactory<InteropLibrary> INTEROP_LIBRARY_ = LibraryFactory.resolve(InteropLibrary.class);

    /**
     * Used only by the pointer node. Both specialization and AOT preparation ask it for a
     * dispatched instance with limit 1, and the uncached pointer variant asks for its uncached
     * form.
     */
    private static final LibraryFactory<BackendNativePointerLibrary> BACKEND_NATIVE_POINTER_LIBRARY_ = LibraryFactory.resolve(BackendNativePointerLibrary.class);

    /**
     * Used by the two serializable-capable nodes. create(value) fills their per-receiver cache
     * entries, createDispatched(2) fills the entry added during AOT preparation, and getUncached()
     * serves the path that takes over once a cache is abandoned.
     */
    private static final LibraryFactory<SerializableLibrary> SERIALIZABLE_LIBRARY_ = LibraryFactory.resolve(SerializableLibrary.class);

    /**
     * Returns an immutable List.of with one factory per node type, eighteen in all. Every entry
     * comes from a getInstance method that returns a static singleton, so repeated calls yield the
     * same factory objects and only the list itself is new.
     */
    public static List<NodeFactory<? extends ConvertTypeNode>> getFactories() {
        return List.of(NopConvertFactory.getInstance(), NothingFactory.getInstance(), InjectedFactory.getInstance(), NullableToNativeFactory.getInstance(), PointerFromNativeFactory.getInstance(), ToInt8Factory.getInstance(), FromUInt8Factory.getInstance(), ToInt16Factory.getInstance(), FromUInt16Factory.getInstance(), ToInt32Factory.getInstance(), FromUInt32Factory.getInstance(), ToInt64Factory.getInstance(),
                        ToFloatFactory.getInstance(), ToDoubleFactory.getInstance(), ToFP80Factory.getInstance(), FromFP80Factory.getInstance(), ToFP128Factory.getInstance(), FromFP128Factory.getInstance());
    }

    /**
     * Factory for a node with a single unconditional path: there are no state bits and no caches,
     * and execute always delegates to doConvert with both arguments unchanged.
     */
    @GeneratedBy(SimpleTypeCachedState.NopConvert.class)
    static final class NopConvertFactory implements NodeFactory<SimpleTypeCachedState.NopConvert> {

        /**
         * Eager singleton. The private constructor below leaves getInstance as the only way for
         * other code to obtain the factory.
         */
        private static final NopConvertFactory NOP_CONVERT_FACTORY_INSTANCE = new NopConvertFactory();

        private NopConvertFactory() {
        }

        @Override
        public Class<SimpleTypeCachedState.NopConvert> getNodeClass() {
            return SimpleTypeCachedState.NopConvert.class;
        }

        @Override
        public List<Class<? extends Node>> getExecutionSignature() {
            return List.of(Node.class,
                            Node.class);
        }

        /**
         * One signature with no parameters: the only way to build this node is the no-argument
         * create, and createNode enforces that by rejecting any argument.
         */
        @Override
        public List<List<Class<?>>> getNodeSignatures() {
            return List.of(List.of());
        }

        /**
         * Accepts only an empty argument array. For example createNode() returns a fresh node,
         * while createNode(type) throws IllegalArgumentException, since no constructor takes
         * arguments.
         */
        @Override
        public SimpleTypeCachedState.NopConvert createNode(Object... arguments) {
            if (arguments.length == 0) {
                return create();
            } else {
                throw new IllegalArgumentException("Invalid create signature.");
            }
        }

        /**
         * Hands out the one shared uncached node, not a new one. Callers must not insert it into a
         * tree, and its isAdoptable returns false to enforce that.
         */
        @Override
        public SimpleTypeCachedState.NopConvert getUncachedInstance() {
            return NopConvertNodeGen.UNCACHED;
        }

        static NodeFactory<SimpleTypeCachedState.NopConvert> getInstance() {
            return NOP_CONVERT_FACTORY_INSTANCE;
        }

        /**
         * Cached form of the single-path node. It declares no fields at all, so there is nothing
         * to specialize, nothing to share between threads and nothing to reset.
         */
        @GeneratedBy(SimpleTypeCachedState.NopConvert.class)
        static final class NopConvertNodeGen extends SimpleTypeCachedState.NopConvert implements GenerateAOT.Provider {

            private static final Uncached UNCACHED = new Uncached();

            private NopConvertNodeGen() {
            }

            /**
             * Direct delegation: with one unconditional routine there is no guard to test and no
             * slow path to fall back to.
             */
            @Override
            Object execute(NFIType typeArg, Object valueArg) throws UnsupportedTypeException {
                return doConvert(typeArg, valueArg);
            }

            /**
             * Reports MONOMORPHIC from construction on, because the only path is always the one
             * taken.
             */
            @Override
            public NodeCost getCost() {
                return NodeCost.MONOMORPHIC;
            }

            /**
             * Only checks that the AST lock is held when the node can be adopted. There are no
             * bits or caches to pre-fill, so the node is already in its final form for AOT
             * compilation.
             */
            @Override
            public void prepareForAOT(TruffleLanguage<?> language, RootNode root) {
                assert !this.isAdoptable() || ((ReentrantLock) this.getLock()).isHeldByCurrentThread() : "During prepare AST lock must be held.";
            }

            @GeneratedBy(SimpleTypeCachedState.NopConvert.class)
            @DenyReplace
            private static final class Uncached extends SimpleTypeCachedState.NopConvert {

                @Override
                @CompilerDirectives.TruffleBoundary
                Object execute(NFIType typeArg, Object valueArg) throws UnsupportedTypeException {
                    return doConvert(typeArg, valueArg);
                }

                /**
                 * Every uncached form in this class reports MEGAMORPHIC, meaning it neither
                 * profiles nor caches anything.
                 */
                @Override
                public NodeCost getCost() {
                    return NodeCost.MEGAMORPHIC;
                }

                /**
                 * Returning false stops the instance from being adopted as a child, which is what
                 * allows one static instance to be shared by all callers at once.
                 */
                @Override
                public boolean isAdoptable() {
                    return false;
                }

            }

        }
        @NeverDefault
        public static SimpleTypeCachedState.NopConvert create() {
            return new NopConvertNodeGen();
        }

        /**
         * Same shared instance as getUncachedInstance, offered statically for callers that do not
         * hold the factory.
         */
        @NeverDefault
        public static SimpleTypeCachedState.NopConvert getUncached() {
            return NopConvertNodeGen.UNCACHED;
        }
    }

    /**
     * Second single-path factory: execute sends every value to doConvert, with no state, caches or
     * AOT work.
     */
    @GeneratedBy(SimpleTypeCachedState.Nothing.class)
    static final class NothingFactory implements NodeFactory<SimpleTypeCachedState.Nothing> {

        private static final NothingFactory NOTHING_FACTORY_INSTANCE = new NothingFactory();

        private NothingFactory() {
        }

        @Override
        public Class<SimpleTypeCachedState.Nothing> getNodeClass() {
            return SimpleTypeCachedState.Nothing.class;
        }

        @Override
        public List<Class<? extends Node>> getExecutionSignature() {
            return List.of(Node.class,
                            Node.class);
        }

        @Override
        public List<List<Class<?>>> getNodeSignatures() {
            return List.of(List.of());
        }

        /**
         * Only the empty argument array is valid, matching the no-argument create method.
         */
        @Override
        public SimpleTypeCachedState.Nothing createNode(Object... arguments) {
            if (arguments.length == 0) {
                return create();
            } else {
                throw new IllegalArgumentException("Invalid create signature.");
            }
        }

        @Override
        public SimpleTypeCachedState.Nothing getUncachedInstance() {
            return NothingNodeGen.UNCACHED;
        }

        static NodeFactory<SimpleTypeCachedState.Nothing> getInstance() {
            return NOTHING_FACTORY_INSTANCE;
        }

        /**
         * Stateless cached node; execute forwards both arguments unchanged, so concurrent use
         * needs no coordination.
         */
        @GeneratedBy(SimpleTypeCachedState.Nothing.class)
        static final class NothingNodeGen extends SimpleTypeCachedState.Nothing implements GenerateAOT.Provider {

            private static final Uncached UNCACHED = new Uncached();

            private NothingNodeGen() {
            }

            @Override
            Object execute(NFIType typeArg, Object valueArg) throws UnsupportedTypeException {
                return doConvert(typeArg, valueArg);
            }

            @Override
            public NodeCost getCost() {
                return NodeCost.MONOMORPHIC;
            }

            /**
             * Asserts lock ownership only; nothing has to be activated ahead of time because there
             * is only one path.
             */
            @Override
            public void prepareForAOT(TruffleLanguage<?> language, RootNode root) {
                assert !this.isAdoptable() || ((ReentrantLock) this.getLock()).isHeldByCurrentThread() : "During prepare AST lock must be held.";
            }

            /**
             * Non-adoptable shared instance for callers that have no AST position. It runs the
             * same routine as the cached node, only behind a boundary.
             */
            @GeneratedBy(SimpleTypeCachedState.Nothing.class)
            @DenyReplace
            private static final class Uncached extends SimpleTypeCachedState.Nothing {

                @Override
                @CompilerDirectives.TruffleBoundary
                Object execute(NFIType typeArg, Object valueArg) throws UnsupportedTypeException {
                    return doConvert(typeArg, valueArg);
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
        @NeverDefault
        public static SimpleTypeCachedState.Nothing create() {
            return new NothingNodeGen();
        }

        @NeverDefault
        public static SimpleTypeCachedState.Nothing getUncached() {
            return NothingNodeGen.UNCACHED;
        }
    }

    /**
     * Third single-path factory. create, getUncached and getUncachedInstance behave exactly as in
     * the two factories before it.
     */
    @GeneratedBy(SimpleTypeCachedState.Injected.class)
    static final class InjectedFactory implements NodeFactory<SimpleTypeCachedState.Injected> {

        private static final InjectedFactory INJECTED_FACTORY_INSTANCE = new InjectedFactory();

        private InjectedFactory() {
        }

        @Override
        public Class<SimpleTypeCachedState.Injected> getNodeClass() {
            return SimpleTypeCachedState.Injected.class;
        }

        @Override
        public List<Class<? extends Node>> getExecutionSignature() {
            return List.of(Node.class,
                            Node.class);
        }

        @Override
        public List<List<Class<?>>> getNodeSignatures() {
            return List.of(List.of());
        }

        @Override
        public SimpleTypeCachedState.Injected createNode(Object... arguments) {
            if (arguments.length == 0) {
                return create();
            } else {
                throw new IllegalArgumentException("Invalid create signature.");
            }
        }

        @Override
        public SimpleTypeCachedState.Injected getUncachedInstance() {
            return InjectedNodeGen.UNCACHED;
        }

        static NodeFactory<SimpleTypeCachedState.Injected> getInstance() {
            return INJECTED_FACTORY_INSTANCE;
        }

        /**
         * Holds no fields; execute only calls doConvert, so every node built by create behaves
         * identically regardless of what it has seen.
         */
        @GeneratedBy(SimpleTypeCachedState.Injected.class)
        static final class InjectedNodeGen extends SimpleTypeCachedState.Injected implements GenerateAOT.Provider {

            private static final Uncached UNCACHED = new Uncached();

            private InjectedNodeGen() {
            }

            @Override
            Object execute(NFIType typeArg, Object valueArg) throws UnsupportedTypeException {
                return doConvert(typeArg, valueArg);
            }

            /**
             * The cost never changes because there is no state that could change it.
             */
            @Override
            public NodeCost getCost() {
                return NodeCost.MONOMORPHIC;
            }

            @Override
            public void prepareForAOT(TruffleLanguage<?> language, RootNode root) {
                assert !this.isAdoptable() || ((ReentrantLock) this.getLock()).isHeldByCurrentThread() : "During prepare AST lock must be held.";
            }

            @GeneratedBy(SimpleTypeCachedState.Injected.class)
            @DenyReplace
            private static final class Uncached extends SimpleTypeCachedState.Injected {

                /**
                 * Boundary method, so compiled code calls it instead of inlining the uncached
                 * body.
                 */
                @Override
                @CompilerDirectives.TruffleBoundary
                Object execute(NFIType typeArg, Object valueArg) throws UnsupportedTypeException {
                    return doConvert(typeArg, valueArg);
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
        @NeverDefault
        public static SimpleTypeCachedState.Injected create() {
            return new InjectedNodeGen();
        }

        @NeverDefault
        public static SimpleTypeCachedState.Injected getUncached() {
            return InjectedNodeGen.UNCACHED;
        }
    }

    /**
     * Factory for a node that sends values the interop library reports as null to doNull and all
     * other values to doObject, caching up to three interop libraries for each of the two
     * branches.
     */
    @GeneratedBy(SimpleTypeCachedState.NullableToNative.class)
    static final class NullableToNativeFactory implements NodeFactory<SimpleTypeCachedState.NullableToNative> {

        private static final NullableToNativeFactory NULLABLE_TO_NATIVE_FACTORY_INSTANCE = new NullableToNativeFactory();

        private NullableToNativeFactory() {
        }

        @Override
        public Class<SimpleTypeCachedState.NullableToNative> getNodeClass() {
            return SimpleTypeCachedState.NullableToNative.class;
        }

        @Override
        public List<Class<? extends Node>> getExecutionSignature() {
            return List.of(Node.class, Node.class);
        }

        @Override
        public List<List<Class<?>>> getNodeSignatures() {
            return List.of(List.of());
        }

        /**
         * Zero arguments only; any other count throws IllegalArgumentException.
         */
        @Override
        public SimpleTypeCachedState.NullableToNative createNode(Object... arguments) {
            if (arguments.length == 0) {
                return create();
            }
            throw new IllegalArgumentException("Invalid create signature.");
        }

        @Override
        public SimpleTypeCachedState.NullableToNative getUncachedInstance() {
            return NullableToNativeNodeGen.UNCACHED;
        }

        static NodeFactory<SimpleTypeCachedState.NullableToNative> getInstance() {
            return NULLABLE_TO_NATIVE_FACTORY_INSTANCE;
        }

        /**
         * Builds a node whose state is 0, so its first execute finds no active branch and goes
         * straight to executeAndSpecialize.
         */
        @NeverDefault
        public static SimpleTypeCachedState.NullableToNative create() {
            return new NullableToNativeNodeGen();
        }

        @NeverDefault
        public static SimpleTypeCachedState.NullableToNative getUncached() {
            return NullableToNativeNodeGen.UNCACHED;
        }

        /**
         * Bits of state_0_: 0 AOT-prepared, 1 cached null branch (null0_cache), 2 uncached null
         * branch, 3 cached object branch (object0_cache), 4 uncached object branch. Within each
         * branch the uncached bit replaces the cached bit and its list; the reverse never happens.
         */
        @GeneratedBy(SimpleTypeCachedState.NullableToNative.class)
        static final class NullableToNativeNodeGen extends SimpleTypeCachedState.NullableToNative implements GenerateAOT.Provider {

            /**
             * Field updaters over the two list heads. getVolatile reads the current head and
             * compareAndSet publishes a new one, so two threads specializing at the same moment
             * cannot overwrite each other's entry.
             */
            static final InlineSupport.ReferenceField<Null0Data> NULL0_CACHE_UPDATER = InlineSupport.ReferenceField.create(MethodHandles.lookup(), "null0_cache", Null0Data.class);
            static final InlineSupport.ReferenceField<Object0Data> OBJECT0_CACHE_UPDATER = InlineSupport.ReferenceField.create(MethodHandles.lookup(), "object0_cache", Object0Data.class);
            private static final Uncached UNCACHED = new Uncached();

            @CompilerDirectives.CompilationFinal private int state_0_;
            /**
             * Newest-first list of libraries cached for null receivers. It holds at most three
             * entries and is set to null when bit 2 takes over the branch.
             */
            @Node.Child @InlineSupport.UnsafeAccessedField private Null0Data null0_cache;
            /**
             * Same structure for non-null receivers; it is dropped when bit 4 takes over.
             */
            @Node.Child @InlineSupport.UnsafeAccessedField private Object0Data object0_cache;

            private NullableToNativeNodeGen() {
            }

            @ExplodeLoop
            @Override
            Object execute(NFIType type, Object value) throws UnsupportedTypeException {
                int state_0 = state_0_;
                // A node marked by prepareForAOT is specialized afresh on its first interpreter
                // call. Compiled code built from the prepared state keeps using the pre-set bits.
                if (CompilerDirectives.inInterpreter() && (state_0 & 0b1) != 0) {
                    return executeAndSpecialize(type, value);
                }
                // Mask 0b11110 covers bits 1 to 4. When none is set the node is uninitialized and
                // control drops to the slow path at the end.
                if ((state_0 & 0b11110) != 0) {
                    if ((state_0 & 0b10) != 0) {
                        Null0Data s0_ = null0_cache;
                        // Walks from the newest entry. An entry is used only if its library
                        // accepts this receiver and reports it as null; otherwise the next older
                        // entry is tried.
                        while (s0_ != null) {
                            if (s0_.interop_.accepts(value) && s0_.interop_.isNull(value)) {
                                return doNull(type, value, s0_.interop_);
                            }
                            s0_ = s0_.next_;
                        }
                    }
                    // Uncached null branch. The encapsulating node is set to this node for the
                    // uncached library call and restored in finally, even if isNull throws.
                    if ((state_0 & 0b100) != 0) {/* Boundary specialization */
                        EncapsulatingNodeReference encapsulating_ = EncapsulatingNodeReference.getCurrent();
                        Node prev_ = encapsulating_.set(this);
                        try {
                            InteropLibrary interop__ = (InteropLibrary) SimpleTypeCachedStateFactory.INTEROP_LIBRARY_.getUncached();
                            if (interop__.isNull(value)) {
                                // The doNull call runs behind a boundary so that the generic
                                // library code is not compiled into execute.
                                return null1Boundary(state_0, type, value);
                            }
                        } finally {
                            encapsulating_.set(prev_);
                        }
                    }
                    // Cached object branch: the same walk as the null branch, but with the isNull
                    // test negated.
                    if ((state_0 & 0b1000) != 0) {
                        Object0Data s2_ = object0_cache;
                        while (s2_ != null) {
                            if (s2_.interop_.accepts(value) && !s2_.interop_.isNull(value)) {
                                return doObject(type, value, s2_.interop_);
                            }
                            s2_ = s2_.next_;
                        }
                    }
                    if ((state_0 & 0b10000) != 0) {/* Boundary specialization */
                        EncapsulatingNodeReference encapsulating_ = EncapsulatingNodeReference.getCurrent();
                        Node prev_ = encapsulating_.set(this);
                        try {
                            InteropLibrary interop__ = (InteropLibrary) SimpleTypeCachedStateFactory.INTEROP_LIBRARY_.getUncached();
                            if (!interop__.isNull(value)) {
                                return object1Boundary(state_0, type, value);
                            }
                        } finally {
                            encapsulating_.set(prev_);
                        }
                    }
                }
                // Nothing matched: either no branch bit is set or the value fits none of the
                // active branches. Compiled code is invalidated before the state is touched.
                CompilerDirectives.transferToInterpreterAndInvalidate();
                return executeAndSpecialize(type, value);
            }

            /**
             * Boundary wrapper so the generic library and doNull stay out of partial evaluation of
             * execute.
             */
            @CompilerDirectives.TruffleBoundary
            private Object null1Boundary(int state_0, NFIType type, Object value) throws UnsupportedTypeException {
                InteropLibrary interop__ = (InteropLibrary) SimpleTypeCachedStateFactory.INTEROP_LIBRARY_.getUncached();
                return doNull(type, value, interop__);
            }

            @CompilerDirectives.TruffleBoundary
            private Object object1Boundary(int state_0, NFIType type, Object value) throws UnsupportedTypeException {
                InteropLibrary interop__ = (InteropLibrary) SimpleTypeCachedStateFactory.INTEROP_LIBRARY_.getUncached();
                return doObject(type, value, interop__);
            }

            /**
             * Slow path that picks a branch for the value and records it. The null branch is tried
             * first, cached then uncached, then the object branch in the same way; whichever
             * returns decides which bits change.
             */
            private Object executeAndSpecialize(NFIType type, Object value) {
                int state_0 = state_0_;
                // Undoes AOT preparation first so the checks below start from a cleared state; the
                // local copy is re-read after the reset because resetAOT_ wrote the field.
                if ((state_0 & 0b1) != 0) {
                    resetAOT_();
                    state_0 = state_0_;
                }
                // The cached null list is skipped once the uncached null branch (bit 2) has
                // replaced it.
                if ((state_0 & 0b100) == 0) {
                    // The loop repeats only when compareAndSet loses a race; the head is then read
                    // again and the search starts over.
                    while (true) {
                        int count0_ = 0;
                        Null0Data s0_ = (Null0Data) NULL0_CACHE_UPDATER.getVolatile(this);
                        Null0Data s0_original = s0_;
                        // Counts the entries passed over. For example, with two entries that both
                        // reject the value, count0_ ends at 2 and a third entry may still be
                        // added.
                        while (s0_ != null && !(s0_.interop_.accepts(value) && s0_.interop_.isNull(value))) {
                            s0_ = s0_.next_;
                            count0_++;
                        }
                        if (s0_ == null) {
                            // A library bound to this receiver is created and adopted under this
                            // node before its guard is asked, because a cached library may only be
                            // queried about receivers it accepts.
                            InteropLibrary interop__ = (InteropLibrary) insert((InteropLibrary) SimpleTypeCachedStateFactory.INTEROP_LIBRARY_.create(value));
                            // Limit of three: when count0_ is 3 no entry is added, s0_ stays null,
                            // and the value moves on to the uncached null branch below, which
                            // replaces the whole list.
                            if (interop__.isNull(value) && count0_ < 3) {
                                // The new entry links to the head read earlier, so after
                                // publication it becomes the new head in front of the older
                                // entries.
                                s0_ = (Null0Data) insert(new Null0Data(s0_original));
                                s0_.interop_ = Objects.requireNonNull((InteropLibrary) s0_.insert(interop__),
                                                "Specialization 'doNull(NFIType, Object, InteropLibrary)' cache 'interop' returned a 'null' default value. The cache initializer must never return a default value for this cache. "
                                                                +
                                                                "Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
                                // Publishes only if the head is still the one read at the start of
                                // this pass; otherwise another thread has changed it and the
                                // search restarts.
                                if (!NULL0_CACHE_UPDATER.compareAndSet(this, s0_original, s0_)) {
                                    continue;
                                }
                                state_0 |= 0b10 /* add NullableToNative.doNull(NFIType, Object, InteropLibrary) for 'interop' */;
                                state_0_ = state_0;
                            }
                        }
                        // Either an existing entry matched or a new one was just published; in
                        // both cases that entry's library reported the value as null.
                        if (s0_ != null) {
                            return doNull(type, value, s0_.interop_);
                        }
                        break;
                    }
                }
                {
                    // Uncached null branch, reached when the list is full, bit 2 is already set,
                    // or the value is not null. On success the list is dropped and bit 1 traded
                    // for bit 2; for example state 0b00010 becomes 0b00100.
                    InteropLibrary interop__ = null;
                    /* Boundary specialization */
                    EncapsulatingNodeReference encapsulating_ = EncapsulatingNodeReference.getCurrent();
                    Node prev_ = encapsulating_.set(this);
                    try {
                        interop__ = (InteropLibrary) SimpleTypeCachedStateFactory.INTEROP_LIBRARY_.getUncached();
                        if (interop__.isNull(value)) {
                            null0_cache = null;
                            state_0 = state_0 & 0xfffffffd /* remove NullableToNative.doNull(NFIType, Object, InteropLibrary) for 'interop' */;
                            state_0 = state_0 | 0b100;
                            state_0_ = state_0;
                            return doNull(type, value, interop__);
                        }
                    } finally {
                        encapsulating_.set(prev_);
                    }
                }
                // Cached object branch, following the same algorithm as the null branch but
                // admitting only values the library reports as non-null; skipped once bit 4 is
                // set.
                if ((state_0 & 0b10000) == 0) {
                    while (true) {
                        int count2_ = 0;
                        Object0Data s2_ = (Object0Data) OBJECT0_CACHE_UPDATER.getVolatile(this);
                        Object0Data s2_original = s2_;
                        while (s2_ != null && !(s2_.interop_.accepts(value) && !s2_.interop_.isNull(value))) {
                            s2_ = s2_.next_;
                            count2_++;
                        }
                        if (s2_ == null) {
                            InteropLibrary interop__ = (InteropLibrary) insert((InteropLibrary) SimpleTypeCachedStateFactory.INTEROP_LIBRARY_.create(value));
                            // As for null values, a fourth distinct kind of receiver (count2_
                            // equal to 3) is not cached and continues to the uncached object
                            // branch.
                            if (!interop__.isNull(value) && count2_ < 3) {
                                s2_ = (Object0Data) insert(new Object0Data(s2_original));
                                s2_.interop_ = Objects.requireNonNull((InteropLibrary) s2_.insert(interop__),
                                                "Specialization 'doObject(NFIType, Object, InteropLibrary)' cache 'interop' returned a 'null' default value. The cache initializer must never return a default value for this cache. "
                                                                +
                                                                "Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
                                if (!OBJECT0_CACHE_UPDATER.compareAndSet(this, s2_original, s2_)) {
                                    continue;
                                }
                                state_0 |= 0b1000 /* add NullableToNative.doObject(NFIType, Object, InteropLibrary) for 'interop' */;
                                state_0_ = state_0;
                            }
                        }
                        if (s2_ != null) {
                            return doObject(type, value, s2_.interop_);
                        }
                        break;
                    }
                }
                {
                    // Uncached object branch: drops object0_cache and trades bit 3 for bit 4, so
                    // for example 0b01010 becomes 0b10010.
                    InteropLibrary interop__ = null;
                    /* Boundary specialization */
                    EncapsulatingNodeReference encapsulating_ = EncapsulatingNodeReference.getCurrent();
                    Node prev_ = encapsulating_.set(this);
                    try {
                        interop__ = (InteropLibrary) SimpleTypeCachedStateFactory.INTEROP_LIBRARY_.getUncached();
                        if (!interop__.isNull(value)) {
                            object0_cache = null;
                            state_0 = state_0 & 0xfffffff7 /* remove NullableToNative.doObject(NFIType, Object, InteropLibrary) for 'interop' */;
                            state_0 = state_0 | 0b10000;
                            state_0_ = state_0;
                            return doObject(type, value, interop__);
                        }
                    } finally {
                        encapsulating_.set(prev_);
                    }
                }
                throw new UnsupportedSpecializationException(this, null, type, value);
            }

            /**
             * UNINITIALIZED with no branch bit; MONOMORPHIC when exactly one branch bit is set and
             * each list has at most one entry; POLYMORPHIC otherwise. The single-bit test x & (x -
             * 1): with bits 1 and 3 set, 0b01010 & 0b01001 = 0b01000, not zero, so polymorphic.
             */
            @Override
            public NodeCost getCost() {
                int state_0 = state_0_;
                if ((state_0 & 0b11110) == 0) {
                    return NodeCost.UNINITIALIZED;
                } else {
                    if ((state_0 & 0b11110 & ((state_0 & 0b11110) - 1)) == 0) {
                        Null0Data s0_ = null0_cache;
                        Object0Data s2_ = object0_cache;
                        if ((s0_ == null || s0_.next_ == null) && (s2_ == null || s2_.next_ == null)) {
                            return NodeCost.MONOMORPHIC;
                        }
                    }
                    return NodeCost.POLYMORPHIC;
                }
            }

            /**
             * Marks the node as AOT-prepared without activating any branch. Compiled code built
             * from this state finds none of bits 1 to 4 set, invalidates, and specialization then
             * clears the mark.
             */
            @Override
            public void prepareForAOT(TruffleLanguage<?> language, RootNode root) {
                assert !isAdoptable() || ((ReentrantLock) getLock()).isHeldByCurrentThread() : "During prepare AST lock must be held.";
                // Idempotent: a second call returns without changing anything.
                if ((state_0_ & 0b1) != 0) {
                    return;
                }
                int state_0 = state_0_;
                state_0 = state_0 | 0b1;
                state_0_ = state_0;
            }

            /**
             * Writes 0 to the state only when bit 0 is set; the list fields are not touched here.
             */
            private void resetAOT_() {
                int state_0 = state_0_;
                if ((state_0 & 0b1) == 0) {
                    return;
                }
                state_0_ = 0;
            }

            /**
             * Builds the unsupported-specialization exception behind a boundary, for use by the
             * uncached form.
             */
            @CompilerDirectives.TruffleBoundary
            private static UnsupportedSpecializationException newUnsupportedSpecializationException2(Node thisNode_, Object type, Object value) {
                return new UnsupportedSpecializationException(thisNode_, null, type, value);
            }

            @DenyReplace
            @GeneratedBy(SimpleTypeCachedState.NullableToNative.class)
            private static final class Null0Data extends Node implements DSLSupport.SpecializationDataNode {

                @Child Null0Data next_;
                @Child InteropLibrary interop_;

                Null0Data(Null0Data next_) {
                    this.next_ = next_;
                }

                /**
                 * Entries report NONE so that only the owning node counts when cost is reported.
                 */
                @Override
                public NodeCost getCost() {
                    return NodeCost.NONE;
                }

            }

            @DenyReplace
            @GeneratedBy(SimpleTypeCachedState.NullableToNative.class)
            private static final class Object0Data extends Node implements DSLSupport.SpecializationDataNode {

                @Child Object0Data next_;
                @Child InteropLibrary interop_;

                Object0Data(Object0Data next_) {
                    this.next_ = next_;
                }

                @Override
                public NodeCost getCost() {
                    return NodeCost.NONE;
                }

            }

            /**
             * Shared uncached form: fetches an uncached library for the value on every call and
             * tests isNull directly, with no state and no lists.
             */
            @DenyReplace
            @GeneratedBy(SimpleTypeCachedState.NullableToNative.class)
            private static final class Uncached extends SimpleTypeCachedState.NullableToNative {

                @CompilerDirectives.TruffleBoundary
                @Override
                Object execute(NFIType type, Object value) throws UnsupportedTypeException {
                    // Null test first; the second test is its negation, asked again through a
                    // fresh uncached library lookup.
                    if (((InteropLibrary) (SimpleTypeCachedStateFactory.INTEROP_LIBRARY_.getUncached(value))).isNull(value)) {
                        return doNull(type, value, (InteropLibrary) (SimpleTypeCachedStateFactory.INTEROP_LIBRARY_.getUncached(value)));
                    }
                    if (!(((InteropLibrary) (SimpleTypeCachedStateFactory.INTEROP_LIBRARY_.getUncached(value))).isNull(value))) {
                        return doObject(type, value, (InteropLibrary) (SimpleTypeCachedStateFactory.INTEROP_LIBRARY_.getUncached(value)));
                    }
                    throw NullableToNativeNodeGen.newUnsupportedSpecializationException2(this, type, value);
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

    }

    /**
     * Factory for a node with three paths: a Java null, a boxed Long, and any other non-null
     * object, which is handled through BackendNativePointerLibrary.
     */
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

        /**
         * Only zero arguments are accepted; anything else throws IllegalArgumentException.
         */
        @Override
        public SimpleTypeCachedState.PointerFromNative createNode(Object... arguments) {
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

        /**
         * Returns a new cached node with state 0 and no library yet; the library is created on the
         * first non-null, non-Long value.
         */
        @NeverDefault
        public static SimpleTypeCachedState.PointerFromNative create() {
            return new PointerFromNativeNodeGen();
        }

        @NeverDefault
        public static SimpleTypeCachedState.PointerFromNative getUncached() {
            return PointerFromNativeNodeGen.UNCACHED;
        }

        /**
         * Bits of state_0_: 0 AOT-prepared, 1 doNull, 2 doLong, 3 doObject; bits 4 and 5 belong to
         * the inlined condition profile passed to doObject. Path bits only accumulate here, and no
         * path replaces another.
         */
        @GeneratedBy(SimpleTypeCachedState.PointerFromNative.class)
        static final class PointerFromNativeNodeGen extends SimpleTypeCachedState.PointerFromNative implements GenerateAOT.Provider {

            /**
             * Updater over state_0_, used only to carve out the profile's sub-range below.
             */
            private static final InlineSupport.StateField STATE_0_PointerFromNative_UPDATER = InlineSupport.StateField.create(MethodHandles.lookup(), "state_0_");
            /**
             * subUpdater(4, 2) gives the profile two bits starting at bit 4, clear of the four
             * bits 0 to 3 that the paths use, so profile updates never disturb the path bits.
             */
            private static final InlinedConditionProfile INLINED_OBJECT_IS_POINTER_PROFILE_ = InlinedConditionProfile.inline(InlineSupport.InlineTarget.create(InlinedConditionProfile.class, new InlineSupport.InlinableField[]{PointerFromNativeNodeGen.STATE_0_PointerFromNative_UPDATER.subUpdater(4, 2)}));
            private static final Uncached UNCACHED = new Uncached();

            @CompilerDirectives.CompilationFinal @InlineSupport.UnsafeAccessedField private int state_0_;
            /**
             * Dispatched library for the object path, set once during specialization or AOT
             * preparation and cleared again by resetAOT_.
             */
            @Node.Child private BackendNativePointerLibrary object_library_;

            private PointerFromNativeNodeGen() {
            }

            /**
             * Fast path: checks null, then Long, then object, each only if its bit is set.
             */
            @Override
            Object execute(NFIType arg0Value, Object arg1Value) throws UnsupportedTypeException {
                int state_0 = state_0_;
                // bit 0 marks the AOT-prepared state, which is reset on first execution in the interpreter
                if (CompilerDirectives.inInterpreter() && (state_0 & 1) != 0) {
                    return executeAndSpecialize(arg0Value, arg1Value);
                }
                // Mask 0xe tests bits 1 to 3 in one step; for a fresh node it is zero and control
                // goes straight to specialization.
                if ((state_0 & 0xe) != 0) {
                    if ((state_0 & 2) != 0 && arg1Value == null) {
                        return doNull(arg0Value, arg1Value);
                    }
                    if ((state_0 & 4) != 0 && arg1Value instanceof Long) {
                        long arg1Value_ = (Long) arg1Value;
                        return doLong(arg0Value, arg1Value_);
                    }
                    if ((state_0 & 8) != 0) {
                        BackendNativePointerLibrary library__ = object_library_;
                        // The null test on the library keeps the object path from running before
                        // the field is published; this node is passed so the inlined profile finds
                        // its bits in state_0_.
                        if (library__ != null && arg1Value != null) {
                            Node node__ = this;
                            return doObject(arg0Value, arg1Value, library__, node__, INLINED_OBJECT_IS_POINTER_PROFILE_);
                        }
                    }
                }
                // No active path fits this value: compiled code is invalidated, then the value is
                // specialized.
                CompilerDirectives.transferToInterpreterAndInvalidate();
                return executeAndSpecialize(arg0Value, arg1Value);
            }

            /**
             * Checks null before Long before the object path, so a Long never reaches doObject and
             * null never reaches either of the others.
             */
            private Object executeAndSpecialize(NFIType arg0Value, Object arg1Value) {
                int state_0 = state_0_;
                if ((state_0 & 1) != 0) {
                    resetAOT_();
                    state_0 = state_0_;
                }
                if (arg1Value == null) {
                    // The bit is recorded in the field before doNull runs, so the next fast-path
                    // call already finds the path active.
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
                    // A dispatched library with limit 1 serves any receiver by dispatching
                    // internally, which is why a single instance is enough for all objects. It is
                    // adopted as a child before anything can see it.
                    BackendNativePointerLibrary library__ = (BackendNativePointerLibrary) insert((BackendNativePointerLibrary) SimpleTypeCachedStateFactory.BACKEND_NATIVE_POINTER_LIBRARY_.createDispatched(1));
                    Objects.requireNonNull(library__, "Specialization 'doObject(NFIType, Object, BackendNativePointerLibrary, Node, InlinedConditionProfile)' cache 'library' returned a 'null' default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
                    // Fence so the adopted library is fully written before object_library_ makes
                    // it visible to threads running the fast path.
                    VarHandle.storeStoreFence();
                    object_library_ = library__;
                    // node__ is this node, the owner of the state bits that the profile reads and
                    // writes.
                    node__ = this;
                    state_0 |= 8;
                    state_0_ = state_0;
                    return doObject(arg0Value, arg1Value, library__, node__, INLINED_OBJECT_IS_POINTER_PROFILE_);
                }
                throw new UnsupportedSpecializationException(this, null, new Object[]{arg0Value, arg1Value});
            }

            /**
             * No lists exist here, so cost depends only on how many of bits 1 to 3 are set: none
             * is UNINITIALIZED, one is MONOMORPHIC (0b0100 & 0b0011 = 0), more is POLYMORPHIC.
             */
            public NodeCost getCost() {
                int state_0 = state_0_;
                if ((state_0 & 0xe) == 0) {
                    return NodeCost.UNINITIALIZED;
                }
                if ((state_0 & 0xe & (state_0 & 0xe) - 1) == 0) {
                    return NodeCost.MONOMORPHIC;
                }
                return NodeCost.POLYMORPHIC;
            }

            /**
             * Activates all three paths up front, creates and adopts the dispatched library,
             * disables the profile, and prepares the library too if it supports AOT. Bit 0 is set
             * last, after every other change.
             */
            @Override
            public void prepareForAOT(TruffleLanguage<?> language, RootNode root) {
                assert !isAdoptable() || ((ReentrantLock) getLock()).isHeldByCurrentThread() : "During prepare AST lock must be held.";
                if ((state_0_ & 1) != 0) {
                    return;
                }
                // Null and Long need no cached data, so setting their bits is all they require.
                state_0_ |= 2;
                state_0_ |= 4;
                BackendNativePointerLibrary library__ = (BackendNativePointerLibrary) insert((BackendNativePointerLibrary) SimpleTypeCachedStateFactory.BACKEND_NATIVE_POINTER_LIBRARY_.createDispatched(1));
                Objects.requireNonNull(library__, "Specialization 'doObject(NFIType, Object, BackendNativePointerLibrary, Node, InlinedConditionProfile)' cache 'library' returned a 'null' default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
                // Same publication order as during specialization: fence first, then the field
                // write.
                VarHandle.storeStoreFence();
                object_library_ = library__;
                // A disabled profile no longer records outcomes, giving AOT compilation a fixed
                // state; resetAOT_ calls reset to bring it back.
                INLINED_OBJECT_IS_POINTER_PROFILE_.disable(this);
                // Only a library that implements GenerateAOT.Provider is prepared; any other is
                // used as it is.
                if (object_library_ instanceof GenerateAOT.Provider) {
                    assert NodeUtil.assertRecursion(object_library_, 1);
                    ((GenerateAOT.Provider) object_library_).prepareForAOT(language, root);
                }
                state_0_ |= 8;
                int state_0 = state_0_;
                state_0 |= 1;
                state_0_ = state_0;
            }

            /**
             * Returns the node to its freshly built form: all bits cleared, the library dropped
             * and the profile reset, so the next specialization rebuilds them.
             */
            private void resetAOT_() {
                int state_0 = state_0_;
                if ((state_0 & 1) == 0) {
                    return;
                }
                state_0_ = 0;
                object_library_ = null;
                INLINED_OBJECT_IS_POINTER_PROFILE_.reset(this);
            }

            /**
             * Exception helper for the uncached form, kept behind a boundary.
             */
            @CompilerDirectives.TruffleBoundary
            private static UnsupportedSpecializationException newUnsupportedSpecializationException2(Node thisNode_, Object arg0Value, Object arg1Value) {
                return new UnsupportedSpecializationException(thisNode_, null, new Object[]{arg0Value, arg1Value});
            }

            /**
             * Shared uncached form with the same order of checks; doObject gets the uncached
             * library, an uncached profile, and this node as its node argument.
             */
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

    /**
     * Factory for the 8-bit conversion node, whose slow path returns a byte. It caches interop
     * libraries for byte-fitting, numeric and boolean values, has shortcuts for boxed Byte and
     * Character, and a fail path for everything else.
     */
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

        /**
         * Only the empty argument list is valid.
         */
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


        /**
         * Bits: 0 AOT-prepared, 1 boxed Byte shortcut, 2 cached fitsInByte path (byte_cache), 3
         * that path excluded after a failure, 4 cached number path, 5 uncached number path, 6
         * Character path, 7 cached boolean path, 8 uncached boolean path, 9 fail path; bit 10
         * holds the uncached number path's branch profile.
         */
        @GeneratedBy(SimpleTypeCachedState.ToInt8.class)
        static final class ToInt8NodeGen extends SimpleTypeCachedState.ToInt8 implements GenerateAOT.Provider {

            /**
             * Read once per execute into a local, so all tests in one call see the same bits.
             */
            @CompilerDirectives.CompilationFinal @InlineSupport.UnsafeAccessedField private int state_0_;
            /**
             * Newest-first list heads of at most three entries each. byte_cache is dropped
             * whenever a number path is added, number0_cache when the uncached number path is, and
             * boolean0_cache when the uncached boolean path is.
             */
            @Node.Child @InlineSupport.UnsafeAccessedField private ByteData byte_cache;
            @Node.Child @InlineSupport.UnsafeAccessedField private Number0Data number0_cache;
            @Node.Child @InlineSupport.UnsafeAccessedField private Boolean0Data boolean0_cache;

            /**
             * Updater over each Number0Data entry's own state field. The Lookup comes from inside
             * that class because the field is private to it.
             */
            private static final InlineSupport.StateField NUMBER0__TO_INT8_NUMBER0_STATE_0_UPDATER = InlineSupport.StateField.create(Number0Data.lookup_(), "number0_state_0_");
            private static final InlineSupport.StateField STATE_0_ToInt8_UPDATER = InlineSupport.StateField.create(MethodHandles.lookup(), "state_0_");
            static final InlineSupport.ReferenceField<ByteData> BYTE_CACHE_UPDATER = InlineSupport.ReferenceField.create(MethodHandles.lookup(), "byte_cache", ByteData.class);
            static final InlineSupport.ReferenceField<Number0Data> NUMBER0_CACHE_UPDATER = InlineSupport.ReferenceField.create(MethodHandles.lookup(), "number0_cache", Number0Data.class);
            static final InlineSupport.ReferenceField<Boolean0Data> BOOLEAN0_CACHE_UPDATER = InlineSupport.ReferenceField.create(MethodHandles.lookup(), "boolean0_cache", Boolean0Data.class);
            /**
             * Branch profile of the cached number path, stored in bit 0 of whichever entry
             * matched, so each cache entry keeps a profile of its own.
             */
            private static final InlinedBranchProfile INLINED_NUMBER0_EXCEPTION_ = InlinedBranchProfile.inline(InlineSupport.InlineTarget.create(InlinedBranchProfile.class, NUMBER0__TO_INT8_NUMBER0_STATE_0_UPDATER.subUpdater(0, 1)));
            /**
             * Branch profile of the uncached number path, stored in bit 10 of this node's
             * state_0_, just above fail bit 9.
             */
            private static final InlinedBranchProfile INLINED_NUMBER1_EXCEPTION_ = InlinedBranchProfile.inline(InlineSupport.InlineTarget.create(InlinedBranchProfile.class, STATE_0_ToInt8_UPDATER.subUpdater(10, 1)));

            private static final Uncached UNCACHED = new Uncached();

            private ToInt8NodeGen() {
            }

            /**
             * Cache entry for the number path; besides the library and the link it carries a
             * one-bit state field used only by that entry's exception profile.
             */
            @GeneratedBy(SimpleTypeCachedState.ToInt8.class)
            @DenyReplace
            private static final class Number0Data extends Node implements DSLSupport.SpecializationDataNode {

                @Node.Child Number0Data next_;
                @CompilerDirectives.CompilationFinal @InlineSupport.UnsafeAccessedField private int number0_state_0_;
                @Node.Child InteropLibrary interop_;

                Number0Data(Number0Data next_) {
                    this.next_ = next_;
                }

                @Override
                public NodeCost getCost() {
                    return NodeCost.NONE;
                }

                /**
                 * Provides a Lookup with access to the private field above, which
                 * StateField.create needs.
                 */
                private static MethodHandles.Lookup lookup_() {
                    return MethodHandles.lookup();
                }
            }

            /**
             * Fast path in a fixed order: Byte shortcut, Character, cached fitsInByte, cached
             * number, uncached number, cached boolean, uncached boolean, then fail if the fallback
             * guard allows it.
             */
            @Override
            @ExplodeLoop
            Object execute(NFIType type, Object value) throws UnsupportedTypeException {
                int state = state_0_;
                if (CompilerDirectives.inInterpreter() && (state & 0x00000001) != 0) {
                    return executeAndSpecialize(type, value);
                }
                // 0x3f6 is every path bit from 1 to 9 except bit 3, which marks an exclusion
                // rather than an active path.
                if ((state & 0x000003f6) != 0) {
                    if ((state & 0x00000002) != 0 && value instanceof Byte) {
                        byte value_byte0_ = (Byte) value;
                        return doPrimitive(type, value_byte0_);
                    }

                    if ((state & 0x00000040) != 0 && value instanceof Character) {
                        char value_char0_ = (Character) value;
                        return doChar(type, value_char0_);
                    }

                    // 0x3b4 selects bits 2, 4, 5, 7, 8 and 9: the paths that need more than an
                    // instanceof test.
                    if ((state & 0x000003b4) != 0) {

                        if ((state & 0x00000004) != 0) {
                            // An entry is tried only if its library accepts the value and reports
                            // that the value fits in a byte.
                            for (ByteData s1_ = byte_cache; s1_ != null; s1_ = s1_.next_) {
                                if (s1_.interop_.accepts(value) && s1_.interop_.fitsInByte(value)) {
                                    try {
                                        return doByte(type, value, s1_.interop_);
                                    } catch (UnsupportedMessageException ex) {
                                        // doByte failed although its guard passed, so the path is
                                        // switched off for good: bit 2 cleared, exclusion bit 3
                                        // set, list dropped, and the value re-specialized so a
                                        // number path can take it. The state is re-read from the
                                        // field because the local copy may be out of date.
                                        CompilerDirectives.transferToInterpreterAndInvalidate();
                                        state = state_0_;
                                        state = state & 0xfffffffb /* remove byte */;
                                        state = state | 0x00000008 /* add byte excluded */;
                                        state_0_ = state;
                                        byte_cache = null;
                                        return executeAndSpecialize(type, value);
                                    }
                                }
                            }
                        }

                        if ((state & 0x00000010) != 0) {
                            for (Number0Data s2_ = number0_cache; s2_ != null; s2_ = s2_.next_) {
                                // The matching entry is passed as the node argument, so the
                                // profile updates that entry's own bit.
                                if (s2_.interop_.accepts(value) && s2_.interop_.isNumber(value)) {
                                    Node thisNode_ = s2_;
                                    return doNumber(type, value, s2_.interop_, thisNode_, INLINED_NUMBER0_EXCEPTION_);
                                }
                            }
                        }

                        // Uncached number path: the generic library is asked with this node as the
                        // encapsulating node, restored afterwards even if the call throws.
                        if ((state & 0x00000020) != 0) {
                            {
                                EncapsulatingNodeReference encapsulating_ = EncapsulatingNodeReference.getCurrent();
                                Node prev_ = encapsulating_.set(this);
                                try {
                                    InteropLibrary interop__ = INTEROP_LIBRARY_.getUncached();
                                    if (interop__.isNumber(value)) {
                                        return number1Boundary(state, type, value);
                                    }
                                } finally {
                                    encapsulating_.set(prev_);
                                }
                            }
                        }

                        if ((state & 0x00000080) != 0) {
                            for (Boolean0Data s5_ = boolean0_cache; s5_ != null; s5_ = s5_.next_) {
                                if (s5_.interop_.accepts(value) && s5_.interop_.isBoolean(value)) {
                                    return doBoolean(type, value, s5_.interop_);
                                }
                            }
                        }

                        if ((state & 0x00000100) != 0) {
                            {
                                EncapsulatingNodeReference encapsulating_ = EncapsulatingNodeReference.getCurrent();
                                Node prev_ = encapsulating_.set(this);
                                try {
                                    InteropLibrary interop__ = INTEROP_LIBRARY_.getUncached();
                                    if (interop__.isBoolean(value)) {
                                        return boolean1Boundary(state, type, value);
                                    }
                                } finally {
                                    encapsulating_.set(prev_);
                                }
                            }
                        }

                        // The fail path runs only when fallbackGuard_ confirms the value is not a
                        // Character, number or boolean still waiting for its path; otherwise the
                        // node re-specializes.
                        if ((state & 0x00000200) != 0) {
                            if (fallbackGuard_(state, type, value)) {
                                return doFail(type, value);
                            }
                        }

                    }
                }
                // Slow-path entry when no active path handled the value.
                CompilerDirectives.transferToInterpreterAndInvalidate();
                return executeAndSpecialize(type, value);
            }

            /**
             * Behind a boundary so the generic library and doNumber are not compiled into execute;
             * this node is passed so the profile uses bit 10 of state_0_.
             */
            @CompilerDirectives.TruffleBoundary
            private Object number1Boundary(int state,
                            NFIType type,
                            Object value) throws UnsupportedTypeException {
                InteropLibrary interop__ = INTEROP_LIBRARY_.getUncached();
                Node thisNode__ = this;
                return doNumber(type, value, interop__, thisNode__, INLINED_NUMBER1_EXCEPTION_);
            }

            /**
             * Same boundary treatment for the uncached boolean path, which has no profile.
             */
            @CompilerDirectives.TruffleBoundary
            private Object boolean1Boundary(int state,
                            NFIType type,
                            Object value) throws UnsupportedTypeException {
                InteropLibrary interop__ = INTEROP_LIBRARY_.getUncached();
                return doBoolean(type, value, interop__);
            }

            /**
             * Decides which path takes the value and records it. Order: Byte shortcut, Character,
             * cached fitsInByte, cached number, uncached number, cached boolean, uncached boolean,
             * and finally fail, which has no guard.
             */
            private byte executeAndSpecialize(NFIType type, Object value) throws UnsupportedTypeException {
                int state = state_0_;
                if ((state & 0x00000001) != 0 /* is-active AOT-prepared */) {
                    resetAOT_();
                    // reread state after resetAOT_
                    state = state_0_;
                }
                // This is why the shortcut is not re-added once a broader path has replaced it:
                // further Byte values go to that path instead.
                if ((state & 0x00000034) == 0 /* byte, number0 and number1 not active */ && value instanceof Byte) {
                    byte value_byte0__ = (Byte) value;
                    state = state | 0x00000002 /* add primitive */;
                    state_0_ = state;
                    return doPrimitive(type, value_byte0__);
                }

                // Characters have their own path guarded only by instanceof. No mask used in this
                // node clears bit 6, so it stays set until resetAOT_.
                if (value instanceof Character) {
                    char value_char0__ = (Character) value;
                    state = state | 0x00000040 /* add char */;
                    state_0_ = state;
                    return doChar(type, value_char0__);
                }

                // The fitsInByte cache is consulted only while neither number path is active and
                // the path has not been excluded after a failure.
                if ((state & 0x00000030) == 0 /* number0 and number1 not active */ && (state & 0x00000008) == 0 /* byte not excluded */) {
                    while (true) {
                        ByteData s1_ = BYTE_CACHE_UPDATER.getVolatile(this);
                        ByteData s1_original_ = s1_;
                        int s1_cache_count = 0;
                        // Passes over entries that reject the value and counts them, so
                        // s1_cache_count tells how many entries already exist when nothing
                        // matches.
                        while (s1_ != null && (!s1_.interop_.accepts(value) || !s1_.interop_.fitsInByte(value))) {
                            s1_cache_count++;
                            s1_ = s1_.next_;
                        }
                        if (s1_ == null) {
                            // The library bound to this value is adopted before its fitsInByte
                            // guard is asked.
                            InteropLibrary interop__ = insert(INTEROP_LIBRARY_.create(value));
                            // Limit three: with three entries present and no match, nothing is
                            // added and the value moves on to the number paths.
                            if (interop__.fitsInByte(value) && s1_cache_count < 3) {
                                s1_ = insert(new ByteData(s1_original_));
                                Objects.requireNonNull(s1_.insert(interop__), "Specialization 'doByte(NFIType, Object, InteropLibrary)' cache 'interop' returned a 'null' default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
                                s1_.interop_ = interop__;
                                if (!BYTE_CACHE_UPDATER.compareAndSet(this, s1_original_, s1_)) {
                                    // Retry if the cache could not be populated.
                                    continue;
                                }
                                // A cached byte entry supersedes the Byte shortcut, which is why
                                // bit 1 goes away as bit 2 arrives.
                                state = state & 0xfffffffd /* remove primitive */;
                                state = state | 0x00000004 /* add byte */;
                                state_0_ = state;
                            }
                        }

                        // Runs doByte with the matching or newly published entry. A failure is
                        // handled as in execute, and because bit 3 is then set the recursive call
                        // skips this block, so it cannot loop.
                        if (s1_ != null) {
                            try {
                                return doByte(type, value, s1_.interop_);
                            } catch (UnsupportedMessageException ex) {
                                CompilerDirectives.transferToInterpreterAndInvalidate();
                                state = state_0_;
                                state = state & 0xfffffffb /* remove byte */;
                                state = state | 0x00000008 /* add byte excluded */;
                                state_0_ = state;
                                byte_cache = null;
                                return executeAndSpecialize(type, value);
                            }
                        }
                        break;
                    }
                }

                // thisNode__ ends up as the matching or new entry, the node whose bit 0 holds the
                // cached number path's profile.
                Node thisNode__ = null;
                // Cached number path, skipped once the uncached number path has replaced it.
                if ((state & 0x00000020) == 0 /* number1 not active */) {
                    while (true) {
                        Number0Data s2_ = NUMBER0_CACHE_UPDATER.getVolatile(this);
                        Number0Data s2_original_ = s2_;
                        int s2_cache_count = 0;
                        while (s2_ != null) {
                            if (s2_.interop_.accepts(value) && s2_.interop_.isNumber(value)) {
                                thisNode__ = s2_;
                                break;
                            }
                            s2_cache_count++;
                            s2_ = s2_.next_;
                        }
                        if (s2_ == null) {
                            InteropLibrary interop__ = insert(INTEROP_LIBRARY_.create(value));
                            // A fourth kind of receiver gets no entry; the uncached number path
                            // below takes over instead.
                            if (interop__.isNumber(value) && s2_cache_count < 3) {
                                s2_ = insert(new Number0Data(s2_original_));
                                Objects.requireNonNull(s2_.insert(interop__), "Specialization 'doNumber(NFIType, Object, InteropLibrary, Node, InlinedBranchProfile)' cache 'interop' returned a 'null' default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
                                s2_.interop_ = interop__;
                                thisNode__ = s2_;
                                if (!NUMBER0_CACHE_UPDATER.compareAndSet(this, s2_original_, s2_)) {
                                    // Retry if the cache could not be populated.
                                    continue;
                                }
                                // A number entry supersedes both the fitsInByte list and the Byte
                                // shortcut, so the list is dropped and bits 1 and 2 cleared before
                                // bit 4 is set.
                                byte_cache = null;
                                state = state & 0xfffffff9 /* remove byte, primitive */;
                                state = state | 0x00000010 /* add number0 */;
                                state_0_ = state;
                            }
                        }

                        if (s2_ != null) {
                            return doNumber(type, value, s2_.interop_, thisNode__, INLINED_NUMBER0_EXCEPTION_);
                        }
                        break;
                    }
                }
                // Uncached number path: drops both the byte and the number list and keeps only bit
                // 5 of the number-related bits; for example state 0x16 (bits 1, 2, 4) becomes
                // 0x20.
                Node thisNode__1 = null;
                InteropLibrary interop__ = null;
                {
                    EncapsulatingNodeReference encapsulating_ = EncapsulatingNodeReference.getCurrent();
                    Node prev_ = encapsulating_.set(this);
                    try {
                        interop__ = INTEROP_LIBRARY_.getUncached();
                        if (interop__.isNumber(value)) {
                            thisNode__1 = this;
                            byte_cache = null;
                            number0_cache = null;
                            state = state & 0xffffffe9 /* remove number0, byte, primitive */;
                            state = state | 0x00000020 /* add number1 */;
                            state_0_ = state;
                            return doNumber(type, value, interop__, thisNode__1, INLINED_NUMBER1_EXCEPTION_);
                        }
                    } finally {
                        encapsulating_.set(prev_);
                    }
                }

                // Cached boolean path, also limited to three entries, and skipped once bit 8 is
                // set.
                if ((state & 0x00000100) == 0 /* boolean1 not active */) {
                    while (true) {
                        Boolean0Data s5_ = BOOLEAN0_CACHE_UPDATER.getVolatile(this);
                        Boolean0Data s5_original_ = s5_;
                        int s5_cache_count = 0;
                        while (s5_ != null && (!s5_.interop_.accepts(value) || !s5_.interop_.isBoolean(value))) {
                            s5_cache_count++;
                            s5_ = s5_.next_;
                        }
                        if (s5_ == null) {
                            InteropLibrary interop__s5_ = insert(INTEROP_LIBRARY_.create(value));
                            if (interop__s5_.isBoolean(value) && s5_cache_count < 3) {
                                s5_ = insert(new Boolean0Data(s5_original_));
                                Objects.requireNonNull(s5_.insert(interop__s5_), "Specialization 'doBoolean(NFIType, Object, InteropLibrary)' cache 'interop' returned a 'null' default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
                                s5_.interop_ = interop__s5_;
                                if (!BOOLEAN0_CACHE_UPDATER.compareAndSet(this, s5_original_, s5_)) {
                                    // Retry if the cache could not be populated.
                                    continue;
                                }
                                // Unlike a number entry, adding a boolean entry clears no other
                                // bit.
                                state = state | 0x00000080 /* add boolean0 */;
                                state_0_ = state;
                            }
                        }

                        if (s5_ != null) {
                            return doBoolean(type, value, s5_.interop_);
                        }
                        break;
                    }
                }
                // Uncached boolean path: drops boolean0_cache and trades bit 7 for bit 8.
                InteropLibrary interop__s5_ = null;
                {
                    EncapsulatingNodeReference encapsulating_ = EncapsulatingNodeReference.getCurrent();
                    Node prev_ = encapsulating_.set(this);
                    try {
                        interop__s5_ = INTEROP_LIBRARY_.getUncached();
                        if (interop__s5_.isBoolean(value)) {
                            boolean0_cache = null;
                            state = state & 0xffffff7f /* remove boolean0 */;
                            state = state | 0x00000100 /* add boolean1 */;
                            state_0_ = state;
                            return doBoolean(type, value, interop__s5_);
                        }
                    } finally {
                        encapsulating_.set(prev_);
                    }
                }

                // Last resort with no guard of its own: bit 9 is recorded and doFail receives the
                // value.
                state = state | 0x00000200 /* add fail */;
                state_0_ = state;
                return doFail(type, value);
            }

            /**
             * UNINITIALIZED when no path bit (1 to 9, bit 3 excluded) is set; MONOMORPHIC when
             * exactly one is set and no list holds more than one entry; POLYMORPHIC otherwise.
             */
            @Override
            public NodeCost getCost() {
                int state = state_0_;
                if ((state & 0x000003f6) == 0) {
                    return NodeCost.UNINITIALIZED;
                } else {
                    if (((state & 0x000003f6 & ((state & 0x000003f6) - 1)) == 0 /* is-single-active */)) {
                        ByteData s1_ = byte_cache;
                        Number0Data s2_ = number0_cache;
                        Boolean0Data s5_ = boolean0_cache;
                        if ((s1_ == null || s1_.next_ == null) && (s2_ == null || s2_.next_ == null) && (s5_ == null || s5_.next_ == null)) {
                            return NodeCost.MONOMORPHIC;
                        }
                    }
                }
                return NodeCost.POLYMORPHIC;
            }

            /**
             * Pre-activates only the paths that need no cached library: the Byte shortcut,
             * Character and fail. Library-backed paths are left for specialization at run time.
             */
            @Override
            public void prepareForAOT(TruffleLanguage<?> language, RootNode root) {
                assert !isAdoptable() || ((ReentrantLock) getLock()).isHeldByCurrentThread() : "During prepare AST lock must be held.";
                if ((state_0_ & 0x00000001) != 0) /* is-active AOT-prepared */ {
                    return;
                } else {
                    {
                        this.state_0_ |= 0x00000002 /* add primitive */;
                        this.state_0_ |= 0x00000040 /* add char */;
                        this.state_0_ |= 0x00000200 /* add fail */;
                    }
                }
                int state = state_0_;
                state = state | 0x00000001 /* add AOT-prepared */;
                state_0_ = state;
            }

            /**
             * Clears every bit when bit 0 is set; no list is touched, because preparation adds
             * none.
             */
            private void resetAOT_() {
                int state = state_0_;
                if ((state & 0x00000001) == 0 /* is-not AOT-prepared */) {
                    return;
                }
                state_0_ = 0;
            }

            /**
             * Entry of the fitsInByte cache: an adopted library plus a link to the next older
             * entry.
             */
            @GeneratedBy(SimpleTypeCachedState.ToInt8.class)
            @DenyReplace
            private static final class ByteData extends Node implements DSLSupport.SpecializationDataNode {

                @Node.Child ByteData next_;
                @Node.Child InteropLibrary interop_;

                ByteData(ByteData next_) {
                    this.next_ = next_;
                }

                @Override
                public NodeCost getCost() {
                    return NodeCost.NONE;
                }
            }

            /**
             * Entry of the boolean cache, shaped like the byte entry.
             */
            @GeneratedBy(SimpleTypeCachedState.ToInt8.class)
            @DenyReplace
            private static final class Boolean0Data extends Node implements DSLSupport.SpecializationDataNode {

                @Node.Child Boolean0Data next_;
                @Node.Child InteropLibrary interop_;

                Boolean0Data(Boolean0Data next_) {
                    this.next_ = next_;
                }

                @Override
                public NodeCost getCost() {
                    return NodeCost.NONE;
                }
            }

            /**
             * Decides whether the fail path may take a value. It returns false for a Character
             * while bit 6 is clear, a number while bit 5 is clear, or a boolean while bit 8 is
             * clear, so those values specialize; with the bit set, execute has already tried that
             * path.
             */
            private boolean fallbackGuard_(int state, NFIType type, Object value) {
                if (!((state & 0x00000040) != 0) /* is-not char */ && value instanceof Character) {
                    return false;
                }

                if (!((state & 0x00000020) != 0) /* is-not number1 */ && (INTEROP_LIBRARY_.getUncached()).isNumber(value)) {
                    return false;
                }

                if (!((state & 0x00000100) != 0) /* is-not boolean1 */ && (INTEROP_LIBRARY_.getUncached()).isBoolean(value)) {
                    return false;
                }

                return true;
            }

            /**
             * Uncached form: checks Character, then number, then boolean through uncached
             * libraries, and falls back to doFail. It has no Byte shortcut and no fitsInByte path,
             * so boxed bytes go through the number check.
             */
            @GeneratedBy(SimpleTypeCachedState.ToInt8.class)
            @DenyReplace
            private static final class Uncached extends SimpleTypeCachedState.ToInt8 {

                @Override
                @CompilerDirectives.TruffleBoundary
                Object execute(NFIType type, Object value) throws UnsupportedTypeException {
                    if (value instanceof Character) {
                        char value_char0_ = (Character) value;
                        return doChar(type, value_char0_);
                    }
                    // This node is passed as the profile's node, paired with an uncached branch
                    // profile that keeps no state.
                    Node thisNode_ = this;
                    if (INTEROP_LIBRARY_.getUncached(value).isNumber(value)) {
                        InteropLibrary interop_ = INTEROP_LIBRARY_.getUncached(value);
                        InlinedBranchProfile exception__ = InlinedBranchProfile.getUncached();
                        return doNumber(type, value, interop_, thisNode_, exception__);
                    }
                    if (INTEROP_LIBRARY_.getUncached(value).isBoolean(value)) {
                        InteropLibrary interop__ = INTEROP_LIBRARY_.getUncached(value);
                        return doBoolean(type, value, interop__);
                    }
                    return doFail(type, value);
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

    }

    /**
     * Factory for a two-path node: boxed Byte values go to doPrimitive and everything else to
     * doOther. Its nested node class comes before the factory's own members.
     */
    @GeneratedBy(SimpleTypeCachedState.FromUInt8.class)
    static final class FromUInt8Factory implements NodeFactory<SimpleTypeCachedState.FromUInt8> {

        /**
         * Bits: 0 AOT-prepared, 1 doPrimitive, 2 doOther. There are no caches, so both paths can
         * be active together without replacing each other.
         */
        @GeneratedBy(SimpleTypeCachedState.FromUInt8.class)
        static final class FromUInt8NodeGen extends SimpleTypeCachedState.FromUInt8 implements GenerateAOT.Provider {

            private static final FromUInt8NodeGen.Uncached UNCACHED = new FromUInt8NodeGen.Uncached();

            @CompilerDirectives.CompilationFinal private int state_0_;

            private FromUInt8NodeGen() {
            }

            /**
             * doOther may take a value unless it is a Byte while doPrimitive is inactive. For
             * example, with only bit 2 set a Byte makes this return false, and the node
             * specializes to add bit 1.
             */
            private boolean fallbackGuard_(int state, NFIType type, Object value) {
                if ((state & 0b10) == 0 /* is-not doPrimitive(NFIType, byte) */ && value instanceof Byte) {
                    return false;
                }
                return true;
            }

            /**
             * Byte check first, then doOther behind fallbackGuard_; a miss invalidates compiled
             * code and specializes.
             */
            @Override
            Object execute(NFIType type, Object value) throws UnsupportedTypeException {
                int state = state_0_;
                if (CompilerDirectives.inInterpreter() && ((state & 0b1) != 0 /* is-active prepared */)) {
                    return executeAndSpecialize(type, value);
                }
                if ((state & 0b110) != 0 /* is-active doPrimitive(NFIType, byte) || doOther(NFIType, Object) */) {
                    if ((state & 0b10) != 0 /* is-active doPrimitive(NFIType, byte) */ && value instanceof Byte) {
                        // Unboxing cast, which cannot fail because the instanceof test just
                        // passed.
                        byte arg1Byte_ = (byte) value;
                        return doPrimitive(type, arg1Byte_);
                    }
                    if ((state & 0b100) != 0 /* is-active doOther(NFIType, Object) */ && fallbackGuard_(state, type, value)) {
                        return doOther(type, value);
                    }
                }
                CompilerDirectives.transferToInterpreterAndInvalidate();
                return executeAndSpecialize(type, value);
            }

            /**
             * Accepts every value: a Byte adds bit 1 and anything else adds bit 2.
             */
            private Object executeAndSpecialize(NFIType type, Object value) {
                int state = state_0_;
                if ((state & 0b1) != 0) {
                    resetAOT_();
                    state = state_0_;
                }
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

            /**
             * Cost from the two path bits: none is UNINITIALIZED, both (0b110 & 0b101 = 0b100) is
             * POLYMORPHIC, one is MONOMORPHIC.
             */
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

            /**
             * Activates both paths and then bit 0, so compiled code never needs to specialize; the
             * first interpreter call still clears the state and specializes again.
             */
            @Override
            public void prepareForAOT(TruffleLanguage<?> language, RootNode root) {
                assert !isAdoptable() || ((ReentrantLock) getLock()).isHeldByCurrentThread() : "During prepare AST lock must be held.";
                if ((state_0_ & 0b1) != 0 /* is-active prepared */) {
                    return;
                }
                state_0_ = state_0_ | 0b10 /* add-active doPrimitive(NFIType, byte) */;
                state_0_ = state_0_ | 0b100 /* add-active doOther(NFIType, Object) */;
                int state = state_0_;
                state = state | 0b1 /* add-active prepared */;
                state_0_ = state;
            }

            /**
             * Clears all bits, but only if the node is AOT-prepared.
             */
            private void resetAOT_() {
                int state = state_0_;
                if ((state & 0b1) == 0 /* is-not prepared */) {
                    return;
                }

                state_0_ = 0;
            }

            /**
             * Uncached form with the same Byte-then-other order.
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

        /**
         * Private constructor. The singleton field sits at the end of the class and is set during
         * class initialization, before getInstance can run.
         */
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
            if (arguments.length == 0) {
                return create();
            }
            throw new IllegalArgumentException("Invalid create signature.");
        }

        @Override
        public SimpleTypeCachedState.FromUInt8 getUncachedInstance() {
            return FromUInt8Factory.FromUInt8NodeGen.UNCACHED;
        }

        /**
         * Returns the singleton declared at the bottom of the class.
         */
        static NodeFactory<SimpleTypeCachedState.FromUInt8> getInstance() {
            return FromUInt8Factory.FROM_U_INT8_FACTORY_INSTANCE;
        }

        /**
         * Each call returns a new cached node with state 0.
         */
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

    /**
     * Factory for the 16-bit conversion node, built on the same scheme as the 8-bit node but
     * without a Character path.
     */
    @GeneratedBy(SimpleTypeCachedState.ToInt16.class)
    static final class ToInt16Factory implements NodeFactory<SimpleTypeCachedState.ToInt16> {

        private static final SimpleTypeCachedStateFactory.ToInt16Factory TO_INT16_FACTORY_INSTANCE = new SimpleTypeCachedStateFactory.ToInt16Factory();

        private ToInt16Factory() {
        }

        @Override
        public Class<SimpleTypeCachedState.ToInt16> getNodeClass() {
            return SimpleTypeCachedState.ToInt16.class;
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

        /**
         * Accepts no arguments.
         */
        @Override
        public SimpleTypeCachedState.ToInt16 createNode(java.lang.Object... arguments) {
            if (arguments.length == 0) {
                return create();
            }
            throw new IllegalArgumentException("Invalid create signature.");
        }

        @Override
        public SimpleTypeCachedState.ToInt16 getUncachedInstance() {
            return SimpleTypeCachedStateFactory.ToInt16Factory.ToInt16NodeGen.UNCACHED;
        }

        static NodeFactory<SimpleTypeCachedState.ToInt16> getInstance() {
            return TO_INT16_FACTORY_INSTANCE;
        }

        @NeverDefault
        public static SimpleTypeCachedState.ToInt16 create() {
            return new ToInt16NodeGen();
        }

        @NeverDefault
        public static SimpleTypeCachedState.ToInt16 getUncached() {
            return SimpleTypeCachedStateFactory.ToInt16Factory.ToInt16NodeGen.UNCACHED;
        }

        /**
         * Bits: 0 AOT-prepared, 1 boxed Short shortcut, 2 cached fitsInShort path, 3 that path
         * excluded after a failure, 4 cached number path, 5 uncached number path, 6 cached boolean
         * path, 7 uncached boolean path, 8 fail path, 9 profile of the uncached number path.
         */
        @GeneratedBy(SimpleTypeCachedState.ToInt16.class)
        static final class ToInt16NodeGen extends SimpleTypeCachedState.ToInt16 implements GenerateAOT.Provider {

            /**
             * Updater for each entry's profile field; the Lookup comes from Number0Data because
             * the field is private there.
             */
            private static final com.oracle.truffle.api.dsl.InlineSupport.StateField NUMBER0__TO_INT16_NUMBER0_STATE_0_UPDATER = com.oracle.truffle.api.dsl.InlineSupport.StateField.create(SimpleTypeCachedStateFactory.ToInt16Factory.ToInt16NodeGen.Number0Data.lookup_(), "number0_state_0_");
            private static final com.oracle.truffle.api.dsl.InlineSupport.StateField STATE_0_ToInt16_UPDATER = com.oracle.truffle.api.dsl.InlineSupport.StateField.create(MethodHandles.lookup(), "state_0_");
            /**
             * Compare-and-set updaters for the three list heads, used while specializing so that
             * concurrent specializations cannot drop each other's entries.
             */
            static final com.oracle.truffle.api.dsl.InlineSupport.ReferenceField<SimpleTypeCachedStateFactory.ToInt16Factory.ToInt16NodeGen.ShortData> SHORT_CACHE_UPDATER = com.oracle.truffle.api.dsl.InlineSupport.ReferenceField.create(MethodHandles.lookup(), "short_cache", SimpleTypeCachedStateFactory.ToInt16Factory.ToInt16NodeGen.ShortData.class);
            static final com.oracle.truffle.api.dsl.InlineSupport.ReferenceField<SimpleTypeCachedStateFactory.ToInt16Factory.ToInt16NodeGen.Number0Data> NUMBER0_CACHE_UPDATER = com.oracle.truffle.api.dsl.InlineSupport.ReferenceField.create(MethodHandles.lookup(), "number0_cache", SimpleTypeCachedStateFactory.ToInt16Factory.ToInt16NodeGen.Number0Data.class);
            static final com.oracle.truffle.api.dsl.InlineSupport.ReferenceField<SimpleTypeCachedStateFactory.ToInt16Factory.ToInt16NodeGen.Boolean0Data> BOOLEAN0_CACHE_UPDATER = com.oracle.truffle.api.dsl.InlineSupport.ReferenceField.create(MethodHandles.lookup(), "boolean0_cache", SimpleTypeCachedStateFactory.ToInt16Factory.ToInt16NodeGen.Boolean0Data.class);

            /**
             * Entry of the fitsInShort cache: an adopted library plus a link to older entries.
             */
            @GeneratedBy(SimpleTypeCachedState.ToInt16.class)
            @DenyReplace
            private static final class ShortData extends Node implements com.oracle.truffle.api.dsl.DSLSupport.SpecializationDataNode {

                @Child SimpleTypeCachedStateFactory.ToInt16Factory.ToInt16NodeGen.ShortData next_;
                @Child InteropLibrary interop_;

                ShortData(SimpleTypeCachedStateFactory.ToInt16Factory.ToInt16NodeGen.ShortData next_) {
                    this.next_ = next_;
                }

                @Override
                public NodeCost getCost() {
                    return NodeCost.NONE;
                }

            }

            /**
             * Entry of the number cache; number0_state_0_ holds that entry's own exception-profile
             * bit.
             */
            @GeneratedBy(SimpleTypeCachedState.ToInt16.class)
            @DenyReplace
            private static final class Number0Data extends Node implements com.oracle.truffle.api.dsl.DSLSupport.SpecializationDataNode {

                @Child SimpleTypeCachedStateFactory.ToInt16Factory.ToInt16NodeGen.Number0Data next_;
                @CompilerDirectives.CompilationFinal @InlineSupport.UnsafeAccessedField private int number0_state_0_;
                @Child InteropLibrary interop_;

                Number0Data(SimpleTypeCachedStateFactory.ToInt16Factory.ToInt16NodeGen.Number0Data next_) {
                    this.next_ = next_;
                }

                @Override
                public NodeCost getCost() {
                    return NodeCost.NONE;
                }

                private static MethodHandles.Lookup lookup_() {
                    return MethodHandles.lookup();
                }

            }

            @GeneratedBy(SimpleTypeCachedState.ToInt16.class)
            @DenyReplace
            private static final class Boolean0Data extends Node implements com.oracle.truffle.api.dsl.DSLSupport.SpecializationDataNode {

                @Child SimpleTypeCachedStateFactory.ToInt16Factory.ToInt16NodeGen.Boolean0Data next_;
                @Child InteropLibrary interop_;

                Boolean0Data(SimpleTypeCachedStateFactory.ToInt16Factory.ToInt16NodeGen.Boolean0Data next_) {
                    this.next_ = next_;
                }

                @Override
                public NodeCost getCost() {
                    return NodeCost.NONE;
                }

            }

            /**
             * One int holding every path bit plus the bit 9 profile, read once per execute.
             */
            @CompilerDirectives.CompilationFinal @InlineSupport.UnsafeAccessedField private int state_0_;
            @Child @InlineSupport.UnsafeAccessedField private SimpleTypeCachedStateFactory.ToInt16Factory.ToInt16NodeGen.ShortData short_cache;
            @Child @InlineSupport.UnsafeAccessedField private SimpleTypeCachedStateFactory.ToInt16Factory.ToInt16NodeGen.Number0Data number0_cache;
            @Child @InlineSupport.UnsafeAccessedField private SimpleTypeCachedStateFactory.ToInt16Factory.ToInt16NodeGen.Boolean0Data boolean0_cache;

            /**
             * Cached number profile in bit 0 of the matching entry; uncached number profile in bit
             * 9 of state_0_, just above fail bit 8.
             */
            private static final InlinedBranchProfile INLINED_NUMBER0_EXCEPTION_ = InlinedBranchProfile.inline(com.oracle.truffle.api.dsl.InlineSupport.InlineTarget.create(InlinedBranchProfile.class, SimpleTypeCachedStateFactory.ToInt16Factory.ToInt16NodeGen.NUMBER0__TO_INT16_NUMBER0_STATE_0_UPDATER.subUpdater(0, 1)));
            private static final InlinedBranchProfile INLINED_NUMBER1_EXCEPTION_ = InlinedBranchProfile.inline(com.oracle.truffle.api.dsl.InlineSupport.InlineTarget.create(InlinedBranchProfile.class, SimpleTypeCachedStateFactory.ToInt16Factory.ToInt16NodeGen.STATE_0_ToInt16_UPDATER.subUpdater(9, 1)));

            private static final SimpleTypeCachedStateFactory.ToInt16Factory.ToInt16NodeGen.Uncached UNCACHED = new SimpleTypeCachedStateFactory.ToInt16Factory.ToInt16NodeGen.Uncached();

            private ToInt16NodeGen() {
            }

            /**
             * False when a number or boolean arrives while its uncached path is still inactive, so
             * the node specializes instead of failing the value; with the uncached path active,
             * execute has already offered the value to it.
             */
            private boolean fallbackGuard_(int state, NFIType type, Object value) {
                if ((state & 0b100000) == 0 /* is-not number1 */  && ((InteropLibrary) SimpleTypeCachedStateFactory.INTEROP_LIBRARY_.getUncached()).isNumber(value)) {
                    return false;
                } else if ((state & 0b10000000) == 0 /* is-not boolean1 */  && ((InteropLibrary) SimpleTypeCachedStateFactory.INTEROP_LIBRARY_.getUncached()).isBoolean(value)) {
                    return false;
                }
                return true;
            }

            /**
             * Order: Short shortcut, cached short, cached number, uncached number, cached boolean,
             * uncached boolean, fail.
             */
            @ExplodeLoop
            @Override
            Object execute(NFIType type, Object value) throws UnsupportedTypeException {
                int state = state_0_;
                if (CompilerDirectives.inInterpreter() && (state & 0b1) != 0 /* is-prepared-for-AOT */) {
                    return executeAndSpecialize(type, value);
                } else {
                    // 0b111110110 covers bits 1, 2 and 4 to 8; bit 3 is left out because it marks
                    // an excluded path, not an active one.
                    if ((state & 0b111110110) != 0) {
                        if ((state & 0b000000010) != 0 /* is-active doPrimitive(NFIType, short) */  && value instanceof Short) {
                            short shortValue = (Short) value;
                            return doPrimitive(type, shortValue);
                        }
                        // Bits 2 and 4 to 8: every path beyond the Short shortcut.
                        if ((state & 0b111110100) != 0) {
                            if ((state & 0b000000100) != 0 /* is-active doShort(NFIType, Object, InteropLibrary) */ ) {
                                SimpleTypeCachedStateFactory.ToInt16Factory.ToInt16NodeGen.ShortData s0_ = this.short_cache;
                                while (s0_ != null) {
                                    if ((s0_.interop_.accepts(value)) && (s0_.interop_.fitsInShort(value))) {
                                        try {
                                            return doShort(type, value, s0_.interop_);
                                        } catch (UnsupportedMessageException ex) {
                                            // The short path failed after its guard passed, so it
                                            // is disabled for good: bit 2 cleared, bit 3 set, list
                                            // dropped, value re-specialized. The state is re-read
                                            // first because the local copy may be stale.
                                            CompilerDirectives.transferToInterpreterAndInvalidate();
                                            state = state_0_;
                                            state = state & 0xfffffffb /* remove-active doShort(NFIType, Object, InteropLibrary) */;
                                            state = state | 0b00001000 /* add-excluded doShort(NFIType, Object, InteropLibrary) */;
                                            state_0_ = state;
                                            this.short_cache = null;
                                            return executeAndSpecialize(type, value);
                                        }
                                    }
                                    s0_ = s0_.next_;
                                }
                            }
                            if ((state & 0b000010000) != 0 /* is-active doNumber with cached interop */ ) {
                                SimpleTypeCachedStateFactory.ToInt16Factory.ToInt16NodeGen.Number0Data s1_ = this.number0_cache;
                                while (s1_ != null) {
                                    if ((s1_.interop_.accepts(value)) && (s1_.interop_.isNumber(value))) {
                                        // The entry doubles as the profile's node, so each entry
                                        // profiles its exception branch separately.
                                        Node node__ = (s1_);
                                        return SimpleTypeCachedState.ToInt16.doNumber(type, value, s1_.interop_, node__, INLINED_NUMBER0_EXCEPTION_);
                                    }
                                    s1_ = s1_.next_;
                                }
                            }
                            if ((state & 0b000100000) != 0 /* is-active number1Boundary(int, NFIType, Object) */ ) {
                                {
                                    // set returns the previous encapsulating node, which the
                                    // finally block restores.
                                    Node encapsulatingNode__ = EncapsulatingNodeReference.getCurrent().set(this);
                                    try {
                                        InteropLibrary interop__ = ((InteropLibrary) SimpleTypeCachedStateFactory.INTEROP_LIBRARY_.getUncached());
                                        if (interop__.isNumber(value)) {
                                            return number1Boundary(state, type, value);
                                        }
                                    } finally {
                                        EncapsulatingNodeReference.getCurrent().set(encapsulatingNode__);
                                    }
                                }
                            }
                            if ((state & 0b001000000) != 0 /* is-active doBoolean with cached interop */ ) {
                                SimpleTypeCachedStateFactory.ToInt16Factory.ToInt16NodeGen.Boolean0Data s3_ = this.boolean0_cache;
                                while (s3_ != null) {
                                    if ((s3_.interop_.accepts(value)) && (s3_.interop_.isBoolean(value))) {
                                        return doBoolean(type, value, s3_.interop_);
                                    }
                                    s3_ = s3_.next_;
                                }
                            }
                            if ((state & 0b010000000) != 0 /* is-active boolean1Boundary(int, NFIType, Object) */ ) {
                                {
                                    Node encapsulatingNode__1 = EncapsulatingNodeReference.getCurrent().set(this);
                                    try {
                                        InteropLibrary interop1__ = ((InteropLibrary) SimpleTypeCachedStateFactory.INTEROP_LIBRARY_.getUncached());
                                        if (interop1__.isBoolean(value)) {
                                            return boolean1Boundary(state, type, value);
                                        }
                                    } finally {
                                        EncapsulatingNodeReference.getCurrent().set(encapsulatingNode__1);
                                    }
                                }
                            }
                            // The fail path runs only after fallbackGuard_ rules out numbers and
                            // booleans still waiting for their uncached paths.
                            if ((state & 0b100000000) != 0 /* is-active doFail(NFIType, Object) */  && fallbackGuard_(state, type, value)) {
                                return doFail(type, value);
                            }
                        }
                    }
                    CompilerDirectives.transferToInterpreterAndInvalidate();
                    return executeAndSpecialize(type, value);
                }
            }

            /**
             * Boundary so generic library dispatch stays out of compiled execute; this node is
             * passed so the profile uses bit 9.
             */
            @CompilerDirectives.TruffleBoundary
            private Object number1Boundary(int state, NFIType type, Object value) throws UnsupportedTypeException {
                InteropLibrary interop;
                interop = ((InteropLibrary) SimpleTypeCachedStateFactory.INTEROP_LIBRARY_.getUncached());
                Node node;
                node = (this);
                return SimpleTypeCachedState.ToInt16.doNumber(type, value, interop, node, INLINED_NUMBER1_EXCEPTION_);
            }

            @CompilerDirectives.TruffleBoundary
            private Object boolean1Boundary(int state, NFIType type, Object value) throws UnsupportedTypeException {
                InteropLibrary interop1;
                interop1 = ((InteropLibrary) SimpleTypeCachedStateFactory.INTEROP_LIBRARY_.getUncached());
                return doBoolean(type, value, interop1);
            }

            /**
             * Tries the Short shortcut, cached short, cached number, uncached number, cached
             * boolean, uncached boolean and fail in turn; the first that accepts records its bit
             * and returns.
             */
            private Object executeAndSpecialize(NFIType type, Object value) throws UnsupportedTypeException {
                int state = state_0_;
                if ((state & 0b1) != 0 /* is-prepared-for-AOT */) {
                    resetAOT_();
                    state = state_0_;
                }
                // The shortcut is added only while no short or number path is active; once one is,
                // boxed shorts are left to that path.
                if ((state & 0b000110100) == 0 /* is-not doShort, doNumber, number1 */ && value instanceof Short) {
                    short shortValue = (Short) value;
                    // newState re-reads the field rather than trusting the local copy, then one
                    // assignment updates both the field and the local.
                    int newState = state_0_;
                    newState = newState | 0b00000010 /* set-active doPrimitive(NFIType, short) */;
                    state_0_ = state = newState;
                    return doPrimitive(type, shortValue);
                }
                // The cached short path needs both number paths inactive and no earlier exclusion.
                if ((state & 0b000110000) == 0 /* is-not doNumber, number1 */  && (state & 0b1000) == 0 /* is-not-excluded doShort(NFIType, Object, InteropLibrary) */ ) {
                    while (true) {
                        SimpleTypeCachedStateFactory.ToInt16Factory.ToInt16NodeGen.ShortData s0_original = (SimpleTypeCachedStateFactory.ToInt16Factory.ToInt16NodeGen.ShortData) SHORT_CACHE_UPDATER.getVolatile(this);
                        SimpleTypeCachedStateFactory.ToInt16Factory.ToInt16NodeGen.ShortData s0_ = s0_original;
                        int s0_size = 0;
                        while (s0_ != null) {
                            if ((s0_.interop_.accepts(value)) && (s0_.interop_.fitsInShort(value))) {
                                break;
                            }
                            s0_ = s0_.next_;
                            s0_size++;
                        }
                        if (s0_ == null) {
                            {
                                InteropLibrary interop__ = insert(((InteropLibrary) SimpleTypeCachedStateFactory.INTEROP_LIBRARY_.create(value)));
                                if (interop__.fitsInShort(value)) {
                                    // Limit three: a fourth kind of receiver is not cached and
                                    // moves on to the number paths.
                                    if (s0_size < 3) {
                                        s0_ = insert(new SimpleTypeCachedStateFactory.ToInt16Factory.ToInt16NodeGen.ShortData(s0_original));
                                        Objects.requireNonNull(s0_.insert((interop__)), """
                                                        Specialization 'doShort(NFIType, Object, InteropLibrary)' cache 'interop' returned a 'null' default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.""");
                                        s0_.interop_ = interop__;
                                        if (!SHORT_CACHE_UPDATER.compareAndSet(this, s0_original, s0_)) {
                                            continue;
                                        }
                                        {
                                            // The cached short path supersedes the Short shortcut:
                                            // bit 1 is cleared as bit 2 is set.
                                            int newState = state_0_;
                                            newState = newState & 0xfffffffd /* remove-active doPrimitive(NFIType, short) */;
                                            newState = newState | 0b00000100 /* set-active doShort(NFIType, Object, InteropLibrary) */;
                                            state_0_ = state = newState;
                                        }
                                    }
                                }
                            }
                        }
                        if (s0_ != null) {
                            // A failure here excludes the short path and re-specializes; with bit
                            // 3 then set, the recursive call skips this block.
                            try {
                                return doShort(type, value, s0_.interop_);
                            } catch (UnsupportedMessageException ex) {
                                CompilerDirectives.transferToInterpreterAndInvalidate();
                                state = state_0_;
                                state = state & 0xfffffffb /* remove-active doShort(NFIType, Object, InteropLibrary) */;
                                state = state | 0b00001000 /* add-excluded doShort(NFIType, Object, InteropLibrary) */;
                                state_0_ = state;
                                this.short_cache = null;
                                return executeAndSpecialize(type, value);
                            }
                        }
                        break;
                    }
                }
                // node will hold the entry that owns the cached number profile.
                Node node;
                node = null;
                if ((state & 0b000100000) == 0 /* is-not number1 */ ) {
                    while (true) {
                        SimpleTypeCachedStateFactory.ToInt16Factory.ToInt16NodeGen.Number0Data s1_original = (SimpleTypeCachedStateFactory.ToInt16Factory.ToInt16NodeGen.Number0Data) NUMBER0_CACHE_UPDATER.getVolatile(this);
                        SimpleTypeCachedStateFactory.ToInt16Factory.ToInt16NodeGen.Number0Data s1_ = s1_original;
                        int s1_size = 0;
                        while (s1_ != null) {
                            if ((s1_.interop_.accepts(value)) && (s1_.interop_.isNumber(value))) {
                                node = (s1_);
                                break;
                            }
                            s1_ = s1_.next_;
                            s1_size++;
                        }
                        if (s1_ == null) {
                            {
                                InteropLibrary interop = insert(((InteropLibrary) SimpleTypeCachedStateFactory.INTEROP_LIBRARY_.create(value)));
                                if (interop.isNumber(value)) {
                                    // A fourth kind of receiver gets no entry and falls through to
                                    // the uncached number path.
                                    if (s1_size < 3) {
                                        s1_ = insert(new SimpleTypeCachedStateFactory.ToInt16Factory.ToInt16NodeGen.Number0Data(s1_original));
                                        Objects.requireNonNull(s1_.insert((interop)), """
                                                        Specialization 'doNumber(NFIType, Object, InteropLibrary, Node, InlinedBranchProfile)' cache 'interop' returned a 'null' default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.""");
                                        s1_.interop_ = interop;
                                        node = (s1_);
                                        if (!NUMBER0_CACHE_UPDATER.compareAndSet(this, s1_original, s1_)) {
                                            continue;
                                        }
                                        {
                                            // Adding a number entry drops the short list and
                                            // clears bits 1 and 2; for example state 0b0000110
                                            // becomes 0b0010000.
                                            int newState = state_0_;
                                            this.short_cache = null;
                                            newState = newState & 0xfffffff9 /* remove-active doPrimitive(NFIType, short), doShort(NFIType, Object, InteropLibrary) */;
                                            newState = newState | 0b00010000 /* set-active doNumber with cached interop */;
                                            state_0_ = state = newState;
                                        }
                                    }
                                }
                            }
                        }
                        if (s1_ != null) {
                            return SimpleTypeCachedState.ToInt16.doNumber(type, value, s1_.interop_, node, INLINED_NUMBER0_EXCEPTION_);
                        }
                        break;
                    }
                }
                // Uncached number path: drops the short and number lists, clears bits 1, 2 and 4
                // and sets bit 5; for example 0b10110 becomes 0b100000.
                InteropLibrary interop = null;
                {
                    Node encapsulatingNode__ = EncapsulatingNodeReference.getCurrent().set(this);
                    try {
                        interop = ((InteropLibrary) SimpleTypeCachedStateFactory.INTEROP_LIBRARY_.getUncached());
                        if (interop.isNumber(value)) {
                            node = (this);
                            this.short_cache = null;
                            this.number0_cache = null;
                            int newState = state_0_;
                            newState = newState & 0xffffffe9 /* remove-active doPrimitive(NFIType, short), doShort(NFIType, Object, InteropLibrary), doNumber with cached interop */;
                            newState = newState | 0b00100000 /* set-active number1Boundary(int, NFIType, Object) */;
                            state_0_ = state = newState;
                            return SimpleTypeCachedState.ToInt16.doNumber(type, value, interop, node, INLINED_NUMBER1_EXCEPTION_);
                        }
                    } finally {
                        EncapsulatingNodeReference.getCurrent().set(encapsulatingNode__);
                    }
                }
                // Cached boolean path, skipped once the uncached boolean path is active.
                if ((state & 0b010000000) == 0 /* is-not boolean1 */ ) {
                    while (true) {
                        SimpleTypeCachedStateFactory.ToInt16Factory.ToInt16NodeGen.Boolean0Data s3_original = (SimpleTypeCachedStateFactory.ToInt16Factory.ToInt16NodeGen.Boolean0Data) BOOLEAN0_CACHE_UPDATER.getVolatile(this);
                        SimpleTypeCachedStateFactory.ToInt16Factory.ToInt16NodeGen.Boolean0Data s3_ = s3_original;
                        int s3_size = 0;
                        while (s3_ != null) {
                            if ((s3_.interop_.accepts(value)) && (s3_.interop_.isBoolean(value))) {
                                break;
                            }
                            s3_ = s3_.next_;
                            s3_size++;
                        }
                        if (s3_ == null) {
                            {
                                InteropLibrary interop1 = insert(((InteropLibrary) SimpleTypeCachedStateFactory.INTEROP_LIBRARY_.create(value)));
                                if (interop1.isBoolean(value)) {
                                    if (s3_size < 3) {
                                        s3_ = insert(new SimpleTypeCachedStateFactory.ToInt16Factory.ToInt16NodeGen.Boolean0Data(s3_original));
                                        Objects.requireNonNull(s3_.insert((interop1)), """
                                                        Specialization 'doBoolean(NFIType, Object, InteropLibrary)' cache 'interop' returned a 'null' default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.""");
                                        s3_.interop_ = interop1;
                                        if (!BOOLEAN0_CACHE_UPDATER.compareAndSet(this, s3_original, s3_)) {
                                            continue;
                                        }
                                        {
                                            // Adding a boolean entry leaves every other bit as it
                                            // was.
                                            int newState = state_0_;
                                            newState = newState | 0b01000000 /* set-active doBoolean with cached interop */;
                                            state_0_ = state = newState;
                                        }
                                    }
                                }
                            }
                        }
                        if (s3_ != null) {
                            return doBoolean(type, value, s3_.interop_);
                        }
                        break;
                    }
                }
                // Uncached boolean path: drops the boolean list, clears bit 6 and sets bit 7.
                InteropLibrary interop1 = null;
                {
                    Node encapsulatingNode__1 = EncapsulatingNodeReference.getCurrent().set(this);
                    try {
                        interop1 = ((InteropLibrary) SimpleTypeCachedStateFactory.INTEROP_LIBRARY_.getUncached());
                        if (interop1.isBoolean(value)) {
                            this.boolean0_cache = null;
                            int newState = state_0_;
                            newState = newState & 0xffffffbf /* remove-active doBoolean with cached interop */;
                            newState = newState | 0b10000000 /* set-active boolean1Boundary(int, NFIType, Object) */;
                            state_0_ = state = newState;
                            return doBoolean(type, value, interop1);
                        }
                    } finally {
                        EncapsulatingNodeReference.getCurrent().set(encapsulatingNode__1);
                    }
                }
                {
                    // Nothing else accepted the value, so the fail path is recorded without any
                    // guard.
                    int newState = state_0_;
                    newState = newState | 0b100000000 /* set-active doFail(NFIType, Object) */;
                    state_0_ = state = newState;
                }
                return doFail(type, value);
            }

            /**
             * Cost from the path bits (1 to 8, bit 3 excluded) and the list lengths: MONOMORPHIC
             * needs exactly one active bit and every list at most one entry.
             */
            @Override
            public NodeCost getCost() {
                int state = state_0_;
                if ((state & 0b111110110) == 0) {
                    return NodeCost.UNINITIALIZED;
                } else {
                    if (((state & 0b111110110 & ((state & 0b111110110) - 1)) == 0 /* is-single-active */)) {
                        ShortData s0_ = this.short_cache;
                        Number0Data s1_ = this.number0_cache;
                        Boolean0Data s3_ = this.boolean0_cache;
                        if ((s0_ == null || s0_.next_ == null) && (s1_ == null || s1_.next_ == null) && (s3_ == null || s3_.next_ == null)) {
                            return NodeCost.MONOMORPHIC;
                        }
                    }
                    return NodeCost.POLYMORPHIC;
                }
            }

            /**
             * Pre-activates only the Short shortcut and the fail path; paths that need a
             * per-receiver library stay inactive.
             */
            @Override
            public void prepareForAOT(TruffleLanguage<?> language, RootNode root) {
                assert !isAdoptable() || ((ReentrantLock) getLock()).isHeldByCurrentThread() : "During prepare AST lock must be held.";
                if ((state_0_ & 0b1) != 0 /* is-prepared-for-AOT */) {
                    return;
                }
                {
                    state_0_ = state_0_ | 0b00000010 /* set-active doPrimitive(NFIType, short) */;
                    state_0_ = state_0_ | 0b100000000 /* set-active doFail(NFIType, Object) */;
                }
                int newState = state_0_;
                newState = newState | 0b00000001 /* set-prepared-for-AOT */;
                state_0_ = newState;
            }

            /**
             * Clears all bits, AOT mark included, only when the mark is present.
             */
            private void resetAOT_() {
                int state = state_0_;
                if ((state & 0b1) == 0 /* is-not-prepared-for-AOT */) {
                    return;
                }
                state_0_ = 0;
            }

            /**
             * Uncached form: number, then boolean, then fail. There is no shortcut, so boxed
             * shorts take the number check.
             */
            @GeneratedBy(SimpleTypeCachedState.ToInt16.class)
            @DenyReplace
            private static final class Uncached extends SimpleTypeCachedState.ToInt16 {

                @CompilerDirectives.TruffleBoundary
                @Override
                Object execute(NFIType type, Object value) throws UnsupportedTypeException {
                    if (((InteropLibrary) SimpleTypeCachedStateFactory.INTEROP_LIBRARY_.getUncached(value)).isNumber(value)) {
                        return SimpleTypeCachedState.ToInt16.doNumber(type, value, (InteropLibrary) SimpleTypeCachedStateFactory.INTEROP_LIBRARY_.getUncached(value), this, InlinedBranchProfile.getUncached());
                    }
                    if (((InteropLibrary) SimpleTypeCachedStateFactory.INTEROP_LIBRARY_.getUncached(value)).isBoolean(value)) {
                        return doBoolean(type, value, (InteropLibrary) SimpleTypeCachedStateFactory.INTEROP_LIBRARY_.getUncached(value));
                    }
                    return doFail(type, value);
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

    }

    /**
     * Factory for the two-path node that sends boxed Short values to doPrimitive and any other
     * value to doOther.
     */
    @GeneratedBy(SimpleTypeCachedState.FromUInt16.class)
    @SuppressWarnings("unused")
    static final class FromUInt16Factory implements NodeFactory<SimpleTypeCachedState.FromUInt16> {

        private static final FromUInt16Factory FROM_U_INT16_FACTORY_INSTANCE = new FromUInt16Factory();

        private FromUInt16Factory() {
        }

        static NodeFactory<SimpleTypeCachedState.FromUInt16> getInstance() {
            return FROM_U_INT16_FACTORY_INSTANCE;
        }

        @NeverDefault
        public static SimpleTypeCachedState.FromUInt16 create() {
            return new SimpleTypeCachedStateFactory.FromUInt16Factory.FromUInt16NodeGen();
        }

        @NeverDefault
        public static SimpleTypeCachedState.FromUInt16 getUncached() {
            return SimpleTypeCachedStateFactory.FromUInt16Factory.FromUInt16NodeGen.UNCACHED;
        }

        @Override
        public Class<SimpleTypeCachedState.FromUInt16> getNodeClass() {
            return SimpleTypeCachedState.FromUInt16.class;
        }

        /**
         * Zero arguments only.
         */
        @Override
        public SimpleTypeCachedState.FromUInt16 createNode(Object... arguments) {
            if (arguments.length == 0) {
                return create();
            }
            throw new IllegalArgumentException("Invalid create signature.");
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
        public SimpleTypeCachedState.FromUInt16 getUncachedInstance() {
            return SimpleTypeCachedStateFactory.FromUInt16Factory.FromUInt16NodeGen.UNCACHED;
        }

        /**
         * Bits: 0 AOT-prepared, 1 doPrimitive for Short, 2 doOther. No caches.
         */
        @GeneratedBy(SimpleTypeCachedState.FromUInt16.class)
        static final class FromUInt16NodeGen extends SimpleTypeCachedState.FromUInt16 implements GenerateAOT.Provider {

            private static final SimpleTypeCachedStateFactory.FromUInt16Factory.FromUInt16NodeGen.Uncached UNCACHED = new SimpleTypeCachedStateFactory.FromUInt16Factory.FromUInt16NodeGen.Uncached();

            @CompilerDirectives.CompilationFinal private int state_0_;

            private FromUInt16NodeGen() {
            }

            /**
             * Returns false for a Short while doPrimitive is inactive, so Short values specialize
             * rather than reaching doOther.
             */
            private boolean fallbackGuard_(int state_0, NFIType arg0Value, Object arg1Value) {
                if ((state_0 & 0b10) == 0 /* is-not-state_0 doPrimitive(NFIType, short) */ && arg1Value instanceof Short) {
                    return false;
                }
                return true;
            }

            /**
             * Short check, then doOther behind the fallback guard, otherwise specialize.
             */
            @Override
            Object execute(NFIType arg0Value, Object arg1Value) throws UnsupportedTypeException {
                int state_0 = this.state_0_;
                if (CompilerDirectives.inInterpreter() && (state_0 & 0b1) != 0 /* is-state_0 prepared for AOT */) {
                    return executeAndSpecialize(arg0Value, arg1Value);
                }
                if ((state_0 & 0b110) != 0 /* is-state_0 doPrimitive(NFIType, short) || doOther(NFIType, Object) */) {
                    if ((state_0 & 0b10) != 0 /* is-state_0 doPrimitive(NFIType, short) */ && arg1Value instanceof Short) {
                        short arg1Value_ = (short) arg1Value;
                        return doPrimitive(arg0Value, arg1Value_);
                    }
                    if ((state_0 & 0b100) != 0 /* is-state_0 doOther(NFIType, Object) */ && fallbackGuard_(state_0, arg0Value, arg1Value)) {
                        return doOther(arg0Value, arg1Value);
                    }
                }
                CompilerDirectives.transferToInterpreterAndInvalidate();
                return executeAndSpecialize(arg0Value, arg1Value);
            }

            /**
             * Accepts every value; bits accumulate, so after one Short and one other value both
             * bits 1 and 2 are set.
             */
            private Object executeAndSpecialize(NFIType arg0Value, Object arg1Value) {
                int state = state_0_;
                if ((state & 0b1) != 0) {
                    this.resetAOT_();
                    state = state_0_;
                }
                if (arg1Value instanceof Short) {
                    short arg1Value_ = (short) arg1Value;
                    this.state_0_ = state = state | 0b10 /* add-state_0 doPrimitive(NFIType, short) */;
                    return doPrimitive(arg0Value, arg1Value_);
                }
                this.state_0_ = state = state | 0b100 /* add-state_0 doOther(NFIType, Object) */;
                return doOther(arg0Value, arg1Value);
            }

            /**
             * One active path is MONOMORPHIC, both are POLYMORPHIC, none is UNINITIALIZED.
             */
            @Override
            public NodeCost getCost() {
                int state_0 = this.state_0_;
                if ((state_0 & 0b110) == 0b0 /* no specialization active */) {
                    return NodeCost.UNINITIALIZED;
                } else {
                    if (((state_0 & 0b110) & ((state_0 & 0b110) - 1)) == 0 /* is-single-active  */) {
                        return NodeCost.MONOMORPHIC;
                    }
                }
                return NodeCost.POLYMORPHIC;
            }

            /**
             * Activates both paths and sets bit 0 last.
             */
            @Override
            public void prepareForAOT(TruffleLanguage<?> language, RootNode root) {
                assert !isAdoptable() || ((ReentrantLock) getLock()).isHeldByCurrentThread() : "During prepare AST lock must be held.";
                if ((state_0_ & 0b1) != 0) {
                    return;
                }
                state_0_ |= 0b10;

                state_0_ |= 0b100;

                state_0_ |= 0b1;
            }

            /**
             * Clears every bit when the node is AOT-prepared and does nothing otherwise.
             */
            private void resetAOT_() {
                int state_0 = state_0_;
                if ((state_0 & 0b1) == 0b0 /* is-not-state_0 prepared for AOT */) {
                    return;
                }
                this.state_0_ = state_0 = 0b0;
            }

            /**
             * Uncached form with the same Short-first order.
             */
            @DenyReplace
            @GeneratedBy(SimpleTypeCachedState.FromUInt16.class)
            private static final class Uncached extends SimpleTypeCachedState.FromUInt16 {

                @Override
                @CompilerDirectives.TruffleBoundary
                Object execute(NFIType arg0Value, Object arg1Value) throws UnsupportedTypeException {
                    if (arg1Value instanceof Short) {
                        short arg1Value_ = (short) arg1Value;
                        return doPrimitive(arg0Value, arg1Value_);
                    }
                    return doOther(arg0Value, arg1Value);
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

    }

    /**
     * Factory for the 32-bit conversion node, laid out like the 16-bit node with Integer in place
     * of Short.
     */
    @GeneratedBy(SimpleTypeCachedState.ToInt32.class)
    static final class ToInt32Factory implements NodeFactory<SimpleTypeCachedState.ToInt32> {

        private static final ToInt32Factory TO_INT32_FACTORY_INSTANCE = new ToInt32Factory();

        private ToInt32Factory() {
        }

        @Override
        public Class<SimpleTypeCachedState.ToInt32> getNodeClass() {
            return SimpleTypeCachedState.ToInt32.class;
        }

        @Override
        public List<Class<? extends Node>> getExecutionSignature() {
            return List.of(
                            Node.class,
                            Node.class);
        }

        @Override
        public List<List<Class<?>>> getNodeSignatures() {
            return List.of(
                            List.of(
                            ));
        }

        /**
         * No arguments accepted.
         */
        @Override
        public SimpleTypeCachedState.ToInt32 createNode(Object... arguments) {
            if (arguments.length == 0) {
                return create();
            }
            throw new IllegalArgumentException("Invalid create signature.");
        }

        @Override
        public SimpleTypeCachedState.ToInt32 getUncachedInstance() {
            return ToInt32NodeGen.UNCACHED;
        }

        static NodeFactory<SimpleTypeCachedState.ToInt32> getInstance() {
            return TO_INT32_FACTORY_INSTANCE;
        }

        @NeverDefault
        public static SimpleTypeCachedState.ToInt32 create() {
            return new ToInt32NodeGen();
        }

        @NeverDefault
        public static SimpleTypeCachedState.ToInt32 getUncached() {
            return ToInt32NodeGen.UNCACHED;
        }

        /**
         * Bits: 0 AOT-prepared, 1 boxed Integer shortcut, 2 cached fitsInInt path, 3 that path
         * excluded after a failure, 4 cached number, 5 uncached number, 6 cached boolean, 7
         * uncached boolean, 8 fail, 9 profile of the uncached number path.
         */
        @GeneratedBy(SimpleTypeCachedState.ToInt32.class)
        static final class ToInt32NodeGen extends SimpleTypeCachedState.ToInt32 implements GenerateAOT.Provider {

            /**
             * Lookup from inside Number0Data, needed to reach its private profile field.
             */
            private static final InlineSupport.StateField NUMBER0__TO_INT32_NUMBER0_STATE_0_UPDATER = InlineSupport.StateField.create(Number0Data.lookup_(), "number0_state_0_");
            private static final InlineSupport.StateField STATE_0_ToInt32_UPDATER = InlineSupport.StateField.create(MethodHandles.lookup(), "state_0_");
            static final InlineSupport.ReferenceField<IntData> INT_CACHE_UPDATER = InlineSupport.ReferenceField.create(MethodHandles.lookup(), "int_cache", IntData.class);
            static final InlineSupport.ReferenceField<Number0Data> NUMBER0_CACHE_UPDATER = InlineSupport.ReferenceField.create(MethodHandles.lookup(), "number0_cache", Number0Data.class);
            static final InlineSupport.ReferenceField<Boolean0Data> BOOLEAN0_CACHE_UPDATER = InlineSupport.ReferenceField.create(MethodHandles.lookup(), "boolean0_cache", Boolean0Data.class);
            /**
             * Profile of the cached number path in bit 0 of each Number0Data; profile of the
             * uncached number path in bit 9 of state_0_.
             */
            private static final InlinedBranchProfile INLINED_NUMBER0_EXCEPTION_ = InlinedBranchProfile.inline(InlineSupport.InlineTarget.create(InlinedBranchProfile.class, NUMBER0__TO_INT32_NUMBER0_STATE_0_UPDATER.subUpdater(0, 1)));
            private static final InlinedBranchProfile INLINED_NUMBER1_EXCEPTION_ = InlinedBranchProfile.inline(InlineSupport.InlineTarget.create(InlinedBranchProfile.class, STATE_0_ToInt32_UPDATER.subUpdater(9, 1)));
            private static final Uncached UNCACHED = new Uncached();

            /**
             * All path bits live in this field; execute reads it once into a local and the slow
             * path writes it back after each change.
             */
            @CompilerDirectives.CompilationFinal @InlineSupport.UnsafeAccessedField private int state_0_;
            @Child @InlineSupport.UnsafeAccessedField private IntData int_cache;
            @Child @InlineSupport.UnsafeAccessedField private Number0Data number0_cache;
            @Child @InlineSupport.UnsafeAccessedField private Boolean0Data boolean0_cache;

            private ToInt32NodeGen() {
            }

            /**
             * Blocks the fail path for a number while bit 5 is clear and for a boolean while bit 7
             * is clear, so such values specialize; with the bit set, execute has already tried
             * that path.
             */
            private boolean fallbackGuard_(int state, NFIType type, Object value) {
                if ((state & 0b100000) == 0) {
                    if (INTEROP_LIBRARY_.getUncached().isNumber(value)) {
                        return false;
                    }
                }
                if ((state & 0b10000000) == 0) {
                    if (INTEROP_LIBRARY_.getUncached().isBoolean(value)) {
                        return false;
                    }
                }
                return true;
            }

            @Override
            @ExplodeLoop
            Object execute(NFIType type, Object value) throws UnsupportedTypeException {
                int state = state_0_;
                // bit 0 marks the AOT-prepared state, which is reset on first execution
                if (CompilerDirectives.inInterpreter() && (state & 0b1) != 0) {
                    return executeAndSpecialize(type, value);
                }
                // Bits 1, 2 and 4 to 8; bit 3 is an exclusion marker and does not count as active.
                if ((state & 0b111110110) != 0) {
                    if ((state & 0b10) != 0 && value instanceof Integer) {
                        int valueInt = (int) value;
                        return doPrimitive(type, valueInt);
                    } else if ((state & 0b111110100) != 0) {
                        {
                            IntData node__int_cache = this.int_cache;
                            // The head is read before the bit test but walked only when bit 2 is
                            // set.
                            if ((state & 0b100) != 0) {
                                while (node__int_cache != null) {
                                    if ((node__int_cache.interop_.accepts(value)) && (node__int_cache.interop_.fitsInInt(value))) {
                                        try {
                                            return doInt(type, value, node__int_cache.interop_);
                                        } catch (UnsupportedMessageException ex) {
                                            // doInt failed although its guard passed: bit 2 is
                                            // cleared and bit 3 set (0xfffffffb, then 0b1000), the
                                            // list dropped, and the value re-specialized without
                                            // the int path.
                                            CompilerDirectives.transferToInterpreterAndInvalidate();
                                            state = state_0_;
                                            state = state & 0xfffffffb;
                                            state = state | 0b1000;
                                            state_0_ = state;
                                            this.int_cache = null;
                                            return executeAndSpecialize(type, value);
                                        }
                                    }
                                    node__int_cache = node__int_cache.next_;
                                }
                            }
                        }
                        {
                            Number0Data node__number0_cache = this.number0_cache;
                            if ((state & 0b10000) != 0) {
                                while (node__number0_cache != null) {
                                    if ((node__number0_cache.interop_.accepts(value)) && (node__number0_cache.interop_.isNumber(value))) {
                                        // The matched entry serves as the profile's node, so each
                                        // entry profiles its own exception branch.
                                        Node node = node__number0_cache;
                                        return SimpleTypeCachedState.ToInt32.doNumber(type, value, node__number0_cache.interop_, node, INLINED_NUMBER0_EXCEPTION_);
                                    }
                                    node__number0_cache = node__number0_cache.next_;
                                }
                            }
                        }
                        if ((state & 0b100000) != 0) {
                            EncapsulatingNodeReference encapsulating_ = EncapsulatingNodeReference.getCurrent();
                            // Keeps the previous encapsulating node so finally can restore it.
                            Node encapsulating = encapsulating_.set(this);
                            try {
                                InteropLibrary numberInterop = INTEROP_LIBRARY_.getUncached();
                                if (numberInterop.isNumber(value)) {
                                    return number1Boundary(state, type, value);
                                }
                            } finally {
                                encapsulating_.set(encapsulating);
                            }
                        }
                        {
                            Boolean0Data node__boolean0_cache = this.boolean0_cache;
                            if ((state & 0b1000000) != 0) {
                                while (node__boolean0_cache != null) {
                                    if ((node__boolean0_cache.interop_.accepts(value)) && (node__boolean0_cache.interop_.isBoolean(value))) {
                                        return doBoolean(type, value, node__boolean0_cache.interop_);
                                    }
                                    node__boolean0_cache = node__boolean0_cache.next_;
                                }
                            }
                        }
                        if ((state & 0b10000000) != 0) {
                            EncapsulatingNodeReference encapsulating_ = EncapsulatingNodeReference.getCurrent();
                            Node encapsulating = encapsulating_.set(this);
                            try {
                                InteropLibrary booleanInterop = INTEROP_LIBRARY_.getUncached();
                                if (booleanInterop.isBoolean(value)) {
                                    return boolean1Boundary(state, type, value);
                                }
                            } finally {
                                encapsulating_.set(encapsulating);
                            }
                        }
                        // The fail path runs only when fallbackGuard_ agrees.
                        if ((state & 0b100000000) != 0 && fallbackGuard_(state, type, value)) {
                            return doFail(type, value);
                        }
                    }
                }
                CompilerDirectives.transferToInterpreterAndInvalidate();
                return executeAndSpecialize(type, value);
            }

            /**
             * Runs the uncached number specialization behind a boundary.
             */
            @CompilerDirectives.TruffleBoundary
            private Object number1Boundary(int state, NFIType type, Object value) throws UnsupportedTypeException {
                InteropLibrary numberInterop = INTEROP_LIBRARY_.getUncached();
                Node node = this;
                return SimpleTypeCachedState.ToInt32.doNumber(type, value, numberInterop, node, INLINED_NUMBER1_EXCEPTION_);
            }

            /**
             * Runs the uncached boolean specialization behind a boundary.
             */
            @CompilerDirectives.TruffleBoundary
            private Object boolean1Boundary(int state, NFIType type, Object value) throws UnsupportedTypeException {
                InteropLibrary booleanInterop = INTEROP_LIBRARY_.getUncached();
                return doBoolean(type, value, booleanInterop);
            }

            /**
             * Slow path: the first path that accepts the value records its bit and handles it.
             */
            private Object executeAndSpecialize(NFIType type, Object value) throws UnsupportedTypeException {
                int state = state_0_;
                if ((state & 0b1) != 0) {
                    resetAOT_();
                    state = state_0_;
                }
                // Integer shortcut only while no int or number path is active; mask 0b110100
                // covers bits 2, 4 and 5.
                if ((state & 0b110100) == 0) {
                    if (value instanceof Integer) {
                        int valueInt = (int) value;
                        state = state | 0b10;
                        state_0_ = state;
                        return doPrimitive(type, valueInt);
                    }
                }
                // The cached int path requires both number paths inactive (0b110000) and no
                // exclusion (0b1000).
                if ((state & 0b110000) == 0 && (state & 0b1000) == 0) {
                    while (true) {
                        int count33_ = 0;
                        IntData intData__ = (IntData) INT_CACHE_UPDATER.getVolatile(this);
                        IntData intDataCopy__ = intData__;
                        // Counts rejecting entries; with three entries and no match, count33_
                        // reaches 3 and no entry is added.
                        while (intData__ != null && (!(intData__.interop_.accepts(value)) || !(intData__.interop_.fitsInInt(value)))) {
                            intData__ = intData__.next_;
                            count33_++;
                        }
                        if (intData__ == null) {
                            // The new library is adopted under this node before its fitsInInt
                            // guard is asked.
                            InteropLibrary intInterop = (InteropLibrary) super.insert(INTEROP_LIBRARY_.create(value));
                            // at most three cached entries per specialization
                            if ((intInterop.fitsInInt(value)) && count33_ < 3) {
                                intData__ = (IntData) super.insert(new IntData(intDataCopy__));
                                Objects.requireNonNull((InteropLibrary) intData__.insert(intInterop),
                                                "Specialization 'doInt(NFIType, Object, InteropLibrary)' cache 'interop' returned a 'null' default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
                                intData__.interop_ = intInterop;
                                // Publishes the new head only if no other thread changed it since
                                // the volatile read.
                                if (!INT_CACHE_UPDATER.compareAndSet(this, intDataCopy__, intData__)) {
                                    continue;
                                }
                                // The int cache supersedes the Integer shortcut: 0xfffffffd clears
                                // bit 1, then bit 2 is set.
                                state = state & 0xfffffffd;
                                state = state | 0b100;
                                state_0_ = state;
                            }
                        }
                        if (intData__ != null) {
                            // A failure after publication excludes the int path and
                            // re-specializes; the recursive call skips this block because bit 3 is
                            // now set.
                            try {
                                return doInt(type, value, intData__.interop_);
                            } catch (UnsupportedMessageException ex) {
                                CompilerDirectives.transferToInterpreterAndInvalidate();
                                state = state_0_;
                                state = state & 0xfffffffb;
                                state = state | 0b1000;
                                state_0_ = state;
                                int_cache = null;
                                return executeAndSpecialize(type, value);
                            }
                        }
                        break;
                    }
                }
                Node node = null;
                // Cached number path, unless the uncached one (bit 5) has taken over.
                if ((state & 0b100000) == 0) {
                    while (true) {
                        int count33_ = 0;
                        Number0Data number0Data__ = (Number0Data) NUMBER0_CACHE_UPDATER.getVolatile(this);
                        Number0Data number0Data1Copy__ = number0Data__;
                        while (number0Data__ != null) {
                            if ((number0Data__.interop_.accepts(value)) && (number0Data__.interop_.isNumber(value))) {
                                node = number0Data__;
                                break;
                            }
                            number0Data__ = number0Data__.next_;
                            count33_++;
                        }
                        if (number0Data__ == null) {
                            InteropLibrary numberInterop = (InteropLibrary) super.insert(INTEROP_LIBRARY_.create(value));
                            // Limit of three entries; the fourth kind of receiver falls to the
                            // uncached number path.
                            if ((numberInterop.isNumber(value)) && count33_ < 3) {
                                number0Data__ = (Number0Data) super.insert(new Number0Data(number0Data1Copy__));
                                Objects.requireNonNull((InteropLibrary) number0Data__.insert(numberInterop),
                                                "Specialization 'doNumber(NFIType, Object, InteropLibrary, Node, InlinedBranchProfile)' cache 'interop' returned a 'null' default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
                                number0Data__.interop_ = numberInterop;
                                node = number0Data__;
                                if (!NUMBER0_CACHE_UPDATER.compareAndSet(this, number0Data1Copy__, number0Data__)) {
                                    continue;
                                }
                                // A number entry supersedes the int path and the shortcut: list
                                // dropped, 0xfffffff9 clears bits 1 and 2, bit 4 set.
                                int_cache = null;
                                state = state & 0xfffffff9;
                                state = state | 0b10000;
                                state_0_ = state;
                            }
                        }
                        if (number0Data__ != null) {
                            return SimpleTypeCachedState.ToInt32.doNumber(type, value, number0Data__.interop_, node, INLINED_NUMBER0_EXCEPTION_);
                        }
                        break;
                    }
                }
                // Uncached number path: the int and number lists are dropped and 0xffffffe9 clears
                // bits 1, 2 and 4 before bit 5 is set, so state 0x16 becomes 0x20.
                Node numberNode = null;
                InteropLibrary numberInterop = null;
                EncapsulatingNodeReference encapsulating_ = EncapsulatingNodeReference.getCurrent();
                Node encapsulating = encapsulating_.set(this);
                try {
                    numberInterop = INTEROP_LIBRARY_.getUncached();
                    if (numberInterop.isNumber(value)) {
                        numberNode = this;
                        int_cache = null;
                        number0_cache = null;
                        state = state & 0xffffffe9;
                        state = state | 0b100000;
                        state_0_ = state;
                        return SimpleTypeCachedState.ToInt32.doNumber(type, value, numberInterop, numberNode, INLINED_NUMBER1_EXCEPTION_);
                    }
                } finally {
                    encapsulating_.set(encapsulating);
                }
                // Cached boolean path with the same three-entry limit, skipped once bit 7 is set.
                if ((state & 0b10000000) == 0) {
                    while (true) {
                        int count108_ = 0;
                        Boolean0Data boolean0Data__ = (Boolean0Data) BOOLEAN0_CACHE_UPDATER.getVolatile(this);
                        Boolean0Data boolean0Data2Copy__ = boolean0Data__;
                        while (boolean0Data__ != null && (!(boolean0Data__.interop_.accepts(value)) || !(boolean0Data__.interop_.isBoolean(value)))) {
                            boolean0Data__ = boolean0Data__.next_;
                            count108_++;
                        }
                        if (boolean0Data__ == null) {
                            InteropLibrary booleanInterop = (InteropLibrary) super.insert(INTEROP_LIBRARY_.create(value));
                            if ((booleanInterop.isBoolean(value)) && count108_ < 3) {
                                boolean0Data__ = (Boolean0Data) super.insert(new Boolean0Data(boolean0Data2Copy__));
                                Objects.requireNonNull((InteropLibrary) boolean0Data__.insert(booleanInterop),
                                                "Specialization 'doBoolean(NFIType, Object, InteropLibrary)' cache 'interop' returned a 'null' default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
                                boolean0Data__.interop_ = booleanInterop;
                                if (!BOOLEAN0_CACHE_UPDATER.compareAndSet(this, boolean0Data2Copy__, boolean0Data__)) {
                                    continue;
                                }
                                // Adding a boolean entry changes no other bit.
                                state = state | 0b1000000;
                                state_0_ = state;
                            }
                        }
                        if (boolean0Data__ != null) {
                            return doBoolean(type, value, boolean0Data__.interop_);
                        }
                        break;
                    }
                }
                // Uncached boolean path: drops the list, 0xffffffbf clears bit 6, bit 7 is set.
                InteropLibrary booleanInterop = null;
                EncapsulatingNodeReference boolean0_encapsulating_ = EncapsulatingNodeReference.getCurrent();
                Node boolean0_encapsulating = boolean0_encapsulating_.set(this);
                try {
                    booleanInterop = INTEROP_LIBRARY_.getUncached();
                    if (booleanInterop.isBoolean(value)) {
                        boolean0_cache = null;
                        state = state & 0xffffffbf;
                        state = state | 0b10000000;
                        state_0_ = state;
                        return doBoolean(type, value, booleanInterop);
                    }
                } finally {
                    boolean0_encapsulating_.set(boolean0_encapsulating);
                }
                // Last resort without a guard: bit 8 is recorded and doFail is called.
                state = state | 0b100000000;
                state_0_ = state;
                return doFail(type, value);
            }

            /**
             * UNINITIALIZED with none of bits 1, 2 and 4 to 8 set; MONOMORPHIC needs exactly one
             * such bit and every list at most one entry; POLYMORPHIC otherwise.
             */
            @Override
            public NodeCost getCost() {
                int state = state_0_;
                if ((state & 0b111110110) == 0) {
                    return NodeCost.UNINITIALIZED;
                }
                // exactly one specialization is active
                if ((state & 0b111110110 & (state & 0b111110110) - 1) == 0) {
                    IntData s1_ = int_cache;
                    Number0Data s2_ = number0_cache;
                    Boolean0Data s4_ = boolean0_cache;
                    if ((s1_ == null || s1_.next_ == null) && (s2_ == null || s2_.next_ == null) && (s4_ == null || s4_.next_ == null)) {
                        return NodeCost.MONOMORPHIC;
                    }
                }
                return NodeCost.POLYMORPHIC;
            }

            /**
             * Pre-activates only the Integer shortcut and fail, which need no library, and then
             * sets bit 0.
             */
            @Override
            public void prepareForAOT(TruffleLanguage<?> language, RootNode root) {
                assert !isAdoptable() || ((ReentrantLock) getLock()).isHeldByCurrentThread() : "During prepare AST lock must be held.";
                if ((state_0_ & 0b1) != 0) {
                    return;
                }
                state_0_ = state_0_ | 0b10;
                state_0_ = state_0_ | 0b100000000;
                int state = state_0_;
                state = state | 0b1;
                state_0_ = state;
            }

            /**
             * Returns the node to state 0 if it is AOT-prepared.
             */
            private void resetAOT_() {
                int state = state_0_;
                if ((state & 0b1) == 0) {
                    return;
                }
                state_0_ = 0;
            }

            /**
             * Entry of the fitsInInt cache; next_ links to the older entries.
             */
            @GeneratedBy(SimpleTypeCachedState.ToInt32.class)
            @DenyReplace
            private static final class IntData extends Node implements DSLSupport.SpecializationDataNode {

                @Child IntData next_;
                @Child InteropLibrary interop_;

                IntData(IntData next_) {
                    this.next_ = next_;
                }

                @Override
                public NodeCost getCost() {
                    return NodeCost.NONE;
                }
            }

            /**
             * Entry of the number cache, with its own one-bit profile field.
             */
            @GeneratedBy(SimpleTypeCachedState.ToInt32.class)
            @DenyReplace
            private static final class Number0Data extends Node implements DSLSupport.SpecializationDataNode {

                @Child Number0Data next_;
                @CompilerDirectives.CompilationFinal @InlineSupport.UnsafeAccessedField private int number0_state_0_;
                @Child InteropLibrary interop_;

                Number0Data(Number0Data next_) {
                    this.next_ = next_;
                }

                @Override
                public NodeCost getCost() {
                    return NodeCost.NONE;
                }

                private static MethodHandles.Lookup lookup_() {
                    return MethodHandles.lookup();
                }
            }

            @GeneratedBy(SimpleTypeCachedState.ToInt32.class)
            @DenyReplace
            private static final class Boolean0Data extends Node implements DSLSupport.SpecializationDataNode {

                @Child Boolean0Data next_;
                @Child InteropLibrary interop_;

                Boolean0Data(Boolean0Data next_) {
                    this.next_ = next_;
                }

                @Override
                public NodeCost getCost() {
                    return NodeCost.NONE;
                }
            }

            /**
             * Uncached form: number first, then boolean, else doFail. There is no Integer
             * shortcut, so boxed integers take the number check.
             */
            @GeneratedBy(SimpleTypeCachedState.ToInt32.class)
            @DenyReplace
            private static final class Uncached extends SimpleTypeCachedState.ToInt32 {

                @Override
                @CompilerDirectives.TruffleBoundary
                Object execute(NFIType type, Object value) throws UnsupportedTypeException {
                    if (INTEROP_LIBRARY_.getUncached(value).isNumber(value)) {
                        return SimpleTypeCachedState.ToInt32.doNumber(type, value, INTEROP_LIBRARY_.getUncached(value), this, InlinedBranchProfile.getUncached());
                    } else if (INTEROP_LIBRARY_.getUncached(value).isBoolean(value)) {
                        return doBoolean(type, value, INTEROP_LIBRARY_.getUncached(value));
                    }
                    return doFail(type, value);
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

    }

    /**
     * Factory for the node that sends boxed Integer values to doPrimitive and any other value to
     * doOther.
     */
    @GeneratedBy(SimpleTypeCachedState.FromUInt32.class)
    static final class FromUInt32Factory implements NodeFactory<SimpleTypeCachedState.FromUInt32> {
        private static final SimpleTypeCachedStateFactory.FromUInt32Factory FROM_U_INT32_FACTORY_INSTANCE = new SimpleTypeCachedStateFactory.FromUInt32Factory();

        private FromUInt32Factory() {
        }

        public Class<SimpleTypeCachedState.FromUInt32> getNodeClass() {
            return SimpleTypeCachedState.FromUInt32.class;
        }

        public List<Class<? extends Node>> getExecutionSignature() {
            return List.of(Node.class, Node.class);
        }

        public List<List<Class<?>>> getNodeSignatures() {
            return List.of(List.of());
        }

        /**
         * Only the empty argument array is valid.
         */
        @Override
        public SimpleTypeCachedState.FromUInt32 createNode(Object... arguments) {
            if (arguments.length == 0) {
                return create();
            }
            throw new IllegalArgumentException("Invalid create signature.");
        }

        @Override
        public SimpleTypeCachedState.FromUInt32 getUncachedInstance() {
            return SimpleTypeCachedStateFactory.FromUInt32Factory.FromUInt32NodeGen.UNCACHED;
        }

        static NodeFactory<SimpleTypeCachedState.FromUInt32> getInstance() {
            return FROM_U_INT32_FACTORY_INSTANCE;
        }

        /**
         * Creates a new instance of the node {@link SimpleTypeCachedState.FromUInt32}.
         */
        @NeverDefault
        public static SimpleTypeCachedState.FromUInt32 create() {
            return new SimpleTypeCachedStateFactory.FromUInt32Factory.FromUInt32NodeGen();
        }

        /**
         * Returns a shareable instance of the uncached node {@link SimpleTypeCachedState.FromUInt32}.
         */
        @NeverDefault
        public static SimpleTypeCachedState.FromUInt32 getUncached() {
            return SimpleTypeCachedStateFactory.FromUInt32Factory.FromUInt32NodeGen.UNCACHED;
        }

        /**
         * Bits: 0 AOT-prepared, 1 doPrimitive, 2 doOther. No caches.
         */
        @GeneratedBy(SimpleTypeCachedState.FromUInt32.class)
        static final class FromUInt32NodeGen extends SimpleTypeCachedState.FromUInt32 implements GenerateAOT.Provider {
            private static final Uncached UNCACHED = new Uncached();
            @CompilerDirectives.CompilationFinal private int state_0_;

            private FromUInt32NodeGen() {
            }

            /**
             * False only for an Integer while doPrimitive is inactive, so doOther never takes an
             * Integer that could still specialize to doPrimitive.
             */
            @SuppressWarnings("static-method")
            private boolean fallbackGuard_(int state, NFIType arg0Value, Object arg1Value) {
                if ((state & 0b10) == 0     /* is-not doPrimitive */ && arg1Value instanceof Integer) {
                    return false;
                }
                return true;
            }

            /**
             * Integer path first, then doOther behind the guard, else invalidate and specialize.
             */
            @Override
            Object execute(NFIType arg0Value, Object arg1Value) throws UnsupportedTypeException {
                int state_0 = state_0_;
                if (CompilerDirectives.inInterpreter() && (state_0 & 0b1) != 0 /* is-active AOT */) {
                    return executeAndSpecialize(arg0Value, arg1Value);
                }
                if ((state_0 & 0b110) != 0) {
                    if ((state_0 & 0b10) != 0 /* is-active doPrimitive */ && arg1Value instanceof Integer) {
                        int arg1Value_ = (int) arg1Value;
                        return doPrimitive(arg0Value, arg1Value_);
                    }
                    if ((state_0 & 0b100) != 0 /* is-active doOther */ && fallbackGuard_(state_0, arg0Value, arg1Value)) {
                        return doOther(arg0Value, arg1Value);
                    }
                }
                CompilerDirectives.transferToInterpreterAndInvalidate();
                return executeAndSpecialize(arg0Value, arg1Value);
            }

            /**
             * Accepts every value: an Integer adds bit 1, anything else adds bit 2.
             */
            private Object executeAndSpecialize(NFIType arg0Value, Object arg1Value) {
                int state_0 = state_0_;
                if ((state_0 & 0b1) != 0 /* is-active AOT */) {
                    this.resetAOT_();
                    state_0 = state_0_;
                }
                if (arg1Value instanceof Integer) {
                    int arg1Value_ = (int) arg1Value;
                    this.state_0_ = state_0 = state_0 | 0b10 /* add-active doPrimitive */;
                    return doPrimitive(arg0Value, arg1Value_);
                }
                this.state_0_ = state_0 = state_0 | 0b100 /* add-active doOther */;
                return doOther(arg0Value, arg1Value);
            }

            /**
             * With bits 1 and 2 both set, 0b110 & 0b101 = 0b100 is non-zero, so POLYMORPHIC; a
             * single bit gives MONOMORPHIC.
             */
            public NodeCost getCost() {
                int state_0 = state_0_;
                if ((state_0 & 0b110) == 0) {
                    return NodeCost.UNINITIALIZED;
                } else {
                    if ((state_0 & 0b110 & ((state_0 & 0b110)/* is-active doPrimitive && doOther*/ - 0b1)) == 0) {
                        return NodeCost.MONOMORPHIC;
                    }
                    return NodeCost.POLYMORPHIC;
                }
            }

            /**
             * Activates both paths and then bit 0; a second call returns early.
             */
            @Override
            public void prepareForAOT(TruffleLanguage<?> language, RootNode root) {
                assert !isAdoptable() || ((ReentrantLock) getLock()).isHeldByCurrentThread() : "During prepare AST lock must be held.";
                {
                    if ((this.state_0_ & 0b1) != 0 /* is-active AOT */) {
                        return;
                    }
                    this.state_0_ |= 0b10 /* add-active doPrimitive*/;
                    this.state_0_ |= 0b100 /* add-active doOther*/;

                }
                this.state_0_ = this.state_0_ | 1;
            }

            /**
             * Clears the state only when the AOT mark is present.
             */
            private void resetAOT_() {
                int state_0 = state_0_;
                if ((state_0 & 0b1) == 0) {
                    return;
                }
                this.state_0_ = 0;
            }

            /**
             * Uncached form with the same order of checks.
             */
            @GeneratedBy(SimpleTypeCachedState.FromUInt32.class)
            @DenyReplace
            private static final class Uncached extends SimpleTypeCachedState.FromUInt32 {
                @Override
                @CompilerDirectives.TruffleBoundary
                Object execute(NFIType arg0Value, Object arg1Value) throws UnsupportedTypeException {
                    if (arg1Value instanceof Integer) {
                        int arg1Value_ = (int) arg1Value;
                        return doPrimitive(arg0Value, arg1Value_);
                    }
                    return doOther(arg0Value, arg1Value);
                }

                public NodeCost getCost() {
                    return NodeCost.MEGAMORPHIC;
                }

                @Override
                @SuppressWarnings("static-method")
                public boolean isAdoptable() {
                    return false;
                }
            }
        }
    }

    /**
     * Factory for the 64-bit conversion node, with the same structure as the 32-bit node and Long
     * in place of Integer.
     */
    @GeneratedBy(value = SimpleTypeCachedState.ToInt64.class)
    static final class ToInt64Factory implements NodeFactory<SimpleTypeCachedState.ToInt64> {

        private static final ToInt64Factory TO_INT64_FACTORY_INSTANCE = new ToInt64Factory();

        private ToInt64Factory() {
        }

        @Override
        public Class<SimpleTypeCachedState.ToInt64> getNodeClass() {
            return SimpleTypeCachedState.ToInt64.class;
        }

        @Override
        public List<Class<? extends Node>> getExecutionSignature() {
            return List.of(Node.class, Node.class);
        }

        @Override
        public List<List<Class<?>>> getNodeSignatures() {
            return List.of(List.of());
        }

        /**
         * Zero arguments only.
         */
        @Override
        public SimpleTypeCachedState.ToInt64 createNode(java.lang.Object... arguments) {
            if (arguments.length == 0) {
                return create();
            }
            throw new IllegalArgumentException("Invalid create signature.");
        }

        @Override
        public SimpleTypeCachedState.ToInt64 getUncachedInstance() {
            return ToInt64NodeGen.UNCACHED;
        }

        static NodeFactory<SimpleTypeCachedState.ToInt64> getInstance() {
            return TO_INT64_FACTORY_INSTANCE;
        }

        @NeverDefault
        public static SimpleTypeCachedState.ToInt64 create() {
            return new ToInt64NodeGen();
        }

        @NeverDefault
        public static SimpleTypeCachedState.ToInt64 getUncached() {
            return ToInt64NodeGen.UNCACHED;
        }

        /**
         * Bits: 0 AOT-prepared, 1 boxed Long shortcut, 2 cached fitsInLong path, 3 that path
         * excluded after a failure, 4 cached number, 5 uncached number, 6 cached boolean, 7
         * uncached boolean, 8 fail, 9 profile of the uncached number path.
         */
        @GeneratedBy(value = SimpleTypeCachedState.ToInt64.class)
        static final class ToInt64NodeGen extends SimpleTypeCachedState.ToInt64 implements GenerateAOT.Provider {

            private static final InlineSupport.StateField NUMBER0__TO_INT64_NUMBER0_STATE_0_UPDATER = InlineSupport.StateField.create(Number0Data.lookup_(), "number0_state_0_");
            private static final InlineSupport.StateField STATE_0_ToInt64_UPDATER = InlineSupport.StateField.create(MethodHandles.lookup(), "state_0_");
            static final InlineSupport.ReferenceField<LongData> LONG_CACHE_UPDATER = InlineSupport.ReferenceField.create(MethodHandles.lookup(), "long_cache", LongData.class);
            static final InlineSupport.ReferenceField<Number0Data> NUMBER0_CACHE_UPDATER = InlineSupport.ReferenceField.create(MethodHandles.lookup(), "number0_cache", Number0Data.class);
            static final InlineSupport.ReferenceField<Boolean0Data> BOOLEAN0_CACHE_UPDATER = InlineSupport.ReferenceField.create(MethodHandles.lookup(), "boolean0_cache", Boolean0Data.class);
            /**
             * Cached number profile in bit 0 of the entry that matched; uncached number profile in
             * bit 9 of this node's state.
             */
            private static final InlinedBranchProfile INLINED_NUMBER0_EXCEPTION_ = InlinedBranchProfile.inline(
                            InlineSupport.InlineTarget.create(InlinedBranchProfile.class, NUMBER0__TO_INT64_NUMBER0_STATE_0_UPDATER.subUpdater(0, 1)));
            private static final InlinedBranchProfile INLINED_NUMBER1_EXCEPTION_ = InlinedBranchProfile.inline(
                            InlineSupport.InlineTarget.create(InlinedBranchProfile.class, STATE_0_ToInt64_UPDATER.subUpdater(9, 1)));
            private static final Uncached UNCACHED = new Uncached();

            @CompilerDirectives.CompilationFinal @InlineSupport.UnsafeAccessedField private int state_0_;
            /**
             * List heads for the long, number and boolean paths; each gains entries only while it
             * holds fewer than three, newest first.
             */
            @Child @InlineSupport.UnsafeAccessedField private LongData long_cache;
            @Child @InlineSupport.UnsafeAccessedField private Number0Data number0_cache;
            @Child @InlineSupport.UnsafeAccessedField private Boolean0Data boolean0_cache;

            private ToInt64NodeGen() {
            }

            /**
             * Order: Long shortcut, cached long, cached number, uncached number, cached boolean,
             * uncached boolean, fail.
             */
            @Override
            @ExplodeLoop
            Object execute(NFIType arg0Value, Object arg1Value) throws UnsupportedTypeException {
                int state_0 = state_0_;
                if (CompilerDirectives.inInterpreter() && (state_0 & 0b1) != 0 /* is-state_0 AOT_PREPARED */) {
                    return executeAndSpecialize(arg0Value, arg1Value);
                }
                if ((state_0 & 0b111110110) != 0 /* is-state_0 long(long), LongData(Object, InteropLibrary), Number0Data(Object, InteropLibrary, Node, InlinedBranchProfile), Number1(Object, InteropLibrary, Node, InlinedBranchProfile), Boolean0Data(Object, InteropLibrary), Boolean1(Object, InteropLibrary), Fail(Object) */) {
                    if ((state_0 & 0b10) != 0 /* is-state_0 long(long) */ && arg1Value instanceof Long) {
                        long arg1Value_ = (long) arg1Value;
                        return doPrimitive(arg0Value, arg1Value_);
                    } else if ((state_0 & 0b111110100) != 0 /* is-state_0 LongData(Object, InteropLibrary), Number0Data(Object, InteropLibrary, Node, InlinedBranchProfile), Number1(Object, InteropLibrary, Node, InlinedBranchProfile), Boolean0Data(Object, InteropLibrary), Boolean1(Object, InteropLibrary), Fail(Object) */) {
                        if ((state_0 & 0b100) != 0 /* is-state_0 LongData(Object, InteropLibrary) */) {
                            for (LongData s1_ = long_cache; s1_ != null; s1_ = s1_.next_) {
                                if ((s1_.interop_.accepts(arg1Value)) && (s1_.interop_.fitsInLong(arg1Value))) {
                                    try {
                                        return doLong(arg0Value, arg1Value, s1_.interop_);
                                    } catch (UnsupportedMessageException ex) {
                                        {
                                            // doLong failed although its guard passed: the long
                                            // path is disabled for good and the value
                                            // re-specialized, with the state re-read first.
                                            CompilerDirectives.transferToInterpreterAndInvalidate();
                                            state_0 = state_0_;
                                            state_0 = state_0 & 0xfffffffb;
                                            state_0 = state_0 | 0b1000 /* add-state_0 LongData_fallback(Object, InteropLibrary) */;
                                            state_0_ = state_0;
                                            long_cache = null;
                                            return executeAndSpecialize(arg0Value, arg1Value);
                                        }
                                    }
                                }
                            }
                        }
                        if ((state_0 & 0b10000) != 0 /* is-state_0 Number0Data(Object, InteropLibrary, Node, InlinedBranchProfile) */) {
                            for (Number0Data s2_ = number0_cache; s2_ != null; s2_ = s2_.next_) {
                                if ((s2_.interop_.accepts(arg1Value)) && (s2_.interop_.isNumber(arg1Value))) {
                                    Node node__ = (s2_);
                                    return SimpleTypeCachedState.ToInt64.doNumber(arg0Value, arg1Value, s2_.interop_, node__, INLINED_NUMBER0_EXCEPTION_);
                                }
                            }
                        }
                        // Uncached number path, run with this node as the encapsulating node for
                        // the library call.
                        if ((state_0 & 0b100000) != 0 /* is-state_0 Number1(Object, InteropLibrary, Node, InlinedBranchProfile) */) {
                            EncapsulatingNodeReference encapsulating_ = EncapsulatingNodeReference.getCurrent();
                            Node prev_ = encapsulating_.set(this);
                            try {
                                InteropLibrary interop__ = ((SimpleTypeCachedStateFactory.INTEROP_LIBRARY_.getUncached()));
                                if ((interop__.isNumber(arg1Value))) {
                                    return number1Boundary(state_0, arg0Value, arg1Value);
                                }
                            } finally {
                                encapsulating_.set(prev_);
                            }
                        }
                        if ((state_0 & 0b1000000) != 0 /* is-state_0 Boolean0Data(Object, InteropLibrary) */) {
                            for (Boolean0Data s4_ = boolean0_cache; s4_ != null; s4_ = s4_.next_) {
                                if ((s4_.interop_.accepts(arg1Value)) && (s4_.interop_.isBoolean(arg1Value))) {
                                    return doBoolean(arg0Value, arg1Value, s4_.interop_);
                                }
                            }
                        }
                        if ((state_0 & 0b10000000) != 0 /* is-state_0 Boolean1(Object, InteropLibrary) */) {
                            EncapsulatingNodeReference encapsulating_ = EncapsulatingNodeReference.getCurrent();
                            Node prev_ = encapsulating_.set(this);
                            try {
                                InteropLibrary interop__ = ((SimpleTypeCachedStateFactory.INTEROP_LIBRARY_.getUncached()));
                                if ((interop__.isBoolean(arg1Value))) {
                                    return boolean1Boundary(state_0, arg0Value, arg1Value);
                                }
                            } finally {
                                encapsulating_.set(prev_);
                            }
                        }
                        if ((state_0 & 0b100000000) != 0 /* is-state_0 Fail(Object) */ && fallbackGuard_(state_0, arg0Value, arg1Value)) {
                            return doFail(arg0Value, arg1Value);
                        }
                    }
                }
                CompilerDirectives.transferToInterpreterAndInvalidate();
                return executeAndSpecialize(arg0Value, arg1Value);
            }

            /**
             * Boundary keeps the generic library out of compiled code; this node owns profile bit
             * 9.
             */
            @CompilerDirectives.TruffleBoundary
            private Object number1Boundary(int state_0, NFIType arg0Value, Object arg1Value) throws UnsupportedTypeException {
                InteropLibrary interop__ = ((SimpleTypeCachedStateFactory.INTEROP_LIBRARY_.getUncached()));
                Node node__ = (this);
                return SimpleTypeCachedState.ToInt64.doNumber(arg0Value, arg1Value, interop__, node__, INLINED_NUMBER1_EXCEPTION_);
            }

            @CompilerDirectives.TruffleBoundary
            private Object boolean1Boundary(int state_0, NFIType arg0Value, Object arg1Value) throws UnsupportedTypeException {
                InteropLibrary interop__1 = ((SimpleTypeCachedStateFactory.INTEROP_LIBRARY_.getUncached()));
                return doBoolean(arg0Value, arg1Value, interop__1);
            }

            /**
             * Rejects a number while bit 5 is clear and a boolean while bit 7 is clear, so those
             * values specialize rather than fail.
             */
            @SuppressWarnings("static-method")
            private boolean fallbackGuard_(int state_0, NFIType arg0Value, Object arg1Value) {
                if (!((state_0 & 0b100000) != 0 /* is-state_0 Number1(Object, InteropLibrary, Node, InlinedBranchProfile) */)) {
                    if ((SimpleTypeCachedStateFactory.INTEROP_LIBRARY_.getUncached().isNumber(arg1Value))) {
                        return false;
                    }
                }
                if (!((state_0 & 0b10000000) != 0 /* is-state_0 Boolean1(Object, InteropLibrary) */)) {
                    if ((SimpleTypeCachedStateFactory.INTEROP_LIBRARY_.getUncached().isBoolean(arg1Value))) {
                        return false;
                    }
                }
                return true;
            }

            /**
             * The first path that accepts records its bit and returns; the order matches execute.
             */
            private Object executeAndSpecialize(NFIType arg0Value, Object arg1Value) throws UnsupportedTypeException {
                int state_0 = state_0_;
                if ((state_0 & 0b1) != 0 /* is-state_0 AOT_PREPARED */) {
                    resetAOT_();
                    state_0 = state_0_;
                }
                // Long shortcut only while no long cache or number path is active.
                if ((state_0 & 0b110100) == 0 /* is-not-state_0 LongData(Object, InteropLibrary), Number0Data(Object, InteropLibrary, Node, InlinedBranchProfile), Number1(Object, InteropLibrary, Node, InlinedBranchProfile) */ && arg1Value instanceof Long) {
                    long arg1Value_ = (long) arg1Value;
                    state_0 = state_0 | 0b10 /* add-state_0 long(long) */;
                    state_0_ = state_0;
                    return doPrimitive(arg0Value, arg1Value_);
                } else if ((state_0 & 0b110000) == 0 /* is-not-state_0 Number0Data(Object, InteropLibrary, Node, InlinedBranchProfile), Number1(Object, InteropLibrary, Node, InlinedBranchProfile) */ && (state_0 & 0b1000) == 0 /* is-not-state_0 LongData_fallback(Object, InteropLibrary) */) {
                    // Retry loop for the cached long path; it repeats only after a lost
                    // compareAndSet.
                    while (true) {
                        int count1_ = 0;
                        LongData s1_ = LONG_CACHE_UPDATER.getVolatile(this);
                        LongData s1_original = s1_;
                        while (s1_ != null) {
                            if ((s1_.interop_.accepts(arg1Value)) && (s1_.interop_.fitsInLong(arg1Value))) {
                                break;
                            }
                            count1_++;
                            s1_ = s1_.next_;
                        }
                        if (s1_ == null) {
                            InteropLibrary interop__2 = insert(INTEROP_LIBRARY_.create(arg1Value));
                            // A value is cached only if it fits in a long and fewer than three
                            // entries exist; otherwise it moves on to the number paths.
                            if ((interop__2.fitsInLong(arg1Value)) && (count1_ < (3))) {
                                s1_ = this.insert(new LongData(s1_original));
                                // The library is null-checked before being adopted by the entry
                                // and stored in it.
                                s1_.interop_ = s1_.insert((Objects.requireNonNull(interop__2, "Specialization 'doLong(NFIType, Object, InteropLibrary)' cache 'interop' returned a 'null' default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.")));
                                if (!LONG_CACHE_UPDATER.compareAndSet(this, s1_original, s1_)) {
                                    continue;
                                }
                                // The long cache supersedes the shortcut: 0xfffffffd clears bit 1
                                // before bit 2 is set.
                                state_0 = state_0 & 0xfffffffd;
                                state_0 = state_0 | 0b100 /* add-state_0 LongData(Object, InteropLibrary) */;
                                state_0_ = state_0;
                            }
                        }
                        if (s1_ != null) {
                            // On failure the long path is excluded (bit 3), its list dropped and
                            // the value re-specialized; the recursive call then skips this block.
                            try {
                                return doLong(arg0Value, arg1Value, s1_.interop_);
                            } catch (UnsupportedMessageException ex) {
                                {
                                    CompilerDirectives.transferToInterpreterAndInvalidate();
                                    state_0 = state_0_;
                                    state_0 = state_0 & 0xfffffffb;
                                    state_0 = state_0 | 0b1000 /* add-state_0 LongData_fallback(Object, InteropLibrary) */;
                                    state_0_ = state_0;
                                    long_cache = null;
                                    return executeAndSpecialize(arg0Value, arg1Value);
                                }
                            }
                        }
                        break;
                    }
                }
                // node__ ends up as the entry that will own the cached number profile.
                Node node__ = null;
                if ((state_0 & 0b100000) == 0 /* is-not-state_0 Number1(Object, InteropLibrary, Node, InlinedBranchProfile) */) {
                    while (true) {
                        int count2_ = 0;
                        Number0Data s2_ = NUMBER0_CACHE_UPDATER.getVolatile(this);
                        Number0Data s2_original = s2_;
                        while (s2_ != null) {
                            if ((s2_.interop_.accepts(arg1Value)) && (s2_.interop_.isNumber(arg1Value))) {
                                node__ = (s2_);
                                break;
                            }
                            count2_++;
                            s2_ = s2_.next_;
                        }
                        if (s2_ == null) {
                            InteropLibrary interop__ = insert(INTEROP_LIBRARY_.create(arg1Value));
                            // A new number entry is made only while fewer than three exist.
                            if ((interop__.isNumber(arg1Value)) && (count2_ < (3))) {
                                s2_ = this.insert(new Number0Data(s2_original));
                                s2_.interop_ = s2_.insert(Objects.requireNonNull(interop__, "Specialization 'doNumber(NFIType, Object, InteropLibrary, Node, InlinedBranchProfile)' cache 'interop' returned a 'null' default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'."));
                                node__ = (s2_);
                                if (!NUMBER0_CACHE_UPDATER.compareAndSet(this, s2_original, s2_)) {
                                    continue;
                                }
                                // A number entry replaces both the long list and the shortcut:
                                // 0xfffffff9 clears bits 1 and 2, bit 4 set.
                                long_cache = null;
                                state_0 = state_0 & 0xfffffff9;
                                state_0 = state_0 | 0b10000 /* add-state_0 Number0Data(Object, InteropLibrary, Node, InlinedBranchProfile) */;
                                state_0_ = state_0;
                            }
                        }
                        if (s2_ != null) {
                            return SimpleTypeCachedState.ToInt64.doNumber(arg0Value, arg1Value, s2_.interop_, node__, INLINED_NUMBER0_EXCEPTION_);
                        }
                        break;
                    }
                }
                // Uncached number path: both lists dropped, 0xffffffe9 clears bits 1, 2 and 4, bit
                // 5 set; for example 0x16 becomes 0x20.
                Node node__1 = null;
                InteropLibrary interop__ = null;
                EncapsulatingNodeReference encapsulating_ = EncapsulatingNodeReference.getCurrent();
                Node prev_ = encapsulating_.set(this);
                try {
                    {
                        interop__ = (InteropLibrary) INTEROP_LIBRARY_.getUncached();
                        if ((interop__.isNumber(arg1Value))) {
                            node__1 = (this);
                            long_cache = null;
                            number0_cache = null;
                            state_0 = state_0 & 0xffffffe9;
                            state_0 = state_0 | 0b100000 /* add-state_0 Number1(Object, InteropLibrary, Node, InlinedBranchProfile) */;
                            state_0_ = state_0;
                            return SimpleTypeCachedState.ToInt64.doNumber(arg0Value, arg1Value, interop__, node__1, INLINED_NUMBER1_EXCEPTION_);
                        }
                    }
                } finally {
                    encapsulating_.set(prev_);
                }
                // Cached boolean path unless bit 7 is set.
                if ((state_0 & 0b10000000) == 0 /* is-not-state_0 Boolean1(Object, InteropLibrary) */) {
                    while (true) {
                        int count4_ = 0;
                        Boolean0Data s4_ = BOOLEAN0_CACHE_UPDATER.getVolatile(this);
                        Boolean0Data s4_original = s4_;
                        while (s4_ != null) {
                            if ((s4_.interop_.accepts(arg1Value)) && (s4_.interop_.isBoolean(arg1Value))) {
                                break;
                            }
                            count4_++;
                            s4_ = s4_.next_;
                        }
                        if (s4_ == null) {
                            InteropLibrary interop__1 = insert(INTEROP_LIBRARY_.create(arg1Value));
                            if ((interop__1.isBoolean(arg1Value)) && (count4_ < (3))) {
                                s4_ = this.insert(new Boolean0Data(s4_original));
                                s4_.interop_ = s4_.insert((Objects.requireNonNull(interop__1, "Specialization 'doBoolean(NFIType, Object, InteropLibrary)' cache 'interop' returned a 'null' default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.")));
                                if (!BOOLEAN0_CACHE_UPDATER.compareAndSet(this, s4_original, s4_)) {
                                    continue;
                                }
                                // Adding a boolean entry touches no other bit.
                                state_0 = state_0 | 0b1000000 /* add-state_0 Boolean0Data(Object, InteropLibrary) */;
                                state_0_ = state_0;
                            }
                        }
                        if (s4_ != null) {
                            return doBoolean(arg0Value, arg1Value, s4_.interop_);
                        }
                        break;
                    }
                }
                // Uncached boolean path: drops the boolean list, clears bit 6, sets bit 7.
                InteropLibrary interop__1 = null;
                EncapsulatingNodeReference encapsulating_1 = EncapsulatingNodeReference.getCurrent();
                Node prev_1 = encapsulating_1.set(this);
                try {
                    {
                        interop__1 = (InteropLibrary) INTEROP_LIBRARY_.getUncached();
                        if ((interop__1.isBoolean(arg1Value))) {
                            boolean0_cache = null;
                            state_0 = state_0 & 0xffffffbf;
                            state_0 = state_0 | 0b10000000 /* add-state_0 Boolean1(Object, InteropLibrary) */;
                            state_0_ = state_0;
                            return doBoolean(arg0Value, arg1Value, interop__1);
                        }
                    }
                } finally {
                    encapsulating_1.set(prev_1);
                }
                // No other path took the value: bit 8 is set and doFail called.
                state_0 = state_0 | 0b100000000 /* add-state_0 Fail(Object) */;
                state_0_ = state_0;
                return doFail(arg0Value, arg1Value);
            }

            /**
             * Cost combines the number of active path bits with the list lengths, as in the other
             * integer nodes.
             */
            @Override
            public NodeCost getCost() {
                int state_0 = state_0_;
                if ((state_0 & 0b111110110) == 0) {
                    return NodeCost.UNINITIALIZED;
                } else if ((state_0 & 0b111110110 & (state_0 & 0b111110110) - 1) == 0 /* is-single-active long(long), LongData(Object, InteropLibrary), Number0Data(Object, InteropLibrary, Node, InlinedBranchProfile), Number1(Object, InteropLibrary, Node, InlinedBranchProfile), Boolean0Data(Object, InteropLibrary), Boolean1(Object, InteropLibrary), Fail(Object) */) {
                    LongData s1_ = long_cache;
                    Number0Data s2_ = number0_cache;
                    Boolean0Data s4_ = boolean0_cache;
                    if (((s1_ == null || s1_.next_ == null)) && ((s2_ == null || s2_.next_ == null)) && ((s4_ == null || s4_.next_ == null))) {
                        return NodeCost.MONOMORPHIC;
                    }
                }
                return NodeCost.POLYMORPHIC;
            }

            /**
             * Pre-activates only the Long shortcut and the fail path.
             */
            @Override
            public void prepareForAOT(TruffleLanguage<?> language, RootNode root) {
                assert !isAdoptable() || ((ReentrantLock) getLock()).isHeldByCurrentThread() : "During prepare AST lock must be held.";
                if ((state_0_ & 0b1) != 0 /* is-state_0 AOT_PREPARED*/) {
                    return;
                }
                state_0_ |= (0b10 /* set-state_0 long(long)*/);
                state_0_ |= (0b100000000 /* set-state_0 Fail(Object)*/);

                int state_0 = state_0_;
                state_0 = state_0 | 0b1 /* add-state_0 AOT_PREPARED */;
                state_0_ = state_0;
            }

            /**
             * Clears the state to 0 only if bit 0 is set.
             */
            private void resetAOT_() {
                int state_0 = state_0_;
                if ((state_0 & 0b1) == 0 /* is-not-state_0 AOT_PREPARED */) {
                    return;
                }
                state_0_ = state_0 = 0;
            }

            /**
             * Entry of the fitsInLong cache.
             */
            @DenyReplace
            @GeneratedBy(value = SimpleTypeCachedState.ToInt64.class)
            private static final class LongData extends Node implements DSLSupport.SpecializationDataNode {

                @Child LongData next_;
                @Child InteropLibrary interop_;

                LongData(LongData next_) {
                    this.next_ = next_;
                }

                @Override
                public NodeCost getCost() {
                    return NodeCost.NONE;
                }
            }

            /**
             * Entry of the number cache, carrying its private profile field.
             */
            @DenyReplace
            @GeneratedBy(value = SimpleTypeCachedState.ToInt64.class)
            private static final class Number0Data extends Node implements DSLSupport.SpecializationDataNode {

                @CompilerDirectives.CompilationFinal @InlineSupport.UnsafeAccessedField private int number0_state_0_;

                @Child Number0Data next_;
                @Child InteropLibrary interop_;

                Number0Data(Number0Data next_) {
                    this.next_ = next_;
                }

                @Override
                public NodeCost getCost() {
                    return NodeCost.NONE;
                }

                private static MethodHandles.Lookup lookup_() {
                    return MethodHandles.lookup();
                }
            }

            @DenyReplace
            @GeneratedBy(value = SimpleTypeCachedState.ToInt64.class)
            private static final class Boolean0Data extends Node implements DSLSupport.SpecializationDataNode {

                @Child Boolean0Data next_;
                @Child InteropLibrary interop_;

                Boolean0Data(Boolean0Data next_) {
                    this.next_ = next_;
                }

                @Override
                public NodeCost getCost() {
                    return NodeCost.NONE;
                }
            }

            /**
             * Uncached form: number, boolean, fail; boxed Longs take the number check.
             */
            @DenyReplace
            @GeneratedBy(value = SimpleTypeCachedState.ToInt64.class)
            private static final class Uncached extends SimpleTypeCachedState.ToInt64 {

                @Override
                @CompilerDirectives.TruffleBoundary
                Object execute(NFIType arg0Value, Object arg1Value) throws UnsupportedTypeException {
                    if ((SimpleTypeCachedStateFactory.INTEROP_LIBRARY_.getUncached(arg1Value).isNumber(arg1Value))) {
                        return SimpleTypeCachedState.ToInt64.doNumber(arg0Value, arg1Value, SimpleTypeCachedStateFactory.INTEROP_LIBRARY_.getUncached(arg1Value), this, InlinedBranchProfile.getUncached());
                    }
                    if ((SimpleTypeCachedStateFactory.INTEROP_LIBRARY_.getUncached(arg1Value).isBoolean(arg1Value))) {
                        return doBoolean(arg0Value, arg1Value, SimpleTypeCachedStateFactory.INTEROP_LIBRARY_.getUncached(arg1Value));
                    }
                    return doFail(arg0Value, arg1Value);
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
    }

    /**
     * Factory for the float conversion node, which besides the usual cached paths has shortcuts
     * for both boxed Float and boxed Double.
     */
    @GeneratedBy(SimpleTypeCachedState.ToFloat.class)
    static final class ToFloatFactory implements NodeFactory<SimpleTypeCachedState.ToFloat> {

        private static final ToFloatFactory TO_FLOAT_FACTORY_INSTANCE = new ToFloatFactory();

        private ToFloatFactory() {
        }

        @Override
        public Class<SimpleTypeCachedState.ToFloat> getNodeClass() {
            return SimpleTypeCachedState.ToFloat.class;
        }

        @Override
        public List<Class<? extends Node>> getExecutionSignature() {
            return List.<Class<? extends Node>>of(Node.class, Node.class);
        }

        @Override
        public List<List<Class<?>>> getNodeSignatures() {
            return List.of(List.of());
        }

        /**
         * Zero arguments only.
         */
        @Override
        public SimpleTypeCachedState.ToFloat createNode(Object... arguments) {
            if (arguments.length == 0) {
                return create();
            } else {
                throw new IllegalArgumentException("Invalid create signature.");
            }
        }

        @Override
        public SimpleTypeCachedState.ToFloat getUncachedInstance() {
            return ToFloatNodeGen.UNCACHED;
        }

        static NodeFactory<SimpleTypeCachedState.ToFloat> getInstance() {
            return TO_FLOAT_FACTORY_INSTANCE;
        }

        @NeverDefault
        public static SimpleTypeCachedState.ToFloat create() {
            return new ToFloatNodeGen();
        }

        @NeverDefault
        public static SimpleTypeCachedState.ToFloat getUncached() {
            return ToFloatNodeGen.UNCACHED;
        }


        /**
         * Bits: 0 AOT-prepared, 1 boxed Float shortcut, 2 cached fitsInFloat path, 3 that path
         * excluded, 4 cached number, 5 uncached number, 6 boxed Double shortcut, 7 cached boolean,
         * 8 uncached boolean, 9 fail, 10 profile of the uncached number path.
         */
        @GeneratedBy(SimpleTypeCachedState.ToFloat.class)
        static final class ToFloatNodeGen extends SimpleTypeCachedState.ToFloat implements GenerateAOT.Provider {

            private static final InlineSupport.StateField NUMBER0__TO_FLOAT_NUMBER0_STATE_0_UPDATER = InlineSupport.StateField.create(Number0Data.lookup_(), "number0_state_0_");
            private static final InlineSupport.StateField STATE_0_ToFloat_UPDATER = InlineSupport.StateField.create(MethodHandles.lookup(), "state_0_");
            static final InlineSupport.ReferenceField<FloatData> FLOAT_CACHE_UPDATER = InlineSupport.ReferenceField.create(MethodHandles.lookup(), "float_cache", FloatData.class);
            static final InlineSupport.ReferenceField<Number0Data> NUMBER0_CACHE_UPDATER = InlineSupport.ReferenceField.create(MethodHandles.lookup(), "number0_cache", Number0Data.class);
            static final InlineSupport.ReferenceField<Boolean0Data> BOOLEAN0_CACHE_UPDATER = InlineSupport.ReferenceField.create(MethodHandles.lookup(), "boolean0_cache", Boolean0Data.class);
            /**
             * Cached number profile in bit 0 of each entry; uncached number profile in bit 10 of
             * state_0_, above fail bit 9.
             */
            private static final InlinedBranchProfile INLINED_NUMBER0_EXCEPTION_ = InlinedBranchProfile.inline(InlineSupport.InlineTarget.create(InlinedBranchProfile.class, NUMBER0__TO_FLOAT_NUMBER0_STATE_0_UPDATER.subUpdater(0, 1)));
            private static final InlinedBranchProfile INLINED_NUMBER1_EXCEPTION_ = InlinedBranchProfile.inline(InlineSupport.InlineTarget.create(InlinedBranchProfile.class, STATE_0_ToFloat_UPDATER.subUpdater(10, 1)));

            private static final Uncached UNCACHED = new Uncached();

            @CompilerDirectives.CompilationFinal @InlineSupport.UnsafeAccessedField private int state_0_;
            @Child @InlineSupport.UnsafeAccessedField private FloatData float_cache;
            @Child @InlineSupport.UnsafeAccessedField private Number0Data number0_cache;
            @Child @InlineSupport.UnsafeAccessedField private Boolean0Data boolean0_cache;

            private ToFloatNodeGen() {
            }

            /**
             * The empty if-bodies fall through to return false: a number while bit 5 is clear, or
             * else a boolean while bit 8 is clear, blocks the fail path; any other value allows
             * it.
             */
            private boolean fallbackGuard_(int state_0, NFIType nfiType, Object value) {
                if (((state_0 & 0b100000)) == 0 && ((InteropLibrary) INTEROP_LIBRARY_.getUncached()).isNumber(value)) {
                } else if (((state_0 & 0b100000000)) == 0 && ((InteropLibrary) INTEROP_LIBRARY_.getUncached()).isBoolean(value)) {
                } else {
                    return true;
                }
                return false;
            }

            @Override
            @ExplodeLoop
            Object execute(NFIType nfiType, Object value) throws UnsupportedTypeException {
                int state_0 = state_0_;
                // bit 0 marks the AOT-prepared state
                if (CompilerDirectives.inInterpreter() && (state_0 & 0b1) != 0) {
                    return executeAndSpecialize(nfiType, value);
                }
                // 0b1111110110 covers bits 1, 2 and 4 to 9, leaving out exclusion bit 3.
                if ((state_0 & 0b1111110110) != 0) {
                    if ((state_0 & 0b10) != 0 && value instanceof Float) {
                        float floatValue = (float) value;
                        return doPrimitive(nfiType, floatValue);
                    }
                    // Double values get a shortcut of their own, through the doPrimitive overload
                    // that takes a double.
                    if ((state_0 & 0b1000000) != 0 && value instanceof Double) {
                        double doubleValue = (double) value;
                        return doPrimitive(nfiType, doubleValue);
                    }
                    // Bits 2, 4, 5, 7, 8 and 9: every path that is not an instanceof shortcut.
                    if ((state_0 & 0b1110110100) != 0) {
                        if ((state_0 & 0b100) != 0) {
                            for (FloatData s2_ = float_cache; s2_ != null; s2_ = s2_.next_) {
                                if ((s2_.interop_.accepts(value)) && (s2_.interop_.fitsInFloat(value))) {
                                    try {
                                        return doFloat(nfiType, value, s2_.interop_);
                                    } catch (UnsupportedMessageException ex) {
                                        // Failure after the fitsInFloat guard passed: bit 2
                                        // cleared, bit 3 set, list dropped, value re-specialized.
                                        CompilerDirectives.transferToInterpreterAndInvalidate();
                                        state_0 = state_0_;
                                        state_0 = state_0 & 0xfffffffb;
                                        state_0 = state_0 | 0b1000;
                                        state_0_ = state_0;
                                        float_cache = null;
                                        return executeAndSpecialize(nfiType, value);
                                    }
                                }
                            }
                        }
                        if ((state_0 & 0b10000) != 0) {
                            for (Number0Data s3_ = number0_cache; s3_ != null; s3_ = s3_.next_) {
                                if ((s3_.interop_.accepts(value)) && (s3_.interop_.isNumber(value))) {
                                    {
                                        // The entry is passed as the profile's node so that its
                                        // own bit 0 records the exception branch.
                                        Node node__ = (s3_);
                                        return SimpleTypeCachedState.ToFloat.doNumber(nfiType, value, s3_.interop_, node__, INLINED_NUMBER0_EXCEPTION_);
                                    }
                                }
                            }
                        }
                        if ((state_0 & 0b100000) != 0) {
                            {
                                EncapsulatingNodeReference encapsulating_ = EncapsulatingNodeReference.getCurrent();
                                Node prev_ = encapsulating_.set(this);
                                try {
                                    InteropLibrary interop__ = (InteropLibrary) INTEROP_LIBRARY_.getUncached();
                                    if (interop__.isNumber(value)) {
                                        return number1Boundary(state_0, nfiType, value);
                                    }
                                } finally {
                                    encapsulating_.set(prev_);
                                }
                            }
                        }
                        if ((state_0 & 0b10000000) != 0) {
                            for (Boolean0Data s5_ = boolean0_cache; s5_ != null; s5_ = s5_.next_) {
                                if ((s5_.interop_.accepts(value)) && (s5_.interop_.isBoolean(value))) {
                                    return doBoolean(nfiType, value, s5_.interop_);
                                }
                            }
                        }
                        if ((state_0 & 0b100000000) != 0) {
                            {
                                EncapsulatingNodeReference encapsulating_ = EncapsulatingNodeReference.getCurrent();
                                Node prev_ = encapsulating_.set(this);
                                try {
                                    InteropLibrary interop__ = (InteropLibrary) INTEROP_LIBRARY_.getUncached();
                                    if (interop__.isBoolean(value)) {
                                        return boolean1Boundary(state_0, nfiType, value);
                                    }
                                } finally {
                                    encapsulating_.set(prev_);
                                }
                            }
                        }
                        // The fail path runs only if fallbackGuard_ allows it.
                        if ((state_0 & 0b1000000000) != 0 && fallbackGuard_(state_0, nfiType, value)) {
                            return doFail(nfiType, value);
                        }
                    }
                }
                CompilerDirectives.transferToInterpreterAndInvalidate();
                return executeAndSpecialize(nfiType, value);
            }

            @CompilerDirectives.TruffleBoundary
            private Object number1Boundary(int state_0, NFIType nfiType, Object value) throws UnsupportedTypeException {
                InteropLibrary interop__ = (InteropLibrary) INTEROP_LIBRARY_.getUncached();
                Node node__ = (this);
                return SimpleTypeCachedState.ToFloat.doNumber(nfiType, value, interop__, node__, INLINED_NUMBER1_EXCEPTION_);
            }

            @CompilerDirectives.TruffleBoundary
            private Object boolean1Boundary(int state_0, NFIType nfiType, Object value) throws UnsupportedTypeException {
                InteropLibrary interop__1 = (InteropLibrary) INTEROP_LIBRARY_.getUncached();
                return doBoolean(nfiType, value, interop__1);
            }

            /**
             * Order: Float shortcut, Double shortcut, cached float, cached number, uncached
             * number, cached boolean, uncached boolean, fail.
             */
            private Object executeAndSpecialize(NFIType nfiType, Object value) throws UnsupportedTypeException {
                int state_0 = state_0_;
                if ((state_0 & 0b1) != 0) {
                    resetAOT_();
                    state_0 = state_0_;
                }
                // Both shortcuts are offered only while no float cache or number path is active
                // (mask 0b110100).
                if ((state_0 & 0b110100) == 0 && value instanceof Float) {
                    float floatValue = (float) value;
                    state_0 = state_0 | 0b10;
                    state_0_ = state_0;
                    return doPrimitive(nfiType, floatValue);
                }
                if ((state_0 & 0b110100) == 0 && value instanceof Double) {
                    double doubleValue = (double) value;
                    state_0 = state_0 | 0b1000000;
                    state_0_ = state_0;
                    return doPrimitive(nfiType, doubleValue);
                }
                // The cached float path needs both number paths inactive and no exclusion.
                if ((state_0 & 0b110000) == 0 && (state_0 & 0b1000) == 0) {
                    while (true) {
                        int count2_ = 0;
                        FloatData s2_ = FLOAT_CACHE_UPDATER.getVolatile(this);
                        FloatData s2_original = (s2_);
                        while (s2_ != null) {
                            if ((s2_.interop_.accepts(value)) && (s2_.interop_.fitsInFloat(value))) {
                                break;
                            }
                            s2_ = s2_.next_;
                            count2_++;
                        }
                        if (s2_ == null) {
                            InteropLibrary interop__2 = (InteropLibrary) this.insert((INTEROP_LIBRARY_).create(value));
                            // Limit three; beyond that the value moves on to the number paths.
                            if ((interop__2.fitsInFloat(value)) && count2_ < (3)) {
                                s2_ = this.insert(new FloatData(s2_original));
                                Objects.requireNonNull((s2_.insert(interop__2)), "Specialization 'doFloat(NFIType, Object, InteropLibrary)' cache 'interop' returned a 'null' default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
                                s2_.interop_ = interop__2;
                                if (!FLOAT_CACHE_UPDATER.compareAndSet(this, s2_original, s2_)) {
                                    continue;
                                }
                                // 0xffffffbd clears bits 1 and 6, so a float cache entry
                                // supersedes both the Float and the Double shortcut before bit 2
                                // is set.
                                state_0 = state_0 & 0xffffffbd;
                                state_0 = state_0 | 0b100;
                                state_0_ = state_0;
                            }
                        }
                        if (s2_ != null) {
                            // A failure excludes the float path and re-specializes; the recursive
                            // call skips this block because bit 3 is set.
                            try {
                                return doFloat(nfiType, value, s2_.interop_);
                            } catch (UnsupportedMessageException ex) {
                                CompilerDirectives.transferToInterpreterAndInvalidate();
                                state_0 = state_0_;
                                state_0 = state_0 & 0xfffffffb;
                                state_0 = state_0 | 0b1000;
                                state_0_ = state_0;
                                float_cache = null;
                                return executeAndSpecialize(nfiType, value);
                            }
                        }
                        break;
                    }
                }
                Node node__ = null;
                if ((state_0 & 0b100000) == 0) {
                    while (true) {
                        int count3_ = 0;
                        Number0Data s3_ = NUMBER0_CACHE_UPDATER.getVolatile(this);
                        Number0Data s3_original = (s3_);
                        while (s3_ != null) {
                            if ((s3_.interop_.accepts(value)) && (s3_.interop_.isNumber(value))) {
                                node__ = (s3_);
                                break;
                            }
                            s3_ = s3_.next_;
                            count3_++;
                        }
                        if (s3_ == null) {
                            InteropLibrary interop__ = (InteropLibrary) this.insert((INTEROP_LIBRARY_).create(value));
                            // Limit three, as for the other lists.
                            if ((interop__.isNumber(value)) && count3_ < (3)) {
                                s3_ = this.insert(new Number0Data(s3_original));
                                Objects.requireNonNull((s3_.insert(interop__)), "Specialization 'doNumber(NFIType, Object, InteropLibrary, Node, InlinedBranchProfile)' cache 'interop' returned a 'null' default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
                                s3_.interop_ = interop__;
                                node__ = (s3_);
                                if (!NUMBER0_CACHE_UPDATER.compareAndSet(this, s3_original, s3_)) {
                                    continue;
                                }
                                // A number entry drops the float list, and 0xffffffb9 clears bits
                                // 1, 2 and 6 before bit 4 is set.
                                float_cache = null;
                                state_0 = state_0 & 0xffffffb9;
                                state_0 = state_0 | 0b10000;
                                state_0_ = state_0;
                            }
                        }
                        if (s3_ != null) {
                            return SimpleTypeCachedState.ToFloat.doNumber(nfiType, value, s3_.interop_, node__, INLINED_NUMBER0_EXCEPTION_);
                        }
                        break;
                    }
                }
                // Uncached number path: 0xffffffa9 clears bits 1, 2, 4 and 6, so for example state
                // 0x56 (bits 1, 2, 4, 6) becomes 0x20 once bit 5 is set.
                Node node__1 = null;
                InteropLibrary interop__ = null;
                {
                    EncapsulatingNodeReference encapsulating_ = EncapsulatingNodeReference.getCurrent();
                    Node prev_ = encapsulating_.set(this);
                    try {
                        interop__ = (InteropLibrary) INTEROP_LIBRARY_.getUncached();
                        if (interop__.isNumber(value)) {
                            node__1 = (this);
                            float_cache = null;
                            number0_cache = null;
                            state_0 = state_0 & 0xffffffa9;
                            state_0 = state_0 | 0b100000;
                            state_0_ = state_0;
                            return SimpleTypeCachedState.ToFloat.doNumber(nfiType, value, interop__, node__1, INLINED_NUMBER1_EXCEPTION_);
                        }
                    } finally {
                        encapsulating_.set(prev_);
                    }
                }
                // Cached boolean path unless bit 8 is set.
                if ((state_0 & 0b100000000) == 0) {
                    while (true) {
                        int count5_ = 0;
                        Boolean0Data s5_ = BOOLEAN0_CACHE_UPDATER.getVolatile(this);
                        Boolean0Data s5_original = (s5_);
                        while (s5_ != null) {
                            if ((s5_.interop_.accepts(value)) && (s5_.interop_.isBoolean(value))) {
                                break;
                            }
                            s5_ = s5_.next_;
                            count5_++;
                        }
                        if (s5_ == null) {
                            InteropLibrary interop__1 = (InteropLibrary) this.insert((INTEROP_LIBRARY_).create(value));
                            if ((interop__1.isBoolean(value)) && count5_ < (3)) {
                                s5_ = this.insert(new Boolean0Data(s5_original));
                                Objects.requireNonNull((s5_.insert(interop__1)), "Specialization 'doBoolean(NFIType, Object, InteropLibrary)' cache 'interop' returned a 'null' default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
                                s5_.interop_ = interop__1;
                                if (!BOOLEAN0_CACHE_UPDATER.compareAndSet(this, s5_original, s5_)) {
                                    continue;
                                }
                                // Bit 7 is added without clearing anything.
                                state_0 = state_0 | 0b10000000;
                                state_0_ = state_0;
                            }
                        }
                        if (s5_ != null) {
                            return doBoolean(nfiType, value, s5_.interop_);
                        }
                        break;
                    }
                }
                // Uncached boolean path: drops the list, 0xffffff7f clears bit 7, bit 8 is set.
                InteropLibrary interop__1 = null;
                {
                    EncapsulatingNodeReference encapsulating_ = EncapsulatingNodeReference.getCurrent();
                    Node prev_ = encapsulating_.set(this);
                    try {
                        interop__1 = (InteropLibrary) INTEROP_LIBRARY_.getUncached();
                        if (interop__1.isBoolean(value)) {
                            boolean0_cache = null;
                            state_0 = state_0 & 0xffffff7f;
                            state_0 = state_0 | 0b100000000;
                            state_0_ = state_0;
                            return doBoolean(nfiType, value, interop__1);
                        }
                    } finally {
                        encapsulating_.set(prev_);
                    }
                }
                // Last resort without a guard: bit 9 and doFail.
                state_0 = state_0 | 0b1000000000;
                state_0_ = state_0;
                return doFail(nfiType, value);
            }

            /**
             * MONOMORPHIC needs exactly one path bit among 1, 2 and 4 to 9, and every list at most
             * one entry.
             */
            public NodeCost getCost() {
                int state_0 = this.state_0_;
                if ((state_0 & 0b1111110110) == 0) {
                    return NodeCost.UNINITIALIZED;
                } else {
                    if ((state_0 & 0b1111110110 & ((state_0 & 0b1111110110) - 1)) == 0) {
                        FloatData s2_ = this.float_cache;
                        Number0Data s3_ = this.number0_cache;
                        Boolean0Data s5_ = this.boolean0_cache;
                        if (((s2_ == null || s2_.next_ == null)) && ((s3_ == null || s3_.next_ == null)) && ((s5_ == null || s5_.next_ == null))) {
                            return NodeCost.MONOMORPHIC;
                        }
                    }
                    return NodeCost.POLYMORPHIC;
                }
            }

            /**
             * Pre-activates both boxed shortcuts and the fail path, none of which needs a library.
             */
            @Override
            public void prepareForAOT(TruffleLanguage<?> language, RootNode root) {
                assert !isAdoptable() || ((ReentrantLock) getLock()).isHeldByCurrentThread() : "During prepare AST lock must be held.";
                if ((state_0_ & 0b1) != 0) {
                    return;
                }
                state_0_ |= 0b10;
                state_0_ |= 0b1000000;
                state_0_ |= 0b1000000000;
                int state_0 = state_0_;
                state_0 |= 0b1;
                /* is-active AOT */
                state_0_ = state_0;
            }

            /**
             * Clears the state to 0 only when the AOT mark is set.
             */
            private void resetAOT_() {
                int state_0 = this.state_0_;
                if ((state_0 & 0b1) == 0) {
                    return;
                }
                this.state_0_ = 0;
            }

            /**
             * Entry of the fitsInFloat cache.
             */
            @GeneratedBy(SimpleTypeCachedState.ToFloat.class)
            @DenyReplace
            private static final class FloatData extends Node implements DSLSupport.SpecializationDataNode {

                @Child FloatData next_;
                @Child InteropLibrary interop_;

                FloatData(FloatData next_) {
                    this.next_ = next_;
                }

                public NodeCost getCost() {
                    return NodeCost.NONE;
                }

            }

            @GeneratedBy(SimpleTypeCachedState.ToFloat.class)
            @DenyReplace
            private static final class Number0Data extends Node implements DSLSupport.SpecializationDataNode {

                @Child Number0Data next_;
                @CompilerDirectives.CompilationFinal @InlineSupport.UnsafeAccessedField private int number0_state_0_;
                @Child InteropLibrary interop_;

                Number0Data(Number0Data next_) {
                    this.next_ = next_;
                }

                public NodeCost getCost() {
                    return NodeCost.NONE;
                }

                private static MethodHandles.Lookup lookup_() {
                    return MethodHandles.lookup();
                }

            }

            @GeneratedBy(SimpleTypeCachedState.ToFloat.class)
            @DenyReplace
            private static final class Boolean0Data extends Node implements DSLSupport.SpecializationDataNode {

                @Child Boolean0Data next_;
                @Child InteropLibrary interop_;

                Boolean0Data(Boolean0Data next_) {
                    this.next_ = next_;
                }

                public NodeCost getCost() {
                    return NodeCost.NONE;
                }

            }

            /**
             * Uncached form: number, boolean, fail. It has neither the Float nor the Double
             * shortcut.
             */
            @GeneratedBy(SimpleTypeCachedState.ToFloat.class)
            @DenyReplace
            private static final class Uncached extends SimpleTypeCachedState.ToFloat {

                @Override
                @CompilerDirectives.TruffleBoundary
                Object execute(NFIType nfiType, Object value) throws UnsupportedTypeException {
                    if (((InteropLibrary) INTEROP_LIBRARY_.getUncached(value)).isNumber(value)) {
                        return SimpleTypeCachedState.ToFloat.doNumber(nfiType, value, (InteropLibrary) INTEROP_LIBRARY_.getUncached(value), this, InlinedBranchProfile.getUncached());
                    } else if (((InteropLibrary) INTEROP_LIBRARY_.getUncached(value)).isBoolean(value)) {
                        return doBoolean(nfiType, value, (InteropLibrary) INTEROP_LIBRARY_.getUncached(value));
                    } else {
                        return doFail(nfiType, value);
                    }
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

    /**
     * Factory for the double conversion node, with the same structure as the integer nodes and
     * Double in place of the boxed integer type.
     */
    @GeneratedBy(SimpleTypeCachedState.ToDouble.class)
    static final class ToDoubleFactory implements NodeFactory<SimpleTypeCachedState.ToDouble> {

        private static final ToDoubleFactory TO_DOUBLE_FACTORY_INSTANCE = new ToDoubleFactory();

        private ToDoubleFactory() {
        }

        @Override
        public Class<SimpleTypeCachedState.ToDouble> getNodeClass() {
            return SimpleTypeCachedState.ToDouble.class;
        }

        @Override
        public List<Class<? extends Node>> getExecutionSignature() {
            return List.of(Node.class, Node.class);
        }

        @Override
        public List<List<Class<?>>> getNodeSignatures() {
            return List.of(
                            List.of());
        }

        /**
         * Zero arguments only.
         */
        @Override
        public SimpleTypeCachedState.ToDouble createNode(Object... arguments) {
            if (arguments.length == 0) {
                return create();
            }
            throw new IllegalArgumentException("Invalid create signature.");
        }

        @Override
        public SimpleTypeCachedState.ToDouble getUncachedInstance() {
            return ToDoubleNodeGen.UNCACHED;
        }

        static NodeFactory<SimpleTypeCachedState.ToDouble> getInstance() {
            return TO_DOUBLE_FACTORY_INSTANCE;
        }

        @NeverDefault
        public static SimpleTypeCachedState.ToDouble create() {
            return new ToDoubleNodeGen();
        }

        @NeverDefault
        public static SimpleTypeCachedState.ToDouble getUncached() {
            return ToDoubleNodeGen.UNCACHED;
        }

        /**
         * Bits: 0 AOT-prepared, 1 boxed Double shortcut, 2 cached fitsInDouble path, 3 that path
         * excluded, 4 cached number, 5 uncached number, 6 cached boolean, 7 uncached boolean, 8
         * fail, 9 profile of the uncached number path.
         */
        @GeneratedBy(SimpleTypeCachedState.ToDouble.class)
        static final class ToDoubleNodeGen extends SimpleTypeCachedState.ToDouble implements GenerateAOT.Provider {

            private static final InlineSupport.StateField NUMBER0__TO_DOUBLE_NUMBER0_STATE_0_UPDATER = InlineSupport.StateField.create(Number0Data.lookup_(), "number0_state_0_");
            private static final InlineSupport.StateField STATE_0_ToDouble_UPDATER = InlineSupport.StateField.create(MethodHandles.lookup(), "state_0_");
            static final InlineSupport.ReferenceField<DoubleData> DOUBLE_CACHE_UPDATER = InlineSupport.ReferenceField.create(MethodHandles.lookup(), "double_cache", DoubleData.class);
            static final InlineSupport.ReferenceField<Number0Data> NUMBER0_CACHE_UPDATER = InlineSupport.ReferenceField.create(MethodHandles.lookup(), "number0_cache", Number0Data.class);
            static final InlineSupport.ReferenceField<Boolean0Data> BOOLEAN0_CACHE_UPDATER = InlineSupport.ReferenceField.create(MethodHandles.lookup(), "boolean0_cache", Boolean0Data.class);
            /**
             * Per-entry cached number profile in bit 0 of each Number0Data; uncached number
             * profile in bit 9 of state_0_.
             */
            private static final InlinedBranchProfile INLINED_NUMBER0_EXCEPTION_ = InlinedBranchProfile.inline(InlineSupport.InlineTarget.create(InlinedBranchProfile.class, NUMBER0__TO_DOUBLE_NUMBER0_STATE_0_UPDATER.subUpdater(0, 1)));
            private static final InlinedBranchProfile INLINED_NUMBER1_EXCEPTION_ = InlinedBranchProfile.inline(InlineSupport.InlineTarget.create(InlinedBranchProfile.class, STATE_0_ToDouble_UPDATER.subUpdater(9, 1)));
            private static final Uncached UNCACHED = new Uncached();

            @CompilerDirectives.CompilationFinal @InlineSupport.UnsafeAccessedField private int state_0_;
            @Node.Child @InlineSupport.UnsafeAccessedField private DoubleData double_cache;
            @Node.Child @InlineSupport.UnsafeAccessedField private Number0Data number0_cache;
            @Node.Child @InlineSupport.UnsafeAccessedField private Boolean0Data boolean0_cache;

            private ToDoubleNodeGen() {
            }

            /**
             * Blocks the fail path for numbers while bit 5 is clear and for booleans while bit 7
             * is clear.
             */
            private boolean fallbackGuard_(int state_0, NFIType arg0Value, Object arg1Value) {
                if ((state_0 & 0b100000) == 0 /* is-not SPECIALIZATION_ACTIVE_NUMBER1 */
                                && (INTEROP_LIBRARY_.getUncached().isNumber(arg1Value))) {
                    return false;
                }
                if ((state_0 & 0b10000000) == 0 /* is-not SPECIALIZATION_ACTIVE_BOOLEAN1 */
                                && (INTEROP_LIBRARY_.getUncached().isBoolean(arg1Value))) {
                    return false;
                }
                return true;
            }

            /**
             * Order: Double shortcut, cached double, cached number, uncached number, cached
             * boolean, uncached boolean, fail.
             */
            @ExplodeLoop
            @Override
            Object execute(NFIType arg0Value, Object arg1Value) throws UnsupportedTypeException {
                int state_0 = state_0_;
                if (CompilerDirectives.inInterpreter() && (state_0 & 0b1) != 0 /* is-active AOT */) {
                    return executeAndSpecialize(arg0Value, arg1Value);
                }
                if ((state_0 & 0b111110110) != 0 /* is-active SPECIALIZATION_ACTIVE_DOUBLE, SPECIALIZATION_ACTIVE_NUMBER0, SPECIALIZATION_ACTIVE_NUMBER1, SPECIALIZATION_ACTIVE_BOOLEAN0, SPECIALIZATION_ACTIVE_BOOLEAN1, SPECIALIZATION_ACTIVE_FAIL */) {
                    if ((state_0 & 0b10) != 0 /* is-active DOUBLE(double) */ && arg1Value instanceof Double) {
                        double arg1Value_ = (double) arg1Value;
                        return doPrimitive(arg0Value, arg1Value_);
                    }
                    if ((state_0 & 0b111110100) != 0 /* is-non-single-active NUMBER0,NUMBER1,BOOLEAN0,BOOLEAN1,FAIL */) {
                        if ((state_0 & 0b100) != 0 /* is-active DOUBLE(InteropLibrary) */) {
                            DoubleData s1_ = double_cache;
                            while (s1_ != null) {
                                // accepts is tested before fitsInDouble because a cached library
                                // may only be asked about receivers it accepts.
                                if ((s1_.interop_.accepts(arg1Value))) {
                                    if ((s1_.interop_.fitsInDouble(arg1Value))) {
                                        try {
                                            return doDouble(arg0Value, arg1Value, s1_.interop_);
                                        } catch (UnsupportedMessageException ex) {
                                            // Failure after the guard passed: the double path is
                                            // excluded and the value re-specialized, with the
                                            // state re-read first.
                                            CompilerDirectives.transferToInterpreterAndInvalidate();
                                            state_0 = state_0_;
                                            state_0 = state_0 & 0xfffffffb /* remove SPECIALIZATION_ACTIVE_DOUBLE(InteropLibrary) */;
                                            state_0 = state_0 | 0b1000 /* add EXCLUDED_DOUBLE(InteropLibrary) */;
                                            state_0_ = state_0;
                                            double_cache = null;
                                            return executeAndSpecialize(arg0Value, arg1Value);
                                        }
                                    }
                                }
                                s1_ = s1_.next_;
                            }
                        }
                        if ((state_0 & 0b10000) != 0 /* is-active NUMBER0(InteropLibrary) */) {
                            Number0Data s2_ = number0_cache;
                            while (s2_ != null) {
                                if ((s2_.interop_.accepts(arg1Value))) {
                                    if (((s2_.interop_.isNumber(arg1Value)))) {
                                        Node node__ = (s2_);
                                        return doNumber(arg0Value, arg1Value, s2_.interop_, node__, INLINED_NUMBER0_EXCEPTION_);
                                    }
                                }
                                s2_ = s2_.next_;
                            }
                        }
                        // Uncached number path; the previous encapsulating node is restored in
                        // finally.
                        if ((state_0 & 0b100000) != 0 /* is-active NUMBER1(Node, InlinedBranchProfile) */) {
                            EncapsulatingNodeReference encapsulating_ = EncapsulatingNodeReference.getCurrent();
                            Node prev_ = encapsulating_.set(this);
                            try {
                                {
                                    InteropLibrary interop__ = (INTEROP_LIBRARY_.getUncached());
                                    if (((interop__.isNumber(arg1Value)))) {
                                        return number1Boundary(state_0, arg0Value, arg1Value);
                                    }
                                }
                            } finally {
                                encapsulating_.set(prev_);
                            }
                        }
                        if ((state_0 & 0b1000000) != 0 /* is-active BOOLEAN0(InteropLibrary) */) {
                            Boolean0Data s4_ = boolean0_cache;
                            while (s4_ != null) {
                                if ((s4_.interop_.accepts(arg1Value))) {
                                    if (((s4_.interop_.isBoolean(arg1Value)))) {
                                        return doBoolean(arg0Value, arg1Value, s4_.interop_);
                                    }
                                }
                                s4_ = s4_.next_;
                            }
                        }
                        if ((state_0 & 0b10000000) != 0 /* is-active BOOLEAN1(Node, InlinedBranchProfile) */) {
                            EncapsulatingNodeReference encapsulating_ = EncapsulatingNodeReference.getCurrent();
                            Node prev_ = encapsulating_.set(this);
                            try {
                                {
                                    InteropLibrary interop__ = (INTEROP_LIBRARY_.getUncached());
                                    if (((interop__.isBoolean(arg1Value)))) {
                                        return boolean1Boundary(state_0, arg0Value, arg1Value);
                                    }
                                }
                            } finally {
                                encapsulating_.set(prev_);
                            }
                        }
                        // The fail path runs once fallbackGuard_ agrees.
                        if ((state_0 & 0b100000000) != 0 /* is-active FAIL(Object) */) {
                            if (fallbackGuard_(state_0, arg0Value, arg1Value)) {
                                return doFail(arg0Value, arg1Value);
                            }
                        }
                    }
                }
                CompilerDirectives.transferToInterpreterAndInvalidate();
                return executeAndSpecialize(arg0Value, arg1Value);
            }

            /**
             * Boundary for the uncached number call; this node owns profile bit 9.
             */
            @CompilerDirectives.TruffleBoundary
            private Object number1Boundary(int state_0, NFIType arg0Value, Object arg1Value) throws UnsupportedTypeException {
                InteropLibrary interop__ = (INTEROP_LIBRARY_.getUncached());
                Node node__ = (this);
                return doNumber(arg0Value, arg1Value, interop__, node__, INLINED_NUMBER1_EXCEPTION_);
            }

            @CompilerDirectives.TruffleBoundary
            private Object boolean1Boundary(int state_0, NFIType arg0Value, Object arg1Value) throws UnsupportedTypeException {
                InteropLibrary interop__1 = (INTEROP_LIBRARY_.getUncached());
                return doBoolean(arg0Value, arg1Value, interop__1);
            }

            /**
             * The first path that accepts records its bit; the order matches execute.
             */
            private Object executeAndSpecialize(NFIType arg0Value, Object arg1Value) throws UnsupportedTypeException {
                int state_0 = state_0_;
                if ((state_0 & 0b1) != 0 /* is-active AOT */) {
                    resetAOT_();
                    state_0 = state_0_;
                }
                {
                    // Double shortcut only while no double cache or number path is active.
                    if ((state_0 & 0b110100) == 0 /* only-active DOUBLE(double) */ && (arg1Value instanceof Double)) {
                        double arg1Value_ = (double) arg1Value;
                        { // Pos
                            state_0 = state_0 | 0b10 /* add SPECIALIZATION_ACTIVE_DOUBLE(double) */;
                            state_0_ = state_0;
                            return doPrimitive(arg0Value, arg1Value_);
                        }
                    }
                }
                {
                    if ((state_0 & 0b110000) == 0 /* only-active DOUBLE(InteropLibrary) */ && ((state_0 & 0b1000)) == 0) {
                        while (true) {
                            int count1_ = 0;
                            // The head is read with getVolatile so this thread sees entries
                            // published by others.
                            DoubleData s1_ = (DoubleData) DOUBLE_CACHE_UPDATER.getVolatile(this);
                            DoubleData s1_original = s1_;
                            while (s1_ != null) {
                                if ((s1_.interop_.accepts(arg1Value))) {
                                    if (((s1_.interop_.fitsInDouble(arg1Value)))) {
                                        break;
                                    }
                                }
                                s1_ = s1_.next_;
                                count1_++;
                            }
                            if (s1_ == null) {
                                InteropLibrary interop__2 = super.insert((INTEROP_LIBRARY_.create(arg1Value)));
                                // Limit three.
                                if ((interop__2.fitsInDouble(arg1Value)) && count1_ < (3)) {
                                    s1_ = super.insert(new DoubleData(s1_original));
                                    // The library is adopted by the entry, and the returned
                                    // reference is null-checked before being stored.
                                    interop__2 = s1_.insert(interop__2);
                                    Objects.requireNonNull(interop__2, "Specialization 'doDouble(NFIType, Object, InteropLibrary)' cache 'interop' returned a 'null' default value." +
                                                    " The cache initializer must never return a default value for this cache." +
                                                    " Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
                                    s1_.interop_ = interop__2;
                                    if (!DOUBLE_CACHE_UPDATER.compareAndSet(this, s1_original, s1_)) {
                                        continue;
                                    }
                                    // The double cache supersedes the shortcut: bit 1 is cleared,
                                    // bit 2 set.
                                    state_0 = state_0 & 0xfffffffd /* remove SPECIALIZATION_ACTIVE_DOUBLE(double) */;
                                    state_0 = state_0 | 0b100 /* add SPECIALIZATION_ACTIVE_DOUBLE(InteropLibrary) */;
                                    state_0_ = state_0;
                                }
                            }
                            if (s1_ != null) {
                                // A failure excludes the double path; the recursive call then
                                // skips this block because bit 3 is set.
                                try {
                                    return doDouble(arg0Value, arg1Value, s1_.interop_);
                                } catch (UnsupportedMessageException ex) {
                                    CompilerDirectives.transferToInterpreterAndInvalidate();
                                    state_0 = state_0_;
                                    state_0 = state_0 & 0xfffffffb /* remove SPECIALIZATION_ACTIVE_DOUBLE(InteropLibrary) */;
                                    state_0 = state_0 | 0b1000 /* add EXCLUDED_DOUBLE(InteropLibrary) */;
                                    state_0_ = state_0;
                                    double_cache = null;
                                    return executeAndSpecialize(arg0Value, arg1Value);
                                }
                            }
                            break;
                        }
                    }
                }
                {
                    if ((state_0 & 0b100000) == 0 /* is-not SPECIALIZATION_ACTIVE_NUMBER1 */) {
                        while (true) {
                            // node__ is reset on each retry and then set to the matching or new
                            // entry.
                            Node node__ = null;
                            int count2_ = 0;
                            Number0Data s2_ = (Number0Data) NUMBER0_CACHE_UPDATER.getVolatile(this);
                            Number0Data s2_original = s2_;
                            while (s2_ != null) {
                                if ((s2_.interop_.accepts(arg1Value))) {
                                    if (((s2_.interop_.isNumber(arg1Value)))) {
                                        node__ = (s2_);
                                        break;
                                    }
                                }
                                s2_ = s2_.next_;
                                count2_++;
                            }
                            if (s2_ == null) {
                                InteropLibrary interop__ = super.insert((INTEROP_LIBRARY_.create(arg1Value)));
                                // A number entry is cached only while fewer than three exist.
                                if ((interop__.isNumber(arg1Value)) && count2_ < (3)) {
                                    s2_ = super.insert(new Number0Data(s2_original));
                                    interop__ = s2_.insert(interop__);
                                    Objects.requireNonNull(interop__, "Specialization 'doNumber(NFIType, Object, InteropLibrary, Node, InlinedBranchProfile)' cache 'interop' returned a 'null' default value." +
                                                    " The cache initializer must never return a default value for this cache." +
                                                    " Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
                                    s2_.interop_ = interop__;
                                    node__ = (s2_);
                                    if (!NUMBER0_CACHE_UPDATER.compareAndSet(this, s2_original, s2_)) {
                                        continue;
                                    }
                                    // A number entry supersedes the double list and the shortcut.
                                    double_cache = null;
                                    state_0 = state_0 & 0xfffffff9 /* remove SPECIALIZATION_ACTIVE_DOUBLE(InteropLibrary), SPECIALIZATION_ACTIVE_DOUBLE(double) */;
                                    state_0 = state_0 | 0b10000 /* add SPECIALIZATION_ACTIVE_NUMBER0(InteropLibrary) */;
                                    state_0_ = state_0;
                                }
                            }
                            if (s2_ != null) {
                                return doNumber(arg0Value, arg1Value, s2_.interop_, node__, INLINED_NUMBER0_EXCEPTION_);
                            }
                            break;
                        }
                    }
                }
                {
                    // Uncached number path: for example 0x16 (bits 1, 2, 4) becomes 0x20.
                    Node node__1 = null;
                    InteropLibrary interop__ = null;
                    EncapsulatingNodeReference encapsulating_ = EncapsulatingNodeReference.getCurrent();
                    Node prev_ = encapsulating_.set(this);
                    try {
                        interop__ = (INTEROP_LIBRARY_.getUncached());
                        if ((interop__.isNumber(arg1Value))) {
                            node__1 = (this);
                            double_cache = null;
                            number0_cache = null;
                            state_0 = state_0 & 0xffffffe9 /* remove SPECIALIZATION_ACTIVE_DOUBLE(double), SPECIALIZATION_ACTIVE_DOUBLE(InteropLibrary), SPECIALIZATION_ACTIVE_NUMBER0(InteropLibrary) */;
                            state_0 = state_0 | 0b100000 /* add SPECIALIZATION_ACTIVE_NUMBER1(Node, InlinedBranchProfile) */;
                            state_0_ = state_0;
                            return doNumber(arg0Value, arg1Value, interop__, node__1, INLINED_NUMBER1_EXCEPTION_);
                        }
                    } finally {
                        encapsulating_.set(prev_);
                    }
                }
                {
                    // Cached boolean path unless bit 7 is set.
                    if ((state_0 & 0b10000000) == 0 /* is-not SPECIALIZATION_ACTIVE_BOOLEAN1 */) {
                        while (true) {
                            int count4_ = 0;
                            Boolean0Data s4_ = (Boolean0Data) BOOLEAN0_CACHE_UPDATER.getVolatile(this);
                            Boolean0Data s4_original = s4_;
                            while (s4_ != null) {
                                if ((s4_.interop_.accepts(arg1Value))) {
                                    if (((s4_.interop_.isBoolean(arg1Value)))) {
                                        break;
                                    }
                                }
                                s4_ = s4_.next_;
                                count4_++;
                            }
                            if (s4_ == null) {
                                InteropLibrary interop__1 = super.insert((INTEROP_LIBRARY_.create(arg1Value)));
                                if ((interop__1.isBoolean(arg1Value)) && count4_ < (3)) {
                                    s4_ = super.insert(new Boolean0Data(s4_original));
                                    interop__1 = s4_.insert(interop__1);
                                    Objects.requireNonNull(interop__1, "Specialization 'doBoolean(NFIType, Object, InteropLibrary)' cache 'interop' returned a 'null' default value." +
                                                    " The cache initializer must never return a default value for this cache." +
                                                    " Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
                                    s4_.interop_ = interop__1;
                                    if (!BOOLEAN0_CACHE_UPDATER.compareAndSet(this, s4_original, s4_)) {
                                        continue;
                                    }
                                    state_0 = state_0 | 0b1000000 /* add SPECIALIZATION_ACTIVE_BOOLEAN0(InteropLibrary) */;
                                    state_0_ = state_0;
                                }
                            }
                            if (s4_ != null) {
                                return doBoolean(arg0Value, arg1Value, s4_.interop_);
                            }
                            break;
                        }
                    }
                }
                {
                    // Uncached boolean path: drops the list and trades bit 6 for bit 7.
                    InteropLibrary interop__1 = null;
                    EncapsulatingNodeReference encapsulating_ = EncapsulatingNodeReference.getCurrent();
                    Node prev_ = encapsulating_.set(this);
                    try {
                        interop__1 = (INTEROP_LIBRARY_.getUncached());
                        if ((interop__1.isBoolean(arg1Value))) {
                            boolean0_cache = null;
                            state_0 = state_0 & 0xffffffbf /* remove SPECIALIZATION_ACTIVE_BOOLEAN0(InteropLibrary) */;
                            state_0 = state_0 | 0b10000000 /* add SPECIALIZATION_ACTIVE_BOOLEAN1(Node, InlinedBranchProfile) */;
                            state_0_ = state_0;
                            return doBoolean(arg0Value, arg1Value, interop__1);
                        }
                    } finally {
                        encapsulating_.set(prev_);
                    }
                }
                { // Fail
                    // Bit 8 is set without a guard; doFail gets every value that no other path
                    // took.
                    state_0 = state_0 | 0b100000000 /* add SPECIALIZATION_ACTIVE_FAIL(Object) */;
                    state_0_ = state_0;
                    return doFail(arg0Value, arg1Value);
                }
            }

            /**
             * MONOMORPHIC with one active path bit and no list longer than one entry; POLYMORPHIC
             * otherwise.
             */
            @Override
            public NodeCost getCost() {
                int state_0 = state_0_;
                if ((state_0 & 0b111110110) == 0) {
                    return NodeCost.UNINITIALIZED;
                } else {
                    if (((state_0 & 0b111110110 & ((state_0 & 0b111110110) - 1)) == 0 /* is-single-active DOUBLE,NUMBER0,NUMBER1,BOOLEAN0,BOOLEAN1 */)) {
                        DoubleData s1_ = double_cache;
                        Number0Data s2_ = number0_cache;
                        Boolean0Data s4_ = boolean0_cache;
                        if (((s1_ == null || s1_.next_ == null) && (s2_ == null || s2_.next_ == null) && (s4_ == null || s4_.next_ == null))) {
                            return NodeCost.MONOMORPHIC;
                        }
                    }
                    return NodeCost.POLYMORPHIC;
                }
            }

            /**
             * Pre-activates the Double shortcut and the fail path.
             */
            @Override
            public void prepareForAOT(TruffleLanguage<?> language, RootNode root) {
                assert !isAdoptable() || ((ReentrantLock) getLock()).isHeldByCurrentThread() : "During prepare AST lock must be held.";
                if ((state_0_ & 0b1) != 0) {
                    return;
                }
                state_0_ |= 0b10;
                state_0_ |= 0b100000000;
                int state_0 = state_0_;
                state_0 = state_0 | 0b1 /* add AOT */;
                state_0_ = state_0;
            }

            /**
             * Clears the state when the node is AOT-prepared.
             */
            private void resetAOT_() {
                int state_0 = state_0_;
                if ((state_0 & 0b1) == 0 /* is-not AOT */) {
                    return;
                }
                state_0_ = 0;
            }

            /**
             * Entry of the fitsInDouble cache.
             */
            @DenyReplace
            @GeneratedBy(SimpleTypeCachedState.ToDouble.class)
            private static final class DoubleData extends Node implements DSLSupport.SpecializationDataNode {

                @Node.Child DoubleData next_;
                @Node.Child InteropLibrary interop_;

                DoubleData(DoubleData next_) {
                    this.next_ = next_;
                }

                @Override
                public NodeCost getCost() {
                    return NodeCost.NONE;
                }

            }

            @DenyReplace
            @GeneratedBy(SimpleTypeCachedState.ToDouble.class)
            private static final class Number0Data extends Node implements DSLSupport.SpecializationDataNode {

                @Node.Child Number0Data next_;
                @CompilerDirectives.CompilationFinal @InlineSupport.UnsafeAccessedField private int number0_state_0_;
                @Node.Child InteropLibrary interop_;

                Number0Data(Number0Data next_) {
                    this.next_ = next_;
                }

                @Override
                public NodeCost getCost() {
                    return NodeCost.NONE;
                }

                private static MethodHandles.Lookup lookup_() {
                    return MethodHandles.lookup();
                }

            }

            @DenyReplace
            @GeneratedBy(SimpleTypeCachedState.ToDouble.class)
            private static final class Boolean0Data extends Node implements DSLSupport.SpecializationDataNode {

                @Node.Child Boolean0Data next_;
                @Node.Child InteropLibrary interop_;

                Boolean0Data(Boolean0Data next_) {
                    this.next_ = next_;
                }

                @Override
                public NodeCost getCost() {
                    return NodeCost.NONE;
                }

            }

            /**
             * Uncached form: number, boolean, fail.
             */
            @DenyReplace
            @GeneratedBy(SimpleTypeCachedState.ToDouble.class)
            private static final class Uncached extends SimpleTypeCachedState.ToDouble {

                @CompilerDirectives.TruffleBoundary
                @Override
                Object execute(NFIType arg0Value, Object arg1Value) throws UnsupportedTypeException {
                    if (((INTEROP_LIBRARY_.getUncached(arg1Value)).isNumber(arg1Value))) {
                        return doNumber(arg0Value, arg1Value, INTEROP_LIBRARY_.getUncached(arg1Value), this, InlinedBranchProfile.getUncached());
                    } else {
                        if (((INTEROP_LIBRARY_.getUncached(arg1Value)).isBoolean(arg1Value))) {
                            return doBoolean(arg0Value, arg1Value, INTEROP_LIBRARY_.getUncached(arg1Value));
                        } else {
                            return doFail(arg0Value, arg1Value);
                        }
                    }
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

    }

    /**
     * Factory for the FP80 conversion node, whose paths are a number path, a serializable path and
     * a fail path; each of the first two has a cached and an uncached form.
     */
    @GeneratedBy(SimpleTypeCachedState.ToFP80.class)
    static final class ToFP80Factory implements NodeFactory<SimpleTypeCachedState.ToFP80> {

        private static final ToFP80Factory TO_F_P80_FACTORY_INSTANCE = new ToFP80Factory();

        private ToFP80Factory() {
        }

        @Override
        public Class<SimpleTypeCachedState.ToFP80> getNodeClass() {
            return SimpleTypeCachedState.ToFP80.class;
        }

        @Override
        public List<Class<? extends Node>> getExecutionSignature() {
            return List.of(Node.class,
                           Node.class);
        }

        @Override
        public List<List<Class<?>>> getNodeSignatures() {
            return List.of(
                           List.of());
        }

        /**
         * Zero arguments only.
         */
        @Override
        public SimpleTypeCachedState.ToFP80 createNode(Object... arguments) {
            if (arguments.length == 0) {
                return create();
            }
            throw new IllegalArgumentException("Invalid create signature.");
        }

        @Override
        public SimpleTypeCachedState.ToFP80 getUncachedInstance() {
            return ToFP80NodeGen.UNCACHED;
        }

        static NodeFactory<SimpleTypeCachedState.ToFP80> getInstance() {
            return TO_F_P80_FACTORY_INSTANCE;
        }

        @NeverDefault
        public static SimpleTypeCachedState.ToFP80 create() {
            return new ToFP80NodeGen();
        }

        @NeverDefault
        public static SimpleTypeCachedState.ToFP80 getUncached() {
            return ToFP80NodeGen.UNCACHED;
        }

        /**
         * Bits: 0 AOT-prepared, 1 cached number (number0_cache), 2 uncached number, 3 cached
         * serializable (serializable0_cache), 4 uncached serializable, 5 fail. This node has no
         * branch profiles.
         */
        @GeneratedBy(SimpleTypeCachedState.ToFP80.class)
        static final class ToFP80NodeGen extends SimpleTypeCachedState.ToFP80 implements GenerateAOT.Provider {

            /**
             * Compare-and-set updaters for the two list heads.
             */
            static final InlineSupport.ReferenceField<Number0Data> NUMBER0_CACHE_UPDATER = InlineSupport.ReferenceField.create(MethodHandles.lookup(), "number0_cache", Number0Data.class);
            static final InlineSupport.ReferenceField<Serializable0Data> SERIALIZABLE0_CACHE_UPDATER = InlineSupport.ReferenceField.create(MethodHandles.lookup(), "serializable0_cache", Serializable0Data.class);
            private static final Uncached UNCACHED = new Uncached();

            @CompilerDirectives.CompilationFinal private int state_0_;
            @Child @InlineSupport.UnsafeAccessedField private Number0Data number0_cache;
            @Child @InlineSupport.UnsafeAccessedField private Serializable0Data serializable0_cache;

            private ToFP80NodeGen() {
            }

            /**
             * Order: cached number, uncached number, cached serializable, uncached serializable,
             * fail.
             */
            @ExplodeLoop
            @Override
            Object execute(NFIType type, Object value) throws UnsupportedTypeException {
                int state_0 = state_0_;
                if (CompilerDirectives.inInterpreter() && (state_0 & 0b1) != 0 /* is-active prepareForAOT(TruffleLanguage<?>, RootNode) */) {
                    return executeAndSpecialize(type, value);
                }
                // 0b111110 covers bits 1 to 5.
                if ((state_0 & 0b111110) != 0 /* is-active doNumber(NFIType, Object, InteropLibrary) || doSerializable(NFIType, Object, SerializableLibrary) || doFail(NFIType, Object) */) {
                    if ((state_0 & 0b10) != 0 /* is-active doNumber(NFIType, Object, InteropLibrary) */) {
                        Number0Data s0_ = number0_cache;
                        while (s0_ != null) {
                            // accepts comes before isNumber, as every cached library requires.
                            if ((s0_.interop_.accepts(value)) && (s0_.interop_.isNumber(value))) {
                                return doNumber(type, value, s0_.interop_);
                            }
                            s0_ = s0_.next_;
                        }
                    }
                    if ((state_0 & 0b100) != 0 /* is-active doNumber(NFIType, Object, InteropLibrary) */) {
                        EncapsulatingNodeReference encapsulating_ = EncapsulatingNodeReference.getCurrent();
                        Node prev_ = encapsulating_.set(this);
                        try {
                            InteropLibrary interop__ = (INTEROP_LIBRARY_.getUncached());
                            if ((interop__.isNumber(value))) {
                                return number1Boundary(state_0, type, value);
                            }
                        } finally {
                            encapsulating_.set(prev_);
                        }
                    }
                    // Serializable entries hold a SerializableLibrary and test isSerializable
                    // instead of isNumber.
                    if ((state_0 & 0b1000) != 0 /* is-active doSerializable(NFIType, Object, SerializableLibrary) */) {
                        Serializable0Data s2_ = serializable0_cache;
                        while (s2_ != null) {
                            if ((s2_.serialize_.accepts(value)) && (s2_.serialize_.isSerializable(value))) {
                                return doSerializable(type, value, s2_.serialize_);
                            }
                            s2_ = s2_.next_;
                        }
                    }
                    // Uncached serializable path through the generic SerializableLibrary, with
                    // this node as the encapsulating node.
                    if ((state_0 & 0b10000) != 0 /* is-active doSerializable(NFIType, Object, SerializableLibrary) */) {
                        EncapsulatingNodeReference encapsulating_ = EncapsulatingNodeReference.getCurrent();
                        Node prev_ = encapsulating_.set(this);
                        try {
                            SerializableLibrary serialize__ = (SERIALIZABLE_LIBRARY_.getUncached());
                            if ((serialize__.isSerializable(value))) {
                                return serializable1Boundary(state_0, type, value);
                            }
                        } finally {
                            encapsulating_.set(prev_);
                        }
                    }
                    // Fail only after fallbackGuard_ agrees.
                    if ((state_0 & 0b100000) != 0 /* is-active doFail(NFIType, Object) */ && fallbackGuard_(state_0, type, value)) {
                        return doFail(type, value);
                    }
                }
                CompilerDirectives.transferToInterpreterAndInvalidate();
                return executeAndSpecialize(type, value);
            }

            /**
             * Boundary for generic number handling.
             */
            @CompilerDirectives.TruffleBoundary
            private Object number1Boundary(int state_0, NFIType type, Object value) throws UnsupportedTypeException {
                InteropLibrary interop__ = (INTEROP_LIBRARY_.getUncached());
                return doNumber(type, value, interop__);
            }

            /**
             * Boundary for generic serializable handling.
             */
            @CompilerDirectives.TruffleBoundary
            private Object serializable1Boundary(int state_0, NFIType type, Object value) throws UnsupportedTypeException {
                SerializableLibrary serialize__ = (SERIALIZABLE_LIBRARY_.getUncached());
                return doSerializable(type, value, serialize__);
            }

            /**
             * Number paths first, then serializable paths, then fail.
             */
            private Object executeAndSpecialize(NFIType type, Object value) throws UnsupportedTypeException {
                int state_0 = state_0_;
                if ((state_0 & 0b1) != 0 /* is-active prepareForAOT(TruffleLanguage<?>, RootNode) */) {
                    resetAOT_();
                    state_0 = state_0_;
                }
                // Cached number path unless the uncached one (bit 2) is active.
                if ((state_0 & 0b100) == 0 /* is-not-active doNumber(NFIType, Object, InteropLibrary) */) {
                    while (true) {
                        int count0_ = 0;
                        Number0Data s0_ = NUMBER0_CACHE_UPDATER.getVolatile(this);
                        Number0Data s0_original = s0_;
                        while (s0_ != null) {
                            if ((s0_.interop_.accepts(value)) && (s0_.interop_.isNumber(value))) {
                                break;
                            }
                            s0_ = s0_.next_;
                            count0_++;
                        }
                        if (s0_ == null) {
                            {
                                InteropLibrary interop__ = this.insert((INTEROP_LIBRARY_.create(value)));
                                if ((interop__.isNumber(value))) {
                                    // Limit three; a fourth kind of receiver falls to the uncached
                                    // number path.
                                    if (count0_ < (3)) {
                                        s0_ = this.insert(new Number0Data(s0_original));
                                        Objects.requireNonNull(s0_.insert(interop__), "Specialization 'doNumber(NFIType, Object, InteropLibrary)' cache 'interop' returned a 'null' default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
                                        s0_.interop_ = interop__;
                                        if (!NUMBER0_CACHE_UPDATER.compareAndSet(this, s0_original, s0_)) {
                                            // The cache was changed concurrently.
                                            // Retry.
                                            continue;
                                        }
                                        // Adding a number entry clears no other bit.
                                        state_0 = state_0 | 0b10 /* add-active doNumber(NFIType, Object, InteropLibrary) */;
                                        state_0_ = state_0;
                                    }
                                }
                            }
                        }
                        if (s0_ != null) {
                            return doNumber(type, value, s0_.interop_);
                        }
                        break;
                    }
                }
                {
                    // Uncached number path: list dropped and bit 1 traded for bit 2; for example
                    // 0b000010 becomes 0b000100.
                    InteropLibrary interop__ = null;
                    EncapsulatingNodeReference encapsulating_ = EncapsulatingNodeReference.getCurrent();
                    Node prev_ = encapsulating_.set(this);
                    try {
                        interop__ = (INTEROP_LIBRARY_.getUncached());
                        if ((interop__.isNumber(value))) {
                            number0_cache = null;
                            state_0 = state_0 & 0xfffffffd /* remove-active doNumber(NFIType, Object, InteropLibrary) */;
                            state_0 = state_0 | 0b100 /* add-active doNumber(NFIType, Object, InteropLibrary) */;
                            state_0_ = state_0;
                            return doNumber(type, value, interop__);
                        }
                    } finally {
                        encapsulating_.set(prev_);
                    }
                }
                // Cached serializable path unless bit 4 is set.
                if ((state_0 & 0b10000) == 0 /* is-not-active doSerializable(NFIType, Object, SerializableLibrary) */) {
                    while (true) {
                        int count2_ = 0;
                        Serializable0Data s2_ = SERIALIZABLE0_CACHE_UPDATER.getVolatile(this);
                        Serializable0Data s2_original = s2_;
                        while (s2_ != null) {
                            if ((s2_.serialize_.accepts(value)) && (s2_.serialize_.isSerializable(value))) {
                                break;
                            }
                            s2_ = s2_.next_;
                            count2_++;
                        }
                        if (s2_ == null) {
                            {
                                // The serializable library is created for this value and adopted
                                // before its guard is asked.
                                SerializableLibrary serialize__ = this.insert((SERIALIZABLE_LIBRARY_.create(value)));
                                if ((serialize__.isSerializable(value))) {
                                    // Limit three, as for numbers.
                                    if (count2_ < (3)) {
                                        s2_ = this.insert(new Serializable0Data(s2_original));
                                        Objects.requireNonNull(s2_.insert(serialize__), "Specialization 'doSerializable(NFIType, Object, SerializableLibrary)' cache 'serialize' returned a 'null' default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
                                        s2_.serialize_ = serialize__;
                                        if (!SERIALIZABLE0_CACHE_UPDATER.compareAndSet(this, s2_original, s2_)) {
                                            // The cache was changed concurrently.
                                            // Retry.
                                            continue;
                                        }
                                        state_0 = state_0 | 0b1000 /* add-active doSerializable(NFIType, Object, SerializableLibrary) */;
                                        state_0_ = state_0;
                                    }
                                }
                            }
                        }
                        if (s2_ != null) {
                            return doSerializable(type, value, s2_.serialize_);
                        }
                        break;
                    }
                }
                {
                    // Uncached serializable path: list dropped and bit 3 traded for bit 4.
                    SerializableLibrary serialize__ = null;
                    EncapsulatingNodeReference encapsulating_ = EncapsulatingNodeReference.getCurrent();
                    Node prev_ = encapsulating_.set(this);
                    try {
                        serialize__ = (SERIALIZABLE_LIBRARY_.getUncached());
                        if ((serialize__.isSerializable(value))) {
                            serializable0_cache = null;
                            state_0 = state_0 & 0xfffffff7 /* remove-active doSerializable(NFIType, Object, SerializableLibrary) */;
                            state_0 = state_0 | 0b10000 /* add-active doSerializable(NFIType, Object, SerializableLibrary) */;
                            state_0_ = state_0;
                            return doSerializable(type, value, serialize__);
                        }
                    } finally {
                        encapsulating_.set(prev_);
                    }
                }
                // No path took the value: bit 5 is set and doFail called.
                state_0 = state_0 | 0b100000 /* add-active doFail(NFIType, Object) */;
                state_0_ = state_0;
                return doFail(type, value);
            }

            /**
             * False for a number while bit 2 is clear or a serializable value while bit 4 is
             * clear, so such values specialize instead of failing.
             */
            private boolean fallbackGuard_(int state_0, NFIType type, Object value) {
                if (!((state_0 & 0b100) != 0/* is-active doNumber(NFIType, Object, InteropLibrary) */)
                                && ((INTEROP_LIBRARY_.getUncached()).isNumber(value))) {
                    return false;
                }
                if (!((state_0 & 0b10000) != 0/* is-active doSerializable(NFIType, Object, SerializableLibrary) */)
                                && ((SERIALIZABLE_LIBRARY_.getUncached()).isSerializable(value))) {
                    return false;
                }
                return true;
            }

            /**
             * Integer.bitCount gives the same single-bit test as the other nodes; MONOMORPHIC also
             * needs each list to hold at most one entry.
             */
            public NodeCost getCost() {
                int state_0 = state_0_;
                if ((state_0 & 0b111110) == 0) {
                    return NodeCost.UNINITIALIZED;
                } else {
                    if (Integer.bitCount(state_0 & 0b111110) == 1) {
                        Number0Data s0_ = number0_cache;
                        if ((s0_ == null || s0_.next_ == null)) {
                            Serializable0Data s2_ = serializable0_cache;
                            if ((s2_ == null || s2_.next_ == null)) {
                                return NodeCost.MONOMORPHIC;
                            }
                        }
                    }
                    return NodeCost.POLYMORPHIC;
                }
            }

            /**
             * Unlike the integer nodes, preparation installs a cache entry: a serializable entry
             * with a dispatched library (limit 2) is put in front of the existing list, published
             * after a fence and prepared if it supports AOT; bits 3 and 5 are then set before bit
             * 0.
             */
            public @Override void prepareForAOT(TruffleLanguage<?> language, RootNode root) {
                assert !isAdoptable() || ((ReentrantLock) getLock()).isHeldByCurrentThread() : "During prepare AST lock must be held.";
                if ((state_0_ & 0b1) != 0 /* is-active prepareForAOT(TruffleLanguage<?>, RootNode) */) {
                    // already executed
                    return;
                }
                // The entry links to the current head, so any existing list stays reachable behind
                // it.
                Serializable0Data s2_ = this.insert(new Serializable0Data(serializable0_cache));
                SerializableLibrary serialize__ = (s2_.insert((SERIALIZABLE_LIBRARY_.createDispatched(2))));
                Objects.requireNonNull(serialize__, "Specialization 'doSerializable(NFIType, Object, SerializableLibrary)' cache 'serialize' returned a 'null' default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
                s2_.serialize_ = serialize__;
                // Fence so the adopted library is fully written before the entry is published.
                VarHandle.storeStoreFence();
                serializable0_cache = s2_;
                if (s2_.serialize_ instanceof GenerateAOT.Provider) {
                    assert (NodeUtil.assertRecursion(s2_.serialize_, 1));
                    ((GenerateAOT.Provider) s2_.serialize_).prepareForAOT(language, root);
                }
                state_0_ = state_0_ | 0b1000 /* add-active doSerializable(NFIType, Object, SerializableLibrary) */;
                state_0_ = state_0_ | 0b100000 /* add-active doFail(NFIType, Object) */;
                int state_0 = state_0_;
                state_0 = state_0 | 0b1 /* add-active prepareForAOT(TruffleLanguage<?>, RootNode) */;
                state_0_ = state_0;
            }

            /**
             * Besides clearing all bits, drops the serializable list, so specialization at run
             * time starts from an empty cache.
             */
            private void resetAOT_() {
                int state_0 = state_0_;
                if ((state_0 & 0b1) == 0 /* is-not-active prepareForAOT(TruffleLanguage<?>, RootNode) */) {
                    return;
                }
                state_0_ = 0;
                serializable0_cache = null;
            }

            /**
             * Entry of the number cache; unlike the integer nodes it has no profile field.
             */
            @GeneratedBy(SimpleTypeCachedState.ToFP80.class)
            @DenyReplace
            private static final class Number0Data extends Node implements DSLSupport.SpecializationDataNode {

                @Child Number0Data next_;
                @Child InteropLibrary interop_;

                Number0Data(Number0Data next_) {
                    this.next_ = next_;
                }

                public @Override NodeCost getCost() {
                    return NodeCost.NONE;
                }
            }

            /**
             * Entry of the serializable cache: an adopted SerializableLibrary and a link to older
             * entries.
             */
            @GeneratedBy(SimpleTypeCachedState.ToFP80.class)
            @DenyReplace
            private static final class Serializable0Data extends Node implements DSLSupport.SpecializationDataNode {

                @Child Serializable0Data next_;
                @Child SerializableLibrary serialize_;

                Serializable0Data(Serializable0Data next_) {
                    this.next_ = next_;
                }

                public @Override NodeCost getCost() {
                    return NodeCost.NONE;
                }
            }

            /**
             * Uncached form: number, then serializable, then fail.
             */
            @GeneratedBy(SimpleTypeCachedState.ToFP80.class)
            @DenyReplace
            private static final class Uncached extends SimpleTypeCachedState.ToFP80 {

                @Override
                @CompilerDirectives.TruffleBoundary
                Object execute(NFIType type, Object value) throws UnsupportedTypeException {
                    if (((INTEROP_LIBRARY_.getUncached(value)).isNumber(value))) {
                        return doNumber(type, value, (INTEROP_LIBRARY_.getUncached(value)));
                    }
                    if (((SERIALIZABLE_LIBRARY_.getUncached(value)).isSerializable(value))) {
                        return doSerializable(type, value, (SERIALIZABLE_LIBRARY_.getUncached(value)));
                    }
                    return doFail(type, value);
                }

                public @Override boolean isAdoptable() {
                    return false;
                }

                public @Override NodeCost getCost() {
                    return NodeCost.MEGAMORPHIC;
                }
            }
        }
    }

    /**
     * Factory for a node that sends values with buffer elements that are not numbers to doBuffer,
     * and everything else to doOther.
     */
    @GeneratedBy(SimpleTypeCachedState.FromFP80.class)
    static final class FromFP80Factory implements NodeFactory<SimpleTypeCachedState.FromFP80> {

        private static final FromFP80Factory FROM_F_P80_FACTORY_INSTANCE = new FromFP80Factory();

        private FromFP80Factory() {
        }

        @Override
        public Class<SimpleTypeCachedState.FromFP80> getNodeClass() {
            return SimpleTypeCachedState.FromFP80.class;
        }

        @Override
        public List<Class<? extends Node>> getExecutionSignature() {
            return List.of(Node.class, Node.class);
        }

        @Override
        public List<List<Class<?>>> getNodeSignatures() {
            return List.of(
                            List.of());
        }

        /**
         * Zero arguments only.
         */
        @Override
        public SimpleTypeCachedState.FromFP80 createNode(Object... arguments) {
            if (arguments.length == 0) {
                return create();
            } else {
                throw new IllegalArgumentException("Invalid create signature.");
            }
        }

        @Override
        public SimpleTypeCachedState.FromFP80 getUncachedInstance() {
            return FromFP80NodeGen.UNCACHED;
        }

        static NodeFactory<SimpleTypeCachedState.FromFP80> getInstance() {
            return FROM_F_P80_FACTORY_INSTANCE;
        }

        @NeverDefault
        public static SimpleTypeCachedState.FromFP80 create() {
            return new FromFP80NodeGen();
        }

        @NeverDefault
        public static SimpleTypeCachedState.FromFP80 getUncached() {
            return FromFP80NodeGen.UNCACHED;
        }

        /**
         * Bits: 0 AOT-prepared, 1 cached buffer path (one entry), 2 uncached buffer path, 3
         * fallback doOther.
         */
        @GeneratedBy(SimpleTypeCachedState.FromFP80.class)
        static final class FromFP80NodeGen extends SimpleTypeCachedState.FromFP80 implements GenerateAOT.Provider {

            /**
             * Updater for the one-entry buffer cache.
             */
            static final InlineSupport.ReferenceField<Buffer0Data> BUFFER0_CACHE_UPDATER = InlineSupport.ReferenceField.create(MethodHandles.lookup(), "buffer0_cache", Buffer0Data.class);

            private static final Uncached UNCACHED = new Uncached();

            @CompilerDirectives.CompilationFinal private int state_0_;
            @Node.Child @InlineSupport.UnsafeAccessedField private Buffer0Data buffer0_cache;

            private FromFP80NodeGen() {
            }

            /**
             * False for a non-number buffer while bit 2 is clear, so such a value specializes to a
             * buffer path rather than reaching doOther.
             */
            private boolean fallbackGuard_(int state, NFIType type, Object value) {
                if ((state & 0b100) == 0  /* is-not uncached doBuffer(NFIType, Object, InteropLibrary) */
                                && INTEROP_LIBRARY_.getUncached().hasBufferElements(value) && !INTEROP_LIBRARY_.getUncached().isNumber(value)) {
                    return false;
                }
                return true;
            }

            /**
             * Cached buffer, uncached buffer, then doOther behind fallbackGuard_.
             */
            @Override
            Object execute(NFIType type, Object value) throws UnsupportedTypeException {
                int state = this.state_0_;
                if (CompilerDirectives.inInterpreter() &&  // AOT Code
                                (state & 0b1) != 0  /* is-active prepareForAOT */) {
                    return executeAndSpecialize(type, value);
                }
                if ((state & 0b1110) != 0 /* is-active cached doBuffer || uncached doBuffer || fallback */) {
                    if ((state & 0b10) != 0 /* is-active cached doBuffer(NFIType, Object, InteropLibrary) */) {
                        Buffer0Data s1_ = this.buffer0_cache;
                        // The cache holds at most one entry, so there is no list to walk.
                        if (s1_ != null) {
                            if ((s1_.interop_.accepts(value)) && (s1_.interop_.hasBufferElements(value)) && (!s1_.interop_.isNumber(value))) {
                                return doBuffer(type, value, s1_.interop_);
                            }
                        }
                    }
                    // Uncached buffer path; the previous encapsulating node is restored in
                    // finally.
                    if ((state & 0b100) != 0 /* is-active uncached doBuffer(NFIType, Object, InteropLibrary) */) {
                        EncapsulatingNodeReference encapsulating_ = EncapsulatingNodeReference.getCurrent();
                        Node encapsulatingNode_ = encapsulating_.set(this);
                        try {
                            InteropLibrary interop = INTEROP_LIBRARY_.getUncached();
                            if (interop.hasBufferElements(value) && !interop.isNumber(value)) {
                                return buffer1Boundary(state, type, value);
                            }
                        } finally {
                            encapsulating_.set(encapsulatingNode_);
                        }
                    }
                    if ((state & 0b1000) != 0 /* is-active fallback */ && fallbackGuard_(state, type, value)) {
                        return doOther(type, value);
                    }
                }
                CompilerDirectives.transferToInterpreterAndInvalidate();
                return executeAndSpecialize(type, value);
            }

            /**
             * Boundary for the generic buffer call.
             */
            @CompilerDirectives.TruffleBoundary
            private Object buffer1Boundary(int state, NFIType type, Object value) throws UnsupportedTypeException {
                InteropLibrary interop = INTEROP_LIBRARY_.getUncached();
                return doBuffer(type, value, interop);
            }

            /**
             * Buffer paths first, then doOther for anything else.
             */
            private Object executeAndSpecialize(NFIType type, Object value) {
                int state = this.state_0_;
                if ((state & 0b1) != 0 /* is-active prepareForAOT */) {
                    resetAOT_();
                    state = this.state_0_;
                }
                // Cached buffer path unless the uncached one is active.
                if ((state & 0b100) == 0  /* is-not uncached doBuffer(NFIType, Object, InteropLibrary) */) {
                    while (true) {
                        int s1_ = 0;
                        Buffer0Data s1_cache = BUFFER0_CACHE_UPDATER.getVolatile(this);
                        Buffer0Data s1_original_cache = s1_cache;
                        // An existing entry that rejects the value counts as one, and with a limit
                        // of one no second entry is made; a second kind of receiver finds s1_ at 1
                        // and falls to the uncached path.
                        if (s1_cache != null) {
                            if ((!s1_cache.interop_.accepts(value)) || (!s1_cache.interop_.hasBufferElements(value)) || (s1_cache.interop_.isNumber(value))) {
                                s1_++;
                                s1_cache = null;
                            }
                        }
                        if (s1_cache == null) {
                            if (s1_ < 1) {
                                {
                                    // The library is adopted before hasBufferElements and isNumber
                                    // are asked.
                                    InteropLibrary interop = this.insert(INTEROP_LIBRARY_.create(value));
                                    if (interop.hasBufferElements(value) && !interop.isNumber(value)) {
                                        s1_cache = this.insert(new Buffer0Data());
                                        Objects.requireNonNull(s1_cache.insert(interop), "Specialization 'doBuffer(NFIType, Object, InteropLibrary)' cache 'interop' returned a 'null' default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
                                        s1_cache.interop_ = interop;
                                        // Publishes only if the field still holds the value read
                                        // at the start.
                                        if (!BUFFER0_CACHE_UPDATER.compareAndSet(this, s1_original_cache, s1_cache)) {
                                            continue;
                                        }
                                        state = state | 0b10 /* add-active cached doBuffer(NFIType, Object, InteropLibrary) */;
                                        this.state_0_ = state;
                                    }
                                }
                            }
                        }
                        if (s1_cache != null) {
                            return doBuffer(type, value, s1_cache.interop_);
                        }
                        break;
                    }
                }
                // Uncached buffer path: drops the entry and trades bit 1 for bit 2; for example
                // 0b0010 becomes 0b0100.
                InteropLibrary interop = null;
                EncapsulatingNodeReference encapsulating_ = EncapsulatingNodeReference.getCurrent();
                Node encapsulatingNode_ = encapsulating_.set(this);
                try {
                    interop = INTEROP_LIBRARY_.getUncached();
                    if (interop.hasBufferElements(value) && !interop.isNumber(value)) {
                        this.buffer0_cache = null;
                        state = state & 0xfffffffd /* remove-active cached doBuffer(NFIType, Object, InteropLibrary) */;
                        state = state | 0b100 /* add-active uncached doBuffer(NFIType, Object, InteropLibrary) */;
                        this.state_0_ = state;
                        return doBuffer(type, value, interop);
                    }
                } finally {
                    encapsulating_.set(encapsulatingNode_);
                }
                // Anything that is not a non-number buffer ends here: bit 3 is set and doOther
                // called.
                state = state | 0b1000 /* add-active fallback */;
                this.state_0_ = state;
                return doOther(type, value);
            }

            /**
             * Only bits 1 to 3 count; the single cache entry cannot make the node polymorphic on
             * its own.
             */
            @Override
            public NodeCost getCost() {
                int s = this.state_0_;
                if ((s & 0b1110) == 0 /* 0 active */) {
                    return NodeCost.UNINITIALIZED;
                } else if ((s & 0b1110 & ((s & 0b1110) - 1)) == 0 /* is-single-active */) {
                    return NodeCost.MONOMORPHIC;
                } else {
                    return NodeCost.POLYMORPHIC;
                }
            }

            /**
             * Pre-activates only the fallback, leaving both buffer paths to specialization at run
             * time.
             */
            @Override
            public void prepareForAOT(TruffleLanguage<?> language, RootNode root) {
                assert !isAdoptable() || ((ReentrantLock) getLock()).isHeldByCurrentThread() : "During prepare AST lock must be held.";
                if ((state_0_ & 0b1) != 0 /* is-active prepareForAOT */) {
                    return;
                }
                state_0_ = state_0_ | 0b1000 /* add-active fallback */;
                int state = state_0_;
                state = state | 0b1 /* add-active prepareForAOT */;
                this.state_0_ = state;
            }

            /**
             * Clears every bit when the AOT mark is set.
             */
            private void resetAOT_() {
                int state = this.state_0_;
                if ((state & 0b1) == 0 /* is-not prepareForAOT */) {
                    return;
                }
                this.state_0_ = 0;
            }

            /**
             * Single cache entry; it has no next_ field because the limit is one.
             */
            @DenyReplace
            @GeneratedBy(SimpleTypeCachedState.FromFP80.class)
            private static final class Buffer0Data extends Node implements DSLSupport.SpecializationDataNode {

                @Node.Child InteropLibrary interop_;

                Buffer0Data() {
                }

                @Override
                public NodeCost getCost() {
                    return NodeCost.NONE;
                }
            }

            /**
             * Uncached form: buffer test, else doOther.
             */
            @DenyReplace
            @GeneratedBy(SimpleTypeCachedState.FromFP80.class)
            private static final class Uncached extends SimpleTypeCachedState.FromFP80 {

                @CompilerDirectives.TruffleBoundary
                @Override
                Object execute(NFIType type, Object value) throws UnsupportedTypeException {
                    if (INTEROP_LIBRARY_.getUncached(value).hasBufferElements(value) && !INTEROP_LIBRARY_.getUncached(value).isNumber(value)) {
                        return doBuffer(type, value, INTEROP_LIBRARY_.getUncached(value));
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
    }

    /**
     * Factory for the FP128 conversion node, with the same number, serializable and fail paths as
     * the FP80 node.
     */
    @GeneratedBy(SimpleTypeCachedState.ToFP128.class)
    static final class ToFP128Factory implements NodeFactory<com.oracle.truffle.nfi.SimpleTypeCachedState.ToFP128> {

        private static final ToFP128Factory TO_F_P128_FACTORY_INSTANCE = new ToFP128Factory();

        private ToFP128Factory() {
        }

        /**
         * Bits: 0 AOT-prepared, 1 cached number, 2 uncached number, 3 cached serializable, 4
         * uncached serializable, 5 fail.
         */
        @GeneratedBy(SimpleTypeCachedState.ToFP128.class)
        static final class ToFP128NodeGen extends com.oracle.truffle.nfi.SimpleTypeCachedState.ToFP128 implements GenerateAOT.Provider {

            /**
             * List heads, changed through the updaters below during specialization.
             */
            @InlineSupport.UnsafeAccessedField
            @Child private Number0Data number0_cache;
            @InlineSupport.UnsafeAccessedField
            @Child private Serializable0Data serializable0_cache;

            @CompilerDirectives.CompilationFinal private int state_0_;

            static final InlineSupport.ReferenceField<Number0Data> NUMBER0_CACHE_UPDATER = InlineSupport.ReferenceField.create(MethodHandles.lookup(), "number0_cache", Number0Data.class);
            static final InlineSupport.ReferenceField<Serializable0Data> SERIALIZABLE0_CACHE_UPDATER = InlineSupport.ReferenceField.create(MethodHandles.lookup(), "serializable0_cache",
                            Serializable0Data.class);

            private static final Uncached UNCACHED = new Uncached();

            private ToFP128NodeGen() {
            }

            /**
             * Rejects numbers while bit 2 is clear and serializable values while bit 4 is clear.
             */
            private boolean fallbackGuard_(int state, NFIType type, Object value) {
                if ((state & 0b100) == 0) {
                    if (INTEROP_LIBRARY_.getUncached().isNumber(value)) {
                        return false;
                    }
                }
                if ((state & 0b10000) == 0) {
                    if (SERIALIZABLE_LIBRARY_.getUncached().isSerializable(value)) {
                        return false;
                    }
                }
                return true;
            }

            /**
             * Cached number, uncached number, cached serializable, uncached serializable, fail.
             */
            @Override
            @ExplodeLoop
            Object execute(NFIType type, Object value) throws UnsupportedTypeException {
                int state = state_0_;
                if (CompilerDirectives.inInterpreter() && (state & 0b1) != 0 /* is-active is-aot */) {
                    return executeAndSpecialize(type, value);
                }
                if ((state & 0b111110) != 0 /* is-active */) {
                    if ((state & 0b10) != 0 /* is-active doNumber(NFIType, Object, InteropLibrary) */) {
                        // Entries are walked newest first; the first that accepts the value and
                        // reports it as a number handles it.
                        for (Number0Data s = this.number0_cache; s != null; s = s.next_) {
                            if ((s.interop_.accepts(value)) && (s.interop_.isNumber(value))) {
                                return doNumber(type, value, s.interop_);
                            }
                        }
                    }
                    if ((state & 0b100) != 0 /* is-active doNumber(NFIType, Object, InteropLibrary) */) {
                        EncapsulatingNodeReference encapsulating_ = EncapsulatingNodeReference.getCurrent();
                        Node encapsulatingNode_ = encapsulating_.set(this);
                        try {
                            {
                                InteropLibrary interop__ = (INTEROP_LIBRARY_.getUncached());
                                if ((interop__.isNumber(value))) {
                                    return number1Boundary(state, type, value);
                                }
                            }
                        } finally {
                            encapsulating_.set(encapsulatingNode_);
                        }
                    }
                    if ((state & 0b1000) != 0 /* is-active doSerializable(NFIType, Object, SerializableLibrary) */) {
                        for (Serializable0Data s = this.serializable0_cache; s != null; s = s.next_) {
                            if ((s.serialize_.accepts(value)) && (s.serialize_.isSerializable(value))) {
                                return doSerializable(type, value, s.serialize_);
                            }
                        }
                    }
                    // Uncached serializable path with this node as the encapsulating node.
                    if ((state & 0b10000) != 0 /* is-active doSerializable(NFIType, Object, SerializableLibrary) */) {
                        EncapsulatingNodeReference encapsulating_ = EncapsulatingNodeReference.getCurrent();
                        Node encapsulatingNode_ = encapsulating_.set(this);
                        try {
                            {
                                SerializableLibrary serialize__ = (SERIALIZABLE_LIBRARY_.getUncached());
                                if ((serialize__.isSerializable(value))) {
                                    return serializable1Boundary(state, type, value);
                                }
                            }
                        } finally {
                            encapsulating_.set(encapsulatingNode_);
                        }
                    }
                    // Fail path only after fallbackGuard_.
                    if ((state & 0b100000) != 0 /* is-active doFail(NFIType, Object) */ && ((fallbackGuard_(state, type, value)))) {
                        return doFail(type, value);
                    }
                }
                CompilerDirectives.transferToInterpreterAndInvalidate();
                return executeAndSpecialize(type, value);
            }

            /**
             * Boundary for the generic number call.
             */
            @CompilerDirectives.TruffleBoundary
            private Object number1Boundary(int state, NFIType type, Object value) throws UnsupportedTypeException {
                InteropLibrary interop = (INTEROP_LIBRARY_.getUncached());
                return doNumber(type, value, interop);
            }

            @CompilerDirectives.TruffleBoundary
            private Object serializable1Boundary(int state, NFIType type, Object value) throws UnsupportedTypeException {
                SerializableLibrary serialize = (SERIALIZABLE_LIBRARY_.getUncached());
                return doSerializable(type, value, serialize);
            }

            /**
             * Selects and activates the specialization that matches the value, undoing a previous
             * AOT preparation first.
             */
            private Object executeAndSpecialize(NFIType type, Object value) throws UnsupportedTypeException {
                int state = state_0_;
                if ((state & 0b1) != 0) { // is-active is-aot
                    resetAOT_();
                    state = state_0_; // reread state after reset
                }
                // Cached number path unless bit 2 is active; the retry loop repeats only after a
                // lost compareAndSet.
                if ((state & 0b100) == 0 /* is-not-active doNumber(NFIType, Object, InteropLibrary) */) {
                    while (true) {
                        InteropLibrary interop__ = null;
                        int count0_ = 0;
                        Number0Data s_ = null;
                        Number0Data p_ = null;
                        s_ = NUMBER0_CACHE_UPDATER.getVolatile(this);
                        p_ = s_;
                        while (s_ != null) {
                            if ((s_.interop_.accepts(value)) && (s_.interop_.isNumber(value))) {
                                break;
                            }
                            s_ = s_.next_;
                            count0_++;
                        }
                        if (s_ == null) {
                            interop__ = (this.insert((INTEROP_LIBRARY_.create(value))));
                            // Limit three, as for the other nodes.
                            if ((interop__.isNumber(value)) && count0_ < (3)) {
                                s_ = this.insert(new Number0Data(p_));
                                Objects.requireNonNull(s_.insert(interop__), "Specialization 'doNumber(NFIType, Object, InteropLibrary)' cache 'interop' returned a 'null' default value. " + "The cache initializer must never return a default value for this cache. " + "Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
                                s_.interop_ = interop__;
                                if (!NUMBER0_CACHE_UPDATER.compareAndSet(this, p_, s_)) {
                                    // another thread changed the cache, retry
                                    continue;
                                }
                                state = state | 0b10 /* add-active doNumber(NFIType, Object, InteropLibrary) */;
                                state_0_ = state;
                            }
                        }
                        if (s_ != null) {
                            return doNumber(type, value, s_.interop_);
                        }
                        break;
                    }
                }
                // Uncached number path: list dropped, bit 1 traded for bit 2.
                InteropLibrary interop = null;
                EncapsulatingNodeReference encapsulating_ = EncapsulatingNodeReference.getCurrent();
                Node encapsulatingNode_ = encapsulating_.set(this);
                try {
                    interop = (INTEROP_LIBRARY_.getUncached());
                    if ((interop.isNumber(value))) {
                        this.number0_cache = null;
                        state = state & 0xfffffffd /* remove-active doNumber(NFIType, Object, InteropLibrary) */;
                        state = state | 0b100 /* add-active doNumber(NFIType, Object, InteropLibrary) */;
                        state_0_ = state;
                        return doNumber(type, value, interop);
                    }
                } finally {
                    encapsulating_.set(encapsulatingNode_);
                }
                // Cached serializable path unless bit 4 is set.
                if ((state & 0b10000) == 0 /* is-not-active doSerializable(NFIType, Object, SerializableLibrary) */) {
                    while (true) {
                        SerializableLibrary serialize__ = null;
                        int count0_ = 0;
                        Serializable0Data s_ = null;
                        Serializable0Data p_ = null;
                        s_ = SERIALIZABLE0_CACHE_UPDATER.getVolatile(this);
                        p_ = s_;
                        while (s_ != null) {
                            if ((s_.serialize_.accepts(value)) && (s_.serialize_.isSerializable(value))) {
                                break;
                            }
                            s_ = s_.next_;
                            count0_++;
                        }
                        if (s_ == null) {
                            serialize__ = (this.insert((SERIALIZABLE_LIBRARY_.create(value))));
                            // Limit three serializable entries.
                            if ((serialize__.isSerializable(value)) && count0_ < (3)) {
                                s_ = this.insert(new Serializable0Data(p_));
                                Objects.requireNonNull(s_.insert(serialize__), "Specialization 'doSerializable(NFIType, Object, SerializableLibrary)' cache 'serialize' returned a 'null' default value. " + "The cache initializer must never return a default value for this cache. " + "Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
                                s_.serialize_ = serialize__;
                                if (!SERIALIZABLE0_CACHE_UPDATER.compareAndSet(this, p_, s_)) {
                                    // another thread changed the cache, retry
                                    continue;
                                }
                                state = state | 0b1000 /* add-active doSerializable(NFIType, Object, SerializableLibrary) */;
                                state_0_ = state;
                            }
                        }
                        if (s_ != null) {
                            return doSerializable(type, value, s_.serialize_);
                        }
                        break;
                    }
                }
                // Uncached serializable path: list dropped, bit 3 traded for bit 4.
                SerializableLibrary serialize = null;
                EncapsulatingNodeReference encapsulatingSerializable_ = EncapsulatingNodeReference.getCurrent();
                Node encapsulatingNodeSerializable_ = encapsulatingSerializable_.set(this);
                try {
                    serialize = (SERIALIZABLE_LIBRARY_.getUncached());
                    if ((serialize.isSerializable(value))) {
                        this.serializable0_cache = null;
                        state = state & 0xfffffff7 /* remove-active doSerializable(NFIType, Object, SerializableLibrary) */;
                        state = state | 0b10000 /* add-active doSerializable(NFIType, Object, SerializableLibrary) */;
                        state_0_ = state;
                        return doSerializable(type, value, serialize);
                    }
                } finally {
                    encapsulatingSerializable_.set(encapsulatingNodeSerializable_);
                }
                // No path accepted the value: bit 5 is set and doFail called.
                state = state | 0b100000;
                state_0_ = state;
                return doFail(type, value);
            }

            /**
             * POLYMORPHIC with more than one path bit among 1 to 5 or any list longer than one
             * entry; MONOMORPHIC otherwise, unless no bit is set.
             */
            public NodeCost getCost() {
                int state = state_0_;
                if ((state & 0b111110) == 0 /* is-not-active */) {
                    return NodeCost.UNINITIALIZED;
                } else {
                    if (!((((state & 0b111110) & ((state & 0b111110) - 1)) == 0))) {
                        return NodeCost.POLYMORPHIC;
                    } else {
                        Number0Data s0_ = this.number0_cache;
                        Serializable0Data s1_ = this.serializable0_cache;
                        if (!((((s0_ == null || s0_.next_ == null)) && ((s1_ == null || s1_.next_ == null))))) {
                            return NodeCost.POLYMORPHIC;
                        } else {
                            return NodeCost.MONOMORPHIC;
                        }
                    }
                }
            }

            /**
             * Prepares the node for AOT compilation: installs a dispatched serializable cache,
             * activates it together with the fallback and marks the node as AOT-prepared.
             */
            @Override
            public void prepareForAOT(TruffleLanguage<?> language, RootNode root) {
                assert !isAdoptable() || ((ReentrantLock) getLock()).isHeldByCurrentThread() : "During prepare AST lock must be held.";
                if ((state_0_ & 0b1) != 0) {
                    return; // already prepared for aot
                }
                Serializable0Data serializable0_cache_;
                // The new entry links to any existing list, so nothing already cached is lost.
                serializable0_cache_ = this.insert(new Serializable0Data(this.serializable0_cache));
                SerializableLibrary serialize_serializable__ = serializable0_cache_.insert((SERIALIZABLE_LIBRARY_.createDispatched(2)));
                Objects.requireNonNull(serialize_serializable__, "Specialization 'doSerializable(NFIType, Object, SerializableLibrary)' cache 'serialize' returned a 'null' default value. " + "The cache initializer must never return a default value for this cache. " + "Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
                serializable0_cache_.serialize_ = serialize_serializable__;
                // Fence before publication, as during specialization.
                VarHandle.storeStoreFence();
                this.serializable0_cache = serializable0_cache_;
                if (serializable0_cache_.serialize_ instanceof Provider) {
                    assert NodeUtil.assertRecursion(serializable0_cache_.serialize_, 1);
                    ((Provider) serializable0_cache_.serialize_).prepareForAOT(language, root);
                }
                state_0_ |= 0b1000;
                state_0_ |= 0b100000;
                {
                    int state = state_0_;
                    state |= 0b1 /* is-active is-aot */;
                    state_0_ = state;
                }
            }

            /**
             * Undoes the AOT preparation by clearing the state bits and the serializable cache.
             */
            private void resetAOT_() {
                int state = state_0_;
                if ((state & 0b1) == 0) {
                    return; // nothing to reset
                }
                state_0_ = 0b0;
                this.serializable0_cache = null;
            }

            /**
             * Entry of the number cache; next_ links to older entries.
             */
            @GeneratedBy(SimpleTypeCachedState.ToFP128.class)
            @DenyReplace
            private static final class Number0Data extends Node implements DSLSupport.SpecializationDataNode {

                @Child Number0Data next_;
                @Child InteropLibrary interop_;

                Number0Data(Number0Data next) {
                    this.next_ = next;
                }

                public NodeCost getCost() {
                    return NodeCost.NONE;
                }

            }

            /**
             * Entry of the serializable cache.
             */
            @GeneratedBy(SimpleTypeCachedState.ToFP128.class)
            @DenyReplace
            private static final class Serializable0Data extends Node implements DSLSupport.SpecializationDataNode {

                @Child Serializable0Data next_;
                @Child SerializableLibrary serialize_;

                Serializable0Data(Serializable0Data next) {
                    this.next_ = next;
                }

                public NodeCost getCost() {
                    return NodeCost.NONE;
                }

            }

            /**
             * Uncached form: number, serializable, fail.
             */
            @GeneratedBy(SimpleTypeCachedState.ToFP128.class)
            @DenyReplace
            private static final class Uncached extends com.oracle.truffle.nfi.SimpleTypeCachedState.ToFP128 {

                @Override
                @CompilerDirectives.TruffleBoundary
                Object execute(NFIType type, Object value) throws UnsupportedTypeException {
                    if ((((InteropLibrary) (INTEROP_LIBRARY_.getUncached(value))).isNumber(value))) {
                        return doNumber(type, value, (((InteropLibrary) (INTEROP_LIBRARY_.getUncached(value)))));
                    } else if ((((SerializableLibrary) (SERIALIZABLE_LIBRARY_.getUncached(value))).isSerializable(value))) {
                        return doSerializable(type, value, (((SerializableLibrary) (SERIALIZABLE_LIBRARY_.getUncached(value)))));
                    } else {
                        return doFail(type, value);
                    }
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

        /**
         * The factory's interface methods follow the nested node class and return the same fixed
         * values as the other factories.
         */
        public Class<com.oracle.truffle.nfi.SimpleTypeCachedState.ToFP128> getNodeClass() {
            return com.oracle.truffle.nfi.SimpleTypeCachedState.ToFP128.class;
        }

        public List<List<Class<?>>> getNodeSignatures() {
            return List.of(List.of());
        }

        public List<Class<? extends Node>> getExecutionSignature() {
            return List.of(Node.class, Node.class);
        }

        /**
         * Zero arguments only.
         */
        @Override
        public com.oracle.truffle.nfi.SimpleTypeCachedState.ToFP128 createNode(Object... arguments) {
            if (arguments.length == 0) {
                return create();
            } else {
                throw new IllegalArgumentException("Invalid create signature.");
            }
        }

        @NeverDefault
        public static com.oracle.truffle.nfi.SimpleTypeCachedState.ToFP128 getUncached() {
            return ToFP128NodeGen.UNCACHED;
        }

        @Override
        public com.oracle.truffle.nfi.SimpleTypeCachedState.ToFP128 getUncachedInstance() {
            return ToFP128NodeGen.UNCACHED;
        }

        static NodeFactory<com.oracle.truffle.nfi.SimpleTypeCachedState.ToFP128> getInstance() {
            return TO_F_P128_FACTORY_INSTANCE;
        }

        @NeverDefault
        public static com.oracle.truffle.nfi.SimpleTypeCachedState.ToFP128 create() {
            return new ToFP128NodeGen();
        }

    }

    /**
     * Factory for a node that sends buffer values that are not numbers to doBuffer and all other
     * values to doOther.
     */
    @GeneratedBy(SimpleTypeCachedState.FromFP128.class)
    static final class FromFP128Factory implements NodeFactory<FromFP128> {

        private static final FromFP128Factory FROM_F_P128_FACTORY_INSTANCE = new FromFP128Factory();

        private FromFP128Factory() {
        }

        @Override
        public Class<FromFP128> getNodeClass() {
            return FromFP128.class;
        }

        @Override
        public List<Class<? extends Node>> getExecutionSignature() {
            return List.of(Node.class, Node.class);
        }

        @Override
        public List<List<Class<?>>> getNodeSignatures() {
            return List.of(List.of());
        }

        /**
         * Zero arguments only.
         */
        @Override
        public FromFP128 createNode(Object... arguments) {
            if (arguments.length == 0) {
                return create();
            }
            throw new IllegalArgumentException("Invalid create signature.");
        }

        @Override
        public FromFP128 getUncachedInstance() {
            return FromFP128NodeGen.UNCACHED;
        }

        static NodeFactory<FromFP128> getInstance() {
            return FROM_F_P128_FACTORY_INSTANCE;
        }

        @NeverDefault
        public static FromFP128 create() {
            return new FromFP128NodeGen();
        }

        @NeverDefault
        public static FromFP128 getUncached() {
            return FromFP128NodeGen.UNCACHED;
        }

        /**
         * Bits: 0 AOT-prepared, 1 cached buffer path (one entry), 2 uncached buffer path, 3
         * fallback.
         */
        @GeneratedBy(SimpleTypeCachedState.FromFP128.class)
        static final class FromFP128NodeGen extends FromFP128 implements GenerateAOT.Provider {

            static final InlineSupport.ReferenceField<Buffer0Data> BUFFER0_CACHE_UPDATER = InlineSupport.ReferenceField.create(MethodHandles.lookup(), "buffer0_cache", Buffer0Data.class);
            private static final Uncached UNCACHED = new Uncached();
            @CompilerDirectives.CompilationFinal private int state_0_;
            @Node.Child @InlineSupport.UnsafeAccessedField private Buffer0Data buffer0_cache;

            private FromFP128NodeGen() {
            }

            /**
             * Blocks doOther for a non-number buffer while bit 2 is clear.
             */
            private boolean fallbackGuard_(int state_0, NFIType arg0Value, Object arg1Value) {
                if ((state_0 & 0b100) == 0 /* is-not buffer1 */
                                && INTEROP_LIBRARY_.getUncached().hasBufferElements(arg1Value)
                                && !INTEROP_LIBRARY_.getUncached().isNumber(arg1Value)) {
                    return false;
                }
                return true;
            }

            /**
             * Cached buffer, uncached buffer, doOther behind the guard, otherwise specialize.
             */
            @Override
            Object execute(NFIType arg0Value, Object arg1Value) throws UnsupportedTypeException {
                int state_0 = state_0_;
                if (CompilerDirectives.inInterpreter()) {
                    if ((state_0 & 0b1) != 0 /* is-active aot */) {
                        return executeAndSpecialize(arg0Value, arg1Value);
                    }
                }
                if ((state_0 & 0b1110) != 0 /* is-active buffer0 || buffer1 || fallback */) {
                    if ((state_0 & 0b10) != 0 /* is-active buffer0 */) {
                        Buffer0Data s0_ = buffer0_cache;
                        if (s0_ != null) {
                            if (s0_.interop_.accepts(arg1Value) && s0_.interop_.hasBufferElements(arg1Value) && !s0_.interop_.isNumber(arg1Value)) {
                                return doBuffer(arg0Value, arg1Value, s0_.interop_);
                            }
                        }
                    }
                    if ((state_0 & 0b100) != 0 /* is-active buffer1 */) {
                        EncapsulatingNodeReference encapsulating_ = EncapsulatingNodeReference.getCurrent();
                        Node prev_ = encapsulating_.set(this);
                        try {
                            InteropLibrary interop__ = (INTEROP_LIBRARY_.getUncached());
                            if (interop__.hasBufferElements(arg1Value) && !interop__.isNumber(arg1Value)) {
                                return buffer1Boundary(state_0, arg0Value, arg1Value);
                            }
                        } finally {
                            encapsulating_.set(prev_);
                        }
                    }
                    if ((state_0 & 0b1000) != 0 /* is-active fallback */ && fallbackGuard_(state_0, arg0Value, arg1Value)) {
                        return doOther(arg0Value, arg1Value);
                    }
                }
                CompilerDirectives.transferToInterpreterAndInvalidate();
                return executeAndSpecialize(arg0Value, arg1Value);
            }

            @CompilerDirectives.TruffleBoundary
            private Object buffer1Boundary(int state_0, NFIType arg0Value, Object arg1Value) throws UnsupportedTypeException {
                InteropLibrary interop__ = (INTEROP_LIBRARY_.getUncached());
                return doBuffer(arg0Value, arg1Value, interop__);
            }

            /**
             * Buffer paths first, then doOther.
             */
            private Object executeAndSpecialize(NFIType arg0Value, Object arg1Value) {
                int state_0 = state_0_;
                if ((state_0 & 0b1) != 0 /* is-active aot */) {
                    resetAOT_();
                    state_0 = state_0_;
                }
                if ((state_0 & 0b100) == 0) /* is-not buffer1 */ {
                    while (true) {
                        int count0_ = 0;
                        Buffer0Data s0_ = BUFFER0_CACHE_UPDATER.getVolatile(this);
                        Buffer0Data s0_original = s0_;
                        // The empty then-branch keeps a matching entry; a non-matching one is
                        // counted and set aside.
                        if (s0_ != null) {
                            if ((s0_.interop_.accepts(arg1Value) && s0_.interop_.hasBufferElements(arg1Value) && !s0_.interop_.isNumber(arg1Value))) {
                            } else {
                                count0_++;
                                s0_ = null;
                            }
                        }
                        // count0_ < 1 together with s0_ == null holds only when the field was
                        // empty, so with a limit of one a new entry is made only into an empty
                        // cache.
                        if (s0_ == null && count0_ < (1)) {
                            InteropLibrary interop__ = super.insert((INTEROP_LIBRARY_.create(arg1Value)));
                            if (interop__.hasBufferElements(arg1Value) && !interop__.isNumber(arg1Value)) {
                                s0_ = super.insert(new Buffer0Data());
                                Objects.requireNonNull(s0_.insert((interop__)), "Specialization 'doBuffer(NFIType, Object, InteropLibrary)' cache 'interop' returned a 'null' default value. " + "The cache initializer must never return a default value for this cache. " + "Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
                                s0_.interop_ = interop__;
                                // On a lost race the loop reads the field again; on success bit 1
                                // is set.
                                if (BUFFER0_CACHE_UPDATER.compareAndSet(this, s0_original, s0_)) {
                                    state_0 = state_0 | 0b10; /* add-active buffer0 */
                                    state_0_ = state_0;
                                } else {
                                    continue;
                                }
                            }
                        }
                        if (s0_ != null) {
                            return doBuffer(arg0Value, arg1Value, s0_.interop_);
                        }
                        break;
                    }
                }
                // Uncached buffer path: drops the entry and trades bit 1 for bit 2.
                InteropLibrary interop__ = null;
                EncapsulatingNodeReference encapsulating_ = EncapsulatingNodeReference.getCurrent();
                Node prev_ = encapsulating_.set(this);
                try {
                    interop__ = (INTEROP_LIBRARY_.getUncached());
                    if (interop__.hasBufferElements(arg1Value) && !interop__.isNumber(arg1Value)) {
                        this.buffer0_cache = null;
                        state_0 = state_0 & 0xfffffffd /* remove-active buffer0 */;
                        state_0 = state_0 | 0b100 /* add-active buffer1 */;
                        state_0_ = state_0;
                        return doBuffer(arg0Value, arg1Value, interop__);
                    }
                } finally {
                    encapsulating_.set(prev_);
                }
                // Anything else: bit 3 and doOther.
                state_0 = state_0 | 0b1000 /* add-active fallback */;
                state_0_ = state_0;
                return doOther(arg0Value, arg1Value);
            }

            /**
             * No lists to inspect, so cost depends on bits 1 to 3 alone.
             */
            @Override
            public NodeCost getCost() {
                int state_0 = state_0_;
                if ((state_0 & 0b1110) == 0) {
                    return NodeCost.UNINITIALIZED;
                } else {
                    if ((state_0 & 0b1110 & (state_0 & 0b1110) - 1) == 0 /* is-single-active */) {
                        return NodeCost.MONOMORPHIC;
                    }
                }
                return NodeCost.POLYMORPHIC;
            }

            /**
             * Pre-activates only the fallback path, then sets the AOT mark.
             */
            @Override
            public void prepareForAOT(TruffleLanguage<?> language, RootNode root) {
                assert !isAdoptable() || ((ReentrantLock) getLock()).isHeldByCurrentThread() : "During prepare AST lock must be held.";
                if ((state_0_ & 0b1) != 0 /* is-active aot */) {
                    return;
                }
                state_0_ |= 0b1000 /* add-active fallback */;
                state_0_ = state_0_ | 0b1 /* add-active aot */;
            }

            /**
             * Clears the state only when the AOT mark is set.
             */
            private void resetAOT_() {
                int state_0 = state_0_;
                if ((state_0 & 0b1) == 0 /* is-not aot */) {
                    return;
                }
                state_0_ = 0;
            }

            /**
             * One-entry buffer cache.
             */
            @GeneratedBy(SimpleTypeCachedState.FromFP128.class)
            @DenyReplace
            private static final class Buffer0Data extends Node implements DSLSupport.SpecializationDataNode {

                @Node.Child InteropLibrary interop_;

                Buffer0Data() {
                }

                @Override
                public NodeCost getCost() {
                    return NodeCost.NONE;
                }
            }

            /**
             * Uncached form: buffer test, else doOther.
             */
            @GeneratedBy(SimpleTypeCachedState.FromFP128.class)
            @DenyReplace
            private static final class Uncached extends FromFP128 {

                @Override
                @CompilerDirectives.TruffleBoundary
                Object execute(NFIType arg0Value, Object arg1Value) throws UnsupportedTypeException {
                    if (INTEROP_LIBRARY_.getUncached(arg1Value).hasBufferElements(arg1Value) && !INTEROP_LIBRARY_.getUncached(arg1Value).isNumber(arg1Value)) {
                        return doBuffer(arg0Value, arg1Value, INTEROP_LIBRARY_.getUncached(arg1Value));
                    }
                    return doOther(arg0Value, arg1Value);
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
    }
}
