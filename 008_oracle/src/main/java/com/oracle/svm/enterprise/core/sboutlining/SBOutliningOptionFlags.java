/*
 * Hosted option keys for StringBuilder outlining, read while the image is built; each key carries
 * only its default value here.
 */
package com.oracle.svm.enterprise.core.sboutlining;

import com.oracle.svm.core.option.HostedOptionKey;

/**
 * Values of the StringBuilder outlining options that {@link SboOutliningOptions} describes.
 */
public final class SBOutliningOptionFlags {
    /**
     * This key and the three after it default to true, so these four are on unless an option turns
     * them off.
     */
    public static final HostedOptionKey<Boolean> OutlineIndyStringConcatenations = new HostedOptionKey<>(true);
    public static final HostedOptionKey<Boolean> OutlineSBMaterializations = new HostedOptionKey<>(true);
    public static final HostedOptionKey<Boolean> OutlineStringBufferAppends = new HostedOptionKey<>(true);
    public static final HostedOptionKey<Boolean> OutlineStringBuilderAppends = new HostedOptionKey<>(true);
    /**
     * Both print keys default to false, unlike the four keys above.
     */
    public static final HostedOptionKey<Boolean> PrintOutlinedSBMethodMetrics = new HostedOptionKey<>(false);
    public static final HostedOptionKey<Boolean> PrintSBOutliningCounters = new HostedOptionKey<>(false);
}
