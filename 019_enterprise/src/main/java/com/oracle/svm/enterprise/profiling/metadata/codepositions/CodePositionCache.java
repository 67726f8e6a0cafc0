/*
 * Interns line-based code positions so that equal positions share one key object. Each factory
 * method builds a candidate key of the requested subclass and looks it up in one concurrent map
 * whose keys map to themselves. The first instance stored is handed to every later caller with an
 * equal key.
 */
package com.oracle.svm.enterprise.profiling.metadata.codepositions;

import java.util.concurrent.ConcurrentHashMap;

import jdk.vm.ci.meta.ResolvedJavaType;

public class CodePositionCache implements CodePositionFactory {

    private final ConcurrentHashMap<LinePositionKey, LinePositionKey> positions;

    public CodePositionCache() {
        positions = new ConcurrentHashMap<>();
    }

    @Override
    public LinePositionKey getSimplePosition(int line, int bci) {
        LinePositionKey key = new LinePositionKey(line, bci);
        return positions.computeIfAbsent(key, k -> k);
    }

    @Override
    public LinePositionKey getKindPosition(int line, int bci, byte kind) {
        LinePositionKey key = new KindPositionKey(line, bci, kind);
        LinePositionKey result = positions.computeIfAbsent(key, k -> k);
        // Subclass equality checks the exact class, so any match found here is also a
        // KindPositionKey.
        assert result instanceof KindPositionKey;
        return result;
    }

    @Override
    public LinePositionKey getTypePosition(int line, int bci, ResolvedJavaType[] types) {
        LinePositionKey key = new TypeArrayPositionKey(line, bci, types);
        LinePositionKey result = positions.computeIfAbsent(key, k -> k);
        assert result instanceof TypeArrayPositionKey;
        return result;
    }

    @Override
    public LinePositionKey getArrayPosition(int line, int bci, int[] primaryInts, int[] secondaryInts) {
        LinePositionKey key = new IntArrayPositionKey(line, bci, primaryInts, secondaryInts);
        LinePositionKey result = positions.computeIfAbsent(key, k -> k);
        assert result instanceof IntArrayPositionKey;
        return result;
    }
}
