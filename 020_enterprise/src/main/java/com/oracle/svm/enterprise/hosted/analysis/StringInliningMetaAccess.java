/*
 * Stops allocations of the types that StringInliningSupport reports as string types from being
 * constant folded or virtualized, but only while HybridSingleton reports string inlining as
 * enabled. Every other type, and every type when inlining is off, gets the answer of the base
 * provider.
 */
package com.oracle.svm.enterprise.hosted.analysis;

import com.oracle.graal.pointsto.meta.AnalysisMetaAccessExtensionProvider;
import com.oracle.graal.pointsto.meta.AnalysisUniverse;
import com.oracle.svm.enterprise.core.hybrid.HybridSingleton;
import com.oracle.svm.enterprise.hosted.hybrid.StringInliningSupport;

import jdk.vm.ci.meta.ResolvedJavaType;

/**
 * Analysis meta access extension that keeps allocations of types handled by
 * {@link HybridSingleton#useStringInlining string inlining} from being constant folded or
 * virtualized.
 */
public class StringInliningMetaAccess extends AnalysisMetaAccessExtensionProvider {
	public StringInliningMetaAccess(AnalysisUniverse universe) {
		super(universe);
	}

	@Override
	public boolean canConstantFoldDynamicAllocation(ResolvedJavaType type) {
		// The string inlining flag is checked first, so StringInliningSupport.getInstance() is
		// only reached when inlining is on.
		if (HybridSingleton.useStringInlining()
				&& StringInliningSupport.getInstance().isStringType(type)) {
			return false;
		}
		return super.canConstantFoldDynamicAllocation(type);
	}

	@Override
	public boolean canVirtualize(ResolvedJavaType type) {
		// This uses the same condition as canConstantFoldDynamicAllocation, so a string type is
		// neither folded nor virtualized.
		if (HybridSingleton.useStringInlining()
				&& StringInliningSupport.getInstance().isStringType(type)) {
			return false;
		}
		return super.canVirtualize(type);
	}
}
