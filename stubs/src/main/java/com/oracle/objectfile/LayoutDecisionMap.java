// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.objectfile;

import java.util.EnumMap;
import java.util.Map;

/** The layout decisions of one element, by kind. */
public class LayoutDecisionMap {
    private final Map<LayoutDecision.Kind, LayoutDecision> decisions = new EnumMap<>(LayoutDecision.Kind.class);

    public LayoutDecision getDecision(LayoutDecision.Kind arg0) {
        return decisions.computeIfAbsent(arg0, LayoutDecision::new);
    }

    /** The value decided for {@code kind}, or null while it is not decided. */
    public Object getDecidedValue(LayoutDecision.Kind kind) {
        return getDecision(kind).value;
    }
}
