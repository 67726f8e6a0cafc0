// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.graal.nodes.enterprise;

public class LoadAddressNode {
}
