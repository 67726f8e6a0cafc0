// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.graal.phases.preciseinline.priorityinline;

public class PolicyFactory {
}
