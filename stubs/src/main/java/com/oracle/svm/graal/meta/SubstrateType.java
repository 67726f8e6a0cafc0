// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.graal.meta;

import jdk.vm.ci.meta.ResolvedJavaType;

/** A type as the image's run-time compiler sees it. */
public abstract class SubstrateType implements ResolvedJavaType {
}
