// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.graal.meta;

import java.util.LinkedHashMap;
import java.util.Map;

import com.oracle.svm.core.snippets.SnippetRuntime.SubstrateForeignCallDescriptor;

/** The foreign calls that compiled code may make, by name. */
public class SubstrateForeignCallsProvider {
    private final Map<String, SubstrateForeignCallDescriptor> foreignCalls = new LinkedHashMap<>();

    public void register(SubstrateForeignCallDescriptor... descriptors) {
        for (SubstrateForeignCallDescriptor descriptor : descriptors) {
            foreignCalls.put(descriptor.getName(), descriptor);
        }
    }

    /**
     * Records nothing, unlike the real provider; register(Object) records nothing either.
     */
    public void registerArrayCopyForeignCallsDelegate(Object arg0) {
    }

    public void register(Object arg0) {
    }
}
