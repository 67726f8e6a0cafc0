/*
 * Interns code positions so that equal positions share one instance. Each method builds a
 * candidate and returns the equal entry already in the map, or stores the candidate if there is
 * none. All four kinds share one map, but equality needs matching kinds, so a plain and a typed
 * position with the same line and bci stay separate entries.
 */
package com.oracle.svm.enterprise.profiling.metadata.codepositions;

import java.util.concurrent.ConcurrentHashMap;

import jdk.vm.ci.meta.ResolvedJavaType;

public class PositionCache implements PositionFactory {

    private final ConcurrentHashMap<LinePosition, LinePosition> positions;

    public PositionCache() {
        this.positions = new ConcurrentHashMap<>();
    }

    @Override
    public LinePosition intern(int line, int bci) {
        LinePosition position = new LinePosition(line, bci);
        // computeIfAbsent is atomic, so concurrent calls to intern(10, 5) all get the same
        // LinePosition object back.
        return positions.computeIfAbsent(position, p -> p);
    }

    @Override
    public LinePosition internFlagged(int line, int bci, byte flag) {
        FlaggedLinePosition position = new FlaggedLinePosition(line, bci, flag);
        // FlaggedLinePosition never equals a plain LinePosition, so the stored entry is always a
        // flagged one.
        LinePosition result = positions.computeIfAbsent(position, p -> p);
        assert result instanceof FlaggedLinePosition;
        return result;
    }

    @Override
    public LinePosition internTyped(int line, int bci, ResolvedJavaType[] typeVector) {
        TypeArrayPosition position = new TypeArrayPosition(line, bci, typeVector);
        LinePosition result = positions.computeIfAbsent(position, p -> p);
        assert result instanceof TypeArrayPosition;
        return result;
    }

    @Override
    public LinePosition internArrays(int line, int bci, int[] indices, int[] valueVector) {
        IntArrayPosition position = new IntArrayPosition(line, bci, indices, valueVector);
        LinePosition result = positions.computeIfAbsent(position, p -> p);
        assert result instanceof IntArrayPosition;
        return result;
    }

}
