/*
 * Serializes an array-typed argument into a NativeArgumentBuffer, picking a handling case per call
 * site and keeping that choice in node state. SerializeHelperNodeGen.execute first tries the cases
 * already marked in its state bits. When none fits, it leaves compiled code, and
 * executeAndSpecialize takes the node lock, picks the first case not yet ruled out, records it,
 * releases the lock and runs it. Cases move one way: host-object and cached interop handling, then
 * up to three cached generic entries, then one generic path that fetches an uncached library on
 * each call. CachedHostObjectHelperNodeGen applies the same scheme to two expected array classes
 * plus a fallback.
 */
package com.oracle.truffle.nfi.impl;

import com.oracle.truffle.api.CompilerDirectives;
import com.oracle.truffle.api.CompilerDirectives.CompilationFinal;
import com.oracle.truffle.api.CompilerDirectives.TruffleBoundary;
import com.oracle.truffle.api.TruffleLanguage.ContextReference;
import com.oracle.truffle.api.dsl.GeneratedBy;
import com.oracle.truffle.api.interop.UnsupportedTypeException;
import com.oracle.truffle.api.library.LibraryFactory;
import com.oracle.truffle.api.nodes.EncapsulatingNodeReference;
import com.oracle.truffle.api.nodes.ExplodeLoop;
import com.oracle.truffle.api.nodes.Node;
import com.oracle.truffle.api.nodes.Node.Child;
import com.oracle.truffle.api.nodes.NodeCost;
import com.oracle.truffle.nfi.impl.LibFFIType.ArrayType;
import com.oracle.truffle.nfi.impl.LibFFIType.ArrayType.CachedHostObjectHelperNode;
import com.oracle.truffle.nfi.impl.LibFFIType.ArrayType.HostObjectHelperNode;
import com.oracle.truffle.nfi.impl.LibFFIType.ArrayType.SerializeHelperNode;
import com.oracle.truffle.nfi.backend.spi.types.NativeSimpleType;

import java.util.concurrent.locks.Lock;

@GeneratedBy(LibFFIType.class)
final class LibFFITypeFactory {

    /**
     * Single shared factory for SerializeArgumentLibrary. create(value) gives a cached instance
     * that must be adopted into the tree and is checked with accepts; getUncached(value) gives an
     * instance used once per call on slow or boundary paths.
     */
    private static final LibraryFactory<SerializeArgumentLibrary> SERIALIZE_ARGUMENT_LIBRARY_ = LibraryFactory.resolve(SerializeArgumentLibrary.class);

    @GeneratedBy(LibFFIType.ArrayType.class)
    static final class ArrayTypeFactory {

        /**
         * Every path ends in one of SerializeHelperNode's static handlers: doHostObject,
         * doInteropObject or doGeneric. Only one of these runs per call, and its exceptions
         * propagate to the caller.
         */
        @GeneratedBy(LibFFIType.ArrayType.SerializeHelperNode.class)
        static final class SerializeHelperNodeGen extends SerializeHelperNode {

            /**
             * One instance is shared by every caller of getUncached; it keeps no specialization
             * state.
             */
            private static final Uncached UNCACHED = new Uncached();
            /**
             * Bit set of active cases: 0b1 host object, 0b10 interop cache chain, 0b100 cached
             * generic chain, 0b1000 uncached generic. Zero means nothing has run yet. It is read
             * once per execute into a local, so one call sees a single snapshot.
             */
            @CompilationFinal private volatile int state_;
            /**
             * Bit set of cases that must never be chosen again: 0b1 host object, 0b10 interop,
             * 0b100 cached generic. Bits are only added and never cleared, so specialization can
             * only move toward the more general paths.
             */
            @CompilationFinal private volatile int exclude_;
            /**
             * Filled lazily inside executeAndSpecialize, under the lock, on first need; the fast
             * path reads it only when a state bit is set, and each bit is set after this lookup
             * has run.
             */
            @CompilationFinal private ContextReference<NFIContext> nFILanguageImplContextReference_;
            /**
             * Adopted helper for the host-object case, created from the arrayType seen when that
             * case was first activated.
             */
            @Child private HostObjectHelperNode hostObject_helper_;
            /**
             * Head of a singly linked chain of at most three interop entries; new entries are
             * pushed at the front.
             */
            @Child private SerializeHelperNodeGen.InteropObjectData interopObject_cache;
            /**
             * Head of the chain of cached generic entries, also capped at three and pushed at the
             * front.
             */
            @Child private SerializeHelperNodeGen.Generic0Data generic0_cache;
            /**
             * Helper used by the uncached generic path; it stays in place once that path is
             * active, since nothing clears it.
             */
            @Child private HostObjectHelperNode generic1_helper_;

            private SerializeHelperNodeGen() {
            }

            @Override
            @ExplodeLoop
            void execute(ArrayType arrayType, NativeArgumentBuffer buffer, Object value) throws UnsupportedTypeException {
                // Cases are tried in a fixed order: host object, interop chain, cached generic
                // chain, uncached generic. The first one whose guard passes handles the value and
                // returns.
                int state = state_;
                if (state != 0) {
                    if ((state & 0b1) != 0 /* is-active doHostObject(ArrayType, NativeArgumentBuffer, Object, NFIContext, HostObjectHelperNode) */) {
                        ContextReference<NFIContext> nFILanguageImplContextReference__ = this.nFILanguageImplContextReference_;
                        NFIContext hostObject_ctx__ = (NFIContext) nFILanguageImplContextReference__.get();
                        // The host-object guard is checked on every call, because a value of
                        // another kind can reach a node that has only seen host objects.
                        if (SerializeHelperNode.isHostObject(hostObject_ctx__, value)) {
                            try {
                                SerializeHelperNode.doHostObject(arrayType, buffer, value, hostObject_ctx__, this.hostObject_helper_);
                                return;
                            } catch (HostObjectHelperNode.WrongTypeException ex) {
                                // Invalidates compiled code that assumed the host-object case was
                                // still active, before the state changes.
                                CompilerDirectives.transferToInterpreterAndInvalidate();
                                Lock lock = getLock();
                                lock.lock();
                                try {
                                    exclude_ = exclude_ | 0b1 /* add-exclude doHostObject(ArrayType, NativeArgumentBuffer, Object, NFIContext, HostObjectHelperNode) */;
                                    // 0xfffffffe clears only bit 0b1 and keeps the others; for
                                    // example state 0b11 becomes 0b10.
                                    state_ = state_ & 0xfffffffe /* remove-state doHostObject(ArrayType, NativeArgumentBuffer, Object, NFIContext, HostObjectHelperNode) */;
                                } finally {
                                    lock.unlock();
                                }
                                executeAndSpecialize(arrayType, buffer, value);
                                return;
                            }
                        }
                    }
                    // An entry matches only if its library accepts the value and the value is not
                    // a host object; a host object accepted by a cached library falls through to
                    // later cases.
                    if ((state & 0b10) != 0 /* is-active doInteropObject(ArrayType, NativeArgumentBuffer, Object, NFIContext, SerializeArgumentLibrary) */) {
                        for (SerializeHelperNodeGen.InteropObjectData s2_ = this.interopObject_cache; s2_ != null; s2_ = s2_.next_) {
                            if (s2_.serialize_.accepts(value)) {
                                ContextReference<NFIContext> nFILanguageImplContextReference__1 = this.nFILanguageImplContextReference_;
                                NFIContext ctx__ = (NFIContext) nFILanguageImplContextReference__1.get();
                                if (!SerializeHelperNode.isHostObject(ctx__, value)) {
                                    SerializeHelperNode.doInteropObject(arrayType, buffer, value, ctx__, s2_.serialize_);
                                    return;
                                }
                            }
                        }
                    }
                    // Generic entries need only accepts, because doGeneric takes both a library
                    // and a host-object helper and serves both kinds of value.
                    if ((state & 0b100) != 0 /* is-active doGeneric(ArrayType, NativeArgumentBuffer, Object, NFIContext, SerializeArgumentLibrary, HostObjectHelperNode) */) {
                        for (SerializeHelperNodeGen.Generic0Data s3_ = this.generic0_cache; s3_ != null; s3_ = s3_.next_) {
                            if (s3_.serialize_.accepts(value)) {
                                ContextReference<NFIContext> nFILanguageImplContextReference__2 = this.nFILanguageImplContextReference_;
                                NFIContext ctx__1 = (NFIContext) nFILanguageImplContextReference__2.get();
                                SerializeHelperNode.doGeneric(arrayType, buffer, value, ctx__1, s3_.serialize_, s3_.helper_);
                                return;
                            }
                        }
                    }
                    // Uncached generic matches any value, so when bit 0b1000 is set nothing beyond
                    // it is needed; it runs behind a boundary because it looks up a library per
                    // call.
                    if ((state & 0b1000) != 0 /* is-active doGeneric(ArrayType, NativeArgumentBuffer, Object, NFIContext, SerializeArgumentLibrary, HostObjectHelperNode) */) {
                        generic1Boundary(state, arrayType, buffer, value);
                        return;
                    }
                }
                // No active case fits, or the node is new (state 0). Compiled code is dropped
                // first because executeAndSpecialize changes @CompilationFinal fields.
                CompilerDirectives.transferToInterpreterAndInvalidate();
                executeAndSpecialize(arrayType, buffer, value);
            }

            /**
             * Kept out of compiled code because getUncached(value) resolves a library for the
             * value's own type on every call.
             */
            @TruffleBoundary
            private void generic1Boundary(int state,
                            ArrayType arrayType,
                            NativeArgumentBuffer buffer,
                            Object value) throws UnsupportedTypeException {
                // Marks this node as the current encapsulating node, so the uncached library and
                // helper can relate errors or lookups to this location. The previous node is
                // restored in finally even when doGeneric throws.
                EncapsulatingNodeReference encapsulating_ = EncapsulatingNodeReference.getCurrent();
                Node prev_ = encapsulating_.set(this);
                try {
                    ContextReference<NFIContext> nFILanguageImplContextReference__3 = this.nFILanguageImplContextReference_;
                    NFIContext generic1_ctx__ = (NFIContext) nFILanguageImplContextReference__3.get();
                    SerializeArgumentLibrary generic1_serialize__ = (SerializeArgumentLibrary) LibFFITypeFactory.SERIALIZE_ARGUMENT_LIBRARY_.getUncached(value);
                    SerializeHelperNode.doGeneric(arrayType, buffer, value, generic1_ctx__, generic1_serialize__, this.generic1_helper_);
                } finally {
                    encapsulating_.set(prev_);
                }
            }

            /**
             * Runs under getLock(), so two threads cannot add to the same chain or flip state bits
             * at once. The lock is always released before a handler runs, and hasLock records
             * whether the finally block still has to release it. Cases are tried in the same order
             * as execute, skipping excluded ones.
             */
            private void executeAndSpecialize(ArrayType arrayType, NativeArgumentBuffer buffer, Object value) throws UnsupportedTypeException {
                Lock lock = getLock();
                boolean hasLock = true;
                lock.lock();
                int state = state_;
                int exclude = exclude_;
                try {
                    // The context is fetched inside each case and passed straight to the handler;
                    // a context reference missing at this point is looked up once and kept in the
                    // field.
                    NFIContext hostObject_ctx__ = null;
                    if ((exclude & 0b1) == 0 /* is-not-exclude doHostObject(ArrayType, NativeArgumentBuffer, Object, NFIContext, HostObjectHelperNode) */) {
                        ContextReference<NFIContext> nFILanguageImplContextReference__4 = this.nFILanguageImplContextReference_;
                        if (nFILanguageImplContextReference__4 == null) {
                            this.nFILanguageImplContextReference_ = nFILanguageImplContextReference__4 = super.lookupContextReference(NFILanguageImpl.class);
                        }
                        hostObject_ctx__ = (NFIContext) nFILanguageImplContextReference__4.get();
                        // Host object seen for the first time: the helper is adopted and bit 0b1
                        // set before running. Because the lock is released before doHostObject,
                        // the failure path below has to lock again to update state.
                        if (SerializeHelperNode.isHostObject(hostObject_ctx__, value)) {
                            this.hostObject_helper_ = super.insert(HostObjectHelperNode.create(arrayType));
                            state_ = state = state | 0b1 /* add-active doHostObject(ArrayType, NativeArgumentBuffer, Object, NFIContext, HostObjectHelperNode) */;
                            try {
                                lock.unlock();
                                hasLock = false;
                                SerializeHelperNode.doHostObject(arrayType, buffer, value, hostObject_ctx__, this.hostObject_helper_);
                                return;
                            } catch (HostObjectHelperNode.WrongTypeException ex) {
                                // Same drop-and-retry as in execute. The recursive call sees
                                // exclude bit 0b1 and moves on to the interop or generic cases, so
                                // it cannot loop back here.
                                CompilerDirectives.transferToInterpreterAndInvalidate();
                                lock.lock();
                                try {
                                    exclude_ = exclude_ | 0b1 /* add-exclude doHostObject(ArrayType, NativeArgumentBuffer, Object, NFIContext, HostObjectHelperNode) */;
                                    state_ = state_ & 0xfffffffe /* remove-state doHostObject(ArrayType, NativeArgumentBuffer, Object, NFIContext, HostObjectHelperNode) */;
                                } finally {
                                    lock.unlock();
                                }
                                executeAndSpecialize(arrayType, buffer, value);
                                return;
                            }
                        }
                    }
                    NFIContext ctx__ = null;
                    // Search the existing interop chain for an entry that accepts a non-host
                    // value, counting entries passed. A break leaves s2_ on the match; running off
                    // the end leaves s2_ null with count2_ equal to the chain length.
                    if ((exclude & 0b10) == 0 /* is-not-exclude doInteropObject(ArrayType, NativeArgumentBuffer, Object, NFIContext, SerializeArgumentLibrary) */) {
                        SerializeHelperNodeGen.InteropObjectData s2_ = this.interopObject_cache;
                        int count2_ = 0;
                        if ((state & 0b10) != 0 /* is-active doInteropObject(ArrayType, NativeArgumentBuffer, Object, NFIContext, SerializeArgumentLibrary) */) {
                            while (s2_ != null) {
                                if (s2_.serialize_.accepts(value)) {
                                    ContextReference<NFIContext> nFILanguageImplContextReference__5 = this.nFILanguageImplContextReference_;
                                    if (nFILanguageImplContextReference__5 == null) {
                                        this.nFILanguageImplContextReference_ = nFILanguageImplContextReference__5 = super.lookupContextReference(NFILanguageImpl.class);
                                    }
                                    ctx__ = (NFIContext) nFILanguageImplContextReference__5.get();
                                    // A host object is never sent to doInteropObject, even when a
                                    // cached library accepts it; the scan keeps going instead.
                                    if (!SerializeHelperNode.isHostObject(ctx__, value)) {
                                        break;
                                    }
                                }
                                s2_ = s2_.next_;
                                count2_++;
                            }
                        }
                        // No matching entry. A new one is made only for non-host values and only
                        // while the chain has fewer than three entries. With three entries
                        // already, count2_ is 3, nothing is added, s2_ stays null and control
                        // falls through to the generic cases.
                        if (s2_ == null) {
                            ContextReference<NFIContext> nFILanguageImplContextReference__6 = this.nFILanguageImplContextReference_;
                            if (nFILanguageImplContextReference__6 == null) {
                                this.nFILanguageImplContextReference_ = nFILanguageImplContextReference__6 = super.lookupContextReference(NFILanguageImpl.class);
                            }
                            ctx__ = (NFIContext) nFILanguageImplContextReference__6.get();
                            if (!SerializeHelperNode.isHostObject(ctx__, value)) {
                                if (count2_ < (3)) {
                                    // The new entry links to the current head and becomes the
                                    // head; its library is created for this value and adopted
                                    // under the entry node.
                                    s2_ = super.insert(new SerializeHelperNodeGen.InteropObjectData(this.interopObject_cache));
                                    s2_.serialize_ = (SerializeArgumentLibrary) s2_.insertAccessor((LibFFITypeFactory.SERIALIZE_ARGUMENT_LIBRARY_.create(value)));
                                    this.interopObject_cache = s2_;
                                    state_ = state = state | 0b10 /* add-active doInteropObject(ArrayType, NativeArgumentBuffer, Object, NFIContext, SerializeArgumentLibrary) */;
                                }
                            }
                        }
                        // s2_ is non-null either from a match or from a fresh insert, and in both
                        // cases its library fits this value.
                        if (s2_ != null) {
                            lock.unlock();
                            hasLock = false;
                            SerializeHelperNode.doInteropObject(arrayType, buffer, value, ctx__, s2_.serialize_);
                            return;
                        }
                    }
                    NFIContext ctx__1 = null;
                    // The cached generic case works like the interop case, but with no host-object
                    // check, since doGeneric handles both kinds.
                    if ((exclude & 0b100) == 0 /* is-not-exclude doGeneric(ArrayType, NativeArgumentBuffer, Object, NFIContext, SerializeArgumentLibrary, HostObjectHelperNode) */) {
                        SerializeHelperNodeGen.Generic0Data s3_ = this.generic0_cache;
                        int count3_ = 0;
                        if ((state & 0b100) != 0 /* is-active doGeneric(ArrayType, NativeArgumentBuffer, Object, NFIContext, SerializeArgumentLibrary, HostObjectHelperNode) */) {
                            while (s3_ != null) {
                                if (s3_.serialize_.accepts(value)) {
                                    ContextReference<NFIContext> nFILanguageImplContextReference__7 = this.nFILanguageImplContextReference_;
                                    if (nFILanguageImplContextReference__7 == null) {
                                        this.nFILanguageImplContextReference_ = nFILanguageImplContextReference__7 = super.lookupContextReference(NFILanguageImpl.class);
                                    }
                                    ctx__1 = (NFIContext) nFILanguageImplContextReference__7.get();
                                    break;
                                }
                                s3_ = s3_.next_;
                                count3_++;
                            }
                        }
                        if (s3_ == null) {
                            // Example: two earlier generic entries give count3_ 2, so a third is
                            // added. A fourth kind of value finds count3_ 3, no entry is added,
                            // and the uncached generic path takes over.
                            if (count3_ < (3)) {
                                s3_ = super.insert(new SerializeHelperNodeGen.Generic0Data(this.generic0_cache));
                                ContextReference<NFIContext> nFILanguageImplContextReference__8 = this.nFILanguageImplContextReference_;
                                if (nFILanguageImplContextReference__8 == null) {
                                    this.nFILanguageImplContextReference_ = nFILanguageImplContextReference__8 = super.lookupContextReference(NFILanguageImpl.class);
                                }
                                ctx__1 = (NFIContext) nFILanguageImplContextReference__8.get();
                                s3_.serialize_ = (SerializeArgumentLibrary) s3_.insertAccessor((LibFFITypeFactory.SERIALIZE_ARGUMENT_LIBRARY_.create(value)));
                                s3_.helper_ = s3_.insertAccessor((HostObjectHelperNode.create(arrayType)));
                                this.generic0_cache = s3_;
                                // Adding a generic entry also retires the host-object and interop
                                // cases, since doGeneric covers both. Their exclude bits are set,
                                // the interop chain is dropped, and the state keeps only the other
                                // bits plus 0b100. For example, 0b11 becomes 0b100.
                                this.exclude_ = exclude = exclude | 0b11 /* add-exclude doHostObject(ArrayType, NativeArgumentBuffer, Object, NFIContext, HostObjectHelperNode) doInteropObject(ArrayType, NativeArgumentBuffer, Object, NFIContext, SerializeArgumentLibrary) */;
                                this.interopObject_cache = null;
                                state_ = state = (state & 0xfffffffc /* remove-state doHostObject(ArrayType, NativeArgumentBuffer, Object, NFIContext, HostObjectHelperNode) doInteropObject(ArrayType, NativeArgumentBuffer, Object, NFIContext, SerializeArgumentLibrary) */) | 0b100 /* add-active doGeneric(ArrayType, NativeArgumentBuffer, Object, NFIContext, SerializeArgumentLibrary, HostObjectHelperNode) */;
                            }
                        }
                        if (s3_ != null) {
                            lock.unlock();
                            hasLock = false;
                            SerializeHelperNode.doGeneric(arrayType, buffer, value, ctx__1, s3_.serialize_, s3_.helper_);
                            return;
                        }
                    }
                    // Last resort, reached when cached generic is excluded or its chain is full.
                    // This path fetches an uncached library on every call.
                    SerializeArgumentLibrary generic1_serialize__ = null;
                    NFIContext generic1_ctx__ = null;
                    EncapsulatingNodeReference encapsulating_ = EncapsulatingNodeReference.getCurrent();
                    Node prev_ = encapsulating_.set(this);
                    try {
                        ContextReference<NFIContext> nFILanguageImplContextReference__9 = this.nFILanguageImplContextReference_;
                        if (nFILanguageImplContextReference__9 == null) {
                            this.nFILanguageImplContextReference_ = nFILanguageImplContextReference__9 = super.lookupContextReference(NFILanguageImpl.class);
                        }
                        generic1_ctx__ = (NFIContext) nFILanguageImplContextReference__9.get();
                        // Fetched inside the encapsulating-node scope so the uncached library sees
                        // this node as its location.
                        generic1_serialize__ = (SerializeArgumentLibrary) LibFFITypeFactory.SERIALIZE_ARGUMENT_LIBRARY_.getUncached(value);
                        this.generic1_helper_ = super.insert(HostObjectHelperNode.create(arrayType));
                        // All three earlier cases are excluded and both chains cleared, so execute
                        // only ever takes the uncached generic path after this. 0xfffffff8 clears
                        // the low three bits; for example 0b110 becomes 0b1000.
                        this.exclude_ = exclude = exclude | 0b111 /* add-exclude doHostObject(ArrayType, NativeArgumentBuffer, Object, NFIContext, HostObjectHelperNode) doInteropObject(ArrayType, NativeArgumentBuffer, Object, NFIContext, SerializeArgumentLibrary) doGeneric(ArrayType, NativeArgumentBuffer, Object, NFIContext, SerializeArgumentLibrary, HostObjectHelperNode) */;
                        this.interopObject_cache = null;
                        this.generic0_cache = null;
                        state_ = state = (state & 0xfffffff8 /* remove-state doHostObject(ArrayType, NativeArgumentBuffer, Object, NFIContext, HostObjectHelperNode) doInteropObject(ArrayType, NativeArgumentBuffer, Object, NFIContext, SerializeArgumentLibrary) doGeneric(ArrayType, NativeArgumentBuffer, Object, NFIContext, SerializeArgumentLibrary, HostObjectHelperNode) */) | 0b1000 /* add-active doGeneric(ArrayType, NativeArgumentBuffer, Object, NFIContext, SerializeArgumentLibrary, HostObjectHelperNode) */;
                        // Released before doGeneric so other threads are not blocked while
                        // serialization runs; hasLock tells the outer finally not to release the
                        // lock a second time.
                        lock.unlock();
                        hasLock = false;
                        SerializeHelperNode.doGeneric(arrayType, buffer, value, generic1_ctx__, generic1_serialize__, this.generic1_helper_);
                    } finally {
                        encapsulating_.set(prev_);
                    }
                    return;
                } finally {
                    // Covers paths that leave while still holding the lock, such as an exception
                    // from a library create or lookup during specialization.
                    if (hasLock) {
                        lock.unlock();
                    }
                }
            }

            /**
             * Reports how specialized the node is from its state bits and the chain lengths.
             */
            @Override
            public NodeCost getCost() {
                int state = state_;
                if (state == 0) {
                    return NodeCost.UNINITIALIZED;
                } else {
                    // state & (state - 1) is zero only when exactly one bit is set. For 0b10 that
                    // gives 0b10 & 0b01 = 0; for 0b110 it gives 0b110 & 0b101 = 0b100, which is
                    // POLYMORPHIC.
                    if ((state & (state - 1)) == 0) {
                        SerializeHelperNodeGen.InteropObjectData s2_ = this.interopObject_cache;
                        SerializeHelperNodeGen.Generic0Data s3_ = this.generic0_cache;
                        // One active case still counts as polymorphic if its chain holds more than
                        // one entry; for example, two interop entries give POLYMORPHIC.
                        if ((s2_ == null || s2_.next_ == null) && (s3_ == null || s3_.next_ == null)) {
                            return NodeCost.MONOMORPHIC;
                        }
                    }
                    return NodeCost.POLYMORPHIC;
                }
            }

            /** Creates a new uninitialized node for the DSL. */
            public static SerializeHelperNode create() {
                // The node starts with state 0 and empty caches, so its first execute always goes
                // to executeAndSpecialize.
                return new SerializeHelperNodeGen();
            }

            /** Fetches the uncached immutable node for the DSL. */
            public static SerializeHelperNode getUncached() {
                // Meant for use without adoption into a tree; see Uncached.isAdoptable.
                return UNCACHED;
            }

            /**
             * One node of a chain of cached data instances for {@link SerializeHelperNode#doInteropObject(ArrayType,NativeArgumentBuffer,Object,NFIContext,SerializeArgumentLibrary)}.
             */
            @GeneratedBy(LibFFIType.ArrayType.SerializeHelperNode.class)
            private static final class InteropObjectData extends Node {

                /**
                 * Next older entry, or null at the end of the chain; adopted as a child so the
                 * whole chain hangs from the owning node.
                 */
                @Child InteropObjectData next_;
                /**
                 * Library created for the first value that made this entry; it is reused only for
                 * values it accepts.
                 */
                @Child SerializeArgumentLibrary serialize_;

                InteropObjectData(InteropObjectData next_) {
                    this.next_ = next_;
                }

                /**
                 * Reports NONE because the entry only holds cached data; the owning node's getCost
                 * already describes the specialization.
                 */
                @Override
                public NodeCost getCost() {
                    return NodeCost.NONE;
                }

                /** Insert a node as an accessor for some state class {@code T}. */
                <T extends Node> T insertAccessor(T node) {
                    // Adopts the node as a child of this entry rather than of the owning node, so
                    // the cached library lives and is replaced together with its entry.
                    return super.insert(node);
                }

            }

            /**
             * One node of a chain of cached data instances for {@link SerializeHelperNode#doGeneric(ArrayType,NativeArgumentBuffer,Object,NFIContext,SerializeArgumentLibrary,HostObjectHelperNode)}.
             */
            @GeneratedBy(LibFFIType.ArrayType.SerializeHelperNode.class)
            private static final class Generic0Data extends Node {

                /**
                 * Older entry in the same capped chain.
                 */
                @Child Generic0Data next_;
                /**
                 * Library created for the value that made this entry and tested with accepts on
                 * later calls.
                 */
                @Child SerializeArgumentLibrary serialize_;
                /**
                 * Host-object helper for this entry, created from the arrayType seen when the
                 * entry was made.
                 */
                @Child HostObjectHelperNode helper_;

                Generic0Data(Generic0Data next_) {
                    this.next_ = next_;
                }

                /**
                 * Cost is taken from the owning node, not from the entry.
                 */
                @Override
                public NodeCost getCost() {
                    return NodeCost.NONE;
                }

                /** Insert a node as an accessor for some state class {@code T}. */
                <T extends Node> T insertAccessor(T node) {
                    return super.insert(node);
                }

            }

            /**
             * Variant for calls outside a node tree: no state, no caching, and every call takes
             * the generic path.
             */
            @GeneratedBy(LibFFIType.ArrayType.SerializeHelperNode.class)
            private static final class Uncached extends SerializeHelperNode {

                /**
                 * Looked up once at construction and reused by every call on the shared instance.
                 */
                private final ContextReference<NFIContext> nFILanguageImplContextReference_;

                private Uncached() {
                    this.nFILanguageImplContextReference_ = super.lookupContextReference(NFILanguageImpl.class);
                }

                @Override
                @TruffleBoundary
                void execute(ArrayType arrayType, NativeArgumentBuffer buffer, Object value) throws UnsupportedTypeException {
                    // Takes a fresh uncached library and uncached helper on each call, so it
                    // serves any value without specializing.
                    SerializeHelperNode.doGeneric(arrayType, buffer, value, this.nFILanguageImplContextReference_.get(), LibFFITypeFactory.SERIALIZE_ARGUMENT_LIBRARY_.getUncached(value), HostObjectHelperNode.getUncached(arrayType));
                }

                @Override
                public NodeCost getCost() {
                    // Always MEGAMORPHIC, since it takes the most general path for every value.
                    return NodeCost.MEGAMORPHIC;
                }

                @Override
                public boolean isAdoptable() {
                    // Returns false so the shared instance is never adopted into a parent, letting
                    // one instance serve many callers.
                    return false;
                }

            }
        }

        /**
         * Handles a value by comparing its class with arrayClass1 and arrayClass2, inherited from
         * the superclass together with the constructor's size and element type. Matching values go
         * to doHostArray1 or doHostArray2; anything else goes to doOther.
         */
        @GeneratedBy(LibFFIType.ArrayType.CachedHostObjectHelperNode.class)
        static final class CachedHostObjectHelperNodeGen extends CachedHostObjectHelperNode {

            /**
             * State bits: 0b1 doHostArray1 with a cached library, 0b10 doHostArray1 with an
             * uncached library, 0b100 and 0b1000 the same for doHostArray2, 0b10000 doOther.
             */
            @CompilationFinal private volatile int state_;
            /**
             * Exclude bits: 0b1 retires cached doHostArray1 and 0b10 retires cached doHostArray2,
             * once their uncached versions take over.
             */
            @CompilationFinal private volatile int exclude_;
            /**
             * Holds only one library for doHostArray1; a second value of the same class that it
             * does not accept moves that case to the uncached version.
             */
            @Child private SerializeArgumentLibrary hostArray10_lib_;
            @Child private SerializeArgumentLibrary hostArray20_lib_;

            /**
             * size and elementType are passed to the superclass constructor; this class reads them
             * only through inherited members.
             */
            private CachedHostObjectHelperNodeGen(int size, NativeSimpleType elementType) {
                super(size, elementType);
            }

            /**
             * Lets doOther run only for values that no active host-array case could take. If the
             * uncached doHostArray1 case (0b10) is active, execute has already handled arrayClass1
             * values before reaching doOther, so the class check is skipped. Otherwise a class
             * match returns false and sends the value to specialization. The same holds for
             * arrayClass2 with bit 0b1000.
             */
            private boolean fallbackGuard_(int state, NativeArgumentBuffer buffer, Object value) {
                if ((state & 0b10) == 0 /* is-not-active doHostArray1(NativeArgumentBuffer, Object, SerializeArgumentLibrary) */) {
                    if (arrayClass1 == value.getClass()) {
                        return false;
                    }
                }
                if ((state & 0b1000) == 0 /* is-not-active doHostArray2(NativeArgumentBuffer, Object, SerializeArgumentLibrary) */) {
                    if (arrayClass2 == value.getClass()) {
                        return false;
                    }
                }
                return true;
            }

            /**
             * Cases are checked in order: cached then uncached for array class 1, cached then
             * uncached for array class 2, then doOther. The exact class comparison means a
             * subclass instance does not count as a match.
             */
            @Override
            void execute(NativeArgumentBuffer buffer, Object value) throws UnsupportedTypeException, HostObjectHelperNode.WrongTypeException {
                int state = state_;
                if (state != 0) {
                    // The cached library must both accept the value and the class must match; a
                    // value of the right class that the library rejects falls through to the
                    // uncached check.
                    if ((state & 0b1) != 0 /* is-active doHostArray1(NativeArgumentBuffer, Object, SerializeArgumentLibrary) */
                                    && hostArray10_lib_.accepts(value)
                                    && arrayClass1 == value.getClass()) {
                        doHostArray1(buffer, value, this.hostArray10_lib_);
                        return;
                    }
                    // Uncached version for array class 1; needs only the class match, since it
                    // fetches a library per call.
                    if ((state & 0b10) != 0 /* is-active doHostArray1(NativeArgumentBuffer, Object, SerializeArgumentLibrary) */
                                    && arrayClass1 == value.getClass()) {
                        hostArray11Boundary(state, buffer, value);
                        return;
                    }
                    if ((state & 0b100) != 0 /* is-active doHostArray2(NativeArgumentBuffer, Object, SerializeArgumentLibrary) */
                                    && hostArray20_lib_.accepts(value)
                                    && arrayClass2 == value.getClass()) {
                        doHostArray2(buffer, value, this.hostArray20_lib_);
                        return;
                    }
                    // Uncached version for array class 2; runs behind a boundary like the class 1
                    // case.
                    if ((state & 0b1000) != 0 /* is-active doHostArray2(NativeArgumentBuffer, Object, SerializeArgumentLibrary) */
                                    && arrayClass2 == value.getClass()) {
                        hostArray21Boundary(state, buffer, value);
                        return;
                    }
                    // doOther runs only if fallbackGuard_ confirms the value's class is not one
                    // that a host-array case should take.
                    if ((state & 0b10000) != 0 /* is-active doOther(NativeArgumentBuffer, Object) */
                                    && fallbackGuard_(state, buffer, value)) {
                        doOther(buffer, value);
                        return;
                    }
                }
                // Nothing fits, or state is 0: compiled code is dropped and the case is chosen
                // under the lock.
                CompilerDirectives.transferToInterpreterAndInvalidate();
                executeAndSpecialize(buffer, value);
            }

            /**
             * Runs outside compiled code because the library is resolved from the value on every
             * call; the state parameter is not read.
             */
            @TruffleBoundary
            private void hostArray11Boundary(int state,
                            NativeArgumentBuffer buffer,
                            Object value) throws UnsupportedTypeException, HostObjectHelperNode.WrongTypeException {
                // This node is recorded as the current encapsulating node while the uncached
                // library runs, and the previous one is restored afterwards even on exception.
                EncapsulatingNodeReference encapsulating_ = EncapsulatingNodeReference.getCurrent();
                Node prev_ = encapsulating_.set(this);
                try {
                    SerializeArgumentLibrary hostArray11_lib__ = (SerializeArgumentLibrary) LibFFITypeFactory.SERIALIZE_ARGUMENT_LIBRARY_.getUncached(value);
                    doHostArray1(buffer, value, hostArray11_lib__);
                } finally {
                    encapsulating_.set(prev_);
                }
            }

            @TruffleBoundary
            private void hostArray21Boundary(int state,
                            NativeArgumentBuffer buffer,
                            Object value) throws UnsupportedTypeException, HostObjectHelperNode.WrongTypeException {
                EncapsulatingNodeReference encapsulating_ = EncapsulatingNodeReference.getCurrent();
                Node prev_ = encapsulating_.set(this);
                try {
                    SerializeArgumentLibrary hostArray21_lib__ = (SerializeArgumentLibrary) LibFFITypeFactory.SERIALIZE_ARGUMENT_LIBRARY_.getUncached(value);
                    doHostArray2(buffer, value, hostArray21_lib__);
                } finally {
                    encapsulating_.set(prev_);
                }
            }

            /**
             * Picks the first case that fits, in the order execute checks them, and updates state
             * under the lock. The lock is released before the chosen handler runs.
             */
            private void executeAndSpecialize(NativeArgumentBuffer buffer, Object value) throws UnsupportedTypeException {
                Lock lock = getLock();
                boolean hasLock = true;
                lock.lock();
                int state = state_;
                int exclude = exclude_;
                try {
                    // The cached class 1 case is tried only until it is excluded. It is reused if
                    // its library already accepts the value, or created when the class matches and
                    // no library has been cached yet.
                    if ((exclude & 0b1) == 0 /* is-not-exclude doHostArray1(NativeArgumentBuffer, Object, SerializeArgumentLibrary) */) {
                        boolean HostArray10_duplicateFound_ = false;
                        if ((state & 0b1) != 0 /* is-active doHostArray1(NativeArgumentBuffer, Object, SerializeArgumentLibrary) */
                                        && hostArray10_lib_.accepts(value)
                                        && arrayClass1 == value.getClass()) {
                            HostArray10_duplicateFound_ = true;
                        }
                        if (!HostArray10_duplicateFound_) {
                            // When the case is already active but its library rejects the value,
                            // nothing is created here and control moves to the uncached version
                            // below.
                            if (arrayClass1 == value.getClass() && (state & 0b1) == 0 /* is-not-active doHostArray1(NativeArgumentBuffer, Object, SerializeArgumentLibrary) */) {
                                this.hostArray10_lib_ = super.insert((LibFFITypeFactory.SERIALIZE_ARGUMENT_LIBRARY_.create(value)));
                                state_ = state = state | 0b1 /* add-active doHostArray1(NativeArgumentBuffer, Object, SerializeArgumentLibrary) */;
                                HostArray10_duplicateFound_ = true;
                            }
                        }
                        if (HostArray10_duplicateFound_) {
                            lock.unlock();
                            hasLock = false;
                            doHostArray1(buffer, value, this.hostArray10_lib_);
                            return;
                        }
                    }
                    // Runs even when cached class 1 is excluded, because a matching class still
                    // has to reach doHostArray1 through the uncached library.
                    SerializeArgumentLibrary hostArray11_lib__ = null;
                    EncapsulatingNodeReference encapsulating_ = EncapsulatingNodeReference.getCurrent();
                    Node prev_ = encapsulating_.set(this);
                    try {
                        if (arrayClass1 == value.getClass()) {
                            hostArray11_lib__ = (SerializeArgumentLibrary) LibFFITypeFactory.SERIALIZE_ARGUMENT_LIBRARY_.getUncached(value);
                            // Moves class 1 from cached to uncached for good. For example, state
                            // 0b1 becomes 0b10 and exclude gains 0b1. The cached library stays in
                            // its field but is no longer consulted, since bit 0b1 is cleared.
                            this.exclude_ = exclude = exclude | 0b1 /* add-exclude doHostArray1(NativeArgumentBuffer, Object, SerializeArgumentLibrary) */;
                            state_ = state = (state & 0xfffffffe /* remove-state doHostArray1(NativeArgumentBuffer, Object, SerializeArgumentLibrary) */) | 0b10 /* add-active doHostArray1(NativeArgumentBuffer, Object, SerializeArgumentLibrary) */;
                            lock.unlock();
                            hasLock = false;
                            doHostArray1(buffer, value, hostArray11_lib__);
                            return;
                        }
                    } finally {
                        encapsulating_.set(prev_);
                    }
                    // Same cached-then-uncached sequence for arrayClass2 as for arrayClass1.
                    if ((exclude & 0b10) == 0 /* is-not-exclude doHostArray2(NativeArgumentBuffer, Object, SerializeArgumentLibrary) */) {
                        boolean HostArray20_duplicateFound_ = false;
                        if ((state & 0b100) != 0 /* is-active doHostArray2(NativeArgumentBuffer, Object, SerializeArgumentLibrary) */
                                        && hostArray20_lib_.accepts(value)
                                        && arrayClass2 == value.getClass()) {
                            HostArray20_duplicateFound_ = true;
                        }
                        if (!HostArray20_duplicateFound_) {
                            // Creates the single cached library for class 2 only when none is
                            // active yet.
                            if (arrayClass2 == value.getClass() && (state & 0b100) == 0 /* is-not-active doHostArray2(NativeArgumentBuffer, Object, SerializeArgumentLibrary) */) {
                                this.hostArray20_lib_ = super.insert((LibFFITypeFactory.SERIALIZE_ARGUMENT_LIBRARY_.create(value)));
                                state_ = state = state | 0b100 /* add-active doHostArray2(NativeArgumentBuffer, Object, SerializeArgumentLibrary) */;
                                HostArray20_duplicateFound_ = true;
                            }
                        }
                        if (HostArray20_duplicateFound_) {
                            lock.unlock();
                            hasLock = false;
                            doHostArray2(buffer, value, this.hostArray20_lib_);
                            return;
                        }
                    }
                    SerializeArgumentLibrary hostArray21_lib__ = null;
                    EncapsulatingNodeReference encapsulating_1 = EncapsulatingNodeReference.getCurrent();
                    Node prev_1 = encapsulating_1.set(this);
                    try {
                        if (arrayClass2 == value.getClass()) {
                            hostArray21_lib__ = (SerializeArgumentLibrary) LibFFITypeFactory.SERIALIZE_ARGUMENT_LIBRARY_.getUncached(value);
                            this.exclude_ = exclude = exclude | 0b10 /* add-exclude doHostArray2(NativeArgumentBuffer, Object, SerializeArgumentLibrary) */;
                            // 0xfffffffb clears only bit 0b100; for example state 0b10100 becomes
                            // 0b11000.
                            state_ = state = (state & 0xfffffffb /* remove-state doHostArray2(NativeArgumentBuffer, Object, SerializeArgumentLibrary) */) | 0b1000 /* add-active doHostArray2(NativeArgumentBuffer, Object, SerializeArgumentLibrary) */;
                            lock.unlock();
                            hasLock = false;
                            doHostArray2(buffer, value, hostArray21_lib__);
                            return;
                        }
                    } finally {
                        encapsulating_1.set(prev_1);
                    }
                    // doOther is added without excluding anything, so host-array cases can still
                    // be specialized later for values of those classes.
                    state_ = state = state | 0b10000 /* add-active doOther(NativeArgumentBuffer, Object) */;
                    lock.unlock();
                    hasLock = false;
                    doOther(buffer, value);
                    return;
                } finally {
                    // Releases the lock only if an exception left it held; every normal path has
                    // already released it.
                    if (hasLock) {
                        lock.unlock();
                    }
                }
            }

            /**
             * Same single-bit test as the other node: one active case gives MONOMORPHIC. Each
             * cached library holds just one entry, so no chain lengths need checking.
             */
            @Override
            public NodeCost getCost() {
                int state = state_;
                if (state == 0) {
                    return NodeCost.UNINITIALIZED;
                } else {
                    if ((state & (state - 1)) == 0) {
                        return NodeCost.MONOMORPHIC;
                    }
                    return NodeCost.POLYMORPHIC;
                }
            }

            /** Creates a new uninitialized node for the DSL. */
            public static CachedHostObjectHelperNode create(int size, NativeSimpleType elementType) {
                // A new node starts with state 0, so its first execute always specializes.
                return new CachedHostObjectHelperNodeGen(size, elementType);
            }

        }
    }
}
