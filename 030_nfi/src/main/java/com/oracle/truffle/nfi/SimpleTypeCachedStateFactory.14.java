package com.oracle.truffle.nfi;

import com.oracle.truffle.api.CompilerDirectives;
import com.oracle.truffle.api.TruffleLanguage;
import com.oracle.truffle.api.dsl.DSLSupport;
import com.oracle.truffle.api.dsl.GenerateAOT;
import com.oracle.truffle.api.dsl.GeneratedBy;
import com.oracle.truffle.api.dsl.InlineSupport;
import com.oracle.truffle.api.dsl.NeverDefault;
import com.oracle.truffle.api.dsl.NodeFactory;
import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.interop.UnsupportedTypeException;
import com.oracle.truffle.api.library.LibraryFactory;
import com.oracle.truffle.api.nodes.DenyReplace;
import com.oracle.truffle.api.nodes.EncapsulatingNodeReference;
import com.oracle.truffle.api.nodes.ExplodeLoop;
import com.oracle.truffle.api.nodes.Node;
import com.oracle.truffle.api.nodes.NodeCost;
import com.oracle.truffle.api.nodes.NodeUtil;
import com.oracle.truffle.api.nodes.RootNode;
import com.oracle.truffle.nfi.api.SerializableLibrary;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.locks.ReentrantLock;

@GeneratedBy(SimpleTypeCachedState.class)
final class SimpleTypeCachedStateFactory {

    /**
     * Library factories are resolved once and shared by every node of this kind, cached or
     * uncached.
     */
    private static final LibraryFactory<InteropLibrary> INTEROP_LIBRARY_ = LibraryFactory.resolve(InteropLibrary.class);
    private static final LibraryFactory<SerializableLibrary> SERIALIZABLE_LIBRARY_ = LibraryFactory.resolve(SerializableLibrary.class);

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

        @Override
        public SimpleTypeCachedState.ToFP80 createNode(Object... arguments) {
            // Only an empty argument list is accepted; any other count throws.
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

        @GeneratedBy(SimpleTypeCachedState.ToFP80.class)
        static final class ToFP80NodeGen extends SimpleTypeCachedState.ToFP80 implements GenerateAOT.Provider {

            static final InlineSupport.ReferenceField<Number0Data> NUMBER0_CACHE_UPDATER = InlineSupport.ReferenceField.create(MethodHandles.lookup(), "number0_cache", Number0Data.class);
            static final InlineSupport.ReferenceField<Serializable0Data> SERIALIZABLE0_CACHE_UPDATER = InlineSupport.ReferenceField.create(MethodHandles.lookup(), "serializable0_cache", Serializable0Data.class);
            private static final Uncached UNCACHED = new Uncached();

            /**
             * Bit layout: 0b1 prepared for AOT, 0b10 cached doNumber, 0b100 uncached doNumber,
             * 0b1000 cached doSerializable, 0b10000 uncached doSerializable, 0b100000 doFail.
             * Compiled code treats this as a constant, so it may only change after the compiled
             * code is invalidated.
             */
            @CompilerDirectives.CompilationFinal private int state_0_;
            @Child @InlineSupport.UnsafeAccessedField private Number0Data number0_cache;
            @Child @InlineSupport.UnsafeAccessedField private Serializable0Data serializable0_cache;

            private ToFP80NodeGen() {
            }

            @ExplodeLoop
            @Override
            Object execute(NFIType type, Object value) throws UnsupportedTypeException {
                int state_0 = state_0_;
                // After AOT preparation, the first interpreted call must pass through
                // executeAndSpecialize so resetAOT_ drops the prepared state. Compiled code keeps
                // the prepared specializations.
                if (CompilerDirectives.inInterpreter() && (state_0 & 0b1) != 0 /* is-active prepareForAOT(TruffleLanguage<?>, RootNode) */) {
                    return executeAndSpecialize(type, value);
                }
                // The mask covers every specialization bit except the AOT bit; zero means nothing
                // has specialized yet.
                if ((state_0 & 0b111110) != 0 /* is-active doNumber(NFIType, Object, InteropLibrary) || doSerializable(NFIType, Object, SerializableLibrary) || doFail(NFIType, Object) */) {
                    if ((state_0 & 0b10) != 0 /* is-active doNumber(NFIType, Object, InteropLibrary) */) {
                        Number0Data s0_ = number0_cache;
                        while (s0_ != null) {
                            if ((s0_.interop_.accepts(value)) && (s0_.interop_.isNumber(value))) {
                                return doNumber(type, value, s0_.interop_);
                            }
                            s0_ = s0_.next_;
                        }
                    }
                    // The uncached library is tried only after every cached entry has missed. The
                    // encapsulating node makes library calls report this node as their location,
                    // and the finally block restores it even when an exception is thrown.
                    if ((state_0 & 0b100) != 0 /* is-active doNumber(NFIType, Object, InteropLibrary) */) {
                        EncapsulatingNodeReference encapsulating_ = EncapsulatingNodeReference.getCurrent();
                        Node prev_ = encapsulating_.set(this);
                        try {
                            InteropLibrary interop__ = (INTEROP_LIBRARY_.getUncached());
                            if ((interop__.isNumber(value))) {
                                // The call goes through a boundary so the uncached library
                                // dispatch is not partially evaluated.
                                return number1Boundary(state_0, type, value);
                            }
                        } finally {
                            encapsulating_.set(prev_);
                        }
                    }
                    if ((state_0 & 0b1000) != 0 /* is-active doSerializable(NFIType, Object, SerializableLibrary) */) {
                        Serializable0Data s2_ = serializable0_cache;
                        while (s2_ != null) {
                            if ((s2_.serialize_.accepts(value)) && (s2_.serialize_.isSerializable(value))) {
                                return doSerializable(type, value, s2_.serialize_);
                            }
                            s2_ = s2_.next_;
                        }
                    }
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
                    // doFail runs only if no specialization that is still in cached mode could
                    // take the value. Otherwise execution falls through and respecializes, so a
                    // cacheable value is never sent to doFail.
                    if ((state_0 & 0b100000) != 0 /* is-active doFail(NFIType, Object) */ && fallbackGuard_(state_0, type, value)) {
                        return doFail(type, value);
                    }
                }
                // Reaching this point means no active specialization matched. Compiled code is
                // invalidated before the state is changed.
                CompilerDirectives.transferToInterpreterAndInvalidate();
                return executeAndSpecialize(type, value);
            }

            @CompilerDirectives.TruffleBoundary
            private Object number1Boundary(int state_0, NFIType type, Object value) throws UnsupportedTypeException {
                InteropLibrary interop__ = (INTEROP_LIBRARY_.getUncached());
                return doNumber(type, value, interop__);
            }

            @CompilerDirectives.TruffleBoundary
            private Object serializable1Boundary(int state_0, NFIType type, Object value) throws UnsupportedTypeException {
                SerializableLibrary serialize__ = (SERIALIZABLE_LIBRARY_.getUncached());
                return doSerializable(type, value, serialize__);
            }

            private Object executeAndSpecialize(NFIType type, Object value) throws UnsupportedTypeException {
                int state_0 = state_0_;
                // The AOT state is discarded on the first real specialization. The state is read
                // again because resetAOT_ zeroes it.
                if ((state_0 & 0b1) != 0 /* is-active prepareForAOT(TruffleLanguage<?>, RootNode) */) {
                    resetAOT_();
                    state_0 = state_0_;
                }
                // The cached list grows only while the uncached doNumber variant is inactive; once
                // that is active it replaces the list.
                if ((state_0 & 0b100) == 0 /* is-not-active doNumber(NFIType, Object, InteropLibrary) */) {
                    while (true) {
                        int count0_ = 0;
                        // This is a lock-free prepend. The head is read volatile and swapped with
                        // compareAndSet; if another thread changed the head, the search runs again
                        // from the new head.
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
                                    // At most three entries. count0_ counts the entries walked, so
                                    // a fourth distinct receiver skips this block and falls to the
                                    // uncached path.
                                    if (count0_ < (3)) {
                                        // The new entry points to the old head, so newer entries
                                        // are searched first.
                                        s0_ = this.insert(new Number0Data(s0_original));
                                        Objects.requireNonNull(s0_.insert(interop__), "Specialization 'doNumber(NFIType, Object, InteropLibrary)' cache 'interop' returned a 'null' default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
                                        s0_.interop_ = interop__;
                                        if (!NUMBER0_CACHE_UPDATER.compareAndSet(this, s0_original, s0_)) {
                                            // The cache was changed concurrently.
                                            // Retry.
                                            continue;
                                        }
                                        // The state bit is set only after the new head has been
                                        // published.
                                        state_0 = state_0 | 0b10 /* add-active doNumber(NFIType, Object, InteropLibrary) */;
                                        state_0_ = state_0;
                                    }
                                }
                            }
                        }
                        // A null here means either the value is not a number or the limit was
                        // reached. Either way the uncached check below decides.
                        if (s0_ != null) {
                            return doNumber(type, value, s0_.interop_);
                        }
                        break;
                    }
                }
                {
                    InteropLibrary interop__ = null;
                    EncapsulatingNodeReference encapsulating_ = EncapsulatingNodeReference.getCurrent();
                    Node prev_ = encapsulating_.set(this);
                    try {
                        interop__ = (INTEROP_LIBRARY_.getUncached());
                        if ((interop__.isNumber(value))) {
                            // Switching to the uncached variant clears the cached list and its
                            // bit, so the two doNumber variants are never active together.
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
                // The serializable path follows the same scheme as doNumber: up to three cached
                // entries, then the uncached library.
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
                                SerializableLibrary serialize__ = this.insert((SERIALIZABLE_LIBRARY_.create(value)));
                                if ((serialize__.isSerializable(value))) {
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
                // This is reached only when the value is neither a number nor serializable.
                state_0 = state_0 | 0b100000 /* add-active doFail(NFIType, Object) */;
                state_0_ = state_0;
                return doFail(type, value);
            }

            /**
             * Returns false when a specialization still in cached mode would accept the value,
             * which forces respecialization instead of doFail. When a specialization's uncached
             * bit is set, execute has already checked the value against it and missed, so no
             * recheck is needed.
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

            public NodeCost getCost() {
                int state_0 = state_0_;
                // No specialization bit set means no call has specialized the node yet.
                if ((state_0 & 0b111110) == 0) {
                    return NodeCost.UNINITIALIZED;
                } else {
                    // The node is monomorphic only if exactly one specialization bit is set and
                    // each cache list has at most one entry.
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

            public @Override void prepareForAOT(TruffleLanguage<?> language, RootNode root) {
                // The AST lock must be held here unless the node cannot be adopted.
                assert !isAdoptable() || ((ReentrantLock) getLock()).isHeldByCurrentThread() : "During prepare AST lock must be held.";
                if ((state_0_ & 0b1) != 0 /* is-active prepareForAOT(TruffleLanguage<?>, RootNode) */) {
                    // already executed
                    return;
                }
                Serializable0Data s2_ = this.insert(new Serializable0Data(serializable0_cache));
                // The AOT entry uses a dispatched library with a limit of 2 instead of one bound
                // to a specific receiver. The number specialization is not prepared.
                SerializableLibrary serialize__ = (s2_.insert((SERIALIZABLE_LIBRARY_.createDispatched(2))));
                Objects.requireNonNull(serialize__, "Specialization 'doSerializable(NFIType, Object, SerializableLibrary)' cache 'serialize' returned a 'null' default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
                s2_.serialize_ = serialize__;
                // The entry's fields must be visible before other threads can read the new head
                // reference.
                VarHandle.storeStoreFence();
                serializable0_cache = s2_;
                if (s2_.serialize_ instanceof GenerateAOT.Provider) {
                    assert (NodeUtil.assertRecursion(s2_.serialize_, 1));
                    ((GenerateAOT.Provider) s2_.serialize_).prepareForAOT(language, root);
                }
                // Marking doSerializable and doFail active lets compiled code run without
                // respecializing.
                state_0_ = state_0_ | 0b1000 /* add-active doSerializable(NFIType, Object, SerializableLibrary) */;
                state_0_ = state_0_ | 0b100000 /* add-active doFail(NFIType, Object) */;
                int state_0 = state_0_;
                state_0 = state_0 | 0b1 /* add-active prepareForAOT(TruffleLanguage<?>, RootNode) */;
                state_0_ = state_0;
            }

            /**
             * This clears all state bits and the serializable cache, not just the AOT bit, so the
             * next call specializes from scratch.
             */
            private void resetAOT_() {
                int state_0 = state_0_;
                if ((state_0 & 0b1) == 0 /* is-not-active prepareForAOT(TruffleLanguage<?>, RootNode) */) {
                    return;
                }
                state_0_ = 0;
                serializable0_cache = null;
            }

            @GeneratedBy(SimpleTypeCachedState.ToFP80.class)
            @DenyReplace
            private static final class Number0Data extends Node implements DSLSupport.SpecializationDataNode {

                /**
                 * This is one entry in a singly linked cache list, newest first. Replacement is
                 * denied so an entry can never be swapped out while it is in the list.
                 */
                @Child Number0Data next_;
                @Child InteropLibrary interop_;

                Number0Data(Number0Data next_) {
                    this.next_ = next_;
                }

                public @Override NodeCost getCost() {
                    return NodeCost.NONE;
                }
            }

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
             * This uses the same order as the specialized path: number first, then serializable,
             * then doFail.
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

                /**
                 * This is a single shared instance and is never adopted into a tree.
                 */
                public @Override boolean isAdoptable() {
                    return false;
                }

                public @Override NodeCost getCost() {
                    return NodeCost.MEGAMORPHIC;
                }
            }
        }
    }

}
