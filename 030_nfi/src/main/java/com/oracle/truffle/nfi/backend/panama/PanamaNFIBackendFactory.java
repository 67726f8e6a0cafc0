/*
 * Creates the two Panama NFI backend nodes that load native libraries: one for the default library
 * and one for a library given by name. Each node starts uninitialized. On its first execution it
 * creates an NFIBackendLibrary for itself, adopts it as a child, and sets bit 0 of state. After
 * that, execute calls the inherited load method directly as long as the stored library accepts the
 * node. Bit 1 of the same state int holds the inlined branch profile that both load methods
 * receive.
 */
package com.oracle.truffle.nfi.backend.panama;

import com.oracle.truffle.api.CompilerDirectives;
import com.oracle.truffle.api.dsl.GeneratedBy;
import com.oracle.truffle.api.dsl.InlineSupport;
import com.oracle.truffle.api.dsl.NeverDefault;
import com.oracle.truffle.api.frame.VirtualFrame;
import com.oracle.truffle.api.library.LibraryFactory;
import com.oracle.truffle.api.nodes.Node;
import com.oracle.truffle.api.nodes.NodeCost;
import com.oracle.truffle.api.profiles.InlinedBranchProfile;
import com.oracle.truffle.nfi.backend.spi.NFIBackendLibrary;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.util.Objects;

@GeneratedBy(PanamaNFIBackend.class)
final class PanamaNFIBackendFactory {

    /**
     * Resolved once and shared by both node classes; each node asks it for its own library
     * instance in executeAndSpecialize.
     */
    private static final LibraryFactory<NFIBackendLibrary> BACKEND_LIBRARY_FACTORY = LibraryFactory.resolve(NFIBackendLibrary.class);

    @GeneratedBy(PanamaNFIBackend.LoadDefaultNode.class)
    static final class LoadDefaultNodeGen extends PanamaNFIBackend.LoadDefaultNode {

        /**
         * Gives the inlined profile below atomic access to the state field declared in this class.
         */
        private static final InlineSupport.StateField STATE_UPDATER = InlineSupport.StateField.create(MethodHandles.lookup(), "state");
        /**
         * subUpdater(1, 1) hands the profile bit 1 only, so it cannot disturb the active flag in
         * bit 0.
         */
        private static final InlinedBranchProfile INLINED_ERROR = InlinedBranchProfile.inline(InlineSupport.InlineTarget.create(InlinedBranchProfile.class, LoadDefaultNodeGen.STATE_UPDATER.subUpdater(1, 1)));

        /**
         * Bit 0 is set once the library is installed. Bit 1 belongs to INLINED_ERROR. Values are
         * only 0 or 1 in each bit, so 0b11 means specialized and the error branch has been seen.
         */
        @CompilerDirectives.CompilationFinal @InlineSupport.UnsafeAccessedField private int state;
        /**
         * Null until the first execution. Afterwards it holds the library created with this node
         * as receiver.
         */
        @Node.Child private NFIBackendLibrary library;

        private LoadDefaultNodeGen(PanamaNFILanguage language) {
            super(language);
        }

        @Override
        public Object execute(VirtualFrame frameValue) {
            int stateValue = this.state;
            // The fast path needs both the active bit and a non-null library that still accepts
            // this node. Otherwise it falls through to the slow path below.
            if ((stateValue & 0b1) != 0 /* is-active loadDefault(VirtualFrame, NFIBackendLibrary, InlinedBranchProfile) */) {
                NFIBackendLibrary libraryValue_ = this.library;
                if (libraryValue_ != null && libraryValue_.accepts(this)) {
                    return this.loadDefault(frameValue, libraryValue_, INLINED_ERROR);
                }
            }
            // Any miss discards compiled code for this node and reruns specialization in the
            // interpreter.
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return this.executeAndSpecialize(frameValue);
        }

        private Object executeAndSpecialize(VirtualFrame frameValue) {
            int stateValue = this.state;
            // insert adopts the new library as a child of this node, so it joins the AST before
            // use.
            NFIBackendLibrary libraryValue_1 = (NFIBackendLibrary) this.insert((BACKEND_LIBRARY_FACTORY.create(this)));
            Objects.requireNonNull(libraryValue_1, "Specialization 'loadDefault(VirtualFrame, NFIBackendLibrary, InlinedBranchProfile)' cache 'self' returned a 'null' default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
            // The fence makes the library store visible before the state bit, so another thread
            // that sees bit 0 set also sees a non-null library.
            VarHandle.storeStoreFence();
            this.library = libraryValue_1;
            stateValue = stateValue | 0b1 /* add-active loadDefault(VirtualFrame, NFIBackendLibrary, InlinedBranchProfile) */;
            this.state = stateValue;
            return this.loadDefault(frameValue, libraryValue_1, INLINED_ERROR);
        }

        @Override
        public NodeCost getCost() {
            int stateValue = this.state;
            // With bit 0 clear no library exists yet. Once set, there is exactly one
            // specialization, so the node reports MONOMORPHIC.
            if ((stateValue & 0b1) == 0 /* is-not-active loadDefault(VirtualFrame, NFIBackendLibrary, InlinedBranchProfile) */) {
                return NodeCost.UNINITIALIZED;
            } else {
                return NodeCost.MONOMORPHIC;
            }
        }

        @NeverDefault
        public static PanamaNFIBackend.LoadDefaultNode create(PanamaNFILanguage language) {
            return new LoadDefaultNodeGen(language);
        }

    }

    @GeneratedBy(PanamaNFIBackend.LoadLibraryNode.class)
    static final class LoadLibraryNodeGen extends PanamaNFIBackend.LoadLibraryNode {

        private static final InlineSupport.StateField STATE_UPDATER = InlineSupport.StateField.create(MethodHandles.lookup(), "state");
        private static final InlinedBranchProfile INLINED_ERROR = InlinedBranchProfile.inline(InlineSupport.InlineTarget.create(InlinedBranchProfile.class, LoadLibraryNodeGen.STATE_UPDATER.subUpdater(1, 1)));

        @CompilerDirectives.CompilationFinal @InlineSupport.UnsafeAccessedField private int state;
        @Node.Child private NFIBackendLibrary library;

        /**
         * The name is kept by the superclass; this class never reads it.
         */
        private LoadLibraryNodeGen(PanamaNFILanguage language, String name) {
            super(language, name);
        }

        @Override
        public Object execute(VirtualFrame frameValue) {
            int stateValue = this.state;
            // The fast path applies only once bit 0 is set and the cached library still accepts
            // this node.
            if ((stateValue & 0b1) != 0 /* is-active loadLibrary(VirtualFrame, NFIBackendLibrary, InlinedBranchProfile) */) {
                NFIBackendLibrary libraryValue_ = this.library;
                if (libraryValue_ != null && libraryValue_.accepts(this)) {
                    return this.loadLibrary(frameValue, libraryValue_, INLINED_ERROR);
                }
            }
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return this.executeAndSpecialize(frameValue);
        }

        private Object executeAndSpecialize(VirtualFrame frameValue) {
            int stateValue = this.state;
            // A fresh library is created and adopted per node instance, never shared between
            // nodes.
            NFIBackendLibrary libraryValue_1 = (NFIBackendLibrary) this.insert((BACKEND_LIBRARY_FACTORY.create(this)));
            Objects.requireNonNull(libraryValue_1, "Specialization 'loadLibrary(VirtualFrame, NFIBackendLibrary, InlinedBranchProfile)' cache 'self' returned a 'null' default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
            // Orders the library write before the state write, matching the load order used in
            // execute.
            VarHandle.storeStoreFence();
            this.library = libraryValue_1;
            stateValue = stateValue | 0b1 /* add-active loadLibrary(VirtualFrame, NFIBackendLibrary, InlinedBranchProfile) */;
            this.state = stateValue;
            return this.loadLibrary(frameValue, libraryValue_1, INLINED_ERROR);
        }

        @Override
        public NodeCost getCost() {
            int stateValue = this.state;
            // An unset bit 0 means the node has never executed.
            if ((stateValue & 0b1) == 0 /* is-not-active loadLibrary(VirtualFrame, NFIBackendLibrary, InlinedBranchProfile) */) {
                return NodeCost.UNINITIALIZED;
            } else {
                return NodeCost.MONOMORPHIC;
            }
        }

        @NeverDefault
        public static PanamaNFIBackend.LoadLibraryNode create(PanamaNFILanguage language, String name) {
            return new LoadLibraryNodeGen(language, name);
        }

    }

}
