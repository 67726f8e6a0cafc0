/*
 * Builds a per-compilation-unit report of call sites when the CAIPrintCallees option is set in the
 * method's compile options, and does nothing otherwise. createLogger picks the implementation once
 * per method. Callers then either log a hot direct call straight into the text report, or count
 * direct and indirect calls by call site, target and kind. printSummary adds one line for each
 * distinct counted call, in first-seen order, after the logged lines, and prints the whole report
 * to TTY. Indirect entries also list the target's implementations.
 */
package com.oracle.svm.enterprise.hosted.cai;

import com.oracle.svm.hosted.meta.HostedMethod;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import jdk.vm.ci.code.BytecodePosition;

import jdk.graal.compiler.debug.TTY;

/**
 * Logs information for a particular compilation unit about its direct/indirect (devirtualized,
 * inlined) calls.
 */
interface CalleeLogger {
    /**
     * Format for HostedMethod.format: %H is the holder's qualified name and %n the method name, so
     * a method run in class p.A prints as p.A.run.
     */
    String methodFormat = "%H.%n";

    static CalleeLogger createLogger(HostedMethod method) {
        // The option is read from this method's own compile options, so the choice can differ
        // between compilation units.
        if (((Boolean) CAIOptions.CAIPrintCallees.getValue(method.compilationInfo.getCompileOptions()))) {
            return new HotCalleeLogger(method);
        } else {
            // Every hook is an empty default, so when printing is off each call does nothing.
            return new NoOpCalleeLogger();
        }
    }

    default void logDirectCall(BytecodePosition call, HostedMethod method) {
    }

    default void countDirectCall(BytecodePosition call, HostedMethod method) {
    }

    default void countIndirectCall(BytecodePosition call, HostedMethod method) {
    }

    default void printSummary() {
    }

    class NoOpCalleeLogger implements CalleeLogger {

    }

    /**
     * Call logger that collects a report and writes it to the console.
     */
    final class HotCalleeLogger implements CalleeLogger {
        /**
         * Grows in order: header, then immediately logged entries, then summary entries; it is
         * never cleared, so calling printSummary twice appends the counted entries again.
         */
        final StringBuilder report = new StringBuilder();
        /**
         * Insertion order keeps the summary lines in the order the calls were first counted.
         */
        LinkedHashMap<CallKey, Integer> callCounts = new LinkedHashMap<>();

        private HotCalleeLogger(HostedMethod method) {
            report.append("Hot compilation unit ").append(method.format(methodFormat)).append(System.lineSeparator());
        }

        @Override
        public void logDirectCall(BytecodePosition position, HostedMethod method) {
            // Logged entries are written at once with count 1 and the HOT marker, so logging the
            // same site twice gives two lines rather than a count of 2.
            appendEntry(method, CallKind.DIRECT, true, HostedMethod.EMPTY_ARRAY, 1, position);
        }

        private void appendEntry(HostedMethod method, CallKind kind, boolean hot, HostedMethod[] implementors, int count, BytecodePosition position) {
            // A null position prints ? for the BCI; for example kind DIRECT, count 3, BCI 12 gives
            // "  |- DIRECT 3x, BCI 12, p.A.run".
            report.append(String.format("  |- %s %dx, BCI %s, %s%s%n", kind, count, position != null ? position.getBCI() : "?", method.format(methodFormat), hot ? " [HOT]" : ""));
            // Only indirect entries list implementors; direct ones carry an empty array anyway.
            if (kind == CallKind.INDIRECT) {
                for (HostedMethod m : implementors) {
                    report.append("    - ").append(m.format(methodFormat)).append(System.lineSeparator());
                }
            }
        }

        @Override
        public void printSummary() {
            for (var c : callCounts.entrySet()) {
                CallKey key = c.getKey();
                Integer value = c.getValue();
                // Summary entries are never marked hot and carry the count accumulated in
                // callCounts.
                appendEntry(key.method, key.kind, false, key.implementations, value, key.position);
            }
            TTY.println(report.toString());
        }

        @Override
        public void countDirectCall(BytecodePosition callStack, HostedMethod method) {
            // compute stores 1 for a new key and adds 1 to an existing one, so counting the same
            // target at the same position twice prints 2x.
            callCounts.compute(CallKey.ofDirect(callStack, method),
                            (p, v) -> v == null ? 1 : v + 1);
        }

        @Override
        public void countIndirectCall(BytecodePosition callStack, HostedMethod method) {
            callCounts.compute(CallKey.ofIndirect(callStack, method),
                            (p, v) -> v == null ? 1 : v + 1);
        }

        private enum CallKind {
            DIRECT,
            INDIRECT;

            public static CallKind fromName(String name) {
                return Enum.valueOf(CallKind.class, name);
            }
        }

        private static class CallKey {
            final CallKind kind;
            final HostedMethod method;      // the call target
            final HostedMethod[] implementations;
            final BytecodePosition position;

            CallKey(CallKind kind, HostedMethod method, HostedMethod[] implementations, BytecodePosition position) {
                this.kind = kind;
                this.method = method;
                this.implementations = implementations;
                this.position = position;
            }

            static CallKey ofDirect(BytecodePosition position, HostedMethod method) {
                return new CallKey(CallKind.DIRECT, method, HostedMethod.EMPTY_ARRAY, position);
            }

            static CallKey ofIndirect(BytecodePosition position, HostedMethod method) {
                // Implementations are captured when the key is built and take part in equality, so
                // they are part of what identifies a counted call.
                return new CallKey(CallKind.INDIRECT, method, method.getImplementations(), position);
            }

            @Override
            public boolean equals(Object o) {
                if (this == o) {
                    return true;
                }
                if (o == null || getClass() != o.getClass()) {
                    return false;
                }
                CallKey callKey = (CallKey) o;
                // Implementations are compared element by element with Arrays.equals; the other
                // fields use their own equals.
                return Objects.equals(kind, callKey.kind) && Objects.equals(method, callKey.method) && Objects.equals(position,
                                callKey.position) && Arrays.equals(implementations, callKey.implementations);
            }

            @Override
            public int hashCode() {
                return Objects.hash(kind, method, position, implementations);
            }
        }

    }
}
