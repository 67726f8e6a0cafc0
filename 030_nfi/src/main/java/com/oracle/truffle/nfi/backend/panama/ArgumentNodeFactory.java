/*
 * Builds the argument conversion nodes that sit between an incoming value and the conversion
 * method each ArgumentNode subclass inherits. Every node takes one value and hands it, together
 * with an InteropLibrary picked for that value, to the parent's conversion code. The int8, int16,
 * int32, int64, float, double and string nodes, and the pointer node, keep a compilation-final bit
 * word plus short linked chains of cached libraries. execute walks the active chains, and any miss
 * drops to the interpreter and executeAndSpecialize, which adds a chain entry or, once three
 * entries exist, switches to one uncached library behind a boundary. The void node skips all of
 * this, and every node is built only through its static create method.
 */
package com.oracle.truffle.nfi.backend.panama;

import com.oracle.truffle.api.CompilerDirectives;
import com.oracle.truffle.api.dsl.DSLSupport;
import com.oracle.truffle.api.dsl.GeneratedBy;
import com.oracle.truffle.api.dsl.InlineSupport;
import com.oracle.truffle.api.dsl.NeverDefault;
import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.interop.UnsupportedMessageException;
import com.oracle.truffle.api.interop.UnsupportedTypeException;
import com.oracle.truffle.api.library.LibraryFactory;
import com.oracle.truffle.api.nodes.DenyReplace;
import com.oracle.truffle.api.nodes.EncapsulatingNodeReference;
import com.oracle.truffle.api.nodes.ExplodeLoop;
import com.oracle.truffle.api.nodes.Node;
import com.oracle.truffle.api.nodes.NodeCost;
import com.oracle.truffle.api.profiles.InlinedBranchProfile;

import java.lang.invoke.MethodHandles;
import java.util.Objects;

@GeneratedBy(ArgumentNode.class)
@SuppressWarnings("javadoc")
final class ArgumentNodeFactory {

    /**
     * Shared by every node class below. create(value) yields a library specialized to that kind of
     * receiver, which the caller then adopts as a child. getUncached(value) yields a library that
     * serves any receiver without per-node caching.
     */
    private static final LibraryFactory<InteropLibrary> INTEROP_LIBRARY_ = LibraryFactory.resolve(InteropLibrary.class);

    /**
     * Carries no specialization state: every call goes straight to the single-argument doConvert.
     * For that reason its cost is fixed at MONOMORPHIC and never changes.
     */
    @GeneratedBy(ArgumentNode.ToVOIDNode.class)
    static final class ToVOIDNodeGen extends ArgumentNode.ToVOIDNode {

        private ToVOIDNodeGen(PanamaType type) {
            super(type);
        }

        @Override
        Object execute(Object value) throws UnsupportedTypeException {
            return doConvert(value);
        }

        @Override
        public NodeCost getCost() {
            return NodeCost.MONOMORPHIC;
        }

        /**
         * The constructor is private, so this is the only way to build the node, and it never
         * returns null.
         */
        @NeverDefault
        public static ArgumentNode.ToVOIDNode create(PanamaType type) {
            return new ToVOIDNodeGen(type);
        }
    }

    /**
     * Picks a library for doConvert through two bits in state_0_. Bit 0 means the convert0_cache
     * chain of at most three cached libraries is in use. Bit 1 means the chain was given up and
     * every call now uses an uncached library. Switching to bit 1 clears bit 0 and the chain, so
     * after the switch only bit 1 stays set.
     */
    @GeneratedBy(ArgumentNode.ToINT8Node.class)
    static final class ToINT8NodeGen extends ArgumentNode.ToINT8Node {

        /**
         * Gives volatile read and compare-and-set access to convert0_cache, so two threads
         * specializing this node at once cannot overwrite each other's new chain entries.
         */
        static final InlineSupport.ReferenceField<Convert0Data> CONVERT0_CACHE_UPDATER = InlineSupport.ReferenceField.create(MethodHandles.lookup(), "convert0_cache", Convert0Data.class);

        /**
         * 0 means the node has never run. Compiled code folds this field as a constant, so every
         * write must follow transferToInterpreterAndInvalidate, or compiled code would keep acting
         * on stale bits.
         */
        @CompilerDirectives.CompilationFinal private int state_0_;
        /**
         * Head of the chain. New entries are prepended, so the newest library is checked first.
         * The field is null before the first call and again after the switch to the uncached
         * library.
         */
        @Child @InlineSupport.UnsafeAccessedField private Convert0Data convert0_cache;

        private ToINT8NodeGen(PanamaType type) {
            super(type);
        }

        @ExplodeLoop
        @Override
        Object execute(Object value) throws UnsupportedTypeException {
            int state = state_0_;
            if (state != 0 /* is-active */) {
                Convert0Data s1_ = convert0_cache;
                if (s1_ != null && (state & 0b1) != 0 /* is-active doConvert(Object, InteropLibrary) */) {
                    while (s1_ != null) {
                        // accepts confirms the cached library was made for this kind of receiver;
                        // only then may it be used on the value.
                        if ((s1_.interop_.accepts(value))) {
                            return doConvert(value, s1_.interop_);
                        }
                        s1_ = s1_.next_;
                    }
                }
                if ((state & 0b10) != 0 /* is-active doConvert(Object, InteropLibrary) */) {
                    // The uncached library call stays out of compiled code by going through the
                    // boundary method.
                    return convert1Boundary(state, value);
                }
            }
            // state_0_ is compilation-final, so compiled code must be invalidated before
            // executeAndSpecialize rewrites it.
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(value);
        }

        /**
         * Runs outside compiled code. It sets this node as the encapsulating node for the call, so
         * the uncached library, which has no node of its own, reports this node as its location.
         * The finally block restores the previous node even if doConvert throws
         * UnsupportedTypeException.
         */
        @CompilerDirectives.TruffleBoundary
        private Object convert1Boundary(int state, Object value) throws UnsupportedTypeException {
            EncapsulatingNodeReference encapsulating_ = EncapsulatingNodeReference.getCurrent();
            Node encapsulatingNode_ = encapsulating_.set(this);
            try {
                InteropLibrary interop__ = (INTEROP_LIBRARY_.getUncached(value));
                return doConvert(value, interop__);
            } finally {
                encapsulating_.set(encapsulatingNode_);
            }
        }

        /**
         * Interpreter-only slow path; its byte result is boxed by execute. Trace: values of kinds
         * A, B and C each miss and add one entry, at counts 0, 1 and 2. A fourth kind D walks all
         * three entries, leaving count0_ at 3, so nothing is added and s1_ stays null. Control
         * then falls to the uncached switch, which changes state from 0b1 to 0b10.
         */
        private byte executeAndSpecialize(Object value) throws UnsupportedTypeException {
            int state = state_0_;
            // The chain is consulted only while the uncached path is off; once bit 1 is set, every
            // value goes straight to the uncached code below.
            if ((state & 0b10) == 0 /* is-not-active doConvert(Object, InteropLibrary) */) {
                int count0_ = 0;
                Convert0Data s1_ = this.convert0_cache;
                Convert0Data s1_original = s1_;
                // Retry loop. It restarts whenever another thread changed the head between this
                // thread's read and its publish.
                while (true) {
                    while (s1_ != null) {
                        if ((s1_.interop_.accepts(value))) {
                            break;
                        }
                        s1_ = s1_.next_;
                        count0_++;
                    }
                    // count0_ counts entries walked without a match, so count0_ < 3 caps the chain
                    // at three libraries.
                    if (s1_ == null && count0_ < 3) {
                        // Re-reads the head with a volatile read. If another thread prepended
                        // meanwhile, the scan restarts from the new head, since that entry may
                        // already accept the value.
                        s1_ = CONVERT0_CACHE_UPDATER.getVolatile(this);
                        if (s1_original != s1_) {
                            s1_original = s1_;
                            count0_ = 0;
                            s1_ = s1_original;
                            continue;
                        }
                        // The new entry links to the head that was scanned, and insert adopts it
                        // under this node before it is published.
                        s1_ = this.insert(new Convert0Data(s1_original));
                        // The library is created for this value and adopted by the entry, so it
                        // sits in the node tree beneath that entry.
                        InteropLibrary interop__ = s1_.insert((INTEROP_LIBRARY_.create(value)));
                        Objects.requireNonNull(interop__, "Specialization 'doConvert(Object, InteropLibrary)' cache 'interop' returned a 'null' default value. " + "The cache initializer must never return a default value for this cache. " + "Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
                        s1_.interop_ = interop__;
                        // Publishes only if the head is still the one scanned. On failure the
                        // built entry is discarded, and the next pass re-reads the head and
                        // rescans.
                        boolean wasUpdated_ = CONVERT0_CACHE_UPDATER.compareAndSet(this, s1_original, s1_);
                        if (!wasUpdated_) {
                            count0_ = 0;
                            s1_ = s1_original;
                            continue;
                        }
                        // Bit 0 is set only after a successful publish, so execute never finds bit
                        // 0 without at least one chain entry before the switch.
                        state = state | 0b1 /* add-active doConvert(Object, InteropLibrary) */;
                        state_0_ = state;
                    }
                    break;
                }
                // s1_ is null here only when the three-entry cap stopped the search.
                if (s1_ != null) {
                    return doConvert(value, s1_.interop_);
                }
            }
            // One-way switch to the uncached library. Dropping the chain and clearing bit 0 makes
            // execute skip straight to the boundary from now on. Nothing in this class ever clears
            // bit 1.
            InteropLibrary interop__ = null;
            // The encapsulating node is set for the same reason as in convert1Boundary: this call
            // also uses an uncached library.
            EncapsulatingNodeReference encapsulating__ = EncapsulatingNodeReference.getCurrent();
            Node encapsulatingNode__ = encapsulating__.set(this);
            try {
                interop__ = (INTEROP_LIBRARY_.getUncached(value));
                this.convert0_cache = null;
                state = state & 0xfffffffe /* remove-active doConvert(Object, InteropLibrary) */;
                state = state | 0b10 /* add-active doConvert(Object, InteropLibrary) */;
                state_0_ = state;
                return doConvert(value, interop__);
            } finally {
                encapsulating__.set(encapsulatingNode__);
            }
        }

        /**
         * Reports UNINITIALIZED for state 0. A single set bit, tested by state & (state - 1) == 0
         * (for example 0b10 & 0b01 = 0), together with a chain of at most one entry gives
         * MONOMORPHIC. Anything else is POLYMORPHIC, such as bit 0 with two chain entries.
         */
        @Override
        public NodeCost getCost() {
            int state = state_0_;
            if (state == 0) {
                return NodeCost.UNINITIALIZED;
            } else {
                if ((state & (state - 1)) == 0 /* is-single-active */) {
                    Convert0Data c0 = this.convert0_cache;
                    if (c0 == null || c0.next_ == null) {
                        return NodeCost.MONOMORPHIC;
                    }
                }
                return NodeCost.POLYMORPHIC;
            }
        }

        /**
         * The only way to build the node; the constructor is private, and the result is never
         * null.
         */
        @NeverDefault
        public static ArgumentNode.ToINT8Node create(PanamaType type) {
            return new ToINT8NodeGen(type);
        }

        @GeneratedBy(ArgumentNode.ToINT8Node.class)
        @DenyReplace
        private static final class Convert0Data extends Node implements DSLSupport.SpecializationDataNode {

            @Node.Child Convert0Data next_;
            @Node.Child InteropLibrary interop_;

            Convert0Data(Convert0Data next_) {
                this.next_ = next_;
            }

            @Override
            public NodeCost getCost() {
                return NodeCost.NONE;
            }
        }
    }

    /**
     * Follows the same two-bit scheme as the int8 node: bit 0 for a chain of at most three cached
     * libraries, bit 1 for the uncached fallback, with the result of doConvert boxed from a short.
     */
    @GeneratedBy(ArgumentNode.ToINT16Node.class)
    static final class ToINT16NodeGen extends ArgumentNode.ToINT16Node {

        /**
         * Volatile read and compare-and-set handle on convert0_cache, needed so that racing
         * specializations each see the other's prepended entries.
         */
        static final InlineSupport.ReferenceField<Convert0Data> CONVERT0_CACHE_UPDATER = InlineSupport.ReferenceField.create(MethodHandles.lookup(), "convert0_cache", Convert0Data.class);

        /**
         * Compilation-final bit word: 0 untouched, 0b1 chain, 0b10 uncached. Writes happen only in
         * the interpreter after invalidation.
         */
        @CompilerDirectives.CompilationFinal private int state_0_;
        /**
         * Newest-first chain of cached libraries; null until the first entry is published and
         * again after the uncached switch.
         */
        @Child @InlineSupport.UnsafeAccessedField private Convert0Data convert0_cache;

        private ToINT16NodeGen(PanamaType type) {
            super(type);
        }

        /**
         * Walks the chain, unrolled because it holds at most three links, then tries the uncached
         * boundary if bit 1 is set. Any miss invalidates compiled code and respecializes.
         */
        @ExplodeLoop
        @Override
        Object execute(Object value) throws UnsupportedTypeException {
            int state = state_0_;
            if (state != 0 /* is-active */) {
                Convert0Data s1_ = convert0_cache;
                if (s1_ != null && (state & 0b1) != 0 /* is-active doConvert(Object, InteropLibrary) */) {
                    while (s1_ != null) {
                        // The first link whose library accepts the value wins; later links are not
                        // checked.
                        if ((s1_.interop_.accepts(value))) {
                            return doConvert(value, s1_.interop_);
                        }
                        s1_ = s1_.next_;
                    }
                }
                if ((state & 0b10) != 0 /* is-active doConvert(Object, InteropLibrary) */) {
                    // The uncached library runs behind the boundary so compiled code does not
                    // include its generic dispatch.
                    return convert1Boundary(state, value);
                }
            }
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(value);
        }

        /**
         * Marks this node as the current encapsulating node while the uncached library runs, and
         * restores the previous one in finally, on success or on an exception.
         */
        @CompilerDirectives.TruffleBoundary
        private Object convert1Boundary(int state, Object value) throws UnsupportedTypeException {
            EncapsulatingNodeReference encapsulating_ = EncapsulatingNodeReference.getCurrent();
            Node encapsulatingNode_ = encapsulating_.set(this);
            try {
                InteropLibrary interop__ = (INTEROP_LIBRARY_.getUncached(value));
                return doConvert(value, interop__);
            } finally {
                encapsulating_.set(encapsulatingNode_);
            }
        }

        /**
         * Short-returning slow path. It finds or adds a cached library while fewer than three
         * exist, otherwise it turns to the uncached library for good. For example, with two links
         * present and a new kind arriving, count0_ ends at 2, a third link is added, and bit 0
         * stays set.
         */
        private short executeAndSpecialize(Object value) throws UnsupportedTypeException {
            int state = state_0_;
            if ((state & 0b10) == 0 /* is-not-active doConvert(Object, InteropLibrary) */) {
                int count0_ = 0;
                Convert0Data s1_ = this.convert0_cache;
                Convert0Data s1_original = s1_;
                while (true) {
                    while (s1_ != null) {
                        if ((s1_.interop_.accepts(value))) {
                            break;
                        }
                        s1_ = s1_.next_;
                        count0_++;
                    }
                    // Adding a link requires both a miss and room: after three misses count0_ is 3
                    // and the block is skipped.
                    if (s1_ == null && count0_ < 3) {
                        s1_ = CONVERT0_CACHE_UPDATER.getVolatile(this);
                        // A changed head means another thread specialized meanwhile, so the count
                        // resets and the scan repeats over the new chain.
                        if (s1_original != s1_) {
                            s1_original = s1_;
                            count0_ = 0;
                            s1_ = s1_original;
                            continue;
                        }
                        s1_ = this.insert(new Convert0Data(s1_original));
                        InteropLibrary interop__ = s1_.insert((INTEROP_LIBRARY_.create(value)));
                        Objects.requireNonNull(interop__, "Specialization 'doConvert(Object, InteropLibrary)' cache 'interop' returned a 'null' default value. " + "The cache initializer must never return a default value for this cache. " + "Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
                        s1_.interop_ = interop__;
                        // A failed compare-and-set leaves the head untouched; the loop resets the
                        // count and tries again.
                        boolean wasUpdated_ = CONVERT0_CACHE_UPDATER.compareAndSet(this, s1_original, s1_);
                        if (!wasUpdated_) {
                            count0_ = 0;
                            s1_ = s1_original;
                            continue;
                        }
                        state = state | 0b1 /* add-active doConvert(Object, InteropLibrary) */;
                        state_0_ = state;
                    }
                    break;
                }
                // A non-null link here either matched during the scan or was just published for
                // this value.
                if (s1_ != null) {
                    return doConvert(value, s1_.interop_);
                }
            }
            // Reached when the chain is full or the uncached path is already on. The chain is
            // dropped, bit 0 cleared and bit 1 set, so later calls skip the chain.
            InteropLibrary interop__ = null;
            EncapsulatingNodeReference encapsulating__ = EncapsulatingNodeReference.getCurrent();
            Node encapsulatingNode__ = encapsulating__.set(this);
            try {
                interop__ = (INTEROP_LIBRARY_.getUncached(value));
                this.convert0_cache = null;
                state = state & 0xfffffffe /* remove-active doConvert(Object, InteropLibrary) */;
                state = state | 0b10 /* add-active doConvert(Object, InteropLibrary) */;
                state_0_ = state;
                return doConvert(value, interop__);
            } finally {
                encapsulating__.set(encapsulatingNode__);
            }
        }

        /**
         * UNINITIALIZED at state 0. MONOMORPHIC when one bit is set and the chain has no second
         * link. POLYMORPHIC otherwise, for example with state 0b1 and two links.
         */
        @Override
        public NodeCost getCost() {
            int state = state_0_;
            if (state == 0) {
                return NodeCost.UNINITIALIZED;
            } else {
                if ((state & (state - 1)) == 0 /* is-single-active */) {
                    Convert0Data c0 = this.convert0_cache;
                    if (c0 == null || c0.next_ == null) {
                        return NodeCost.MONOMORPHIC;
                    }
                }
                return NodeCost.POLYMORPHIC;
            }
        }

        /**
         * Sole factory for the node, since its constructor is private; it never returns null.
         */
        @NeverDefault
        public static ArgumentNode.ToINT16Node create(PanamaType type) {
            return new ToINT16NodeGen(type);
        }

        @GeneratedBy(ArgumentNode.ToINT16Node.class)
        @DenyReplace
        private static final class Convert0Data extends Node implements DSLSupport.SpecializationDataNode {

            @Node.Child Convert0Data next_;
            @Node.Child InteropLibrary interop_;

            Convert0Data(Convert0Data next_) {
                this.next_ = next_;
            }

            @Override
            public NodeCost getCost() {
                return NodeCost.NONE;
            }
        }
    }

    /**
     * Same two-bit scheme as the int8 node: bit 0 for a chain of at most three cached libraries,
     * bit 1 for the uncached fallback. doConvert's int result is boxed by execute.
     */
    @GeneratedBy(ArgumentNode.ToINT32Node.class)
    static final class ToINT32NodeGen extends ArgumentNode.ToINT32Node {

        /**
         * Handle for volatile reads and compare-and-set on convert0_cache, so concurrent
         * specialization keeps every published link.
         */
        static final InlineSupport.ReferenceField<Convert0Data> CONVERT0_CACHE_UPDATER = InlineSupport.ReferenceField.create(MethodHandles.lookup(), "convert0_cache", Convert0Data.class);

        /**
         * Compilation-final state word; 0b1 and 0b10 select chain or uncached, and writes follow
         * deoptimization.
         */
        @CompilerDirectives.CompilationFinal private int state_0_;
        /**
         * Head of the newest-first chain of cached libraries, at most three long.
         */
        @Child @InlineSupport.UnsafeAccessedField private Convert0Data convert0_cache;

        private ToINT32NodeGen(PanamaType type) {
            super(type);
        }

        /**
         * Unrolled chain walk, then the uncached boundary when bit 1 is set; any other case
         * deoptimizes into executeAndSpecialize.
         */
        @ExplodeLoop
        @Override
        Object execute(Object value) throws UnsupportedTypeException {
            int state = state_0_;
            if (state != 0 /* is-active */) {
                Convert0Data s1_ = convert0_cache;
                if (s1_ != null && (state & 0b1) != 0 /* is-active doConvert(Object, InteropLibrary) */) {
                    while (s1_ != null) {
                        if ((s1_.interop_.accepts(value))) {
                            return doConvert(value, s1_.interop_);
                        }
                        s1_ = s1_.next_;
                    }
                }
                if ((state & 0b10) != 0 /* is-active doConvert(Object, InteropLibrary) */) {
                    return convert1Boundary(state, value);
                }
            }
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(value);
        }

        /**
         * Boundary around the uncached library. It installs this node as the encapsulating node
         * and restores the previous one afterwards.
         */
        @CompilerDirectives.TruffleBoundary
        private Object convert1Boundary(int state, Object value) throws UnsupportedTypeException {
            EncapsulatingNodeReference encapsulating_ = EncapsulatingNodeReference.getCurrent();
            Node encapsulatingNode_ = encapsulating_.set(this);
            try {
                InteropLibrary interop__ = (INTEROP_LIBRARY_.getUncached(value));
                return doConvert(value, interop__);
            } finally {
                encapsulating_.set(encapsulatingNode_);
            }
        }

        /**
         * Int-returning slow path. It runs in the interpreter only, after execute invalidated
         * compiled code.
         */
        private int executeAndSpecialize(Object value) throws UnsupportedTypeException {
            int state = state_0_;
            if ((state & 0b10) == 0 /* is-not-active doConvert(Object, InteropLibrary) */) {
                int count0_ = 0;
                Convert0Data s1_ = this.convert0_cache;
                Convert0Data s1_original = s1_;
                while (true) {
                    while (s1_ != null) {
                        if ((s1_.interop_.accepts(value))) {
                            break;
                        }
                        s1_ = s1_.next_;
                        count0_++;
                    }
                    // Room is checked through count0_, the number of links walked without a match;
                    // three misses mean the chain is full.
                    if (s1_ == null && count0_ < 3) {
                        s1_ = CONVERT0_CACHE_UPDATER.getVolatile(this);
                        if (s1_original != s1_) {
                            s1_original = s1_;
                            count0_ = 0;
                            s1_ = s1_original;
                            continue;
                        }
                        // The new link points at the head that was scanned and is adopted by this
                        // node before the publish attempt.
                        s1_ = this.insert(new Convert0Data(s1_original));
                        InteropLibrary interop__ = s1_.insert((INTEROP_LIBRARY_.create(value)));
                        Objects.requireNonNull(interop__, "Specialization 'doConvert(Object, InteropLibrary)' cache 'interop' returned a 'null' default value. " + "The cache initializer must never return a default value for this cache. " + "Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
                        s1_.interop_ = interop__;
                        // The publish succeeds only if no other thread moved the head since it was
                        // read.
                        boolean wasUpdated_ = CONVERT0_CACHE_UPDATER.compareAndSet(this, s1_original, s1_);
                        if (!wasUpdated_) {
                            count0_ = 0;
                            s1_ = s1_original;
                            continue;
                        }
                        // Marks the chain active only after the link is visible in convert0_cache.
                        state = state | 0b1 /* add-active doConvert(Object, InteropLibrary) */;
                        state_0_ = state;
                    }
                    break;
                }
                if (s1_ != null) {
                    return doConvert(value, s1_.interop_);
                }
            }
            // Fallback once the chain is full or already abandoned. The chain is freed, bit 0
            // cleared and bit 1 set, and the call then uses an uncached library.
            InteropLibrary interop__ = null;
            EncapsulatingNodeReference encapsulating__ = EncapsulatingNodeReference.getCurrent();
            Node encapsulatingNode__ = encapsulating__.set(this);
            try {
                interop__ = (INTEROP_LIBRARY_.getUncached(value));
                this.convert0_cache = null;
                state = state & 0xfffffffe /* remove-active doConvert(Object, InteropLibrary) */;
                state = state | 0b10 /* add-active doConvert(Object, InteropLibrary) */;
                state_0_ = state;
                return doConvert(value, interop__);
            } finally {
                encapsulating__.set(encapsulatingNode__);
            }
        }

        /**
         * Cost from state and chain length: 0 is UNINITIALIZED, a lone bit with at most one link
         * is MONOMORPHIC, anything more is POLYMORPHIC.
         */
        @Override
        public NodeCost getCost() {
            int state = state_0_;
            if (state == 0) {
                return NodeCost.UNINITIALIZED;
            } else {
                if ((state & (state - 1)) == 0 /* is-single-active */) {
                    Convert0Data c0 = this.convert0_cache;
                    if (c0 == null || c0.next_ == null) {
                        return NodeCost.MONOMORPHIC;
                    }
                }
                return NodeCost.POLYMORPHIC;
            }
        }

        /**
         * Private constructor, so nodes come only from here; the result is never null.
         */
        @NeverDefault
        public static ArgumentNode.ToINT32Node create(PanamaType type) {
            return new ToINT32NodeGen(type);
        }

        /**
         * Link in the cached-library chain, with cost NONE and replacement denied.
         */
        @GeneratedBy(ArgumentNode.ToINT32Node.class)
        @DenyReplace
        private static final class Convert0Data extends Node implements DSLSupport.SpecializationDataNode {

            @Node.Child Convert0Data next_;
            @Node.Child InteropLibrary interop_;

            Convert0Data(Convert0Data next_) {
                this.next_ = next_;
            }

            @Override
            public NodeCost getCost() {
                return NodeCost.NONE;
            }
        }
    }

    /**
     * Two-bit specialization as in the int8 node, with a long result from doConvert boxed in
     * execute: bit 0 uses the chain, bit 1 the uncached library.
     */
    @GeneratedBy(ArgumentNode.ToINT64Node.class)
    static final class ToINT64NodeGen extends ArgumentNode.ToINT64Node {

        /**
         * Updater that lets several threads prepend links to convert0_cache through a volatile
         * read and compare-and-set.
         */
        static final InlineSupport.ReferenceField<Convert0Data> CONVERT0_CACHE_UPDATER = InlineSupport.ReferenceField.create(MethodHandles.lookup(), "convert0_cache", Convert0Data.class);

        /**
         * 0 before the first call, then 0b1 or 0b10. Compiled code treats it as constant.
         */
        @CompilerDirectives.CompilationFinal private int state_0_;
        /**
         * Up to three cached libraries, newest first.
         */
        @Child @InlineSupport.UnsafeAccessedField private Convert0Data convert0_cache;

        private ToINT64NodeGen(PanamaType type) {
            super(type);
        }

        /**
         * Checks each cached library's accepts in order and converts with the first match. With
         * bit 1 it uses the boundary; otherwise it respecializes in the interpreter.
         */
        @ExplodeLoop
        @Override
        Object execute(Object value) throws UnsupportedTypeException {
            int state = state_0_;
            if (state != 0 /* is-active */) {
                Convert0Data s1_ = convert0_cache;
                if (s1_ != null && (state & 0b1) != 0 /* is-active doConvert(Object, InteropLibrary) */) {
                    while (s1_ != null) {
                        if ((s1_.interop_.accepts(value))) {
                            return doConvert(value, s1_.interop_);
                        }
                        s1_ = s1_.next_;
                    }
                }
                if ((state & 0b10) != 0 /* is-active doConvert(Object, InteropLibrary) */) {
                    return convert1Boundary(state, value);
                }
            }
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(value);
        }

        /**
         * Keeps the uncached call out of compiled code and sets this node as the encapsulating
         * node for the duration.
         */
        @CompilerDirectives.TruffleBoundary
        private Object convert1Boundary(int state, Object value) throws UnsupportedTypeException {
            EncapsulatingNodeReference encapsulating_ = EncapsulatingNodeReference.getCurrent();
            Node encapsulatingNode_ = encapsulating_.set(this);
            try {
                InteropLibrary interop__ = (INTEROP_LIBRARY_.getUncached(value));
                return doConvert(value, interop__);
            } finally {
                encapsulating_.set(encapsulatingNode_);
            }
        }

        /**
         * Long-returning slow path. Example: with state 0 and an empty chain, the scan finds
         * nothing with count0_ at 0, a link is published, and state becomes 0b1.
         */
        private long executeAndSpecialize(Object value) throws UnsupportedTypeException {
            int state = state_0_;
            if ((state & 0b10) == 0 /* is-not-active doConvert(Object, InteropLibrary) */) {
                int count0_ = 0;
                Convert0Data s1_ = this.convert0_cache;
                Convert0Data s1_original = s1_;
                while (true) {
                    while (s1_ != null) {
                        if ((s1_.interop_.accepts(value))) {
                            break;
                        }
                        s1_ = s1_.next_;
                        count0_++;
                    }
                    // A match found during the scan skips this block; a miss adds a link only
                    // while the chain holds fewer than three.
                    if (s1_ == null && count0_ < 3) {
                        s1_ = CONVERT0_CACHE_UPDATER.getVolatile(this);
                        if (s1_original != s1_) {
                            s1_original = s1_;
                            count0_ = 0;
                            s1_ = s1_original;
                            continue;
                        }
                        s1_ = this.insert(new Convert0Data(s1_original));
                        InteropLibrary interop__ = s1_.insert((INTEROP_LIBRARY_.create(value)));
                        Objects.requireNonNull(interop__, "Specialization 'doConvert(Object, InteropLibrary)' cache 'interop' returned a 'null' default value. " + "The cache initializer must never return a default value for this cache. " + "Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
                        s1_.interop_ = interop__;
                        // If another thread replaced the head first, this link is abandoned and
                        // the scan starts over.
                        boolean wasUpdated_ = CONVERT0_CACHE_UPDATER.compareAndSet(this, s1_original, s1_);
                        if (!wasUpdated_) {
                            count0_ = 0;
                            s1_ = s1_original;
                            continue;
                        }
                        state = state | 0b1 /* add-active doConvert(Object, InteropLibrary) */;
                        state_0_ = state;
                    }
                    break;
                }
                if (s1_ != null) {
                    return doConvert(value, s1_.interop_);
                }
            }
            // Reached with bit 1 already set or a full chain. The chain is dropped, state moves to
            // 0b10, and the uncached library converts the value.
            InteropLibrary interop__ = null;
            EncapsulatingNodeReference encapsulating__ = EncapsulatingNodeReference.getCurrent();
            Node encapsulatingNode__ = encapsulating__.set(this);
            try {
                interop__ = (INTEROP_LIBRARY_.getUncached(value));
                this.convert0_cache = null;
                state = state & 0xfffffffe /* remove-active doConvert(Object, InteropLibrary) */;
                state = state | 0b10 /* add-active doConvert(Object, InteropLibrary) */;
                state_0_ = state;
                return doConvert(value, interop__);
            } finally {
                encapsulating__.set(encapsulatingNode__);
            }
        }

        /**
         * UNINITIALIZED for 0. MONOMORPHIC for a single bit with at most one link. POLYMORPHIC
         * otherwise.
         */
        @Override
        public NodeCost getCost() {
            int state = state_0_;
            if (state == 0) {
                return NodeCost.UNINITIALIZED;
            } else {
                if ((state & (state - 1)) == 0 /* is-single-active */) {
                    Convert0Data c0 = this.convert0_cache;
                    if (c0 == null || c0.next_ == null) {
                        return NodeCost.MONOMORPHIC;
                    }
                }
                return NodeCost.POLYMORPHIC;
            }
        }

        /**
         * Only entry point for building the node; the result is never null.
         */
        @NeverDefault
        public static ArgumentNode.ToINT64Node create(PanamaType type) {
            return new ToINT64NodeGen(type);
        }

        /**
         * One cached library and its older neighbor in the chain; it contributes no cost.
         */
        @GeneratedBy(ArgumentNode.ToINT64Node.class)
        @DenyReplace
        private static final class Convert0Data extends Node implements DSLSupport.SpecializationDataNode {

            @Node.Child Convert0Data next_;
            @Node.Child InteropLibrary interop_;

            Convert0Data(Convert0Data next_) {
                this.next_ = next_;
            }

            @Override
            public NodeCost getCost() {
                return NodeCost.NONE;
            }
        }
    }

    /**
     * Turns a value into a long through four paths tracked in state_0_. Bit 0 is the putPointer
     * chain, bit 1 marks putPointer excluded after it threw, bit 2 is the putGeneric chain, bit 3
     * is uncached putGeneric, and bit 4 is the putNull chain. Bit 5 holds the branch profile of
     * the uncached generic path. putPointer and putNull are tried only until a generic path turns
     * on, and at that point their chains are dropped.
     */
    @GeneratedBy(ArgumentNode.ToPointerNode.class)
    static final class ToPointerNodeGen extends ArgumentNode.ToPointerNode {

        /**
         * Updater over each PutGeneric0Data's own putGeneric0_state_0_. It is built with that
         * class's lookup_() because the field is private to it. Bit 0 of that field backs the
         * cached generic path's branch profile, so each link keeps its own profile.
         */
        private static final InlineSupport.StateField PUT_GENERIC0__TO_POINTER_NODE_PUT_GENERIC0_STATE_0_UPDATER = InlineSupport.StateField.create(PutGeneric0Data.lookup_(), "putGeneric0_state_0_");
        /**
         * Updater over this node's own state_0_. It is used only to carve out bit 5 for the
         * uncached generic profile, which is why state_0_ is marked as accessed through an
         * updater.
         */
        private static final InlineSupport.StateField STATE_0_ToPointerNode_UPDATER = InlineSupport.StateField.create(MethodHandles.lookup(), "state_0_");
        /**
         * This and the next two handles give volatile reads and compare-and-set on the three chain
         * heads, so concurrent specialization cannot lose links.
         */
        static final InlineSupport.ReferenceField<PutPointerData> PUT_POINTER_CACHE_UPDATER = InlineSupport.ReferenceField.create(MethodHandles.lookup(), "putPointer_cache", PutPointerData.class);
        static final InlineSupport.ReferenceField<PutNullData> PUT_NULL_CACHE_UPDATER = InlineSupport.ReferenceField.create(MethodHandles.lookup(), "putNull_cache", PutNullData.class);
        static final InlineSupport.ReferenceField<PutGeneric0Data> PUT_GENERIC0_CACHE_UPDATER = InlineSupport.ReferenceField.create(MethodHandles.lookup(), "putGeneric0_cache", PutGeneric0Data.class);

        /**
         * Compilation-final bit word described on the class. Bit 5 is written by the uncached
         * generic profile rather than by the specialization code.
         */
        @CompilerDirectives.CompilationFinal @InlineSupport.UnsafeAccessedField private int state_0_;
        /**
         * The three chains each hold at most three links, newest first. Each is null until its
         * path first specializes and again once a generic path replaces it.
         */
        @Child @InlineSupport.UnsafeAccessedField private PutPointerData putPointer_cache;
        @Child @InlineSupport.UnsafeAccessedField private PutNullData putNull_cache;
        @Child @InlineSupport.UnsafeAccessedField private PutGeneric0Data putGeneric0_cache;

        private ToPointerNodeGen(PanamaType type) {
            super(type);
        }

        /**
         * The profile objects are static and hold no state themselves. Their state lives wherever
         * the updater points, so the Node passed to putGeneric selects the state word; for this
         * profile that must be a PutGeneric0Data link.
         */
        private static final InlinedBranchProfile INLINED_PUT_GENERIC0_EXCEPTION_ = InlinedBranchProfile.inline(InlineSupport.InlineTarget.create(InlinedBranchProfile.class, PUT_GENERIC0__TO_POINTER_NODE_PUT_GENERIC0_STATE_0_UPDATER.subUpdater(0, 1)));
        /**
         * Reads bit 5 of the node's own state_0_, so it is only used with this node as
         * putGeneric's node argument.
         */
        private static final InlinedBranchProfile INLINED_PUT_GENERIC1_EXCEPTION_ = InlinedBranchProfile.inline(InlineSupport.InlineTarget.create(InlinedBranchProfile.class, STATE_0_ToPointerNode_UPDATER.subUpdater(5, 1)));

        /**
         * Tries paths in a fixed order: pointer chain, null chain, cached generic, uncached
         * generic. The null guard rejects pointers, so a value that reports both pointer and null
         * takes putPointer. Example: with state 0b10001 both specific chains are walked, and a
         * value matching neither deoptimizes into executeAndSpecialize.
         */
        @ExplodeLoop
        @Override
        Object execute(Object value) throws UnsupportedTypeException {
            int state = state_0_;
            if ((state & 0b11101) != 0 /* is-active putPointer(Object, InteropLibrary) || putNull(Object, InteropLibrary) || putGeneric(Object, Node, InteropLibrary, InlinedBranchProfile) || putGeneric(Object, Node, InteropLibrary, InlinedBranchProfile) */) {
                if ((state & 0b1) != 0 /* is-active putPointer(Object, InteropLibrary) */) {
                    PutPointerData s0_ = putPointer_cache;
                    while (s0_ != null) {
                        // accepts is checked first, since isPointer may only be asked of a
                        // receiver the library accepts.
                        if ((s0_.interop_.accepts(value)) && (s0_.interop_.isPointer(value))) {
                            try {
                                return putPointer(value, s0_.interop_);
                            } catch (UnsupportedMessageException ex) {
                                CompilerDirectives.transferToInterpreterAndInvalidate();
                                // Re-reads state_0_ rather than reusing the local copy, so bits
                                // written since entry are kept.
                                state = state_0_;
                                state = state & 0xfffffffe /* remove-active putPointer(Object, InteropLibrary) */;
                                state = state | 0b10 /* exclude putPointer(Object, InteropLibrary) from now on */;
                                state_0_ = state;
                                putPointer_cache = null;
                                return executeAndSpecialize(value);
                            }
                        }
                        s0_ = s0_.next_;
                    }
                }
                if ((state & 0b10000) != 0 /* is-active putNull(Object, InteropLibrary) */) {
                    PutNullData s1_ = putNull_cache;
                    while (s1_ != null) {
                        // Requires a receiver that is not a pointer but is null; values failing
                        // this guard move on to the generic paths.
                        if ((s1_.interop_.accepts(value)) && !(s1_.interop_.isPointer(value)) && (s1_.interop_.isNull(value))) {
                            return putNull(value, s1_.interop_);
                        }
                        s1_ = s1_.next_;
                    }
                }
                if ((state & 0b100) != 0 /* is-active putGeneric(Object, Node, InteropLibrary, InlinedBranchProfile) */) {
                    PutGeneric0Data s4_ = putGeneric0_cache;
                    while (s4_ != null) {
                        if ((s4_.interop_.accepts(value))) {
                            // The link itself is passed as the node, so
                            // INLINED_PUT_GENERIC0_EXCEPTION_ records its branch in that link's
                            // putGeneric0_state_0_.
                            Node node__ = s4_;
                            return ArgumentNode.ToPointerNode.putGeneric(value, node__, s4_.interop_, INLINED_PUT_GENERIC0_EXCEPTION_);
                        }
                        s4_ = s4_.next_;
                    }
                }
                if ((state & 0b1000) != 0 /* is-active putGeneric(Object, Node, InteropLibrary, InlinedBranchProfile) */) {
                    // Last resort after all chains missed, taken only once the uncached generic
                    // bit is set.
                    return putGeneric1Boundary(state, value);
                }
            }
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(value);
        }

        /**
         * Passes this node both as the encapsulating node and as putGeneric's node argument, so
         * the profile writes bit 5 of this node's state_0_. The finally block restores the
         * previous encapsulating node.
         */
        @CompilerDirectives.TruffleBoundary
        private Object putGeneric1Boundary(int state, Object value) throws UnsupportedTypeException {
            EncapsulatingNodeReference encapsulating_ = EncapsulatingNodeReference.getCurrent();
            Node encapsulatingNode_ = encapsulating_.set(this);
            try {
                Node node_ = (this);
                InteropLibrary interop__ = (INTEROP_LIBRARY_.getUncached(value));
                return ArgumentNode.ToPointerNode.putGeneric(value, node_, interop__, INLINED_PUT_GENERIC1_EXCEPTION_);
            } finally {
                encapsulating_.set(encapsulatingNode_);
            }
        }

        /**
         * Interpreter-only slow path; execute boxes its long result. Each path is capped at three
         * links. The specific paths are skipped once either generic bit is set, and putPointer
         * also once excluded.
         */
        private long executeAndSpecialize(Object value) throws UnsupportedTypeException {
            int state = state_0_;
            // Both generic bits clear and putPointer not excluded: only then may a pointer link be
            // found or added.
            if ((state & 0b1100 /* is-not-active putGeneric(Object, Node, InteropLibrary, InlinedBranchProfile) || putGeneric(Object, Node, InteropLibrary, InlinedBranchProfile) */) == 0 && (state & 0b10) == 0 /* putPointer(Object, InteropLibrary) not excluded */) {
                int count0_ = 0;
                PutPointerData s0_ = this.putPointer_cache;
                PutPointerData s0_original = s0_;
                while (true) {
                    while (s0_ != null) {
                        if ((s0_.interop_.accepts(value)) && (s0_.interop_.isPointer(value))) {
                            break;
                        }
                        s0_ = s0_.next_;
                        count0_++;
                    }
                    // On a miss, a fresh library is created and adopted by this node before it is
                    // known whether a link will keep it. It is asked isPointer to decide whether
                    // putPointer applies at all.
                    if (s0_ == null) {
                        InteropLibrary pointerInterop = this.insert((INTEROP_LIBRARY_.create(value)));
                        if (pointerInterop.isPointer(value)) {
                            // A pointer value meeting a full chain leaves s0_ null, so control
                            // moves on to putNull and then putGeneric.
                            if (!(count0_ < 3)) {
                                break;
                            }
                            s0_ = PUT_POINTER_CACHE_UPDATER.getVolatile(this);
                            // A head changed by another thread restarts the scan from the new head
                            // with the count reset.
                            if (s0_original != s0_) {
                                s0_original = s0_;
                                count0_ = 0;
                                s0_ = s0_original;
                                continue;
                            }
                            s0_ = this.insert(new PutPointerData(s0_original));
                            // The same library is adopted by the new link and checked to be
                            // non-null before the link is published.
                            Objects.requireNonNull(s0_.insert(pointerInterop), "Specialization 'putPointer(Object, InteropLibrary)' cache 'interop' returned a 'null' default value. " + "The cache initializer must never return a default value for this cache. " + "Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
                            s0_.interop_ = pointerInterop;
                            // The publish fails if another thread moved the head; the scan then
                            // restarts from the head first seen.
                            boolean wasUpdated_1 = PUT_POINTER_CACHE_UPDATER.compareAndSet(this, s0_original, s0_);
                            if (!wasUpdated_1) {
                                count0_ = 0;
                                s0_ = s0_original;
                                continue;
                            }
                            // Set only after a successful publish, so bit 0 always comes with a
                            // non-empty pointer chain.
                            state = state | 0b1 /* add-active putPointer(Object, InteropLibrary) */;
                            state_0_ = state;
                        }
                    }
                    break;
                }
                if (s0_ != null) {
                    // A failure here is handled as in execute. The recursive call ends because bit
                    // 1 is now set, which skips this block.
                    try {
                        return putPointer(value, s0_.interop_);
                    } catch (UnsupportedMessageException ex) {
                        CompilerDirectives.transferToInterpreterAndInvalidate();
                        state = state_0_;
                        state = state & 0xfffffffe /* remove-active putPointer(Object, InteropLibrary) */;
                        state = state | 0b10 /* exclude putPointer(Object, InteropLibrary) from now on */;
                        state_0_ = state;
                        putPointer_cache = null;
                        return executeAndSpecialize(value);
                    }
                }
            }
            // The null path has no exclusion bit and is only closed off when a generic path turns
            // on.
            if ((state & 0b1100) == 0 /* is-not-active putGeneric(Object, Node, InteropLibrary, InlinedBranchProfile) || putGeneric(Object, Node, InteropLibrary, InlinedBranchProfile) */) {
                int count1_ = 0;
                PutNullData s1_ = this.putNull_cache;
                PutNullData s1_original = s1_;
                while (true) {
                    while (s1_ != null) {
                        if ((s1_.interop_.accepts(value)) && !(s1_.interop_.isPointer(value)) && (s1_.interop_.isNull(value))) {
                            break;
                        }
                        s1_ = s1_.next_;
                        count1_++;
                    }
                    if (s1_ == null) {
                        InteropLibrary nullInterop = this.insert((INTEROP_LIBRARY_.create(value)));
                        // Example: a value whose library reports isPointer true never enters here,
                        // even if isNull is also true, so no null link is made for it.
                        if (!(nullInterop.isPointer(value)) && nullInterop.isNull(value)) {
                            if (!(count1_ < 3)) {
                                break;
                            }
                            // Same race handling as the pointer chain: a moved head means
                            // rescanning before adding.
                            s1_ = PUT_NULL_CACHE_UPDATER.getVolatile(this);
                            if (s1_original != s1_) {
                                s1_original = s1_;
                                count1_ = 0;
                                s1_ = s1_original;
                                continue;
                            }
                            s1_ = this.insert(new PutNullData(s1_original));
                            Objects.requireNonNull(s1_.insert(nullInterop), "Specialization 'putNull(Object, InteropLibrary)' cache 'interop' returned a 'null' default value. " + "The cache initializer must never return a default value for this cache. " + "Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
                            s1_.interop_ = nullInterop;
                            // If the compare-and-set loses, the count resets and the scan starts
                            // over.
                            boolean wasUpdated_2 = PUT_NULL_CACHE_UPDATER.compareAndSet(this, s1_original, s1_);
                            if (!wasUpdated_2) {
                                count1_ = 0;
                                s1_ = s1_original;
                                continue;
                            }
                            // Turns on the null chain once the new link is visible in
                            // putNull_cache.
                            state = state | 0b10000 /* add-active putNull(Object, InteropLibrary) */;
                            state_0_ = state;
                        }
                    }
                    break;
                }
                if (s1_ != null) {
                    return putNull(value, s1_.interop_);
                }
            }
            // Cached generic path, used while the uncached generic bit is clear; any value its
            // library accepts matches.
            Node node_ = null;
            if ((state & 0b1000 /* is-not-active putGeneric(Object, Node, InteropLibrary, InlinedBranchProfile) */) == 0) {
                // Each pass re-reads the head with a volatile read and counts from zero, so a
                // failed compare-and-set simply loops.
                while (true) {
                    int count4_ = 0;
                    PutGeneric0Data s4_ = PUT_GENERIC0_CACHE_UPDATER.getVolatile(this);
                    PutGeneric0Data s4_original = s4_;
                    while (s4_ != null) {
                        if ((s4_.interop_.accepts(value))) {
                            node_ = (s4_);
                            break;
                        }
                        s4_ = s4_.next_;
                        count4_++;
                    }
                    // Up to three generic links. A value of a fourth kind leaves s4_ null and
                    // drops through to the uncached switch.
                    if (s4_ == null && count4_ < 3) {
                        s4_ = this.insert(new PutGeneric0Data(s4_original));
                        node_ = (s4_);
                        InteropLibrary interop__ = s4_.insert((INTEROP_LIBRARY_.create(value)));
                        Objects.requireNonNull(interop__, "Specialization 'putGeneric(Object, Node, InteropLibrary, InlinedBranchProfile)' cache 'interop' returned a 'null' default value. " + "The cache initializer must never return a default value for this cache. " + "Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
                        s4_.interop_ = interop__;
                        // On a lost race the whole scan is redone; on success the specific chains
                        // are dropped below.
                        boolean wasUpdated_3 = PUT_GENERIC0_CACHE_UPDATER.compareAndSet(this, s4_original, s4_);
                        if (!wasUpdated_3) {
                            continue;
                        }
                        // Once a generic link exists, the pointer and null chains are freed and
                        // bits 0 and 4 cleared by mask 0xffffffee, and bit 2 is set. Example:
                        // 0b10001 becomes 0b00100. Bit 1, if set, is kept.
                        putPointer_cache = null;
                        putNull_cache = null;
                        state = state & 0xffffffee /* remove-active putPointer(Object, InteropLibrary), putNull(Object, InteropLibrary) */;
                        state = state | 0b100 /* add-active putGeneric(Object, Node, InteropLibrary, InlinedBranchProfile) */;
                        state_0_ = state;
                    }
                    if (s4_ != null) {
                        return ArgumentNode.ToPointerNode.putGeneric(value, node_, s4_.interop_, INLINED_PUT_GENERIC0_EXCEPTION_);
                    }
                    break;
                }
            }
            // Uncached switch: all three chains are dropped, bits 0, 2 and 4 cleared with
            // 0xffffffea, and bit 3 set, so 0b00100 becomes 0b01000. Bits 1 and 5 are left as they
            // were.
            InteropLibrary interop__ = null;
            EncapsulatingNodeReference encapsulating__ = EncapsulatingNodeReference.getCurrent();
            Node encapsulatingNode__ = encapsulating__.set(this);
            try {
                node_ = (this);
                interop__ = (INTEROP_LIBRARY_.getUncached(value));
                this.putPointer_cache = null;
                this.putNull_cache = null;
                this.putGeneric0_cache = null;
                state = state & 0xffffffea /* remove-active putPointer(Object, InteropLibrary), putNull(Object, InteropLibrary), putGeneric(Object, Node, InteropLibrary, InlinedBranchProfile) */;
                state = state | 0b1000 /* add-active putGeneric(Object, Node, InteropLibrary, InlinedBranchProfile) */;
                state_0_ = state;
                return ArgumentNode.ToPointerNode.putGeneric(value, node_, interop__, INLINED_PUT_GENERIC1_EXCEPTION_);
            } finally {
                encapsulating__.set(encapsulatingNode__);
            }
        }

        /**
         * Masks with 0b11101 so the exclusion bit and profile bit 5 do not count. Example: 0b00010
         * is UNINITIALIZED. 0b10010 has one active bit and is MONOMORPHIC if the null chain has at
         * most one link. 0b10001 is POLYMORPHIC.
         */
        @Override
        public NodeCost getCost() {
            int state = state_0_;
            if ((state & 0b11101) == 0 /* is-not-active putPointer(Object, InteropLibrary) || putNull(Object, InteropLibrary) || putGeneric(Object, Node, InteropLibrary, InlinedBranchProfile) || putGeneric(Object, Node, InteropLibrary, InlinedBranchProfile) */) {
                return NodeCost.UNINITIALIZED;
            } else {
                if ((state & 0b11101 & ((state & 0b11101) - 1)) == 0 /* is-single-active */) {
                    PutPointerData s0_ = this.putPointer_cache;
                    PutNullData s1_ = this.putNull_cache;
                    PutGeneric0Data s4_ = this.putGeneric0_cache;
                    if ((s0_ == null || s0_.next_ == null) && (s1_ == null || s1_.next_ == null) && (s4_ == null || s4_.next_ == null)) {
                        return NodeCost.MONOMORPHIC;
                    }
                }
                return NodeCost.POLYMORPHIC;
            }
        }

        /**
         * Only factory for the node, since the constructor is private; it never returns null.
         */
        @NeverDefault
        public static ArgumentNode.ToPointerNode create(PanamaType type) {
            return new ToPointerNodeGen(type);
        }

        /**
         * Link in the pointer chain. When the link was added, its library reported isPointer true
         * for the value that caused it.
         */
        @GeneratedBy(ArgumentNode.ToPointerNode.class)
        @DenyReplace
        private static final class PutPointerData extends Node implements DSLSupport.SpecializationDataNode {

            @Node.Child PutPointerData next_;
            @Node.Child InteropLibrary interop_;

            PutPointerData(PutPointerData next_) {
                this.next_ = next_;
            }

            @Override
            public NodeCost getCost() {
                return NodeCost.NONE;
            }
        }

        /**
         * Link in the null chain, holding a library that saw a non-pointer null value when the
         * link was added.
         */
        @GeneratedBy(ArgumentNode.ToPointerNode.class)
        @DenyReplace
        private static final class PutNullData extends Node implements DSLSupport.SpecializationDataNode {

            @Node.Child PutNullData next_;
            @Node.Child InteropLibrary interop_;

            PutNullData(PutNullData next_) {
                this.next_ = next_;
            }

            @Override
            public NodeCost getCost() {
                return NodeCost.NONE;
            }
        }

        /**
         * Link in the cached generic chain. Besides the next link and its library, it carries the
         * state word for its own branch profile and serves as the node handed to putGeneric.
         */
        @GeneratedBy(ArgumentNode.ToPointerNode.class)
        @DenyReplace
        private static final class PutGeneric0Data extends Node implements DSLSupport.SpecializationDataNode {

            @Node.Child PutGeneric0Data next_;

            /**
             * Bit 0 backs INLINED_PUT_GENERIC0_EXCEPTION_ through the updater on the outer class.
             * It is compilation-final, like the node's own state.
             */
            @CompilerDirectives.CompilationFinal @InlineSupport.UnsafeAccessedField private int putGeneric0_state_0_;
            @Child InteropLibrary interop_;

            PutGeneric0Data(PutGeneric0Data next_) {
                this.next_ = next_;
            }

            @Override
            public NodeCost getCost() {
                return NodeCost.NONE;
            }

            /**
             * Supplies a Lookup created inside this class, so the outer class's state updater can
             * reach the private putGeneric0_state_0_.
             */
            private static MethodHandles.Lookup lookup_() {
                return MethodHandles.lookup();
            }
        }
    }

    /**
     * Two-bit scheme as in the int8 node, with a float result boxed by execute: bit 0 selects the
     * chain of at most three cached libraries, bit 1 the uncached library.
     */
    @GeneratedBy(ArgumentNode.ToFLOATNode.class)
    static final class ToFLOATNodeGen extends ArgumentNode.ToFLOATNode {

        /**
         * Gives racing threads a volatile read and compare-and-set on convert0_cache when
         * prepending links.
         */
        static final InlineSupport.ReferenceField<Convert0Data> CONVERT0_CACHE_UPDATER = InlineSupport.ReferenceField.create(MethodHandles.lookup(), "convert0_cache", Convert0Data.class);

        /**
         * Zero until the first call. Compiled code folds it, so changes come only after
         * deoptimization.
         */
        @CompilerDirectives.CompilationFinal private int state_0_;
        /**
         * Newest-first chain of cached libraries, capped at three links.
         */
        @Child @InlineSupport.UnsafeAccessedField private Convert0Data convert0_cache;

        private ToFLOATNodeGen(PanamaType type) {
            super(type);
        }

        /**
         * The first cached library that accepts the value converts it. With no match, bit 1 routes
         * to the boundary; otherwise execution deoptimizes and respecializes.
         */
        @ExplodeLoop
        @Override
        Object execute(Object value) throws UnsupportedTypeException {
            int state = state_0_;
            if (state != 0 /* is-active */) {
                Convert0Data s1_ = convert0_cache;
                if (s1_ != null && (state & 0b1) != 0 /* is-active doConvert(Object, InteropLibrary) */) {
                    while (s1_ != null) {
                        if ((s1_.interop_.accepts(value))) {
                            return doConvert(value, s1_.interop_);
                        }
                        s1_ = s1_.next_;
                    }
                }
                if ((state & 0b10) != 0 /* is-active doConvert(Object, InteropLibrary) */) {
                    return convert1Boundary(state, value);
                }
            }
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(value);
        }

        /**
         * Uncached conversion behind a boundary, with this node as the encapsulating node until
         * the call returns or throws.
         */
        @CompilerDirectives.TruffleBoundary
        private Object convert1Boundary(int state, Object value) throws UnsupportedTypeException {
            EncapsulatingNodeReference encapsulating_ = EncapsulatingNodeReference.getCurrent();
            Node encapsulatingNode_ = encapsulating_.set(this);
            try {
                InteropLibrary interop__ = (INTEROP_LIBRARY_.getUncached(value));
                return doConvert(value, interop__);
            } finally {
                encapsulating_.set(encapsulatingNode_);
            }
        }

        /**
         * Float-returning slow path. It finds or adds a link while the chain has room, otherwise
         * it switches to the uncached library.
         */
        private float executeAndSpecialize(Object value) throws UnsupportedTypeException {
            int state = state_0_;
            if ((state & 0b10) == 0 /* is-not-active doConvert(Object, InteropLibrary) */) {
                int count0_ = 0;
                Convert0Data s1_ = this.convert0_cache;
                Convert0Data s1_original = s1_;
                while (true) {
                    while (s1_ != null) {
                        if ((s1_.interop_.accepts(value))) {
                            break;
                        }
                        s1_ = s1_.next_;
                        count0_++;
                    }
                    // Three misses mean a full chain; then nothing is added and s1_ stays null.
                    if (s1_ == null && count0_ < 3) {
                        s1_ = CONVERT0_CACHE_UPDATER.getVolatile(this);
                        if (s1_original != s1_) {
                            s1_original = s1_;
                            count0_ = 0;
                            s1_ = s1_original;
                            continue;
                        }
                        s1_ = this.insert(new Convert0Data(s1_original));
                        InteropLibrary interop__ = s1_.insert((INTEROP_LIBRARY_.create(value)));
                        Objects.requireNonNull(interop__, "Specialization 'doConvert(Object, InteropLibrary)' cache 'interop' returned a 'null' default value. " + "The cache initializer must never return a default value for this cache. " + "Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
                        s1_.interop_ = interop__;
                        // Publishes the new head only if it is unchanged since the scan; otherwise
                        // the loop repeats.
                        boolean wasUpdated_ = CONVERT0_CACHE_UPDATER.compareAndSet(this, s1_original, s1_);
                        if (!wasUpdated_) {
                            count0_ = 0;
                            s1_ = s1_original;
                            continue;
                        }
                        state = state | 0b1 /* add-active doConvert(Object, InteropLibrary) */;
                        state_0_ = state;
                    }
                    break;
                }
                if (s1_ != null) {
                    return doConvert(value, s1_.interop_);
                }
            }
            // Entered when uncached mode is on or the chain is full. It clears the chain and moves
            // state to 0b10 before converting.
            InteropLibrary interop__ = null;
            EncapsulatingNodeReference encapsulating__ = EncapsulatingNodeReference.getCurrent();
            Node encapsulatingNode__ = encapsulating__.set(this);
            try {
                interop__ = (INTEROP_LIBRARY_.getUncached(value));
                this.convert0_cache = null;
                state = state & 0xfffffffe /* remove-active doConvert(Object, InteropLibrary) */;
                state = state | 0b10 /* add-active doConvert(Object, InteropLibrary) */;
                state_0_ = state;
                return doConvert(value, interop__);
            } finally {
                encapsulating__.set(encapsulatingNode__);
            }
        }

        /**
         * 0 is UNINITIALIZED. One bit with at most a single link is MONOMORPHIC. More links or
         * bits are POLYMORPHIC.
         */
        @Override
        public NodeCost getCost() {
            int state = state_0_;
            if (state == 0) {
                return NodeCost.UNINITIALIZED;
            } else {
                if ((state & (state - 1)) == 0 /* is-single-active */) {
                    Convert0Data c0 = this.convert0_cache;
                    if (c0 == null || c0.next_ == null) {
                        return NodeCost.MONOMORPHIC;
                    }
                }
                return NodeCost.POLYMORPHIC;
            }
        }

        /**
         * The constructor is private; nodes are made only here, and never as null.
         */
        @NeverDefault
        public static ArgumentNode.ToFLOATNode create(PanamaType type) {
            return new ToFLOATNodeGen(type);
        }

        /**
         * Chain link pairing one cached library with the next older link; cost NONE, replacement
         * denied.
         */
        @GeneratedBy(ArgumentNode.ToFLOATNode.class)
        @DenyReplace
        private static final class Convert0Data extends Node implements DSLSupport.SpecializationDataNode {

            @Node.Child Convert0Data next_;
            @Node.Child InteropLibrary interop_;

            Convert0Data(Convert0Data next_) {
                this.next_ = next_;
            }

            @Override
            public NodeCost getCost() {
                return NodeCost.NONE;
            }
        }
    }

    /**
     * Same chain-then-uncached scheme as the int8 node, with execute boxing the double result.
     */
    @GeneratedBy(ArgumentNode.ToDOUBLENode.class)
    static final class ToDOUBLENodeGen extends ArgumentNode.ToDOUBLENode {

        /**
         * Compare-and-set access to convert0_cache so concurrent specialization never drops a
         * link.
         */
        static final InlineSupport.ReferenceField<Convert0Data> CONVERT0_CACHE_UPDATER = InlineSupport.ReferenceField.create(MethodHandles.lookup(), "convert0_cache", Convert0Data.class);

        /**
         * Compilation-final: 0, 0b1 for the chain, or 0b10 for the uncached library.
         */
        @CompilerDirectives.CompilationFinal private int state_0_;
        /**
         * Chain head, newest link first, never longer than three.
         */
        @Child @InlineSupport.UnsafeAccessedField private Convert0Data convert0_cache;

        private ToDOUBLENodeGen(PanamaType type) {
            super(type);
        }

        /**
         * The chain walk is unrolled, and the first library that accepts the value converts it.
         * Otherwise bit 1 means the uncached boundary, and anything else means respecializing.
         */
        @ExplodeLoop
        @Override
        Object execute(Object value) throws UnsupportedTypeException {
            int state = state_0_;
            if (state != 0 /* is-active */) {
                Convert0Data s1_ = convert0_cache;
                if (s1_ != null && (state & 0b1) != 0 /* is-active doConvert(Object, InteropLibrary) */) {
                    while (s1_ != null) {
                        if ((s1_.interop_.accepts(value))) {
                            return doConvert(value, s1_.interop_);
                        }
                        s1_ = s1_.next_;
                    }
                }
                if ((state & 0b10) != 0 /* is-active doConvert(Object, InteropLibrary) */) {
                    return convert1Boundary(state, value);
                }
            }
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(value);
        }

        /**
         * Runs the uncached library outside compiled code, with the encapsulating node set to this
         * node and restored in finally.
         */
        @CompilerDirectives.TruffleBoundary
        private Object convert1Boundary(int state, Object value) throws UnsupportedTypeException {
            EncapsulatingNodeReference encapsulating_ = EncapsulatingNodeReference.getCurrent();
            Node encapsulatingNode_ = encapsulating_.set(this);
            try {
                InteropLibrary interop__ = (INTEROP_LIBRARY_.getUncached(value));
                return doConvert(value, interop__);
            } finally {
                encapsulating_.set(encapsulatingNode_);
            }
        }

        /**
         * Double-returning slow path. Example: with state 0b1 and three links, an unaccepted value
         * gives count0_ 3, so the chain is dropped and state becomes 0b10.
         */
        private double executeAndSpecialize(Object value) throws UnsupportedTypeException {
            int state = state_0_;
            if ((state & 0b10) == 0 /* is-not-active doConvert(Object, InteropLibrary) */) {
                int count0_ = 0;
                Convert0Data s1_ = this.convert0_cache;
                Convert0Data s1_original = s1_;
                while (true) {
                    while (s1_ != null) {
                        if ((s1_.interop_.accepts(value))) {
                            break;
                        }
                        s1_ = s1_.next_;
                        count0_++;
                    }
                    // Links are added only on a miss with fewer than three walked.
                    if (s1_ == null && count0_ < 3) {
                        s1_ = CONVERT0_CACHE_UPDATER.getVolatile(this);
                        if (s1_original != s1_) {
                            s1_original = s1_;
                            count0_ = 0;
                            s1_ = s1_original;
                            continue;
                        }
                        s1_ = this.insert(new Convert0Data(s1_original));
                        InteropLibrary interop__ = s1_.insert((INTEROP_LIBRARY_.create(value)));
                        Objects.requireNonNull(interop__, "Specialization 'doConvert(Object, InteropLibrary)' cache 'interop' returned a 'null' default value. " + "The cache initializer must never return a default value for this cache. " + "Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
                        s1_.interop_ = interop__;
                        // A lost compare-and-set discards the link and rescans.
                        boolean wasUpdated_ = CONVERT0_CACHE_UPDATER.compareAndSet(this, s1_original, s1_);
                        if (!wasUpdated_) {
                            count0_ = 0;
                            s1_ = s1_original;
                            continue;
                        }
                        state = state | 0b1 /* add-active doConvert(Object, InteropLibrary) */;
                        state_0_ = state;
                    }
                    break;
                }
                if (s1_ != null) {
                    return doConvert(value, s1_.interop_);
                }
            }
            // The uncached switch is one-way: nothing in this class clears bit 1 again.
            InteropLibrary interop__ = null;
            EncapsulatingNodeReference encapsulating__ = EncapsulatingNodeReference.getCurrent();
            Node encapsulatingNode__ = encapsulating__.set(this);
            try {
                interop__ = (INTEROP_LIBRARY_.getUncached(value));
                this.convert0_cache = null;
                state = state & 0xfffffffe /* remove-active doConvert(Object, InteropLibrary) */;
                state = state | 0b10 /* add-active doConvert(Object, InteropLibrary) */;
                state_0_ = state;
                return doConvert(value, interop__);
            } finally {
                encapsulating__.set(encapsulatingNode__);
            }
        }

        /**
         * Cost is derived from state bits and chain length, with the same thresholds as the other
         * conversion nodes.
         */
        @Override
        public NodeCost getCost() {
            int state = state_0_;
            if (state == 0) {
                return NodeCost.UNINITIALIZED;
            } else {
                if ((state & (state - 1)) == 0 /* is-single-active */) {
                    Convert0Data c0 = this.convert0_cache;
                    if (c0 == null || c0.next_ == null) {
                        return NodeCost.MONOMORPHIC;
                    }
                }
                return NodeCost.POLYMORPHIC;
            }
        }

        /**
         * Sole way to build the node; never returns null.
         */
        @NeverDefault
        public static ArgumentNode.ToDOUBLENode create(PanamaType type) {
            return new ToDOUBLENodeGen(type);
        }

        /**
         * Cached-library chain link; its cost NONE keeps it out of the owner's cost.
         */
        @GeneratedBy(ArgumentNode.ToDOUBLENode.class)
        @DenyReplace
        private static final class Convert0Data extends Node implements DSLSupport.SpecializationDataNode {

            @Node.Child Convert0Data next_;
            @Node.Child InteropLibrary interop_;

            Convert0Data(Convert0Data next_) {
                this.next_ = next_;
            }

            @Override
            public NodeCost getCost() {
                return NodeCost.NONE;
            }
        }
    }

    /**
     * Chain-or-uncached scheme as in the int8 node. Results pass through as Object, since
     * executeAndSpecialize here already returns Object.
     */
    @GeneratedBy(ArgumentNode.ToSTRINGNode.class)
    static final class ToSTRINGNodeGen extends ArgumentNode.ToSTRINGNode {

        /**
         * Volatile read and compare-and-set handle for convert0_cache, used when several threads
         * specialize the node together.
         */
        static final InlineSupport.ReferenceField<Convert0Data> CONVERT0_CACHE_UPDATER = InlineSupport.ReferenceField.create(MethodHandles.lookup(), "convert0_cache", Convert0Data.class);

        /**
         * Compilation-final state; bit 0 for the chain, bit 1 for the uncached library.
         */
        @CompilerDirectives.CompilationFinal private int state_0_;
        /**
         * Up to three cached libraries, newest first; null before the first call and after the
         * uncached switch.
         */
        @Child @InlineSupport.UnsafeAccessedField private Convert0Data convert0_cache;

        private ToSTRINGNodeGen(PanamaType type) {
            super(type);
        }

        /**
         * Converts with the first accepting cached library, else uses the boundary when bit 1 is
         * set, else deoptimizes and respecializes.
         */
        @ExplodeLoop
        @Override
        Object execute(Object value) throws UnsupportedTypeException {
            int state = state_0_;
            if (state != 0 /* is-active */) {
                Convert0Data s1_ = convert0_cache;
                if (s1_ != null && (state & 0b1) != 0 /* is-active doConvert(Object, InteropLibrary) */) {
                    while (s1_ != null) {
                        if ((s1_.interop_.accepts(value))) {
                            return doConvert(value, s1_.interop_);
                        }
                        s1_ = s1_.next_;
                    }
                }
                if ((state & 0b10) != 0 /* is-active doConvert(Object, InteropLibrary) */) {
                    return convert1Boundary(state, value);
                }
            }
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(value);
        }

        /**
         * Boundary for the uncached library. It sets this node as the encapsulating node and
         * restores the old one when done.
         */
        @CompilerDirectives.TruffleBoundary
        private Object convert1Boundary(int state, Object value) throws UnsupportedTypeException {
            EncapsulatingNodeReference encapsulating_ = EncapsulatingNodeReference.getCurrent();
            Node encapsulatingNode_ = encapsulating_.set(this);
            try {
                InteropLibrary interop__ = (INTEROP_LIBRARY_.getUncached(value));
                return doConvert(value, interop__);
            } finally {
                encapsulating_.set(encapsulatingNode_);
            }
        }

        /**
         * Slow path returning Object. It adds a cached library for an unseen kind while the chain
         * has room, otherwise it switches to the uncached library.
         */
        private Object executeAndSpecialize(Object value) throws UnsupportedTypeException {
            int state = state_0_;
            if ((state & 0b10) == 0 /* is-not-active doConvert(Object, InteropLibrary) */) {
                int count0_ = 0;
                Convert0Data s1_ = this.convert0_cache;
                Convert0Data s1_original = s1_;
                while (true) {
                    while (s1_ != null) {
                        if ((s1_.interop_.accepts(value))) {
                            break;
                        }
                        s1_ = s1_.next_;
                        count0_++;
                    }
                    // The count of unmatched links decides room: fewer than three allows one more
                    // link.
                    if (s1_ == null && count0_ < 3) {
                        s1_ = CONVERT0_CACHE_UPDATER.getVolatile(this);
                        if (s1_original != s1_) {
                            s1_original = s1_;
                            count0_ = 0;
                            s1_ = s1_original;
                            continue;
                        }
                        s1_ = this.insert(new Convert0Data(s1_original));
                        InteropLibrary interop__ = s1_.insert((INTEROP_LIBRARY_.create(value)));
                        Objects.requireNonNull(interop__, "Specialization 'doConvert(Object, InteropLibrary)' cache 'interop' returned a 'null' default value. " + "The cache initializer must never return a default value for this cache. " + "Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
                        s1_.interop_ = interop__;
                        // If another thread published first, the loop rescans from the original
                        // head and then rereads the new one.
                        boolean wasUpdated_ = CONVERT0_CACHE_UPDATER.compareAndSet(this, s1_original, s1_);
                        if (!wasUpdated_) {
                            count0_ = 0;
                            s1_ = s1_original;
                            continue;
                        }
                        // Bit 0 is set once the link is visible, so execute will find it on the
                        // next call.
                        state = state | 0b1 /* add-active doConvert(Object, InteropLibrary) */;
                        state_0_ = state;
                    }
                    break;
                }
                if (s1_ != null) {
                    return doConvert(value, s1_.interop_);
                }
            }
            // Taken when uncached mode is already on or three links exist. Clears the chain, sets
            // state to 0b10, and converts with an uncached library.
            InteropLibrary interop__ = null;
            EncapsulatingNodeReference encapsulating__ = EncapsulatingNodeReference.getCurrent();
            Node encapsulatingNode__ = encapsulating__.set(this);
            try {
                interop__ = (INTEROP_LIBRARY_.getUncached(value));
                this.convert0_cache = null;
                state = state & 0xfffffffe /* remove-active doConvert(Object, InteropLibrary) */;
                state = state | 0b10 /* add-active doConvert(Object, InteropLibrary) */;
                state_0_ = state;
                return doConvert(value, interop__);
            } finally {
                encapsulating__.set(encapsulatingNode__);
            }
        }

        /**
         * UNINITIALIZED at 0. MONOMORPHIC for one bit and at most one link. POLYMORPHIC otherwise.
         */
        @Override
        public NodeCost getCost() {
            int state = state_0_;
            if (state == 0) {
                return NodeCost.UNINITIALIZED;
            } else {
                if ((state & (state - 1)) == 0 /* is-single-active */) {
                    Convert0Data c0 = this.convert0_cache;
                    if (c0 == null || c0.next_ == null) {
                        return NodeCost.MONOMORPHIC;
                    }
                }
                return NodeCost.POLYMORPHIC;
            }
        }

        /**
         * Only factory for the node, since the constructor is private; the result is never null.
         */
        @NeverDefault
        public static ArgumentNode.ToSTRINGNode create(PanamaType type) {
            return new ToSTRINGNodeGen(type);
        }

        /**
         * Final chain link type: one cached library, the older link, cost NONE and replacement
         * denied.
         */
        @GeneratedBy(ArgumentNode.ToSTRINGNode.class)
        @DenyReplace
        private static final class Convert0Data extends Node implements DSLSupport.SpecializationDataNode {

            @Node.Child Convert0Data next_;
            @Node.Child InteropLibrary interop_;

            Convert0Data(Convert0Data next_) {
                this.next_ = next_;
            }

            @Override
            public NodeCost getCost() {
                return NodeCost.NONE;
            }
        }
    }
}
