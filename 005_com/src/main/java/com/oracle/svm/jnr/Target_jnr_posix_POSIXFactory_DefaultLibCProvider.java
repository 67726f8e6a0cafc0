package com.oracle.svm.jnr;

import com.oracle.svm.core.annotate.Substitute;
import com.oracle.svm.core.annotate.TargetClass;

import jnr.posix.LibC;
import jnr.posix.PosixLibC;

/**
 * Hands jnr-posix the LibC built on the image's POSIX bindings in place of one bound through
 * jnr-ffi.
 */
@TargetClass(className = "jnr.posix.POSIXFactory", innerClass = "DefaultLibCProvider", onlyWith = JnrFeature.JnrFeatureEnabled.class)
final class Target_jnr_posix_POSIXFactory_DefaultLibCProvider {
	@Substitute
	public LibC getLibC() {
		// Each call makes a new PosixLibC rather than returning a shared one.
		return new PosixLibC();
	}
}
