package com.oracle.svm.jnr;

import com.oracle.svm.core.annotate.Substitute;
import com.oracle.svm.core.annotate.TargetClass;
import com.oracle.svm.jnr.ffi.NativeFFIProvider;

import jnr.ffi.provider.FFIProvider;

/**
 * Hands jnr-ffi the provider of the image in place of the one it would load by name.
 */
@TargetClass(className = "jnr.ffi.provider.FFIProvider", onlyWith = JnrFeature.JnrFeatureEnabled.class)
final class Target_jnr_ffi_provider_FFIProvider {
	/**
	 * Every caller gets the image's provider; no provider class is looked up by name at run time.
	 */
	@Substitute
	public static FFIProvider getSystemProvider() {
		return NativeFFIProvider.getInstance();
	}
}
