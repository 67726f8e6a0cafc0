// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.graal.pointsto.meta;

import jdk.vm.ci.meta.ResolvedJavaType;

/** A type as the analysis sees it; the JVMCI members are the host's. */
public abstract class AnalysisType implements ResolvedJavaType {
}
