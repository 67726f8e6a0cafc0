/*
 * Selects every method of the hosted universe as a code compression candidate.
 * CodeCompressionFeature uses this selector when PGO is off and no selector is already registered.
 */
package com.oracle.svm.enterprise.hosted.codecompression;

import com.oracle.svm.hosted.meta.HostedMetaAccess;
import com.oracle.svm.hosted.meta.HostedMethod;
import com.oracle.svm.shared.singletons.traits.BuiltinTraits;
import com.oracle.svm.shared.singletons.traits.SingletonTraits;

import java.util.HashSet;
import java.util.Set;

@SingletonTraits(access = BuiltinTraits.BuildtimeAccessOnly.class, layeredCallbacks = BuiltinTraits.NoLayeredCallbacks.class, other = BuiltinTraits.Disallowed.class)
public class AllHostedMethodsCompressionCandidatesSelector extends CompressionCandidatesSelector {

    @Override
    public Set<HostedMethod> selectCandidates(HostedMetaAccess metaAccess) {
        // Copies the universe's method collection into a new HashSet, so the caller gets its own
        // set.
        return new HashSet<>(metaAccess.getUniverse().getMethods());
    }
}
