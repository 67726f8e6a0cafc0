/*
 * Tests that rewrite swaps the second prefix for the first and keeps the result only when the
 * include patterns match it and the exclude patterns do not.
 */
package com.oracle.svm.enterprise.sbom;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;

class PrefixRewriterTest {

    @Test
    void rewritesPrefixOfIncludedNames() {
        PrefixRewriter rewriter = new PrefixRewriter("shaded", "org.example", List.of("shaded.**"), List.of("shaded.*.internal.**"));
        assertEquals(Optional.of("shaded.util.Foo"), rewriter.rewrite("org.example.util.Foo"));
        assertEquals(Optional.empty(), rewriter.rewrite("com.other.Foo"));
        // This is rewritten to shaded.util.internal.Bar, which the exclude pattern's trailing
        // double star covers, so it is dropped.
        assertEquals(Optional.empty(), rewriter.rewrite("org.example.util.internal.Bar"));
    }

    @Test
    void singleStarStaysInOneSegment() {
        // A null exclude list is accepted here and drops nothing.
        PrefixRewriter rewriter = new PrefixRewriter("x", "a", List.of("x.*"), null);
        assertEquals(Optional.of("x.util"), rewriter.rewrite("a.util"));
        // x.util.Foo has two segments after x, and the single star matches only one.
        assertEquals(Optional.empty(), rewriter.rewrite("a.util.Foo"));
    }
}
