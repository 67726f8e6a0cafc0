// Stand-in for the compiler's API: only the members this project calls.
package com.oracle.graal.compiler.enterprise;

import jdk.graal.compiler.phases.tiers.CompilerConfiguration;

public class EnterpriseCompilerConfiguration implements CompilerConfiguration {
}
