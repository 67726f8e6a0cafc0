/*
 * Reports whether the image is built with the G1 collector by reading SubstrateOptions.useG1GC();
 * the constructor exists only at build time.
 */
package com.oracle.svm.enterprise.gc.g1;

import com.oracle.svm.core.SubstrateOptions;

import java.util.function.BooleanSupplier;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

class G1EnabledSupplier implements BooleanSupplier {

    @Platforms(Platform.HOSTED_ONLY.class)
    G1EnabledSupplier() {

    }

    @Override
    public boolean getAsBoolean() {
        return SubstrateOptions.useG1GC();
    }

}
