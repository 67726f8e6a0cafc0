/*
 * Fetches the meta access provider of the runtime compiler configuration from GraalSupport on
 * every call, and uses it to resolve the PointerBase type.
 */
package com.oracle.svm.jnr;

import com.oracle.svm.graal.GraalSupport;

import jdk.vm.ci.meta.MetaAccessProvider;
import jdk.vm.ci.meta.ResolvedJavaType;

import org.graalvm.word.PointerBase;

public class MetaAccessUtil {
	public static MetaAccessProvider metaAccess() {
		return GraalSupport.getRuntimeConfig().getProviders().getMetaAccess();
	}

	public static ResolvedJavaType pointerBaseType() {
		return metaAccess().lookupJavaType(PointerBase.class);
	}
}
