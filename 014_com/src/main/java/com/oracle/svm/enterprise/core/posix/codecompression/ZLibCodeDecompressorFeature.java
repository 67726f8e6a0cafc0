/*
 * When code compression is enabled, this feature installs the decompressor and compressor as image
 * singletons right after it is registered.
 */
package com.oracle.svm.enterprise.core.posix.codecompression;

import com.oracle.svm.core.feature.InternalFeature;
import com.oracle.svm.enterprise.core.codecompression.CodeCompressionOptions;
import com.oracle.svm.enterprise.core.codecompression.CodeCompressor;
import com.oracle.svm.enterprise.core.codecompression.CodeDecompressor;
import com.oracle.svm.enterprise.core.codecompression.GZipCodeCompressor;
import com.oracle.svm.core.feature.AutomaticallyRegisteredFeature;

import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.nativeimage.hosted.Feature;

@AutomaticallyRegisteredFeature
class ZLibCodeDecompressorFeature implements InternalFeature {
    /**
     * With compression disabled, neither singleton is added. ZLibDirectives checks the same
     * option, so the zlib bindings also drop out.
     */
    @Override
    public boolean isInConfiguration(Feature.IsInConfigurationAccess access) {
        return CodeCompressionOptions.isCodeCompressionEnabled();
    }

    @Override
    public void afterRegistration(Feature.AfterRegistrationAccess access) {
        // Both keys are filled together, so lookups of either one succeed whenever this feature is
        // active.
        ImageSingletons.add(CodeDecompressor.class, new ZLibCodeDecompressor());
        ImageSingletons.add(CodeCompressor.class, new GZipCodeCompressor());
    }
}
