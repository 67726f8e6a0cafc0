package com.oracle.svm.enterprise.hosted.aotprofiling;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import com.oracle.graal.pointsto.meta.AnalysisMethod;
import com.oracle.graal.pointsto.meta.AnalysisType;
import com.oracle.svm.core.util.UserError;
import com.oracle.svm.enterprise.hosted.MethodKey;

import jdk.vm.ci.meta.Constant;
import jdk.vm.ci.meta.ConstantPool;
import jdk.vm.ci.meta.ExceptionHandler;
import jdk.vm.ci.meta.LineNumberTable;
import jdk.vm.ci.meta.LocalVariableTable;
import jdk.vm.ci.meta.ProfilingInfo;
import jdk.vm.ci.meta.ResolvedJavaType;
import jdk.vm.ci.meta.SpeculationLog;

/** The profile merger: counts of the same calling context from several profiles add up in one tree. */
class PgoProfileAggregatorTest {
    private final AnalysisMethod m = new TestMethod(1, "m");
    private final AnalysisMethod n = new TestMethod(2, "n");

    private static List<MethodKey> path(Object... methodAndIndex) {
        MethodKey[] keys = new MethodKey[methodAndIndex.length / 2];
        for (int i = 0; i < keys.length; i++) {
            keys[i] = MethodKey.of((AnalysisMethod) methodAndIndex[2 * i], (Integer) methodAndIndex[2 * i + 1]);
        }
        return List.of(keys);
    }

    private PgoProfileAggregator aggregator(Map<List<MethodKey>, List<long[]>> entries, Map<List<MethodKey>, List<long[]>> branches) {
        return new PgoProfileAggregator(entries, branches, Map.of(), Map.of());
    }

    @Test
    void mergesEntryAndBranchCountsByContext() {
        PgoProfileAggregator aggregator = aggregator(
                        Map.of(path(m, 0), List.of(new long[]{5}, new long[]{3}), path(m, 0, n, 7), List.of(new long[]{2})),
                        Map.of(path(n, 0), List.of(new long[]{0, 10, 4, 1, 12, 6}, new long[]{0, 10, 1, 1, 12, 2})));

        TreeMap<List<MethodKey>, Long> entries = aggregator.getEntryCountsByContext(m, 0).orElseThrow();
        assertEquals(List.of(8L, 2L), List.copyOf(entries.values()));
        assertEquals(path(m, 0, n, 7), entries.lastKey());
        assertEquals(10, aggregator.getTotalEntryCount());

        assertArrayEquals(new long[]{0, 10, 5, 1, 12, 8}, aggregator.findBranchCounts(path(n, 0)).orElseThrow());
        assertEquals(13, aggregator.getTotalBranchCount());
        // A context that leaves the tree falls back to the deepest node it matched.
        assertArrayEquals(new long[]{0, 10, 5, 1, 12, 8}, aggregator.findBranchCounts(path(n, 0, m, 3)).orElseThrow());
        assertEquals(1, aggregator.partialLookups.get());
        assertEquals(true, aggregator.findBranchCounts(path(m, 9)).isEmpty());
    }

    @Test
    void refusesNegativeCounters() {
        assertThrows(UserError.UserException.class, () -> aggregator(Map.of(path(m, 0), List.of(new long[]{-1})), Map.of()));
        assertThrows(UserError.UserException.class, () -> aggregator(Map.of(), Map.of(path(n, 0), List.of(new long[]{0, 10, 4}, new long[]{0, 10, -2}))));
    }

    /** An analysis method that has only its id and name. */
    private static final class TestMethod extends AnalysisMethod {
        private final String name;

        TestMethod(int id, String name) {
            this.id = id;
            this.name = name;
        }

        // @formatter:off
        @Override public String getName() { return name; }
        @Override public String format(String format) { return name; }
        @Override public AnalysisType getDeclaringClass() { return null; }
        @Override public com.oracle.graal.pointsto.infrastructure.ResolvedSignature<AnalysisType> getSignature() { return null; }
        @Override public StackTraceElement asStackTraceElement(int bci) { return null; }
        @Override public boolean canBeInlined() { return false; }
        @Override public boolean canBeStaticallyBound() { return false; }
        @Override public <T extends Annotation> T getAnnotation(Class<T> c) { return null; }
        @Override public Annotation[] getAnnotations() { return new Annotation[0]; }
        @Override public Annotation[] getDeclaredAnnotations() { return new Annotation[0]; }
        @Override public int getCodeSize() { return 0; }
        @Override public byte[] getCode() { return null; }
        @Override public ConstantPool getConstantPool() { return null; }
        @Override public Constant getEncoding() { return null; }
        @Override public ExceptionHandler[] getExceptionHandlers() { return new ExceptionHandler[0]; }
        @Override public Type[] getGenericParameterTypes() { return new Type[0]; }
        @Override public LineNumberTable getLineNumberTable() { return null; }
        @Override public LocalVariableTable getLocalVariableTable() { return null; }
        @Override public int getMaxLocals() { return 0; }
        @Override public int getMaxStackSize() { return 0; }
        @Override public int getModifiers() { return 0; }
        @Override public Annotation[][] getParameterAnnotations() { return new Annotation[0][]; }
        @Override public ProfilingInfo getProfilingInfo(boolean includeNormal, boolean includeOSR) { return null; }
        @Override public SpeculationLog getSpeculationLog() { return null; }
        @Override public boolean hasNeverInlineDirective() { return false; }
        @Override public boolean isBridge() { return false; }
        @Override public boolean isClassInitializer() { return false; }
        @Override public boolean isConstructor() { return false; }
        @Override public boolean isDeclared() { return true; }
        @Override public boolean isDefault() { return false; }
        @Override public boolean isInVirtualMethodTable(ResolvedJavaType resolved) { return false; }
        @Override public boolean isSynthetic() { return false; }
        @Override public boolean isVarArgs() { return false; }
        @Override public void reprofile() { }
        @Override public boolean shouldBeInlined() { return false; }
        // @formatter:on
    }
}
