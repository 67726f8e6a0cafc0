/*
 * Automatically registered progress reporter feature that overrides the factory hook so that
 * reporting goes through EnterpriseProgressReporterSupport instead of the base support.
 */
package com.oracle.svm.enterprise.hosted;

import com.oracle.svm.hosted.ProgressReporterFeature;
import com.oracle.svm.hosted.ProgressReporterSupport;
import com.oracle.svm.core.feature.AutomaticallyRegisteredFeature;

@AutomaticallyRegisteredFeature
public class EnterpriseProgressReporterFeature extends ProgressReporterFeature {

    @Override
    protected ProgressReporterSupport createProgressReporterSupport() {
        return new EnterpriseProgressReporterSupport();
    }
}
