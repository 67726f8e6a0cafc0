// Stand-in for the compiler's API: only the members this project calls.
package com.oracle.graal.vector.lir.amd64;

import jdk.graal.compiler.core.gen.NodeMatchRules;

/** The vector match rules of AMD64. */
public class VectorAMD64MatchRules extends NodeMatchRules {
}
