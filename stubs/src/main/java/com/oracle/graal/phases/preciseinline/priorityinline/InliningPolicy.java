// Stand-in for the compiler's API: only the members this project calls.
package com.oracle.graal.phases.preciseinline.priorityinline;

/** How priority inlining resolves and dispatches the targets of calls. */
public class InliningPolicy {
}
