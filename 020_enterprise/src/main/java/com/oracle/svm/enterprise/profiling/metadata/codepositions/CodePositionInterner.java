/*
 * Canonicalizes integer code positions. Each intern method builds a candidate position of one
 * subclass and looks it up in a concurrent map from position to itself, so the first instance
 * stored for an equal key is returned to every later caller. computeIfAbsent makes the check and
 * the insert one atomic step across threads.
 */
package com.oracle.svm.enterprise.profiling.metadata.codepositions;

import java.util.concurrent.ConcurrentHashMap;

import jdk.vm.ci.meta.ResolvedJavaType;

public class CodePositionInterner implements CodePositionFactory {
    private final ConcurrentHashMap<IntCodePosition, IntCodePosition> interned;

    public CodePositionInterner() {
        interned = new ConcurrentHashMap<>();
    }

    @Override
    public IntCodePosition internPlain(int id, int bci) {
        IntCodePosition key = new IntCodePosition(id, bci);
        // When absent, the candidate is stored as its own value, so the result is either this new
        // key or an earlier equal one.
        return interned.computeIfAbsent(key, k -> k);
    }

    @Override
    public IntCodePosition internFlagged(int id, int bci, byte flag) {
        IntCodePosition key = new KindCodePosition(id, bci, flag);
        // Because KindCodePosition equals can match a plain IntCodePosition of the same value and
        // bci, the entry found may not be the key's type; the assert checks that.
        IntCodePosition interned1 = interned.computeIfAbsent(key, k -> k);
        assert (interned1 instanceof KindCodePosition);
        return interned1;
    }

    @Override
    public IntCodePosition internTypes(int id, int bci, ResolvedJavaType[] types) {
        IntCodePosition key = new TypeCodePosition(id, bci, types);
        IntCodePosition interned1 = interned.computeIfAbsent(key, k -> k);
        assert (interned1 instanceof TypeCodePosition);
        return interned1;
    }

    @Override
    public IntCodePosition internArrays(int id, int bci, int[] arr1, int[] arr2) {
        IntCodePosition key = new ArrayCodePosition(id, bci, arr1, arr2);
        IntCodePosition interned1 = interned.computeIfAbsent(key, k -> k);
        assert (interned1 instanceof ArrayCodePosition);
        return interned1;
    }
}
