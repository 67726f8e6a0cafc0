// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.graal.phases.preciseinline.priorityinline.nodes;

public class ParentNode extends CallTreeNode {
}
