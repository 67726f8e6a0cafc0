package com.oracle.svm.enterprise.core.stringformat;

import java.util.Objects;

import jdk.graal.compiler.nodes.ValueNode;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

/**
 * One part of a parsed format string: either a literal string or a conversion applied to an
 * argument node.
 */
@Platforms(Platform.HOSTED_ONLY.class)
final class FormatSpec {
    /**
     * Exactly one of literal and argument is non-null.
     */
    final String literal;
    final char conversion;
    final ValueNode argument;
    final int argIndex;

    FormatSpec(String literal) {
        this.literal = Objects.requireNonNull(literal);
        // A literal is treated as an s conversion with no argument, and argIndex is -1.
        this.conversion = StringFormatter.stringConversion;
        argument = null;
        argIndex = -1;
    }

    FormatSpec(char conversion, ValueNode argument, int argIndex) {
        literal = null;
        this.conversion = conversion;
        this.argument = argument;
        // argIndex is the argument's position in the call, used when the argument node is not read
        // directly.
        this.argIndex = argIndex;
    }
}
