/*
 * Gates native-image enterprise Truffle extensions on whether the enterprise Truffle runtime class
 * can be found. isInConfiguration asks the builder only about that class.
 * isEnterpriseTruffleAvailable also requires the Truffle base feature to be registered as an image
 * singleton, and the nested supplier exposes that combined test for conditional use.
 */
package com.oracle.svm.enterprise.truffle;

import com.oracle.svm.core.feature.InternalFeature;
import com.oracle.svm.truffle.TruffleBaseFeature;

import java.util.function.BooleanSupplier;

import org.graalvm.nativeimage.ImageSingletons;

public class EnterpriseTruffleBaseFeature implements InternalFeature {

    /**
     * Holds when the enterprise Truffle runtime class is present and the Truffle base feature is
     * registered.
     */
    public static final class EnterpriseTruffleBaseAvailability implements BooleanSupplier {
        @Override
        public boolean getAsBoolean() {
            return isEnterpriseTruffleAvailable();
        }
    }

    @Override
    public String getDescription() {
        return "Provides enterprise extensions for Truffle";
    }

    /**
     * Class.forName uses this class's loader, and a missing class maps to false. The singleton
     * check runs only after the class has loaded.
     */
    static boolean isEnterpriseTruffleAvailable() {
        try {
            Class.forName("com.oracle.truffle.runtime.enterprise.EnterpriseTruffle");
            return ImageSingletons.contains(TruffleBaseFeature.class);
        } catch (ClassNotFoundException ex) {
            return false;
        }
    }

    @Override
    public boolean isInConfiguration(IsInConfigurationAccess access) {
        // Unlike isEnterpriseTruffleAvailable, this does not check whether TruffleBaseFeature is
        // registered.
        return access.findClassByName("com.oracle.truffle.runtime.enterprise.EnterpriseTruffle") != null;
    }

    @Override
    public void duringSetup(DuringSetupAccess access) {
        if (!isEnterpriseTruffleAvailable()) {
            return;
        }
    }
}
