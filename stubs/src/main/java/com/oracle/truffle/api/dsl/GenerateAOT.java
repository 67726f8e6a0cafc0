// Stand-in for the language framework's API: only the members this project calls.
package com.oracle.truffle.api.dsl;

import com.oracle.truffle.api.TruffleLanguage;
import com.oracle.truffle.api.nodes.Node;
import com.oracle.truffle.api.nodes.RootNode;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Nodes that can be specialized ahead of time. */
@Retention(RetentionPolicy.CLASS)
@Target(ElementType.TYPE)
public @interface GenerateAOT {

    /** Implemented by the nodes that prepare themselves ahead of time. */
    interface Provider {

        default void prepareForAOT(TruffleLanguage<?> language, RootNode root) {
        }

        default void prepareForAOT(TruffleLanguage<?> language, RootNode root, Node inlineTarget) {
        }
    }
}
