/*
 * Routes a value to one of two conversion entry points for an NFIType. FunctionPtrFromNative sends
 * zero longs, Java null and interop-null values to doNull, and everything else to doBind.
 * ClosureToNative sends executable values to convertToNative with interop and signature libraries,
 * and all other values to a two-argument convertToNative. Each node keeps an int of bits that
 * record which specializations are active. execute tests those bits in a fixed order and, when
 * none fits, hands off to executeAndSpecialize, which picks a match, records its bit and runs it.
 * Cached specializations hold a linked list of at most three per-receiver library entries before
 * one uncached-library specialization replaces the list, and a single shared Uncached node per
 * kind runs the same guards on every call.
 */
package com.oracle.truffle.nfi;

import com.oracle.truffle.api.CompilerDirectives;
import com.oracle.truffle.api.CompilerDirectives.CompilationFinal;
import com.oracle.truffle.api.CompilerDirectives.TruffleBoundary;
import com.oracle.truffle.api.TruffleLanguage;
import com.oracle.truffle.api.dsl.DSLSupport.SpecializationDataNode;
import com.oracle.truffle.api.dsl.GenerateAOT;
import com.oracle.truffle.api.dsl.GeneratedBy;
import com.oracle.truffle.api.dsl.InlineSupport;
import com.oracle.truffle.api.dsl.InlineSupport.UnsafeAccessedField;
import com.oracle.truffle.api.dsl.NeverDefault;
import com.oracle.truffle.api.dsl.NodeFactory;
import com.oracle.truffle.api.dsl.UnsupportedSpecializationException;
import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.interop.UnsupportedTypeException;
import com.oracle.truffle.api.library.LibraryFactory;
import com.oracle.truffle.api.nodes.DenyReplace;
import com.oracle.truffle.api.nodes.EncapsulatingNodeReference;
import com.oracle.truffle.api.nodes.ExplodeLoop;
import com.oracle.truffle.api.nodes.Node;
import com.oracle.truffle.api.nodes.NodeCost;
import com.oracle.truffle.api.nodes.RootNode;
import com.oracle.truffle.nfi.api.SignatureLibrary;

import java.lang.invoke.MethodHandles;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.locks.ReentrantLock;

@GeneratedBy(SignatureTypeCachedState.class)
final class SignatureTypeCachedStateFactory {

    /**
     * Both lookups are resolved once and shared by every node in this file. create yields a
     * library specialized for one receiver. getUncached yields a library that dispatches on every
     * call.
     */
    private static final LibraryFactory<InteropLibrary> INTEROP_LIBRARY_ = LibraryFactory.resolve(InteropLibrary.class);
    private static final LibraryFactory<SignatureLibrary> SIGNATURE_LIBRARY_ = LibraryFactory.resolve(SignatureLibrary.class);

    /**
     * Lists ClosureToNative first and FunctionPtrFromNative second. Each entry is the single
     * shared factory instance of its class.
     */
    public static List<NodeFactory<? extends ConvertTypeNode>> getFactories() {
        return List.of(ClosureToNativeFactory.getInstance(), FunctionPtrFromNativeFactory.getInstance());
    }

    /**
     * Stateless singleton factory that builds FunctionPtrFromNative nodes with no constructor
     * arguments and hands out the shared uncached node.
     */
    @GeneratedBy(SignatureTypeCachedState.FunctionPtrFromNative.class)
    static final class FunctionPtrFromNativeFactory implements NodeFactory<SignatureTypeCachedState.FunctionPtrFromNative> {

        private static final FunctionPtrFromNativeFactory FUNCTION_PTR_FROM_NATIVE_FACTORY_INSTANCE = new FunctionPtrFromNativeFactory();

        private FunctionPtrFromNativeFactory() {
        }

        @Override
        public Class<SignatureTypeCachedState.FunctionPtrFromNative> getNodeClass() {
            return SignatureTypeCachedState.FunctionPtrFromNative.class;
        }

        /**
         * Two entries, matching the two arguments that execute takes: the NFIType and the value to
         * convert.
         */
        @Override
        public List<Class<? extends Node>> getExecutionSignature() {
            return List.of(
                        Node.class,
                        Node.class);
        }

        /**
         * A single empty signature means nodes are built without arguments, which createNode
         * enforces.
         */
        @Override
        @SuppressWarnings("unchecked")
        public List<List<Class<?>>> getNodeSignatures() {
            return List.of(
                        List.<Class<?>> of(
                        ));
        }

        /**
         * Accepts only an empty argument array. Any argument at all gives IllegalArgumentException
         * rather than being ignored.
         */
        @Override
        public SignatureTypeCachedState.FunctionPtrFromNative createNode(Object... arguments) {
            if (arguments.length == 0) {
                return create();
            } else {
                throw new IllegalArgumentException("Invalid create signature.");
            }
        }

        /**
         * Always the same Uncached instance, also returned by getUncached.
         */
        @Override
        public SignatureTypeCachedState.FunctionPtrFromNative getUncachedInstance() {
            return FunctionPtrFromNativeNodeGen.UNCACHED;
        }

        static NodeFactory<SignatureTypeCachedState.FunctionPtrFromNative> getInstance() {
            return FUNCTION_PTR_FROM_NATIVE_FACTORY_INSTANCE;
        }

        /**
         * Each call returns a new node whose state is zero, so it is uninitialized until its first
         * execute specializes it.
         */
        @NeverDefault
        public static SignatureTypeCachedState.FunctionPtrFromNative create() {
            return new FunctionPtrFromNativeNodeGen();
        }

        @NeverDefault
        public static SignatureTypeCachedState.FunctionPtrFromNative getUncached() {
            return FunctionPtrFromNativeNodeGen.UNCACHED;
        }

        /**
         * Self-specializing node whose state_0_ bits mean the following. 0x1 marks AOT
         * preparation. 0x2 and 0x4 are the zero-long and Java-null doNull cases. 0x8 and 0x10 are
         * the cached-list and uncached interop-null doNull cases. 0x20 and 0x40 are the cached and
         * uncached long doBind. 0x80 and 0x100 are the cached and uncached object doBind. Setting
         * an uncached bit clears its cached partner's bit and list.
         */
        @GeneratedBy(SignatureTypeCachedState.FunctionPtrFromNative.class)
        static final class FunctionPtrFromNativeNodeGen extends SignatureTypeCachedState.FunctionPtrFromNative implements GenerateAOT.Provider {

            /**
             * These field handles let executeAndSpecialize read a list head with volatile
             * semantics and swap it by compare-and-set. A thread whose head changed in the
             * meantime retries instead of overwriting another thread's new entry.
             */
            static final InlineSupport.ReferenceField<Null2Data> NULL2_CACHE_UPDATER = InlineSupport.ReferenceField.create(MethodHandles.lookup(), "null2_cache", Null2Data.class);
            static final InlineSupport.ReferenceField<Bind0Data> BIND0_CACHE_UPDATER = InlineSupport.ReferenceField.create(MethodHandles.lookup(), "bind0_cache", Bind0Data.class);
            static final InlineSupport.ReferenceField<Bind2Data> BIND2_CACHE_UPDATER = InlineSupport.ReferenceField.create(MethodHandles.lookup(), "bind2_cache", Bind2Data.class);
            private static final Uncached UNCACHED = new Uncached();

            /**
             * Compiled code treats these bits as constants. Only executeAndSpecialize,
             * prepareForAOT and resetAOT_ write them, and compiled code reaches
             * executeAndSpecialize only after transferToInterpreterAndInvalidate discards code
             * built on the old bits.
             */
            @CompilationFinal private int state_0_;
            /**
             * Each field is the head of a singly linked list with the newest entry first. Every
             * entry holds libraries specialized for one receiver, a list holds at most three
             * entries, and the field is set to null when the matching uncached bit takes over.
             */
            @UnsafeAccessedField @Child private Null2Data null2_cache;
            @UnsafeAccessedField @Child private Bind0Data bind0_cache;
            @UnsafeAccessedField @Child private Bind2Data bind2_cache;

            private FunctionPtrFromNativeNodeGen() {
            }

            /**
             * Fast path. It tries active specializations in order (zero long, Java null, cached
             * interop null, uncached interop null, cached long bind, uncached long bind, cached
             * object bind, uncached object bind) and returns the first whose guard holds.
             * ExplodeLoop unrolls the list walks, which stay short because of the three-entry
             * limit.
             */
            @Override
            @ExplodeLoop
            Object execute(NFIType arg0Value, Object arg1Value) throws UnsupportedTypeException {
                int state_0 = state_0_;
                // After AOT preparation the interpreter does not run on the pre-set bits. The
                // first interpreted call goes to executeAndSpecialize, which clears them, while
                // code compiled ahead of time keeps using them.
                if (CompilerDirectives.inInterpreter() && ((state_0 & 0x1) != 0 /* is-active AOT-prepared */)) {
                    return executeAndSpecialize(arg0Value, arg1Value);
                }
                // Mask 0x1fe covers bits 0x2 through 0x100, every specialization but the AOT
                // marker. With none of them set the node is uninitialized and goes straight to
                // specialization.
                if ((state_0 & 0x1fe) != 0 /* is-active doNull(NFIType, long), doNull(NFIType, Object), doNull(NFIType, Object, InteropLibrary), doNull(NFIType, Object, InteropLibrary), doBind(NFIType, long, SignatureLibrary), doBind(NFIType, long, SignatureLibrary), doBind(NFIType, Object, InteropLibrary, SignatureLibrary), doBind(NFIType, Object, InteropLibrary, SignatureLibrary) */) {
                    // Example: a Long 0 with bit 0x2 set returns here, while a Long 5 falls
                    // through to the bind checks.
                    if ((state_0 & 0x2) != 0 /* is-active doNull(NFIType, long) */ && arg1Value instanceof Long) {
                        long arg1Value_ = (long) arg1Value;
                        if (arg1Value_ == 0) {
                            return doNull(arg0Value, arg1Value_);
                        }
                    }
                    if ((state_0 & 0x1c) != 0 /* is-active doNull(NFIType, Object), doNull(NFIType, Object, InteropLibrary), doNull(NFIType, Object, InteropLibrary) */) {
                        if ((state_0 & 0x4) != 0 /* is-active doNull(NFIType, Object) */ && arg1Value == null) {
                            return doNull(arg0Value, arg1Value);
                        }
                        if ((state_0 & 0x8) != 0 /* is-active doNull(NFIType, Object, InteropLibrary) */) {
                            // An entry matches only a value its library accepts and reports as
                            // interop null. A value no entry accepts continues to the later
                            // checks.
                            for (Null2Data s2_ = null2_cache; s2_ != null; s2_ = s2_.next_) {
                                if (s2_.interop_.accepts(arg1Value) && s2_.interop_.isNull(arg1Value)) {
                                    return doNull(arg0Value, arg1Value, s2_.interop_);
                                }
                            }
                        }
                        if ((state_0 & 0x10) != 0 /* is-active doNull(NFIType, Object, InteropLibrary) */) {
                            // This node is made the encapsulating node while the uncached library
                            // runs, so library calls are attributed to it. The previous node is
                            // restored in finally even if isNull throws.
                            EncapsulatingNodeReference encapsulating_ = EncapsulatingNodeReference.getCurrent();
                            Node prev_ = encapsulating_.set(this);
                            try {
                                InteropLibrary interop__ = (INTEROP_LIBRARY_.getUncached());
                                if (interop__.isNull(arg1Value)) {
                                    // The call goes through a TruffleBoundary helper so compiled
                                    // code does not inline uncached library dispatch.
                                    return null3Boundary(state_0, arg0Value, arg1Value);
                                }
                            } finally {
                                encapsulating_.set(prev_);
                            }
                        }
                    }
                    // A zero long never binds, because both long bind guards require a nonzero
                    // value.
                    if ((state_0 & 0x60) != 0 /* is-active doBind(NFIType, long, SignatureLibrary), doBind(NFIType, long, SignatureLibrary) */ && arg1Value instanceof Long) {
                        long arg1Value_ = (long) arg1Value;
                        if ((state_0 & 0x20) != 0 /* is-active doBind(NFIType, long, SignatureLibrary) */) {
                            for (Bind0Data s4_ = bind0_cache; s4_ != null; s4_ = s4_.next_) {
                                // Entries are keyed on the signature library accepting
                                // arg0Value.runtimeData, not on the address. One entry therefore
                                // serves every nonzero long for that runtime data.
                                if (s4_.library_.accepts(arg0Value.runtimeData) && arg1Value_ != 0) {
                                    return doBind(arg0Value, arg1Value_, s4_.library_);
                                }
                            }
                        }
                        if ((state_0 & 0x40) != 0 /* is-active doBind(NFIType, long, SignatureLibrary) */ && arg1Value_ != 0) {
                            return bind1Boundary(state_0, arg0Value, arg1Value_);
                        }
                    }
                    if ((state_0 & 0x180) != 0 /* is-active doBind(NFIType, Object, InteropLibrary, SignatureLibrary), doBind(NFIType, Object, InteropLibrary, SignatureLibrary) */) {
                        if ((state_0 & 0x80) != 0 /* is-active doBind(NFIType, Object, InteropLibrary, SignatureLibrary) */) {
                            for (Bind2Data s6_ = bind2_cache; s6_ != null; s6_ = s6_.next_) {
                                // All three guards must hold: the cached interop library accepts
                                // the value, the cached signature library accepts the type's
                                // runtime data, and the value is not interop null.
                                if (s6_.interop_.accepts(arg1Value) && s6_.library_.accepts(arg0Value.runtimeData) && !s6_.interop_.isNull(arg1Value)) {
                                    return doBind(arg0Value, arg1Value, s6_.interop_, s6_.library_);
                                }
                            }
                        }
                        if ((state_0 & 0x100) != 0 /* is-active doBind(NFIType, Object, InteropLibrary, SignatureLibrary) */) {
                            EncapsulatingNodeReference encapsulating_ = EncapsulatingNodeReference.getCurrent();
                            Node prev_ = encapsulating_.set(this);
                            try {
                                InteropLibrary interop__1 = (INTEROP_LIBRARY_.getUncached());
                                if (!interop__1.isNull(arg1Value)) {
                                    return bind3Boundary(state_0, arg0Value, arg1Value);
                                }
                            } finally {
                                encapsulating_.set(prev_);
                            }
                        }
                    }
                }
                // No active specialization fits, so compiled code that assumed the current bits is
                // invalidated and the call continues in the interpreter, where a bit may be added.
                CompilerDirectives.transferToInterpreterAndInvalidate();
                return executeAndSpecialize(arg0Value, arg1Value);
            }

            /**
             * Runs the interop-null doNull with the uncached interop library outside compiled
             * code. The caller has already confirmed isNull with the encapsulating node set.
             */
            @TruffleBoundary
            private <LIBRARY0_ extends SignatureLibrary, LIBRARY1_ extends InteropLibrary> Object null3Boundary(int state_0, NFIType arg0Value, Object arg1Value) throws UnsupportedTypeException {
                LIBRARY1_ interop__ = (LIBRARY1_) (INTEROP_LIBRARY_.getUncached());
                return SignatureTypeCachedState.FunctionPtrFromNative.doNull(arg0Value, arg1Value, interop__);
            }

            /**
             * Fetches an uncached signature library for this type's runtime data and runs the long
             * doBind with it. This node is the encapsulating node for the whole call.
             */
            @TruffleBoundary
            private <LIBRARY0_ extends SignatureLibrary, LIBRARY1_ extends InteropLibrary> Object bind1Boundary(int state_0, NFIType arg0Value, long arg1Value_) throws UnsupportedTypeException {
                EncapsulatingNodeReference encapsulating_ = EncapsulatingNodeReference.getCurrent();
                Node prev_ = encapsulating_.set(this);
                try {
                    LIBRARY0_ library__ = (LIBRARY0_) (SIGNATURE_LIBRARY_.getUncached(arg0Value.runtimeData));
                    return SignatureTypeCachedState.FunctionPtrFromNative.doBind(arg0Value, arg1Value_, library__);
                } finally {
                    encapsulating_.set(prev_);
                }
            }

            /**
             * Runs the object doBind with uncached interop and signature libraries. The caller has
             * already checked that the value is not interop null.
             */
            @TruffleBoundary
            private <LIBRARY0_ extends SignatureLibrary, LIBRARY1_ extends InteropLibrary> Object bind3Boundary(int state_0, NFIType arg0Value, Object arg1Value) throws UnsupportedTypeException {
                LIBRARY1_ interop__1 = (LIBRARY1_) (INTEROP_LIBRARY_.getUncached());
                LIBRARY0_ library__1 = (LIBRARY0_) (SIGNATURE_LIBRARY_.getUncached());
                return SignatureTypeCachedState.FunctionPtrFromNative.doBind(arg0Value, arg1Value, interop__1, library__1);
            }

            /**
             * Slow path that tests the same guards in the same order as execute. It activates the
             * first fitting specialization by setting its bit (and, for cached ones, adding a list
             * entry) and runs it. UnsupportedSpecializationException is thrown at the end only if
             * no guard held.
             */
            private Object executeAndSpecialize(NFIType arg0Value, Object arg1Value) {
                int state_0 = state_0_;
                // Leaving AOT mode clears every bit, including the doNull bits that prepareForAOT
                // pre-set, so specialization starts again from an empty state.
                if ((state_0 & 0x1) != 0 /* is-active AOT-prepared */) {
                    resetAOT_();
                    state_0 = state_0_;
                }
                // Zero longs and Java null need no cached state, so their bits are set and the
                // call runs directly. Because these checks come first, every zero Long returns
                // here.
                if ((arg1Value instanceof Long)) {
                    long arg1Value_ = (long) arg1Value;
                    if (arg1Value_ == 0) {
                        state_0 |= 0x2 /* add-active doNull(NFIType, long) */;
                        state_0_ = state_0;
                        return doNull(arg0Value, arg1Value_);
                    }
                }
                if (arg1Value == null) {
                    state_0 |= 0x4 /* add-active doNull(NFIType, Object) */;
                    state_0_ = state_0;
                    return doNull(arg0Value, arg1Value);
                }
                // Cached interop-null entries are tried only until the uncached variant 0x10
                // replaces them. From then on this block is skipped.
                if ((state_0 & 0x10) == 0 /* is-not-active doNull(NFIType, Object, InteropLibrary) */) {
                    Null2Data s2_;
                    Null2Data s2_original;
                    // The loop repeats only when the compare-and-set below loses a race. Otherwise
                    // break or return ends it.
                    do {
                        {
                            int count2_ = 0;
                            // Reads the current head and counts entries that do not match, so
                            // count2_ ends as the list length when nothing matches.
                            s2_ = NULL2_CACHE_UPDATER.getVolatile(this);
                            s2_original = s2_;
                            for (; s2_ != null; s2_ = s2_.next_) {
                                if (((s2_.interop_.accepts(arg1Value)) && (s2_.interop_.isNull(arg1Value)))) {
                                    break;
                                }
                                count2_++;
                            }
                            if (s2_ == null) {
                                // A new cached interop library for this value is created and
                                // adopted so its isNull answer can decide whether an entry is
                                // added.
                                InteropLibrary interop__ = (InteropLibrary) insert((INTEROP_LIBRARY_).create(arg1Value));
                                // An entry is added only while fewer than three exist. Example:
                                // with three entries already present and a new interop-null
                                // receiver, count2_ is 3, nothing is added, and control falls to
                                // the uncached variant below.
                                if (interop__.isNull(arg1Value) && count2_ < (3)) {
                                    // The new entry links to the old head, so it is prepended and
                                    // existing entries stay unchanged for readers already walking
                                    // the list.
                                    s2_ = insert(new Null2Data(s2_original));
                                    // Throws NullPointerException with this message if the cache
                                    // initializer produced null.
                                    Objects.requireNonNull((interop__), "Specialization 'doNull(NFIType, Object, InteropLibrary)' cache 'interop' returned a 'null' default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
                                    s2_.interop_ = s2_.insert((interop__));
                                    // If another thread changed the head after it was read, this
                                    // entry is dropped and the whole lookup repeats against the
                                    // new list.
                                    if (!NULL2_CACHE_UPDATER.compareAndSet(this, s2_original, s2_)) {
                                        continue;
                                    }
                                    state_0 |= 0x8 /* add-active doNull(NFIType, Object, InteropLibrary) */;
                                    state_0_ = state_0;
                                }
                            }
                            // s2_ is either a matching existing entry or the one just added. It is
                            // null when the value is not interop null for the new library, or when
                            // the list is full.
                            if (s2_ != null) {
                                return doNull(arg0Value, arg1Value, s2_.interop_);
                            }
                            break;
                        }
                    } while (true);
                }
                // Reached when no cached entry fits or the list is full. The uncached interop
                // library decides from here on.
                InteropLibrary interop__ = null;
                EncapsulatingNodeReference encapsulating_ = EncapsulatingNodeReference.getCurrent();
                Node prev_ = encapsulating_.set(this);
                try {
                    interop__ = (INTEROP_LIBRARY_.getUncached());
                    if (interop__.isNull(arg1Value)) {
                        // The cached list is dropped together with the bit switch, so the cached
                        // specialization is not taken again.
                        this.null2_cache = null;
                        // Swaps bit 0x8 for 0x10. Example: state 0x0A becomes 0x12.
                        state_0 = (state_0 & 0xfffffff7 /* remove-active doNull(NFIType, Object, InteropLibrary) */) | 0x10 /* add-active doNull(NFIType, Object, InteropLibrary) */;
                        state_0_ = state_0;
                        return doNull(arg0Value, arg1Value, interop__);
                    }
                } finally {
                    encapsulating_.set(prev_);
                }
                // Every Long that gets here is nonzero, since zero returned earlier. It ends in a
                // cached or uncached long bind.
                if ((arg1Value instanceof Long)) {
                    long arg1Value_ = (long) arg1Value;
                    // Cached long binds are skipped once bit 0x40 has taken over.
                    if ((state_0 & 0x40) == 0 /* is-not-active doBind(NFIType, long, SignatureLibrary) */) {
                        Bind0Data s4_;
                        Bind0Data s4_original;
                        do {
                            {
                                int count4_ = 0;
                                s4_ = BIND0_CACHE_UPDATER.getVolatile(this);
                                s4_original = s4_;
                                for (; s4_ != null; s4_ = s4_.next_) {
                                    // An entry matches only when its signature library accepts the
                                    // runtime data and the long is nonzero.
                                    if (((s4_.library_.accepts(arg0Value.runtimeData)) && (arg1Value_ != 0))) {
                                        break;
                                    }
                                    count4_++;
                                }
                                if (s4_ == null) {
                                    // The three-entry limit works as for doNull. Example: runtime
                                    // data accepted by none of three existing entries leads to the
                                    // uncached long bind below.
                                    if ((arg1Value_ != 0) && count4_ < (3)) {
                                        s4_ = insert(new Bind0Data(s4_original));
                                        // The signature library is specialized on the type's
                                        // runtime data, the same value later entries are matched
                                        // against.
                                        SignatureLibrary library__ = (SignatureLibrary) ((SIGNATURE_LIBRARY_).create(arg0Value.runtimeData));
                                        Objects.requireNonNull((library__), "Specialization 'doBind(NFIType, long, SignatureLibrary)' cache 'library' returned a 'null' default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
                                        s4_.library_ = s4_.insert((library__));
                                        // Losing the race discards the prepared entry and retries
                                        // from a fresh read of the head.
                                        if (!BIND0_CACHE_UPDATER.compareAndSet(this, s4_original, s4_)) {
                                            continue;
                                        }
                                        state_0 |= 0x20 /* add-active doBind(NFIType, long, SignatureLibrary) */;
                                        state_0_ = state_0;
                                    }
                                }
                                if (s4_ != null) {
                                    return doBind(arg0Value, arg1Value_, s4_.library_);
                                }
                                break;
                            }
                        } while (true);
                    }
                    // Uncached long bind. It clears the list and swaps 0x20 for 0x40. Example:
                    // 0x22 becomes 0x42.
                    SignatureLibrary library__ = null;
                    EncapsulatingNodeReference encapsulating_1 = EncapsulatingNodeReference.getCurrent();
                    Node prev_1 = encapsulating_1.set(this);
                    try {
                        if (arg1Value_ != 0) {
                            library__ = (SIGNATURE_LIBRARY_.getUncached(arg0Value.runtimeData));
                            this.bind0_cache = null;
                            state_0 = (state_0 & 0xffffffdf /* remove-active doBind(NFIType, long, SignatureLibrary) */) | 0x40 /* add-active doBind(NFIType, long, SignatureLibrary) */;
                            state_0_ = state_0;
                            return doBind(arg0Value, arg1Value_, library__);
                        }
                    } finally {
                        encapsulating_1.set(prev_1);
                    }
                }
                // Values reaching this point are not Long, and the uncached interop library has
                // reported them as not null.
                if ((state_0 & 0x100) == 0 /* is-not-active doBind(NFIType, Object, InteropLibrary, SignatureLibrary) */) {
                    Bind2Data s6_;
                    Bind2Data s6_original;
                    do {
                        {
                            int count6_ = 0;
                            s6_ = BIND2_CACHE_UPDATER.getVolatile(this);
                            s6_original = s6_;
                            for (; s6_ != null; s6_ = s6_.next_) {
                                // Uses the same three guards as the object bind check in execute.
                                if (((s6_.interop_.accepts(arg1Value)) && (s6_.library_.accepts(arg0Value.runtimeData))) && (!s6_.interop_.isNull(arg1Value))) {
                                    break;
                                }
                                count6_++;
                            }
                            if (s6_ == null) {
                                // A cached interop library for the value is created first. The
                                // signature library is then created for the runtime data, and both
                                // are stored in the new entry.
                                InteropLibrary interop__1 = (InteropLibrary) insert((INTEROP_LIBRARY_).create(arg1Value));
                                // The new entry is added only if the value is not interop null and
                                // fewer than three entries exist.
                                if (!interop__1.isNull(arg1Value) && count6_ < (3)) {
                                    s6_ = insert(new Bind2Data(s6_original));
                                    Objects.requireNonNull((interop__1), "Specialization 'doBind(NFIType, Object, InteropLibrary, SignatureLibrary)' cache 'interop' returned a 'null' default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
                                    s6_.interop_ = s6_.insert((interop__1));
                                    SignatureLibrary library__1 = (SignatureLibrary) ((SIGNATURE_LIBRARY_).create(arg0Value.runtimeData));
                                    Objects.requireNonNull((library__1), "Specialization 'doBind(NFIType, Object, InteropLibrary, SignatureLibrary)' cache 'library' returned a 'null' default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
                                    s6_.library_ = s6_.insert((library__1));
                                    if (!BIND2_CACHE_UPDATER.compareAndSet(this, s6_original, s6_)) {
                                        continue;
                                    }
                                    state_0 |= 0x80 /* add-active doBind(NFIType, Object, InteropLibrary, SignatureLibrary) */;
                                    state_0_ = state_0;
                                }
                            }
                            if (s6_ != null) {
                                return doBind(arg0Value, arg1Value, s6_.interop_, s6_.library_);
                            }
                            break;
                        }
                    } while (true);
                }
                // Uncached object bind. It clears the list and swaps 0x80 for 0x100. Example: 0x84
                // becomes 0x104.
                SignatureLibrary library__1 = null;
                InteropLibrary interop__1 = null;
                EncapsulatingNodeReference encapsulating_2 = EncapsulatingNodeReference.getCurrent();
                Node prev_2 = encapsulating_2.set(this);
                try {
                    interop__1 = (INTEROP_LIBRARY_.getUncached());
                    if (!interop__1.isNull(arg1Value)) {
                        library__1 = (SIGNATURE_LIBRARY_.getUncached());
                        this.bind2_cache = null;
                        state_0 = (state_0 & 0xffffff7f /* remove-active doBind(NFIType, Object, InteropLibrary, SignatureLibrary) */) | 0x100 /* add-active doBind(NFIType, Object, InteropLibrary, SignatureLibrary) */;
                        state_0_ = state_0;
                        return doBind(arg0Value, arg1Value, interop__1, library__1);
                    }
                } finally {
                    encapsulating_2.set(prev_2);
                }
                // No guard held for these arguments. The exception carries both of them.
                throw newUnsupportedSpecializationException2(this, arg0Value, arg1Value);
            }

            /**
             * Reports UNINITIALIZED with no specialization bit set. It reports MONOMORPHIC when
             * exactly one bit is set and each list has at most one entry, and POLYMORPHIC
             * otherwise. x & (x - 1) clears the lowest set bit, so it is zero only for a single
             * bit: 0x20 & 0x1F is 0, while 0x22 & 0x21 is 0x20.
             */
            @Override
            public NodeCost getCost() {
                int state_0 = state_0_;
                if ((state_0 & 0x1fe) == 0) {
                    return NodeCost.UNINITIALIZED;
                } else {
                    if ((state_0 & 0x1fe & (state_0 & 0x1fe) - 1) == 0) {
                        Null2Data s2_ = this.null2_cache;
                        Bind0Data s4_ = this.bind0_cache;
                        Bind2Data s6_ = this.bind2_cache;
                        if ((s2_ == null || s2_.next_ == null) && (s4_ == null || s4_.next_ == null) && (s6_ == null || s6_.next_ == null)) {
                            return NodeCost.MONOMORPHIC;
                        }
                    }
                    return NodeCost.POLYMORPHIC;
                }
            }

            /**
             * Marks the node AOT-prepared and pre-activates only the two doNull cases that need no
             * library state, so ahead-of-time code covers zero longs and Java null. It requires
             * the AST lock when the node is adoptable, and a second call does nothing.
             */
            @Override
            public void prepareForAOT(TruffleLanguage<?> language, RootNode root) {
                assert /* AST lock is held if available. */ (!isAdoptable() || ((ReentrantLock) getLock()).isHeldByCurrentThread()) : "During prepare AST lock must be held.";
                if ((state_0_ & 0x1) != 0 /* is-active AOT-prepared */) {
                    return;
                }
                state_0_ |= 0x2 /* add-active doNull(NFIType, long) */;
                state_0_ |= 0x4 /* add-active doNull(NFIType, Object) */;
                int state_0 = state_0_;
                state_0 |= 0x1 /* add-active AOT-prepared */;
                state_0_ = state_0;
            }

            /**
             * Clears every bit, not only 0x1, so the pre-activated doNull bits go as well. Does
             * nothing if the node was never AOT-prepared.
             */
            private void resetAOT_() {
                int state_0 = state_0_;
                if ((state_0 & 0x1) == 0 /* is-not-active AOT-prepared */) {
                    return;
                }
                state_0_ = 0;
            }

            /**
             * Kept behind a boundary so building the exception stays out of compiled code. It
             * passes null for the child nodes and both arguments as the values.
             */
            @TruffleBoundary
            private static UnsupportedSpecializationException newUnsupportedSpecializationException2(Node thisNode_, Object arg0Value, Object arg1Value) {
                return new UnsupportedSpecializationException(thisNode_, null, new Object[]{arg0Value, arg1Value});
            }

            /**
             * One cached interop-null entry: an interop library specialized for one receiver plus
             * a link to the older entry. DenyReplace keeps the entry from being replaced as a
             * node.
             */
            @GeneratedBy(SignatureTypeCachedState.FunctionPtrFromNative.class)
            @DenyReplace
            private static final class Null2Data extends Node implements SpecializationDataNode {

                /**
                 * Both fields are Child fields, so the next entry and the library are adopted into
                 * this node's tree.
                 */
                @Child Null2Data next_;
                @Child InteropLibrary interop_;

                Null2Data(Null2Data next_) {
                    this.next_ = next_;
                }

                @Override
                public NodeCost getCost() {
                    return NodeCost.NONE;
                }
            }

            /**
             * One cached long-bind entry, holding a signature library specialized on one NFIType
             * runtimeData.
             */
            @GeneratedBy(SignatureTypeCachedState.FunctionPtrFromNative.class)
            @DenyReplace
            private static final class Bind0Data extends Node implements SpecializationDataNode {

                @Child Bind0Data next_;
                @Child SignatureLibrary library_;

                Bind0Data(Bind0Data next_) {
                    this.next_ = next_;
                }

                @Override
                public NodeCost getCost() {
                    return NodeCost.NONE;
                }
            }

            /**
             * One cached object-bind entry. It matches only when its interop library accepts the
             * value and its signature library accepts the runtime data.
             */
            @GeneratedBy(SignatureTypeCachedState.FunctionPtrFromNative.class)
            @DenyReplace
            private static final class Bind2Data extends Node implements SpecializationDataNode {

                @Child Bind2Data next_;
                @Child InteropLibrary interop_;
                @Child SignatureLibrary library_;

                Bind2Data(Bind2Data next_) {
                    this.next_ = next_;
                }

                @Override
                public NodeCost getCost() {
                    return NodeCost.NONE;
                }
            }

            /**
             * Shared node that keeps no state. Each call checks the guards in the same order as
             * the specializing node, using uncached libraries looked up for the current receivers,
             * and takes the first match.
             */
            @GeneratedBy(SignatureTypeCachedState.FunctionPtrFromNative.class)
            @DenyReplace
            private static final class Uncached extends SignatureTypeCachedState.FunctionPtrFromNative {

                @Override
                @TruffleBoundary
                Object execute(NFIType arg0Value, Object arg1Value) throws UnsupportedTypeException {
                    if (arg1Value instanceof Long) {
                        long arg1Value_ = (long) arg1Value;
                        if (arg1Value_ == 0) {
                            return doNull(arg0Value, arg1Value_);
                        }
                    }
                    if (arg1Value == null) {
                        return doNull(arg0Value, arg1Value);
                    }
                    // Interop null is checked before the long bind, as in the specializing node. A
                    // nonzero Long reaches the bind below only if the interop library does not
                    // report it as null.
                    if ((INTEROP_LIBRARY_.getUncached(arg1Value)).isNull(arg1Value)) {
                        return doNull(arg0Value, arg1Value, (INTEROP_LIBRARY_.getUncached(arg1Value)));
                    }
                    if (arg1Value instanceof Long) {
                        long arg1Value_ = (long) arg1Value;
                        if (arg1Value_ != 0) {
                            return doBind(arg0Value, arg1Value_, (SIGNATURE_LIBRARY_.getUncached(arg0Value.runtimeData)));
                        }
                    }
                    if (!(INTEROP_LIBRARY_.getUncached(arg1Value)).isNull(arg1Value)) {
                        return doBind(arg0Value, arg1Value, (INTEROP_LIBRARY_.getUncached(arg1Value)), (SIGNATURE_LIBRARY_.getUncached(arg0Value.runtimeData)));
                    }
                    // Reached only when neither the null checks nor the bind checks held.
                    throw newUnsupportedSpecializationException2(this, arg0Value, arg1Value);
                }

                @Override
                public NodeCost getCost() {
                    return NodeCost.MEGAMORPHIC;
                }

                /**
                 * Cannot be adopted, so insert leaves it without a parent and the single instance
                 * can be used from any tree.
                 */
                @Override
                public boolean isAdoptable() {
                    return false;
                }
            }
        }

    }

    /**
     * Stateless singleton factory for ClosureToNative nodes. They are built without arguments
     * under the same factory contract as above.
     */
    @GeneratedBy(SignatureTypeCachedState.ClosureToNative.class)
    static final class ClosureToNativeFactory implements NodeFactory<SignatureTypeCachedState.ClosureToNative> {

        private static final ClosureToNativeFactory CLOSURE_TO_NATIVE_FACTORY_INSTANCE = new ClosureToNativeFactory();

        private ClosureToNativeFactory() {
        }

        @Override
        public Class<SignatureTypeCachedState.ClosureToNative> getNodeClass() {
            return SignatureTypeCachedState.ClosureToNative.class;
        }

        @Override
        public List<Class<? extends Node>> getExecutionSignature() {
            return List.of(
                        Node.class,
                        Node.class);
        }

        @Override
        @SuppressWarnings("unchecked")
        public List<List<Class<?>>> getNodeSignatures() {
            return List.of(
                        List.<Class<?>> of(
                        ));
        }

        /**
         * Only an empty argument array is accepted. Anything else throws IllegalArgumentException.
         */
        @Override
        public SignatureTypeCachedState.ClosureToNative createNode(Object... arguments) {
            if (arguments.length == 0) {
                return create();
            } else {
                throw new IllegalArgumentException("Invalid create signature.");
            }
        }

        @Override
        public SignatureTypeCachedState.ClosureToNative getUncachedInstance() {
            return ClosureToNativeNodeGen.UNCACHED;
        }

        static NodeFactory<SignatureTypeCachedState.ClosureToNative> getInstance() {
            return CLOSURE_TO_NATIVE_FACTORY_INSTANCE;
        }

        /**
         * Each call returns a new, uninitialized node.
         */
        @NeverDefault
        public static SignatureTypeCachedState.ClosureToNative create() {
            return new ClosureToNativeNodeGen();
        }

        @NeverDefault
        public static SignatureTypeCachedState.ClosureToNative getUncached() {
            return ClosureToNativeNodeGen.UNCACHED;
        }

        /**
         * Bits: 0x1 AOT-prepared, 0x2 cached executable conversion (a list of up to three
         * entries), 0x4 uncached executable conversion, 0x8 the two-argument fallback. Executable
         * values use the library specializations and every other value takes the fallback, so
         * specialization always finds a match.
         */
        @GeneratedBy(SignatureTypeCachedState.ClosureToNative.class)
        static final class ClosureToNativeNodeGen extends SignatureTypeCachedState.ClosureToNative implements GenerateAOT.Provider {

            static final InlineSupport.ReferenceField<ConvertToNative0Data> CONVERT_TO_NATIVE0_CACHE_UPDATER = InlineSupport.ReferenceField.create(MethodHandles.lookup(), "convertToNative0_cache", ConvertToNative0Data.class);
            private static final Uncached UNCACHED = new Uncached();

            @CompilationFinal private int state_0_;
            /**
             * The list head is read and swapped through the field handle above, with the newest
             * entry first. It is set to null when bit 0x4 takes over.
             */
            @UnsafeAccessedField @Child private ConvertToNative0Data convertToNative0_cache;

            private ClosureToNativeNodeGen() {
            }

            /**
             * The fallback applies only to values that are not executable. With bit 0x4 active,
             * execute has already asked the uncached library and got false before reaching this
             * point, so the check is skipped. Otherwise the uncached library is asked here.
             */
            private boolean fallbackGuard_(int state_0, NFIType arg0Value, Object arg1Value) {
                if (((state_0 & 0x4) != 0 /* is-active convertToNative(NFIType, Object, InteropLibrary, SignatureLibrary) */ || !(INTEROP_LIBRARY_.getUncached()).isExecutable(arg1Value))) {
                    return true;
                }
                return false;
            }

            /**
             * Tries the cached list, then the uncached executable conversion, then the fallback,
             * and specializes if none fits. Example: a non-executable value with only bit 0x2 set
             * misses every entry and fails the 0x8 test. It then goes to executeAndSpecialize,
             * which adds 0x8.
             */
            @Override
            @ExplodeLoop
            Object execute(NFIType arg0Value, Object arg1Value) throws UnsupportedTypeException {
                int state_0 = state_0_;
                // The first interpreted call after AOT preparation re-specializes from scratch
                // instead of trusting the pre-set fallback bit.
                if (CompilerDirectives.inInterpreter() && ((state_0 & 0x1) != 0 /* is-active AOT-prepared */)) {
                    return executeAndSpecialize(arg0Value, arg1Value);
                }
                if ((state_0 & 0xe) != 0 /* is-active convertToNative(NFIType, Object, InteropLibrary, SignatureLibrary), convertToNative(NFIType, Object, InteropLibrary, SignatureLibrary), convertToNative(NFIType, Object) */) {
                    if ((state_0 & 0x2) != 0 /* is-active convertToNative(NFIType, Object, InteropLibrary, SignatureLibrary) */) {
                        for (ConvertToNative0Data s0_ = convertToNative0_cache; s0_ != null; s0_ = s0_.next_) {
                            // An entry matches only when both of its libraries accept their
                            // receivers and the value is executable.
                            if (((s0_.interop_.accepts(arg1Value)) && (s0_.library_.accepts(arg0Value.runtimeData))) && (s0_.interop_.isExecutable(arg1Value))) {
                                return convertToNative(arg0Value, arg1Value, s0_.interop_, s0_.library_);
                            }
                        }
                    }
                    if ((state_0 & 0x4) != 0 /* is-active convertToNative(NFIType, Object, InteropLibrary, SignatureLibrary) */) {
                        // The encapsulating node is set for the uncached isExecutable call and
                        // restored in finally.
                        EncapsulatingNodeReference encapsulating_ = EncapsulatingNodeReference.getCurrent();
                        Node prev_ = encapsulating_.set(this);
                        try {
                            InteropLibrary interop__ = (INTEROP_LIBRARY_.getUncached());
                            if (interop__.isExecutable(arg1Value)) {
                                return convertToNative1Boundary(state_0, arg0Value, arg1Value);
                            }
                        } finally {
                            encapsulating_.set(prev_);
                        }
                    }
                    if ((state_0 & 0x8) != 0 /* is-active convertToNative(NFIType, Object) */) {
                        if (fallbackGuard_(state_0, arg0Value, arg1Value)) {
                            return convertToNative(arg0Value, arg1Value);
                        }
                    }
                }
                CompilerDirectives.transferToInterpreterAndInvalidate();
                return executeAndSpecialize(arg0Value, arg1Value);
            }

            /**
             * Runs the executable conversion with uncached interop and signature libraries outside
             * compiled code. The caller has already confirmed isExecutable.
             */
            @TruffleBoundary
            private <LIBRARY0_ extends InteropLibrary, LIBRARY1_ extends SignatureLibrary> Object convertToNative1Boundary(int state_0, NFIType arg0Value, Object arg1Value) throws UnsupportedTypeException {
                LIBRARY0_ interop__ = (LIBRARY0_) (INTEROP_LIBRARY_.getUncached());
                LIBRARY1_ library__ = (LIBRARY1_) (SIGNATURE_LIBRARY_.getUncached());
                return SignatureTypeCachedState.ClosureToNative.convertToNative(arg0Value, arg1Value, interop__, library__);
            }

            /**
             * Executable values get a cached entry while fewer than three exist, then the uncached
             * variant. Any non-executable value activates fallback bit 0x8, so this method never
             * throws UnsupportedSpecializationException itself.
             */
            private Object executeAndSpecialize(NFIType arg0Value, Object arg1Value) {
                int state_0 = state_0_;
                if ((state_0 & 0x1) != 0 /* is-active AOT-prepared */) {
                    resetAOT_();
                    state_0 = state_0_;
                }
                // Cached entries are tried only until bit 0x4 replaces them.
                if ((state_0 & 0x4) == 0 /* is-not-active convertToNative(NFIType, Object, InteropLibrary, SignatureLibrary) */) {
                    ConvertToNative0Data s0_;
                    ConvertToNative0Data s0_original;
                    do {
                        {
                            int count0_ = 0;
                            s0_ = CONVERT_TO_NATIVE0_CACHE_UPDATER.getVolatile(this);
                            s0_original = s0_;
                            for (; s0_ != null; s0_ = s0_.next_) {
                                if (((((s0_.interop_.accepts(arg1Value)) && (s0_.library_.accepts(arg0Value.runtimeData)))) && (s0_.interop_.isExecutable(arg1Value)))) {
                                    break;
                                }
                                count0_++;
                            }
                            if (s0_ == null) {
                                InteropLibrary interop__ = (InteropLibrary) insert((INTEROP_LIBRARY_).create(arg1Value));
                                // Example: a fourth executable receiver finds count0_ at 3, so no
                                // entry is added and the uncached variant below takes over.
                                if (interop__.isExecutable(arg1Value) && count0_ < (3)) {
                                    s0_ = insert(new ConvertToNative0Data(s0_original));
                                    Objects.requireNonNull((interop__), "Specialization 'convertToNative(NFIType, Object, InteropLibrary, SignatureLibrary)' cache 'interop' returned a 'null' default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
                                    s0_.interop_ = s0_.insert((interop__));
                                    SignatureLibrary library__ = (SignatureLibrary) ((SIGNATURE_LIBRARY_).create(arg0Value.runtimeData));
                                    Objects.requireNonNull((library__), "Specialization 'convertToNative(NFIType, Object, InteropLibrary, SignatureLibrary)' cache 'library' returned a 'null' default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
                                    s0_.library_ = s0_.insert((library__));
                                    // A lost race discards the prepared entry and repeats the
                                    // lookup against the new head.
                                    if (!CONVERT_TO_NATIVE0_CACHE_UPDATER.compareAndSet(this, s0_original, s0_)) {
                                        continue;
                                    }
                                    state_0 |= 0x2 /* add-active convertToNative(NFIType, Object, InteropLibrary, SignatureLibrary) */;
                                    state_0_ = state_0;
                                }
                            }
                            if (s0_ != null) {
                                return convertToNative(arg0Value, arg1Value, s0_.interop_, s0_.library_);
                            }
                            break;
                        }
                    } while (true);
                }
                InteropLibrary interop__1 = null;
                EncapsulatingNodeReference encapsulating_ = EncapsulatingNodeReference.getCurrent();
                Node prev_ = encapsulating_.set(this);
                try {
                    interop__1 = (INTEROP_LIBRARY_.getUncached());
                    if (interop__1.isExecutable(arg1Value)) {
                        SignatureLibrary library__ = (SIGNATURE_LIBRARY_.getUncached());
                        // Replaces 0x2 with 0x4 and clears the list. Example: 0xA becomes 0xC.
                        this.convertToNative0_cache = null;
                        state_0 = (state_0 & 0xfffffffd /* remove-active convertToNative(NFIType, Object, InteropLibrary, SignatureLibrary) */) | 0x4 /* add-active convertToNative(NFIType, Object, InteropLibrary, SignatureLibrary) */;
                        state_0_ = state_0;
                        return convertToNative(arg0Value, arg1Value, interop__1, library__);
                    }
                } finally {
                    encapsulating_.set(prev_);
                }
                // Non-executable values end here. The fallback bit is added alongside any others
                // already set.
                state_0 |= 0x8 /* add-active convertToNative(NFIType, Object) */;
                state_0_ = state_0;
                return convertToNative(arg0Value, arg1Value);
            }

            /**
             * Uses the same single-bit test as above over mask 0xe. Example: 0x2 alone with a
             * one-entry list is MONOMORPHIC, while 0xA is POLYMORPHIC.
             */
            @Override
            public NodeCost getCost() {
                int state_0 = state_0_;
                if ((state_0 & 0xe) == 0) {
                    return NodeCost.UNINITIALIZED;
                } else {
                    if ((state_0 & 0xe & (state_0 & 0xe) - 1) == 0) {
                        ConvertToNative0Data s0_ = this.convertToNative0_cache;
                        if (s0_ == null || s0_.next_ == null) {
                            return NodeCost.MONOMORPHIC;
                        }
                    }
                    return NodeCost.POLYMORPHIC;
                }
            }

            /**
             * Pre-activates only the fallback, which needs no library state, and marks the node
             * AOT-prepared. It requires the AST lock when the node is adoptable and does nothing
             * on a second call.
             */
            @Override
            public void prepareForAOT(TruffleLanguage<?> language, RootNode root) {
                assert /* AST lock is held if available. */ (!isAdoptable() || ((ReentrantLock) getLock()).isHeldByCurrentThread()) : "During prepare AST lock must be held.";
                if ((state_0_ & 0x1) != 0 /* is-active AOT-prepared */) {
                    return;
                }
                state_0_ |= 0x8 /* add-active convertToNative(NFIType, Object) */;
                int state_0 = state_0_;
                state_0 |= 0x1 /* add-active AOT-prepared */;
                state_0_ = state_0;
            }

            /**
             * Drops every bit, including the pre-set fallback, when the AOT marker is set. Does
             * nothing otherwise.
             */
            private void resetAOT_() {
                int state_0 = state_0_;
                if ((state_0 & 0x1) == 0 /* is-not-active AOT-prepared */) {
                    return;
                }
                state_0_ = 0;
            }

            /**
             * One cached executable-conversion entry, holding an interop library for one value
             * receiver and a signature library for one runtime data.
             */
            @GeneratedBy(SignatureTypeCachedState.ClosureToNative.class)
            @DenyReplace
            private static final class ConvertToNative0Data extends Node implements SpecializationDataNode {

                @Child ConvertToNative0Data next_;
                @Child InteropLibrary interop_;
                @Child SignatureLibrary library_;

                ConvertToNative0Data(ConvertToNative0Data next_) {
                    this.next_ = next_;
                }

                @Override
                public NodeCost getCost() {
                    return NodeCost.NONE;
                }
            }

            /**
             * Shared stateless node. It checks executability with a library for the value and
             * either converts with uncached interop and signature libraries or uses the
             * two-argument fallback, so it never throws UnsupportedSpecializationException.
             */
            @GeneratedBy(SignatureTypeCachedState.ClosureToNative.class)
            @DenyReplace
            private static final class Uncached extends SignatureTypeCachedState.ClosureToNative {

                @Override
                @TruffleBoundary
                Object execute(NFIType arg0Value, Object arg1Value) throws UnsupportedTypeException {
                    if ((INTEROP_LIBRARY_.getUncached(arg1Value)).isExecutable(arg1Value)) {
                        return SignatureTypeCachedState.ClosureToNative.convertToNative(arg0Value, arg1Value, (INTEROP_LIBRARY_.getUncached(arg1Value)), (SIGNATURE_LIBRARY_.getUncached(arg0Value.runtimeData)));
                    }
                    return SignatureTypeCachedState.ClosureToNative.convertToNative(arg0Value, arg1Value);
                }

                @Override
                public NodeCost getCost() {
                    return NodeCost.MEGAMORPHIC;
                }

                /**
                 * Cannot be adopted, so this one instance can serve any tree without taking a
                 * parent.
                 */
                @Override
                public boolean isAdoptable() {
                    return false;
                }
            }
        }

    }

}
