/*
 * Gives the AMD64 image-heap-address feature's fully qualified class name as a string, so this
 * hosted-only service entry can point to that feature.
 */
package com.oracle.svm.enterprise.core.amd64;

import com.oracle.svm.core.feature.AutomaticallyRegisteredFeatureServiceRegistration;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

@Platforms({Platform.HOSTED_ONLY.class}) public final class AMD64ImageHeapAddressFeature_ServiceRegistration implements AutomaticallyRegisteredFeatureServiceRegistration{ @Override public String getClassName(){return
"com.oracle.svm.enterprise.core.amd64.AMD64ImageHeapAddressFeature";}}
