/*
 * Builds, for one hot compilation unit, a text trace of the calls it makes and prints the trace as
 * a single block. create returns Active when CAIPrintCallees is set and Inactive otherwise;
 * Inactive keeps the empty default methods, so calls on it have no effect. Active writes hot
 * direct callees to its buffer as they arrive, counts cold and indirect callees in an
 * insertion-ordered map keyed by call site, and on print appends those aggregated lines after the
 * hot ones before writing the buffer to TTY. Callee calls must therefore come before print, since
 * print emits only what has been gathered so far.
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

/**
 * Traces some basic info about the callees of a compilation unit.
 */
interface CompilationCalleePrinter {
    /**
     * Format for HostedMethod.format that renders the holder type and method name, used for every
     * method shown in the trace.
     */
    String METHOD_FORMAT = "%H.%n";

    /**
     * The option is read once here; the chosen implementation stays fixed for the life of the
     * printer.
     */
    static CompilationCalleePrinter create(HostedMethod method, OptionValues options) {
        return CAICompileQueueOptions.CAIPrintCallees.getValue(options) ? new Active(method) : new Inactive();
    }

    default void hotCallee(BytecodePosition position, HostedMethod callTarget) {

    }

    default void coldCallee(BytecodePosition position, HostedMethod method) {

    }

    default void indirectCallees(BytecodePosition position, HostedMethod method) {
    }

    default void print() {
    }

    final class Active implements CompilationCalleePrinter {

        /**
         * Holds the header and each hot-callee line; print flushes everything in one TTY call, so
         * a unit's lines come out together.
         */
        final StringBuilder output;
        /**
         * Maps trace info about cold calls to the multiplicity of the call.
         */
        LinkedHashMap<CalleeTracingInfo, Integer> remainingColdCallees;

        private Active(HostedMethod method) {
            this.output = new StringBuilder();
            this.remainingColdCallees = new LinkedHashMap<>();
            // The header comes first, so each trace begins with the unit's name ahead of its
            // callee lines.
            output.append("Hot compilation unit ").append(method.format(METHOD_FORMAT)).append(System.lineSeparator());

        }

        @Override
        public void hotCallee(BytecodePosition position, HostedMethod callTarget) {
            // Hot callees are written immediately with count 1 and no implementations, so a call
            // site reported twice gives two lines, whereas cold ones are merged.
            printCallee(callTarget, Kind.DIRECT, true, HostedMethod.EMPTY_ARRAY, 1, position);
        }

        private void printCallee(HostedMethod callTarget, Kind kind, boolean hot, HostedMethod[] implementations, int count, BytecodePosition position) {
            // For example, a cold direct call counted 3 times at BCI 12 gives the line "  |-
            // DIRECT 3x, BCI 12, Holder.name". A null position prints "?" in place of the BCI, and
            // only hot calls get the [HOT] suffix.
            output.append(String.format("  |- %s %dx, BCI %s, %s%s%n", kind, count, position != null ? position.getBCI() : "?", callTarget.format(METHOD_FORMAT), hot ? " [HOT]" : ""));
            // Only indirect entries list their implementations, one indented line each, under the
            // call line.
            if (kind == Kind.INDIRECT) {
                for (HostedMethod implementation : implementations) {
                    output.append("    - ").append(implementation.format(METHOD_FORMAT)).append(System.lineSeparator());
                }
            }
        }

        @Override
        public void print() {
            // Cold and indirect entries come out in first-seen order because the map is a
            // LinkedHashMap, and they follow all hot lines already in the buffer.
            for (Map.Entry<CalleeTracingInfo, Integer> entry : remainingColdCallees.entrySet()) {
                CalleeTracingInfo info = entry.getKey();
                Integer count = entry.getValue();
                printCallee(info.callTarget, info.invokeKind, false, info.implementations, count, info.position);
            }

            TTY.println(output.toString());
        }

        @Override
        public void coldCallee(BytecodePosition position, HostedMethod method) {
            // compute stores 1 for a new key and adds 1 to an existing count. Two calls with an
            // equal position and method therefore yield one DIRECT entry printed as 2x.
            remainingColdCallees.compute(CalleeTracingInfo.direct(position, method), (info, integer) -> integer == null ? 1 : integer + 1);
        }

        @Override
        public void indirectCallees(BytecodePosition position, HostedMethod method) {
            // Keyed like cold callees, but the key also records method.getImplementations() at the
            // moment of the call, so the listed implementations are part of the identity.
            remainingColdCallees.compute(CalleeTracingInfo.indirect(position, method), (info, integer) -> integer == null ? 1 : integer + 1);
        }

        /**
         * Simple enum defining the kind of calls that will be printed out when using
         * {@link Active}.
         */
        private enum Kind {
            DIRECT,
            INDIRECT
        }

        /**
         * Collection of info about a call. Needed for aggregating the cold callees into high level
         * buckets.
         */
        private static class CalleeTracingInfo {
            /**
             * All four fields feed equals and hashCode, which is what lets identical call sites
             * collapse into one counted entry.
             */
            final Kind invokeKind;
            final HostedMethod callTarget;
            final HostedMethod[] implementations;
            final BytecodePosition position;

            CalleeTracingInfo(Kind invokeKind, HostedMethod callTarget, HostedMethod[] implementations, BytecodePosition position) {
                this.invokeKind = invokeKind;
                this.callTarget = callTarget;
                this.implementations = implementations;
                this.position = position;
            }

            static CalleeTracingInfo direct(BytecodePosition position, HostedMethod method) {
                return new CalleeTracingInfo(Kind.DIRECT, method, HostedMethod.EMPTY_ARRAY, position);
            }

            static CalleeTracingInfo indirect(BytecodePosition position, HostedMethod method) {
                return new CalleeTracingInfo(Kind.INDIRECT, method, method.getImplementations(), position);
            }

            @Override
            public boolean equals(Object o) {
                if (this == o) {
                    return true;
                }
                if (o == null || getClass() != o.getClass()) {
                    return false;
                }
                CalleeTracingInfo that = (CalleeTracingInfo) o;
                // Arrays.equals compares implementations by content, so two arrays holding the
                // same methods still merge, whereas array equals alone would compare identity.
                return Objects.equals(invokeKind, that.invokeKind) && Objects.equals(callTarget, that.callTarget) && Objects.equals(position, that.position) &&
                                Arrays.equals(implementations, that.implementations);
            }

            @Override
            public int hashCode() {
                // Hashes the array by content to stay consistent with equals.
                return Objects.hash(invokeKind, callTarget, position, Arrays.hashCode(implementations));
            }

        }
    }

    /**
     * Inherits only the empty defaults, so tracing costs nothing when the option is off.
     */
    class Inactive implements CompilationCalleePrinter {
    }
}
