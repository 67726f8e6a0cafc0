/*
 * Service registration that gives the automatically registered feature class u by its fully
 * qualified name as a string, so that class must keep its name.
 */
package com.oracle.svm.enterprise.core;

import com.oracle.svm.core.feature.AutomaticallyRegisteredFeatureServiceRegistration;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

@Platforms(Platform.HOSTED_ONLY.class)
public final class DumpMethodsFeatureRegistration implements AutomaticallyRegisteredFeatureServiceRegistration {

    @Override
    public String getClassName() {
        // The string must match the package and simple name of the feature class exactly; it is a
        // plain string, so renaming the class gives no compile-time error here.
        return "com.oracle.svm.enterprise.core.u";
    }
}
