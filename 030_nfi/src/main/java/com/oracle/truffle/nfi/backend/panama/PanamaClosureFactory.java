/*
 * Builds a self-specializing call node that reads a receiver from its child argument node and
 * passes it to the inherited doCall along with an InteropLibrary. A state bitfield picks the path.
 * Bit 0 means a linked list of up to three receiver-specific cached libraries is in use. Bit 1
 * means the single uncached library is used for every receiver. When no active path fits, execute
 * drops to the interpreter and executeAndSpecialize either prepends a cache entry with
 * compare-and-set or switches for good to the generic state. getCost reads the same state and
 * list.
 */
package com.oracle.truffle.nfi.backend.panama;

import com.oracle.truffle.api.CompilerDirectives;
import com.oracle.truffle.api.dsl.DSLSupport;
import com.oracle.truffle.api.dsl.GeneratedBy;
import com.oracle.truffle.api.dsl.InlineSupport;
import com.oracle.truffle.api.dsl.NeverDefault;
import com.oracle.truffle.api.frame.VirtualFrame;
import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.library.LibraryFactory;
import com.oracle.truffle.api.nodes.DenyReplace;
import com.oracle.truffle.api.nodes.EncapsulatingNodeReference;
import com.oracle.truffle.api.nodes.ExplodeLoop;
import com.oracle.truffle.api.nodes.Node;
import com.oracle.truffle.api.nodes.NodeCost;

import java.lang.invoke.MethodHandles;
import java.util.Objects;

@GeneratedBy(PanamaClosure.class)
final class PanamaClosureFactory {

    /**
     * Resolved once and shared by every node, this factory supplies both the per-receiver
     * libraries (create) and the uncached one (getUncached).
     */
    private static final LibraryFactory<InteropLibrary> INTEROP_LIBRARY = LibraryFactory.resolve(InteropLibrary.class);

    @GeneratedBy(PanamaClosure.CallClosureNode.class)
    static final class CallClosureNodeGen extends PanamaClosure.CallClosureNode {

        /**
         * Evaluated at the start of each execute; its value is the receiver tested by accepts and
         * passed to doCall.
         */
        @Node.Child private ClosureArgumentNode receiver;
        // field name is looked up reflectively by CALL0_CACHE_UPDATER
        @Node.Child @InlineSupport.UnsafeAccessedField private Call0Data call0_cache;

        /**
         * Bit 0b1 marks the cached list active and 0b10 the generic path; 0 means nothing has been
         * chosen yet. Because it is CompilationFinal, execute invalidates compiled code before
         * executeAndSpecialize changes it.
         */
        @CompilerDirectives.CompilationFinal private int state;

        /**
         * Gives volatile reads and compare-and-set on call0_cache, so two threads specializing at
         * once cannot drop each other's list entries.
         */
        static final InlineSupport.ReferenceField<Call0Data> CALL0_CACHE_UPDATER = InlineSupport.ReferenceField.create(MethodHandles.lookup(), "call0_cache", Call0Data.class);

        private CallClosureNodeGen(PanamaSignature.CachedSignatureInfo signature, ClosureArgumentNode receiver) {
            super(signature);
            this.receiver = receiver;
        }

        @Override
        @ExplodeLoop
        protected Object execute(VirtualFrame frameValue) {
            // The state is read once into a local so that both bit checks see the same value.
            int state_ = this.state;
            Object receiverValue = this.receiver.execute(frameValue);
            if (state_ != 0) /* Neither active nor excluded */ {
                if ((state_ & 0b1) != 0 /* is-active doCall(VirtualFrame, Object, InteropLibrary) */) {
                    Call0Data s0_ = this.call0_cache;
                    while (s0_ != null) {
                        // The first entry whose library accepts the receiver is used; new entries
                        // are prepended, so the list runs newest first.
                        if ((s0_.interop.accepts(receiverValue))) {
                            return doCall(frameValue, receiverValue, s0_.interop);
                        }
                        s0_ = s0_.next;
                    }
                }
                if ((state_ & 0b10) != 0 /* is-active doCall(VirtualFrame, Object, InteropLibrary) (generic) */) {
                    // Uncached library calls get this node as their encapsulating node; the
                    // finally block restores the previous one even if doCall throws.
                    EncapsulatingNodeReference encapsulating_ = EncapsulatingNodeReference.getCurrent();
                    Node encapsulatingNode_ = encapsulating_.set(this);
                    try {
                        InteropLibrary interop;
                        interop = INTEROP_LIBRARY.getUncached();
                        return doCall(frameValue, receiverValue, interop);
                    } finally {
                        encapsulating_.set(encapsulatingNode_);
                    }
                }
            }
            // Reached on the first execution (state 0) or when no cached entry accepts and the
            // generic bit is off.
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(frameValue, receiverValue);
        }

        private Object executeAndSpecialize(VirtualFrame frameValue, Object receiverValue) {
            int state_ = this.state;
            // Once the generic path is active the cached list is never consulted again, so the
            // uncached library is used directly.
            if ((state_ & 0b10) == 0 /* is-not-active doCall(VirtualFrame, Object, InteropLibrary) (generic) */) {
                // Repeats only when another thread changed the list head between the volatile read
                // and the compare-and-set.
                while (true) {
                    int count0_ = 0;
                    Call0Data s0_ = CALL0_CACHE_UPDATER.getVolatile(this);
                    Call0Data s0_original = s0_;
                    while (s0_ != null) {
                        if ((s0_.interop.accepts(receiverValue))) {
                            break;
                        }
                        s0_ = s0_.next;
                        count0_++;
                    }
                    // A new entry is made only when none accepts and fewer than three exist; with
                    // three non-accepting entries count0_ is 3, so control falls through to the
                    // generic path.
                    if (s0_ == null && count0_ < (3)) {
                        // The entry links to the head read above and is adopted as a child of this
                        // node.
                        s0_ = this.insert(new Call0Data(s0_original));
                        InteropLibrary interop;
                        // The receiver-specific library is adopted under the entry so that it
                        // becomes part of the node tree.
                        interop = s0_.insert((INTEROP_LIBRARY.create(receiverValue)));
                        Objects.requireNonNull(interop,
                                "Specialization 'doCall(VirtualFrame, Object, InteropLibrary)' cache 'interop' returned a 'null' default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
                        s0_.interop = interop;
                        // The entry is published only if the head is unchanged; otherwise the loop
                        // rescans the new list, which may already hold an accepting entry.
                        if (!CALL0_CACHE_UPDATER.compareAndSet(this, s0_original, s0_)) {
                            continue;
                        }
                        this.state = state_ = state_ | 0b1 /* add-active doCall(VirtualFrame, Object, InteropLibrary) */;
                    }
                    // Here s0_ is either an existing accepting entry or the one just published.
                    if (s0_ != null) {
                        return doCall(frameValue, receiverValue, s0_.interop);
                    }
                    break;
                }
            }

            InteropLibrary interop = null;
            EncapsulatingNodeReference encapsulating_ = EncapsulatingNodeReference.getCurrent();
            Node encapsulatingNode_ = encapsulating_.set(this);
            try {
                interop = INTEROP_LIBRARY.getUncached();
                // Dropping the list and swapping bit 0 for bit 1 makes execute take the uncached
                // path for every later receiver.
                this.call0_cache = null;
                this.state = state_ = (state_ & 0xfffffffe /* remove-active doCall(VirtualFrame, Object, InteropLibrary) */) | 0b10 /* add-active doCall(VirtualFrame, Object, InteropLibrary) (generic) */;
                return doCall(frameValue, receiverValue, interop);
            } finally {
                encapsulating_.set(encapsulatingNode_);
            }
        }

        @Override
        public NodeCost getCost() {
            int state_ = this.state;
            if (state_ == 0b0) {
                return NodeCost.UNINITIALIZED;
            } else {
                // x & (x - 1) is zero only when one bit is set. So state 0b1 with one entry, or
                // 0b10 with the list cleared, is monomorphic; 0b1 with two entries is polymorphic.
                if ((state_ & (state_ - 0b1)) == 0 /* is-single-active  */) {
                    Call0Data s0_ = this.call0_cache;
                    if (s0_ == null || s0_.next == null) {
                        return NodeCost.MONOMORPHIC;
                    }
                }
                return NodeCost.POLYMORPHIC;
            }
        }

        @NeverDefault
        public static PanamaClosure.CallClosureNode create(PanamaSignature.CachedSignatureInfo signature, ClosureArgumentNode receiver) {
            return new CallClosureNodeGen(signature, receiver);
        }

        @GeneratedBy(PanamaClosure.CallClosureNode.class)
        @DenyReplace
        private static final class Call0Data extends Node implements DSLSupport.SpecializationDataNode {

            @Node.Child Call0Data next;
            @Node.Child InteropLibrary interop;

            Call0Data(Call0Data next) {
                this.next = next;
            }

            @Override
            public NodeCost getCost() {
                return NodeCost.NONE;
            }

        }
    }
}
