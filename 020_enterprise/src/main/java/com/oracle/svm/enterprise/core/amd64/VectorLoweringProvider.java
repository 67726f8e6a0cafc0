/*
 * Lowers array copy nodes for vector-capable targets and passes every other node to the hybrid
 * parent provider. Configuration builds array copy snippet templates from a SubstrateVM-specific
 * snippet subclass. lower depends on those templates, so setConfiguration must run first.
 * Delayed-lowering copies always go through the templates. Plain copies are sent to the exact
 * snippet path, the regular snippet path or the parent, depending on the target, exactness,
 * element kind and the vector width available for that kind.
 */
package com.oracle.svm.enterprise.core.amd64;

import com.oracle.graal.compiler.enterprise.EnterpriseLoweringHolder;
import com.oracle.graal.vector.architecture.VectorArchitecture;
import com.oracle.svm.core.FrameAccess;
import com.oracle.svm.core.graal.jdk.SubstrateArraycopySnippets;
import com.oracle.svm.core.graal.meta.RuntimeConfiguration;
import com.oracle.svm.core.graal.meta.SubstrateBasicLoweringProvider;
import com.oracle.svm.core.hub.DynamicHub;
import com.oracle.svm.core.snippets.KnownIntrinsics;
import com.oracle.svm.enterprise.core.HybridLoweringProvider;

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
import jdk.vm.ci.meta.JavaKind;

import org.graalvm.word.LocationIdentity;

public class VectorLoweringProvider extends HybridLoweringProvider {
    /**
     * Null until setConfiguration runs.
     */
    private ArrayCopySnippets.Templates snippetTemplates;

    private final boolean nonLLVMTarget;

    public VectorLoweringProvider(DefaultJavaLoweringProvider parent, VectorArchitecture architecture) {
        super(parent, architecture);
        // The parent must be a SubstrateBasicLoweringProvider, otherwise this cast throws
        // ClassCastException. The LLVM check is made once here and reused for every copy.
        nonLLVMTarget = !((SubstrateBasicLoweringProvider) parent).targetingLLVM();
    }

    @Override
    public void setConfiguration(RuntimeConfiguration runtimeConfig, OptionValues options, Providers origProviders) {
        super.setConfiguration(runtimeConfig, options, origProviders);
        ObjectArrayCopySnippets arraycopySnippets = new ObjectArrayCopySnippets();
        // Templates are built only after the superclass has taken the runtime configuration, using
        // the original providers.
        snippetTemplates = new ArrayCopySnippets.Templates(arraycopySnippets, SnippetCounter.Group.NullFactory, options, origProviders);
    }

    @Override
    public void lower(Node n, LoweringTool tool) {
        if (n instanceof ArrayCopyNode copy) {
            lowerArrayCopy(copy, tool);
        } else if (n instanceof ArrayCopyWithDelayedLoweringNode copy) {
            // Delayed-lowering copies skip the target and kind checks below.
            snippetTemplates.lower(copy, tool);
        } else {
            super.lower(n, tool);
        }
    }

    /**
     * Only exact copies on non-LLVM targets use the snippets. Exact primitive copies that vectorize
     * go through the exact path; other exact primitive copies use the regular snippet lowering;
     * exact Object or unknown-kind copies go to the superclass, because the exact Object[] path
     * below has no implementation.
     */
    private void lowerArrayCopy(ArrayCopyNode copy, LoweringTool tool) {
        JavaKind elementKind = copy.getElementKind();
        if (nonLLVMTarget && copy.isExact()) {
            // Example: an exact int copy on a target where an int vector holds 8 elements takes
            // this path. If only one element fits, the same copy falls to the regular snippet
            // lowering in the last branch. An exact Object copy never gets here, because
            // isPrimitive is false.
            if (shouldLowerExactCopy(copy) && elementKind.isPrimitive()) {
                assert shouldLowerExactCopy(copy);
                snippetTemplates.lower(copy, true, tool);
            } else if (elementKind == null || !elementKind.isPrimitive()) {
                super.lower(copy, tool);
            } else {
                snippetTemplates.lower(copy, tool);
            }
        } else {
            super.lower(copy, tool);
        }
    }

    /**
     * True only when exact copying is enabled for this node, the element kind is known, and one
     * vector can hold more than one element of that kind.
     */
    private boolean shouldLowerExactCopy(ArrayCopyNode copy) {
        if (!EnterpriseLoweringHolder.isExactCopyEnabled(copy)) {
            return false;
        }
        JavaKind elementKind = copy.getElementKind();
        if (elementKind == null) {
            return false;
        }
        Stamp stamp = StampFactory.forKind(elementKind);
        int vectorLength = vectorSupport().maxVectorLength(stamp);
        // A result of 1 means one element per vector, which is treated as not worth the exact
        // path.
        return vectorSupport().vectorLength(stamp, vectorLength) > 1;
    }

    /**
     * ArrayCopySnippets specialised for this VM: word size comes from frame access, and hubs are
     * read through known intrinsics.
     */
    private static class ObjectArrayCopySnippets extends ArrayCopySnippets {

        @Override
        protected int heapWordSize() {
            // The heap word size is taken to be the frame word size.
            return FrameAccess.wordSize();
        }

        public boolean hubsEqual(Object src, Object dest) {
            // Hubs are compared by identity, so this is true only when both arrays have the same
            // runtime class.
            return KnownIntrinsics.readHub(src) == KnownIntrinsics.readHub(dest);
        }

        public boolean layoutHelpersEqual(Object src, Object dest) {
            final DynamicHub hubSrc = KnownIntrinsics.readHub(src);
            final DynamicHub hubDest = KnownIntrinsics.readHub(dest);
            // Compares only layout encodings, so arrays of different classes can pass if their
            // element layout matches.
            return (hubSrc.getLayoutEncoding() == hubDest.getLayoutEncoding());
        }

        @Override
        protected boolean useOriginalArraycopy() {
            return false;
        }

        @Override
        @SuppressWarnings("unused")
        protected void doArraycopyExactStubCallSnippet(Object nonNullSrc, int srcPosition, Object nonNullDest, int destPosition, int length, JavaKind elementKind,
                        final LocationIdentity locationIdentity, Counters counters) {
            // Primitive kinds keep the inherited stub call.
            if (elementKind.isPrimitive()) {
                super.doArraycopyExactStubCallSnippet(nonNullSrc, srcPosition, nonNullDest, destPosition, length, elementKind, locationIdentity, counters);
            } else {
                // Exact Object[] copies have no stub.
                doExactObjectArraycopy(nonNullSrc, srcPosition, nonNullDest, destPosition, length, elementKind, locationIdentity, counters);
            }
        }

        private void doExactObjectArraycopy(Object nonNullSrc, int srcPosition, Object nonNullDest, int destPosition, int length, JavaKind elementKind,
                        final LocationIdentity locationIdentity, Counters counters) {
            ReplacementsUtil.staticAssert(false, "exact Object[] arraycopy stub not implemented");
        }

        @Override
        protected void doCheckcastArraycopySnippet(Object nonNullSrc, int srcPosition, Object nonNullDest, int destPosition, int length, JavaKind elementKind,
                        LocationIdentity locationIdentity, Counters counters) {
            ReplacementsUtil.staticAssert(false, "checkcast Object[] arraycopy not implemented");
        }

        @Override
        protected void doGenericArraycopySnippet(Object nonNullSrc, int srcPosition, Object nonNullDest, int destPosition, int length, JavaKind elementKind, LocationIdentity locationIdentity,
                        Counters counters) {
            ReplacementsUtil.staticAssert(false, "generic Object[] arraycopy not implemented");
        }

        @Override
        protected int[] checkLimits(Object nonNullSrc, int srcPosition, Object nonNullDest, int destPosition, int length, JavaKind elementKind, Counters counters) {
            // Checks run in order: negative source position, negative destination position,
            // negative length, then each upper bound. The first failure counts a bounds error and
            // falls through to the generic copy below. A probability of 0.0 marks every failure as
            // not expected, which favours the fast path.
            if (BranchProbabilityNode.probability(0.0, srcPosition < 0)) {
                counters.checkAIOOBECounter.inc();
            } else {
                // Each pi cast records non-negativity after its test, so later code can rely on
                // it.
                int srcPosPositive = PiNode.piCastPositive(srcPosition, SnippetAnchorNode.anchor());

                if (BranchProbabilityNode.probability(0.0, destPosition < 0)) {
                    counters.checkAIOOBECounter.inc();
                } else {
                    int destPosPositive = PiNode.piCastPositive(destPosition, SnippetAnchorNode.anchor());

                    if (BranchProbabilityNode.probability(0.0, length < 0)) {
                        counters.checkAIOOBECounter.inc();
                    } else {
                        int positiveLength = PiNode.piCastPositive(length, SnippetAnchorNode.anchor());

                        // The bound is written as length of array minus copy length, and both
                        // values are non-negative, so no overflow can occur. With a source length
                        // of 10 and a copy length of 4, position 7 fails because 7 > 6, while
                        // position 6 passes and copies indices 6 to 9.
                        if (BranchProbabilityNode.probability(0.0, srcPosPositive > ArrayLengthNode.arrayLength(nonNullSrc) - positiveLength)) {
                            counters.checkAIOOBECounter.inc();
                        } else if (BranchProbabilityNode.probability(0.0, destPosPositive > ArrayLengthNode.arrayLength(nonNullDest) - positiveLength)) {
                            counters.checkAIOOBECounter.inc();
                        } else {
                            counters.checkSuccessCounter.inc();
                            // The fast path returns the pi-cast values so the copy uses the proven
                            // non-negative forms.
                            return createCheckLimitsResult(srcPosPositive, destPosPositive, positiveLength);
                        }
                    }
                }
            }
            // Every failed check ends here with the original, unchecked arguments. The code after
            // the call is marked unreachable, so this path never returns to the snippet.
            SubstrateArraycopySnippets.SubstrateGenericArrayCopyCallNode.genericArraycopy(nonNullSrc, srcPosition, nonNullDest, destPosition, length, elementKind);
            throw UnreachableNode.unreachable();
        }

        /** Only the absence of an array type check is supported. */
        @Override
        protected void checkArrayTypes(Object nonNullSrc, Object nonNullDest, ArrayCopyTypeCheck arrayTypeCheck) {
            // Any other check kind stops snippet processing through a static assertion.
            if (arrayTypeCheck != ArrayCopyTypeCheck.NO_ARRAY_TYPE_CHECK) {
                ReplacementsUtil.staticAssert(false, "unknown array type check ", arrayTypeCheck);
            }
        }
    }

}
