/*
 * Unboxes a closure argument through `nativeString`, passing a `SerializeArgumentLibrary` suited
 * to that argument. Up to 3 cached libraries are kept, each taking the receivers it accepts. When
 * none accepts and the cap is reached, the node switches permanently to fetching the uncached
 * library on every call behind a boundary. `state_` bit 0b1 marks the cached mode and 0b10 the
 * uncached mode; `exclude_` bit 0b1 forbids adding cached libraries again.
 */
package com.oracle.truffle.nfi.impl;

import com.oracle.truffle.api.CompilerDirectives;
import com.oracle.truffle.api.dsl.GeneratedBy;
import com.oracle.truffle.api.interop.UnsupportedTypeException;
import com.oracle.truffle.api.library.LibraryFactory;
import com.oracle.truffle.api.nodes.EncapsulatingNodeReference;
import com.oracle.truffle.api.nodes.ExplodeLoop;
import com.oracle.truffle.api.nodes.Node;
import com.oracle.truffle.api.nodes.NodeCost;

import java.util.concurrent.locks.Lock;

/**
 * Holder for the node implementation; it also owns the library factory used by it.
 */
@GeneratedBy(LibFFIClosure.class)
final class LibFFIClosureFactory {

    @GeneratedBy(LibFFIClosure.UnboxStringNode.class)
    static final class UnboxStringNodeGen extends LibFFIClosure.UnboxStringNode {

        @CompilerDirectives.CompilationFinal private volatile int state_;
        @CompilerDirectives.CompilationFinal private volatile int exclude_;
        /**
         * Newest-first list of cached libraries, emptied on the switch to uncached mode.
         */
        @Child private NativeString0Data nativeString0_cache;

        private UnboxStringNodeGen() {
        }

        @ExplodeLoop
        @Override
        protected Object execute(java.lang.Object arg0)
                        throws UnsupportedTypeException {
            // Read once so that both checks below use the same snapshot.
            int state = state_;
            if (state != 0 /* is-active */) {
                if ((state & 0b1) != 0 /* is-active nativeString(Object, SerializeArgumentLibrary) */) {
                    for (NativeString0Data s = this.nativeString0_cache; s != null; s = s.next_) {
                        // The first library that accepts the receiver is used.
                        if (s.serialize_.accepts(arg0)) {
                            return nativeString(arg0, s.serialize_);
                        }
                    }
                }
                if ((state & 0b10) != 0 /* is-active nativeString(Object, SerializeArgumentLibrary) */) {
                    // After the switch, bit 0b1 is cleared, so only this branch runs.
                    return nativeString1Boundary(state, arg0);
                }
            }
            // Nothing matched, so compiled code is invalidated before specializing.
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(arg0);
        }

        @CompilerDirectives.TruffleBoundary
        private Object nativeString1Boundary(int state, Object arg0Value) throws UnsupportedTypeException {
            // Marks this node as the current encapsulating node while the uncached library runs;
            // the previous value is restored even if `nativeString` throws.
            EncapsulatingNodeReference encapsulating_ = EncapsulatingNodeReference.getCurrent();
            Node prev_ = encapsulating_.set(this);
            try {
                SerializeArgumentLibrary serialize = SERIALIZE_ARGUMENT_LIBRARY_.getUncached(arg0Value);
                return nativeString(arg0Value, serialize);
            } finally {
                encapsulating_.set(prev_);
            }
        }

        private Object executeAndSpecialize(java.lang.Object arg0Value)
                        throws UnsupportedTypeException {
            // Specialization runs under the node lock; `hasLock` tells the finally block whether
            // it still has to unlock.
            Lock lock = getLock();
            boolean hasLock = true;
            lock.lock();
            int state = state_;
            int exclude = exclude_;
            try {
                // Only bit 0b1 is ever set in `exclude_`, so comparing the whole int with 0
                // suffices.
                if (exclude == 0 /* is-not-excluded nativeString(Object, SerializeArgumentLibrary) */) {
                    int count0_ = 0;
                    NativeString0Data s = this.nativeString0_cache;
                    if ((state & 0b1) != 0 /* is-active nativeString(Object, SerializeArgumentLibrary) */) {
                        while (s != null) {
                            if (s.serialize_.accepts(arg0Value)) {
                                break;
                            }
                            s = s.next_;
                            count0_++;
                        }
                    }

                    if (s == null) {
                        // Caps the list at 3 libraries. A receiver that none of the 3 accepts
                        // moves the node to uncached mode.
                        if (count0_ < (3)) {
                            s = super.insert(new NativeString0Data(nativeString0_cache));
                            // The library is created for this specific receiver, so later
                            // receivers reuse it only if it accepts them.
                            s.serialize_ = s.<SerializeArgumentLibrary> insertAccessor(SERIALIZE_ARGUMENT_LIBRARY_.create(arg0Value));
                            this.nativeString0_cache = s;
                            state = state | 0b1 /* add-active nativeString(Object, SerializeArgumentLibrary) */;
                            state_ = state;
                        }
                    }

                    if (s != null) {
                        // The lock is released before `nativeString` runs.
                        lock.unlock();
                        hasLock = false;
                        return nativeString(arg0Value, s.serialize_);
                    }
                }

                SerializeArgumentLibrary serialize = null;
                EncapsulatingNodeReference encapsulating_ = EncapsulatingNodeReference.getCurrent();
                Node prev_ = encapsulating_.set(this);
                try {
                    // Switching to uncached mode: the cached list is dropped and the cached bit is
                    // swapped for the uncached bit in one write of `state_`.
                    serialize = SERIALIZE_ARGUMENT_LIBRARY_.getUncached(arg0Value);
                    exclude = exclude | 0b1 /* add-excluded nativeString(Object, SerializeArgumentLibrary) */;
                    exclude_ = exclude;
                    this.nativeString0_cache = null;
                    state = state & 0xfffffffe /* remove-active nativeString(Object, SerializeArgumentLibrary) */;
                    state = state | 0b10 /* add-active nativeString(Object, SerializeArgumentLibrary) */;
                    state_ = state;
                    lock.unlock();
                    hasLock = false;
                    return nativeString(arg0Value, serialize);
                } finally {
                    encapsulating_.set(prev_);
                }
            } finally {
                // Unlocks only if an exception left the lock held.
                if (hasLock) {
                    lock.unlock();
                }
            }
        }

        @Override
        public NodeCost getCost() {
            // Returns `UNINITIALIZED` when no bit is set, and `MONOMORPHIC` for a single active
            // mode with at most one cached library. Everything else is `POLYMORPHIC`; for example,
            // two cached libraries give `POLYMORPHIC`.
            int oldState = state_;
            if (oldState == 0 /* is-state_ 0b0 = inactive */) {
                return NodeCost.UNINITIALIZED;
            } else if ((oldState & (oldState - 1)) == 0 /* is-single-active  */) {
                NativeString0Data s = this.nativeString0_cache;
                if ((s == null || s.next_ == null)) {
                    return NodeCost.MONOMORPHIC;
                }
            }
            return NodeCost.POLYMORPHIC;
        }

        public static LibFFIClosure.UnboxStringNode create() {
            return new UnboxStringNodeGen();
        }

        @GeneratedBy(LibFFIClosure.UnboxStringNode.class)
        private static final class NativeString0Data extends Node {
            @Child NativeString0Data next_;
            @Child SerializeArgumentLibrary serialize_;

            NativeString0Data(NativeString0Data next_) {
                this.next_ = next_;
            }

            @Override
            public NodeCost getCost() {
                return NodeCost.NONE;
            }

            <T extends com.oracle.truffle.api.nodes.Node> T insertAccessor(T node) {
                // Exposes the protected `insert`, so the enclosing node can adopt the library into
                // this entry.
                return super.insert(node);
            }

        }
    }

    /**
     * Resolved once; supplies both the per-receiver libraries from `create` and the uncached ones
     * from `getUncached`.
     */
    private static final LibraryFactory<SerializeArgumentLibrary> SERIALIZE_ARGUMENT_LIBRARY_ = LibraryFactory.resolve(SerializeArgumentLibrary.class);
}
