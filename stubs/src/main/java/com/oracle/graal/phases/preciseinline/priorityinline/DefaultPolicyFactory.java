// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.graal.phases.preciseinline.priorityinline;

import jdk.graal.compiler.options.OptionValues;

public class DefaultPolicyFactory extends PolicyFactory {

    public Inliner.Policy createInlinerPolicy(OptionValues options) {
        return null;
    }

    /** The policy of priority inlining under these options. */
    public InliningPolicies.Policy createPolicy(OptionValues options) {
        return new InliningPolicies.DefaultPolicy();
    }
}
