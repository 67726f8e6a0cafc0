/*
 * Builds an optional per-compilation-unit text report of inlining call sites, printed to TTY. When
 * the CAIPrintCallees option is set, create returns a printer that writes hot calls into a buffer
 * at once and tallies direct and indirect call sites; otherwise it returns a reporter whose
 * inherited methods do nothing. Tallies reach the output only in flush, so callers must report and
 * count everything before calling it.
 */
package com.oracle.svm.enterprise.hosted.cai;

import com.oracle.svm.hosted.meta.HostedMethod;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import jdk.graal.compiler.debug.TTY;
import jdk.graal.compiler.options.OptionValues;
import jdk.vm.ci.code.BytecodePosition;

interface InliningReport {
    /**
     * Format pattern passed to HostedMethod.format for every method name in the report.
     */
    static final String METHOD_FORMAT = "%H.%n";

    static InliningReport create(HostedMethod method, OptionValues values) {
        return CAICompileQueueOptions.CAIPrintCallees.getValue(values) ? new CalleePrinter(method) : new NullCalleeReporter();
    }

    /**
     * These empty defaults make every report a no-op unless an implementation overrides it.
     */
    default void reportHotCall(BytecodePosition position, HostedMethod method) {}

    default void countDirectCall(BytecodePosition position, HostedMethod method) {}

    default void countIndirectCall(BytecodePosition position, HostedMethod method) {}

    default void flush() {}

    final class CalleePrinter implements InliningReport {
        private enum CallKind {
            DIRECT, INDIRECT;

            /**
             * Like Enum.valueOf, this throws IllegalArgumentException for any name other than
             * DIRECT or INDIRECT.
             */
            public static CallKind fromName(String name) {
                return Enum.valueOf(CallKind.class, name);
            }
        }

        /**
         * Identity of a counted call site: counts merge only when kind, target method, position
         * and, element by element, the implementation arrays all match.
         */
        private static class CallSiteKey {
            final CallKind kind;
            final HostedMethod method;
            final HostedMethod[] implementations;
            final BytecodePosition position;

            CallSiteKey(CallKind kind, HostedMethod method, HostedMethod[] implementations, BytecodePosition position) {
                this.kind = kind;
                this.method = method;
                this.implementations = implementations;
                this.position = position;
            }

            static CallSiteKey direct(BytecodePosition position, HostedMethod method) {
                return new CallSiteKey(CallKind.DIRECT, method, HostedMethod.EMPTY_ARRAY, position);
            }

            static CallSiteKey indirect(BytecodePosition position, HostedMethod method) {
                // The target's implementations are captured when the call is counted and are
                // listed under the call when it is printed.
                return new CallSiteKey(CallKind.INDIRECT, method, method.getImplementations(), position);
            }

            @Override
            public boolean equals(Object o) {
                if (this == o)
                    return true;
                if (o == null || getClass() != o.getClass())
                    return false;
                CallSiteKey callSiteKey = (CallSiteKey) o;
                return Objects.equals(kind, callSiteKey.kind) &&
                                Objects.equals(method, callSiteKey.method) &&
                                Objects.equals(position, callSiteKey.position) &&
                                Arrays.equals(implementations, callSiteKey.implementations);
            }

            @Override
            public int hashCode() {
                return Objects.hash(kind, method, position, implementations);
            }
        }

        final StringBuilder buffer;
        /**
         * Insertion order is kept, so flush prints call sites in the order they were first
         * counted.
         */
        LinkedHashMap<CallSiteKey, Integer> counts;

        private CalleePrinter(HostedMethod method) {
            this.buffer = new StringBuilder();
            this.counts = new LinkedHashMap<>();
            // The header goes into the buffer first, so every call line written later follows it.
            buffer.append("Hot compilation unit ").append(method.format(METHOD_FORMAT)).append(System.lineSeparator());
        }

        @Override
        public void reportHotCall(BytecodePosition position, HostedMethod method) {
            // Hot calls are written immediately with a count of 1 and are not merged, so they
            // appear before all tallied sites.
            printCall(method, CallKind.DIRECT, true, HostedMethod.EMPTY_ARRAY, 1, position);
        }

        private void printCall(HostedMethod method, CallKind kind, boolean hot, HostedMethod[] methods, int count, BytecodePosition position) {
            // A direct call counted 3 times at BCI 12 prints as "  |- DIRECT 3x, BCI 12,
            // <method>"; a null position prints "?" instead of a BCI.
            buffer.append(String.format("  |- %s %dx, BCI %s, %s%s%n", kind, count, position != null ? position.getBCI() : "?", method.format(METHOD_FORMAT), hot ? " [HOT]" : ""));
            if (kind == CallKind.INDIRECT) {
                for (HostedMethod method1 : methods) {
                    buffer.append("    - ").append(method1.format(METHOD_FORMAT)).append(System.lineSeparator());
                }
            }
        }

        @Override
        public void flush() {
            // Neither the map nor the buffer is cleared, so a second flush prints the header and
            // all lines again.
            for (Map.Entry<CallSiteKey, Integer> entry : counts.entrySet()) {
                CallSiteKey key = entry.getKey();
                Integer value = entry.getValue();
                printCall(key.method, key.kind, false, key.implementations, value, key.position);
            }
            TTY.println(buffer.toString());
        }

        @Override
        public void countDirectCall(BytecodePosition position, HostedMethod method) {
            // A new key starts at 1, and a repeated key adds 1 to its stored count.
            counts.compute(CallSiteKey.direct(position, method), (k, v) -> v == null ? 1 : v + 1);
        }

        @Override
        public void countIndirectCall(BytecodePosition position, HostedMethod method) {
            counts.compute(CallSiteKey.indirect(position, method), (k, v) -> v == null ? 1 : v + 1);
        }
    }

    /**
     * Inherits every no-op default and is returned when callee printing is off.
     */
    class NullCalleeReporter implements InliningReport { }
}
