package com.oracle.svm.enterprise.gc.g1.snippets;

import java.lang.ref.Reference;
import java.util.Map;

import com.oracle.svm.core.graal.meta.SubstrateForeignCallsProvider;
import com.oracle.svm.core.graal.snippets.NodeLoweringProvider;
import com.oracle.svm.core.graal.snippets.SubstrateTemplates;

import jdk.graal.compiler.api.replacements.SnippetReflectionProvider;
import jdk.graal.compiler.debug.DebugHandlersFactory;
import jdk.graal.compiler.graph.Node;
import jdk.graal.compiler.options.OptionValues;
import jdk.graal.compiler.phases.util.Providers;
import jdk.graal.compiler.replacements.SnippetCounter;
import jdk.vm.ci.meta.MetaAccessProvider;
import jdk.vm.ci.meta.ResolvedJavaType;

/**
 * Stand-in for the G1 barrier support of the image: the foreign calls of the G1 write barriers and
 * the snippets that lower them are not part of this tree; this registers none. It answers the
 * reference type that ReferenceTypeFoldPlugin folds.
 */
public final class G1ForeignCalls {
    private G1ForeignCalls() {
    }

    /**
     * This adds nothing to the provider; no G1 foreign call is registered here.
     */
    public static void registerForeignCalls(SubstrateForeignCallsProvider foreignCalls) {
    }

    /** The type of java.lang.ref.Reference, whose referent the barriers treat specially. */
    public static ResolvedJavaType getReferenceType(MetaAccessProvider metaAccess) {
        // The referent field that the barrier set is given belongs to this type.
        return metaAccess.lookupJavaType(Reference.class);
    }

    /** The lowerings of the G1 barrier nodes; without the barrier snippets there are none. */
    public static final class G1Lowerings extends SubstrateTemplates {
        public G1Lowerings(OptionValues options, Iterable<DebugHandlersFactory> factories, SnippetCounter.Group.Factory factory, Providers providers,
                        SnippetReflectionProvider snippetReflection) {
            // Only the options and providers are passed to the superclass.
            super(options, providers);
        }

        /**
         * No entry is added to the map, so the G1 barrier nodes get no lowering from here.
         */
        public void registerLowerings(Map<Class<? extends Node>, NodeLoweringProvider<?>> lowerings) {
        }
    }
}
