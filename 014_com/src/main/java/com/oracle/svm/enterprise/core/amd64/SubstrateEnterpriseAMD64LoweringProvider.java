/*
 * Lowers array copy nodes for AMD64 images with vector-capable snippets, and widens the
 * memory-masking address policy for two enterprise node types. setConfiguration must run before
 * lower, because it builds the snippet templates that lower uses for exact copies and for
 * delayed-lowering copies. Any other node goes to the superclass. When the target is LLVM,
 * ArrayCopyNode skips the snippets entirely. The nested snippet class adapts the generic
 * ArrayCopySnippets to Substrate: hubs come from DynamicHub, the word size from the target, and
 * out-of-bounds copies are handed to the generic arraycopy call so that it raises the exception.
 */
package com.oracle.svm.enterprise.core.amd64;

import com.oracle.graal.compiler.enterprise.EnterpriseLoweringProvider;
import com.oracle.graal.nodes.enterprise.LoadAddressNode;
import com.oracle.svm.core.SubstrateTarget;
import com.oracle.svm.core.graal.amd64.AMD64MemoryMaskingAddressUsagePolicy;
import com.oracle.svm.core.graal.jdk.SubstrateArraycopySnippets;
import com.oracle.svm.core.graal.meta.RuntimeConfiguration;
import com.oracle.svm.core.graal.meta.SubstrateBasicLoweringProvider;
import com.oracle.svm.core.hub.DynamicHub;
import com.oracle.svm.core.snippets.KnownIntrinsics;
import com.oracle.svm.enterprise.core.SubstrateEnterpriseLoweringProvider;
import com.oracle.svm.enterprise.core.copying.RawMemCopyNode;

import jdk.graal.compiler.core.common.type.Stamp;
import jdk.graal.compiler.core.common.type.StampFactory;
import jdk.graal.compiler.graph.Node;
import jdk.graal.compiler.nodes.PiNode;
import jdk.graal.compiler.nodes.SnippetAnchorNode;
import jdk.graal.compiler.nodes.UnreachableNode;
import jdk.graal.compiler.nodes.extended.BranchProbabilityNode;
import jdk.graal.compiler.nodes.java.ArrayLengthNode;
import jdk.graal.compiler.nodes.spi.LoweringTool;
import jdk.graal.compiler.options.OptionValues;
import jdk.graal.compiler.phases.util.Providers;
import jdk.graal.compiler.replacements.DefaultJavaLoweringProvider;
import jdk.graal.compiler.replacements.ReplacementsUtil;
import jdk.graal.compiler.replacements.SnippetCounter;
import jdk.graal.compiler.replacements.arraycopy.ArrayCopyNode;
import jdk.graal.compiler.replacements.arraycopy.ArrayCopySnippets;
import jdk.graal.compiler.replacements.arraycopy.ArrayCopyWithDelayedLoweringNode;
import jdk.graal.compiler.vector.architecture.VectorArchitecture;
import jdk.vm.ci.meta.JavaKind;

import org.graalvm.word.LocationIdentity;

public class SubstrateEnterpriseAMD64LoweringProvider extends SubstrateEnterpriseLoweringProvider implements AMD64MemoryMaskingAddressUsagePolicy {

    /**
     * Stays null until setConfiguration runs; lowering a copy node before then would dereference
     * null.
     */
    private ArrayCopySnippets.Templates arraycopySnippets;

    /**
     * Fixed at construction: false when the basic provider targets LLVM, which sends every
     * ArrayCopyNode to the default lowering.
     */
    private final boolean useVectorStubs;

    public SubstrateEnterpriseAMD64LoweringProvider(DefaultJavaLoweringProvider basicLoweringProvider, VectorArchitecture vectorArchitecture) {
        super(basicLoweringProvider, vectorArchitecture);
        // The basic provider must be a SubstrateBasicLoweringProvider, otherwise the cast throws.
        useVectorStubs = !((SubstrateBasicLoweringProvider) basicLoweringProvider).targetingLLVM();
    }

    @Override
    public boolean canUseUnmaskedAddress(Node address, Node usage) {
        // An address whose usage is a LoadAddressNode may stay unmasked; every other usage is
        // decided by the AMD64 policy.
        return AMD64MemoryMaskingAddressUsagePolicy.super.canUseUnmaskedAddress(address, usage) || usage instanceof LoadAddressNode;
    }

    @Override
    public boolean mightNeedMaskedAddress(Node address, Node usage) {
        // A RawMemCopyNode usage is always treated as possibly needing a masked address, on top of
        // whatever the AMD64 policy reports.
        return AMD64MemoryMaskingAddressUsagePolicy.super.mightNeedMaskedAddress(address, usage) || usage instanceof RawMemCopyNode;
    }

    @Override
    public void setConfiguration(RuntimeConfiguration runtimeConfig, OptionValues options, Providers p) {
        // The superclass configuration runs first so the providers and options are set up before
        // the snippet templates are built from them.
        super.setConfiguration(runtimeConfig, options, p);
        SubstrateEnterpriseAMD64ArrayCopySnippets arraycopySnippetsImpl = new SubstrateEnterpriseAMD64ArrayCopySnippets();
        arraycopySnippets = new ArrayCopySnippets.Templates(arraycopySnippetsImpl, SnippetCounter.Group.NullFactory, options, p);
    }

    @Override
    public void lower(Node n, LoweringTool tool) {
        // Exact-type checks come first so that both array copy node kinds are caught before the
        // general lowering sees them.
        if (n instanceof ArrayCopyNode) {
            lowerSubstrateArraycopy((ArrayCopyNode) n, tool);
        } else if (n instanceof ArrayCopyWithDelayedLoweringNode) {
            // Delayed-lowering copies always use the snippets, whatever the useVectorStubs
            // setting.
            arraycopySnippets.lower((ArrayCopyWithDelayedLoweringNode) n, tool);
        } else {
            super.lower(n, tool);
        }
    }

    /**
     * Exact array copies use the snippets of this provider unless targeting LLVM; all other copies
     * use the default lowering.
     */
    private void lowerSubstrateArraycopy(ArrayCopyNode arraycopy, LoweringTool tool) {
        JavaKind elementKind = arraycopy.getElementKind();
        // Example trace: under LLVM, or for an inexact copy, the default lowering runs; an exact
        // int copy that may become a loop with vector moves wider than one element takes the
        // vectorizing snippet; an exact primitive copy without that takes the plain snippet; an
        // exact Object copy falls back to the default.
        if (!useVectorStubs || !arraycopy.isExact()) {
            super.lower(arraycopy, tool);
        } else if (mayBeVectorized(arraycopy)) {
            // Holds because mayBeVectorized returns true only after
            // EnterpriseLoweringProvider.mayExpandToLoop has passed.
            assert mayExpandToLoop(arraycopy);
            arraycopySnippets.lower(arraycopy, true, tool);
        } else if (elementKind != null && elementKind.isPrimitive()) {
            arraycopySnippets.lower(arraycopy, tool);
        } else {
            super.lower(arraycopy, tool);
        }
    }

    /**
     * True only when the copy may expand to a loop, its element kind is known, and the vector
     * architecture can move more than one element at its largest vector length; a supported move
     * length of 1 means scalar copies, so the result is false.
     */
    private boolean mayBeVectorized(ArrayCopyNode arraycopy) {
        if (!EnterpriseLoweringProvider.mayExpandToLoop(arraycopy)) {
            return false;
        }
        JavaKind elementKind = arraycopy.getElementKind();
        if (elementKind == null) {
            return false;
        }
        Stamp elementStamp = StampFactory.forKind(elementKind);
        int maxVectorLength = getVectorArchitecture().getMaxVectorLength(elementStamp);
        return getVectorArchitecture().getSupportedVectorMoveLength(elementStamp, maxVectorLength) > 1;
    }

    /**
     * This class provides Substrate VM specific overrides of {@link ArrayCopySnippets}.
     */
    private static final class SubstrateEnterpriseAMD64ArrayCopySnippets extends ArrayCopySnippets {
        @Override
        protected int heapWordSize() {
            // Uses the word size of the image target rather than the build host.
            return SubstrateTarget.getWordSize();
        }

        @Override
        public boolean hubsEqual(Object nonNullSrc, Object nonNullDest) {
            DynamicHub fromHub = KnownIntrinsics.readHub(nonNullSrc);
            DynamicHub toHub = KnownIntrinsics.readHub(nonNullDest);
            // Identical hubs mean source and destination have exactly the same array type.
            return fromHub == toHub;
        }

        @Override
        public boolean layoutHelpersEqual(Object nonNullSrc, Object nonNullDest) {
            DynamicHub fromHub = KnownIntrinsics.readHub(nonNullSrc);
            DynamicHub toHub = KnownIntrinsics.readHub(nonNullDest);
            // Weaker than hubsEqual: arrays of different types pass as long as their layout
            // encodings match.
            return fromHub.getLayoutEncoding() == toHub.getLayoutEncoding();
        }

        @Override
        protected boolean useOriginalArraycopy() {
            // Returning false keeps the snippet paths of this class in use.
            return false;
        }

        @Override
        @SuppressWarnings("unused")
        protected void doArraycopyExactStubCallSnippet(Object src, int srcPos, Object dest, int destPos, int length, JavaKind elementKind, LocationIdentity locationIdentity,
                        Counters counters) {
            // Reference element kinds go to the object helper; primitive kinds use the superclass
            // stub call.
            if (!elementKind.isPrimitive()) {
                doArraycopyExactStubCallSnippetObject(src, srcPos, dest, destPos, length, elementKind, locationIdentity, counters);
            } else {
                super.doArraycopyExactStubCallSnippet(src, srcPos, dest, destPos, length, elementKind, locationIdentity, counters);
            }
        }

        @SuppressWarnings("unused")
        private void doArraycopyExactStubCallSnippetObject(Object src, int srcPos, Object dest, int destPos, int length, JavaKind elementKind, LocationIdentity locationIdentity,
                        Counters counters) {
            ReplacementsUtil.staticAssert(false, "exact Object[] arraycopy stub not implemented");
        }

        @SuppressWarnings("unused")
        @Override
        protected void doCheckcastArraycopySnippet(Object src, int srcPos, Object dest, int destPos, int length, JavaKind elementKind, LocationIdentity arrayLocation, Counters counters) {
            ReplacementsUtil.staticAssert(false, "checkcast Object[] arraycopy not implemented");
        }

        @SuppressWarnings("unused")
        @Override
        protected void doGenericArraycopySnippet(Object src, int srcPos, Object dest, int destPos, int length, JavaKind elementKind, LocationIdentity arrayLocation,
                        Counters counters, boolean exceptionSeen) {
            ReplacementsUtil.staticAssert(false, "generic Object[] arraycopy not implemented");
        }

        @Override
        protected void doFailingArraycopySnippet(Object src, int srcPos, Object dest, int destPos,
                        int length, JavaKind elementKind, @SuppressWarnings("unused") Counters counters) {
            // Types are wrong: throw a generic array store exception.
            SubstrateArraycopySnippets.SubstrateGenericArrayCopyCallNode.genericArraycopy(src, srcPos, dest, destPos, length, elementKind);
        }

        @Override
        protected int[] checkTypesAndLimits(Object src, int srcPos, Object dest, int destPos, int length, JavaKind elementKind, ArrayCopyTypeCheck arrayTypeCheck, Counters counters,
                        boolean exceptionSeen) {

            // Only NO_ARRAY_TYPE_CHECK is accepted; any other kind fails the static assertion when
            // the snippet is processed.
            switch (arrayTypeCheck) {
                case NO_ARRAY_TYPE_CHECK:
                    // No type-check required: continue with array limit checks.
                    break;
                default:
                    ReplacementsUtil.staticAssert(false, "unknown array type check ", arrayTypeCheck);
            }

            // Each failure branch is given probability 0.0, so the compiler lays out the in-bounds
            // path as the fast path.
            if (BranchProbabilityNode.probability(0.0, srcPos < 0)) {
                counters.checkAIOOBECounter.inc();
            } else {
                // piCastPositive records, anchored to this snippet, that the value is
                // non-negative, which the later comparisons rely on.
                final int newSrcPos = PiNode.piCastPositive(srcPos, SnippetAnchorNode.anchor());
                if (BranchProbabilityNode.probability(0.0, destPos < 0)) {
                    counters.checkAIOOBECounter.inc();
                } else {
                    final int newDestPos = PiNode.piCastPositive(destPos, SnippetAnchorNode.anchor());
                    if (BranchProbabilityNode.probability(0.0, length < 0)) {
                        counters.checkAIOOBECounter.inc();
                    } else {
                        final int newLength = PiNode.piCastPositive(length, SnippetAnchorNode.anchor());
                        // Comparing srcPos with arrayLength minus length avoids the overflow that
                        // srcPos + length could cause; for example, with array length 10, srcPos 4
                        // and length 7, 4 > 3 so the copy is out of bounds.
                        if (BranchProbabilityNode.probability(0.0, newSrcPos > ArrayLengthNode.arrayLength(src) - newLength)) {
                            counters.checkAIOOBECounter.inc();
                        } else if (BranchProbabilityNode.probability(0.0, newDestPos > ArrayLengthNode.arrayLength(dest) - newLength)) {
                            counters.checkAIOOBECounter.inc();
                        } else {
                            counters.checkSuccessCounter.inc();
                            // Returns the checked position and length values, packed for the
                            // caller to use in the copy.
                            return createCheckLimitsResult(newSrcPos, newDestPos, newLength);
                        }
                    }
                }
            }
            // Limits are out of bounds: let the generic arraycopy throw the exception.
            SubstrateArraycopySnippets.SubstrateGenericArrayCopyCallNode.genericArraycopy(src, srcPos, dest, destPos, length, elementKind);
            // Control never continues past the generic call on this path; marking it unreachable
            // ends the method without a return value.
            throw UnreachableNode.unreachable();
        }
    }
}
