package com.oracle.svm.enterprise.hosted.objectinlining;

import com.oracle.svm.core.option.HostedOptionKey;
import com.oracle.svm.core.option.LocatableMultiOptionValue;

/**
 * Options naming the object inlining configuration files and resources, which list the fields
 * that have value semantics.
 */
public final class ObjectInliningConfigurationOptions {
    public static final HostedOptionKey<LocatableMultiOptionValue.Paths> ObjectInliningConfigurationFiles = new HostedOptionKey<>(
                    LocatableMultiOptionValue.Paths.buildWithCommaDelimiter());
    public static final HostedOptionKey<LocatableMultiOptionValue.Strings> ObjectInliningConfigurationResources = new HostedOptionKey<>(
                    LocatableMultiOptionValue.Strings.buildWithCommaDelimiter());
}
