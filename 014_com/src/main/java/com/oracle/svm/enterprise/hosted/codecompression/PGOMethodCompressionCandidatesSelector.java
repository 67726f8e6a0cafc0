/*
 * Picks compression candidates from PGO data. Profiles must exist and must include call-count
 * data, otherwise the build stops with a user error. Every method in the hosted universe is then
 * tested, and those judged cold are returned as a set.
 */
package com.oracle.svm.enterprise.hosted.codecompression;

import com.oracle.svm.core.util.UserError;
import com.oracle.svm.enterprise.hosted.cai.PrefixTree;
import com.oracle.svm.enterprise.hosted.pgo.profiles.PGOProfilesLookup;
import com.oracle.svm.hosted.meta.HostedMetaAccess;
import com.oracle.svm.hosted.meta.HostedMethod;
import com.oracle.svm.shared.singletons.traits.BuiltinTraits;
import com.oracle.svm.shared.singletons.traits.SingletonTraits;

import java.util.HashSet;
import java.util.Set;

@SingletonTraits(access = BuiltinTraits.BuildtimeAccessOnly.class, layeredCallbacks = BuiltinTraits.NoLayeredCallbacks.class, other = BuiltinTraits.Disallowed.class)
public class PGOMethodCompressionCandidatesSelector extends CompressionCandidatesSelector {

    @Override
    public Set<HostedMethod> selectCandidates(HostedMetaAccess metaAccess) {
        final var pgoProfiles = PGOProfilesLookup.singleton();
        UserError.guarantee(pgoProfiles != null,
                "Code compression with PGO candidate selection requires PGO profiles.");
        UserError.guarantee(pgoProfiles.profileCategoryRecorded("callCountProfiles"),
                "Code compression with PGO candidate selection requires call-count profiles in the supplied PGO data.");

        // The tree is built once from the profiles and reused for each method.
        final PrefixTree prefixTree = new PrefixTree(pgoProfiles);
        final var candidates = new HashSet<HostedMethod>();
        for (var method : metaAccess.getUniverse().getMethods()) {
            if (isCold(pgoProfiles, prefixTree, method)) {
                candidates.add(method);
            }
        }
        return candidates;
    }

    /// A method is treated as cold when PGO recorded no calls to it
    /// and it is not present in the prefix tree.
    private static boolean isCold(PGOProfilesLookup pgoProfiles, PrefixTree prefixTree, HostedMethod method) {
        // Both conditions must hold, so a method with zero recorded calls that still appears in
        // the prefix tree stays uncompressed.
        return pgoProfiles.getCallCountOrZero(method) == 0 && !prefixTree.hasMethod(method);
    }
}
