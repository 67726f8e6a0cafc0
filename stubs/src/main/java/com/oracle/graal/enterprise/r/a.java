// Stand-in for the compiler's API: only the members this project calls.
package com.oracle.graal.enterprise.r;

import jdk.graal.compiler.graph.NodeSourcePosition;

/** Names the context of a source position, as profiles record it. */
public class a {
    public String c(NodeSourcePosition position) {
        StringBuilder sb = new StringBuilder();
        for (NodeSourcePosition p = position; p != null; p = p.getCaller()) {
            if (sb.length() > 0) {
                sb.append(" <- ");
            }
            sb.append(p.getMethod() == null ? "?" : p.getMethod().format("%H.%n")).append('@').append(p.getBCI());
        }
        return sb.toString();
    }
}
