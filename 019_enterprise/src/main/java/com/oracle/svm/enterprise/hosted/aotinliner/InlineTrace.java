package com.oracle.svm.enterprise.hosted.aotinliner;

import com.oracle.svm.hosted.meta.HostedMethod;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import jdk.vm.ci.code.BytecodePosition;

import jdk.graal.compiler.debug.TTY;

interface InlineTrace {

    /**
     * Method name formatting pattern
     */
    String methodNameFormat = "%H.%n";

    /**
     * Create a new {@link InlineTrace} depending on the AOTInlinerPrintCallees option.
     *
     * @param root is a base method for this {@link InlineTrace}
     */
    static InlineTrace create(HostedMethod root) {
        // The choice is made from the root method's own compile options, so printing can differ
        // per compilation unit; when off, every call is a no-op through the interface defaults.
        return AOTInlinerOptions.AOTInlinerPrintCallees.getValue(root.compilationInfo.getCompileOptions())
                        ? new CalleePrinter(root)
                        : new NullInlineLogger();
    }

    /**
     * Log a direct hot call
     *
     * @param site    is a call site {@link BytecodePosition}
     * @param callee  is a call target {@link HostedMethod}
     */
    default void logHotCall(BytecodePosition site, HostedMethod callee) {
    }

    /**
     * Count a direct call
     *
     * @param site    is a call site {@link BytecodePosition}
     * @param callee  is a call target {@link HostedMethod}
     */
    default void countDirectCall(BytecodePosition site, HostedMethod callee) {
    }

    /**
     * Count an indirect call
     *
     * @param site    is a call site {@link BytecodePosition}
     * @param callee  is a call target base {@link HostedMethod}
     */
    default void countIndirectCall(BytecodePosition site, HostedMethod callee) {
    }

    /**
     * Produce and print a final report
     */
    default void flush() {
    }

    /**
     * A simple {@link InlineTrace} used with AOTInlinerPrintCallees.
     */
    final class CalleePrinter implements InlineTrace {

        /**
         * Final report builder
         */
        final StringBuilder buffer;

        /**
         * Number of counted calls per call site
         */
        LinkedHashMap<CallSite, Integer> callCounts;

        private CalleePrinter(HostedMethod root) {
            this.buffer = new StringBuilder();
            this.callCounts = new LinkedHashMap<>();
            // The header is written first, so hot calls logged afterwards follow it and counted
            // calls come last at flush.
            this.buffer.append("Hot compilation unit ").append(root.format(methodNameFormat)).append(System.lineSeparator());
        }

        @Override
        public void logHotCall(BytecodePosition site, HostedMethod method) {
            // Hot calls are written at once as direct with a count of 1 and no implementations,
            // rather than being counted.
            appendCallLine(method, CallKind.DIRECT, true, HostedMethod.EMPTY_ARRAY, 1, site);
        }

        private void appendCallLine(HostedMethod callee, CallKind callKind, boolean hot, HostedMethod[] implementations, int expectedCalls, BytecodePosition location) {
            // A null location prints "?" in place of the BCI.
            this.buffer.append(String.format("  |- %s %dx, BCI %s, %s%s%n", callKind, expectedCalls, location != null ? location.getBCI() : "?", callee.format(methodNameFormat),
                            hot ? " [HOT]" : ""));
            // Only indirect sites list their implementations, one per line under the call line.
            if (callKind == CallKind.INDIRECT) {
                for (HostedMethod i : implementations) {
                    this.buffer.append("    - ").append(i.format(methodNameFormat)).append(System.lineSeparator());
                }
            }
        }

        @Override
        public void flush() {
            // LinkedHashMap keeps sites in first-counted order, so the report follows the order
            // calls were seen.
            for (Map.Entry<CallSite, Integer> site : callCounts.entrySet()) {
                CallSite callSite = site.getKey();
                Integer integer = site.getValue();
                appendCallLine(callSite.method, callSite.kind, false, callSite.implementations, integer, callSite.position);
            }
            // Calling flush twice appends the counted lines again and prints the whole buffer once
            // more, since neither buffer nor counts are cleared.
            TTY.println(this.buffer.toString());
        }

        @Override
        public void countDirectCall(BytecodePosition position, HostedMethod method) {
            // Each call at the same position to the same target adds one; the first sighting
            // stores 1.
            callCounts.compute(CallSite.direct(position, method), (k, count) -> count == null ? 1 : count + 1);
        }

        @Override
        public void countIndirectCall(BytecodePosition position, HostedMethod method) {
            callCounts.compute(CallSite.indirect(position, method), (k, count) -> count == null ? 1 : count + 1);
        }

        /**
         * Call invocation instruction kind
         */
        private enum CallKind {
            /**
             * Represents an instruction kind with a single callee target
             */
            DIRECT,

            /**
             * Represents an instruction kind with multiple callee targets
             */
            INDIRECT;

            /**
             * Throws IllegalArgumentException for any name other than DIRECT or INDIRECT.
             */
            public static CallKind parse(String s) {
                return Enum.valueOf(CallKind.class, s);
            }
        }

        /**
         * Simple container class for the representation of a call site
         */
        private static class CallSite {
            final CallKind kind;
            final HostedMethod method;
            final HostedMethod[] implementations;
            final BytecodePosition position;

            CallSite(CallKind kind, HostedMethod method, HostedMethod[] implementations, BytecodePosition position) {
                this.kind = kind;
                this.method = method;
                this.implementations = implementations;
                this.position = position;
            }

            /**
             * Create a direct call site
             *
             * @param pos           is a call site {@link BytecodePosition}
             * @param directInvoke  is a called {@link HostedMethod}
             */
            static CallSite direct(BytecodePosition pos, HostedMethod directInvoke) {
                return new CallSite(CallKind.DIRECT, directInvoke, HostedMethod.EMPTY_ARRAY, pos);
            }

            /**
             * Create an indirect call site
             *
             * @param pos            is a call site {@link BytecodePosition}
             * @param indirectInvoke is a called base {@link HostedMethod}
             */
            static CallSite indirect(BytecodePosition pos, HostedMethod indirectInvoke) {
                // The implementations are taken when the site is built and become part of its
                // identity for counting.
                return new CallSite(CallKind.INDIRECT, indirectInvoke, indirectInvoke.getImplementations(), pos);
            }

            @Override
            public boolean equals(Object o) {
                if (this == o) {
                    return true;
                }
                if (o == null || getClass() != o.getClass()) {
                    return false;
                }
                CallSite callSite = (CallSite) o;
                // Implementations are compared by content, so two indirect sites with equal but
                // distinct arrays merge into one counter.
                return Objects.equals(kind, callSite.kind) && Objects.equals(method, callSite.method) && Objects.equals(position, callSite.position) &&
                                Arrays.equals(implementations, callSite.implementations);
            }

            @Override
            public int hashCode() {
                // Objects.hash hashes the array by identity while equals compares it by content,
                // so equal indirect sites can land in different buckets and be counted separately.
                return Objects.hash(kind, method, position, implementations);
            }
        }
    }

    /**
     * Used when AOTInlinerPrintCallees is off; it inherits every no-op default.
     */
    class NullInlineLogger implements InlineTrace {
    }
}
