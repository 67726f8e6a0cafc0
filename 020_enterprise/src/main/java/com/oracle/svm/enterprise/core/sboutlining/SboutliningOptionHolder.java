package com.oracle.svm.enterprise.core.sboutlining;

import com.oracle.svm.core.option.HostedOptionKey;

/**
 * The debug options of StringBuilder outlining that {@link SBOutliningOptionDescriptors} describes.
 */
public final class SboutliningOptionHolder {

    private SboutliningOptionHolder() {
    }

    public static final class SBOutliningDebugOptions {
        /**
         * Off by default; as a hosted option it is read only during the image build.
         */
        public static final HostedOptionKey<Boolean> DumpOutlinedSBGraphs = new HostedOptionKey<>(false);
    }
}
