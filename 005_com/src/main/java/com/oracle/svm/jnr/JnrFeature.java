/*
 * Native-image feature that wires JNR FFI support into the build. After registration it stores
 * itself as an image singleton, which JnrFeatureEnabled checks to tell whether the feature is
 * active. During setup it creates the FfiRegistry singleton, installs a ProxySubstitution built on
 * the unwrapped meta access, and registers each interface named by the InterfacesForJNR option.
 * Before analysis it lets the registry run its hook and then adds the FfiTypeTable singleton.
 */
package com.oracle.svm.jnr;

import com.oracle.svm.core.annotate.AutomaticFeature;
import com.oracle.svm.core.option.HostedOptionKey;
import com.oracle.svm.core.option.OptionUtils;
import com.oracle.svm.graal.hosted.GraalFeature;
import com.oracle.svm.hosted.FeatureImpl;
import com.oracle.svm.hosted.ImageClassLoader;
import com.oracle.svm.jnr.ffi.FfiRegistry;
import com.oracle.svm.jnr.proxy.ProxySubstitution;

import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import jdk.vm.ci.meta.MetaAccessProvider;

import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.nativeimage.hosted.Feature;

@AutomaticFeature
public final class JnrFeature implements Feature {
    public static final class JnrFeatureEnabled implements BooleanSupplier {
        @Override
        public boolean getAsBoolean() {
            return ImageSingletons.contains(JnrFeature.class);
        }
    }

    public static class JnrOptions {
        /**
         * duringSetup passes these strings through OptionUtils.flatten with a comma delimiter
         * before looking up each class name.
         */
        public static final HostedOptionKey<String[]> InterfacesForJNR = new HostedOptionKey<>(null);
    }

    /**
     * Requires the FfiRegistry singleton, which is added in duringSetup.
     */
    public static void registerInterface(Class<?> interfaceClass) {
        FfiRegistry.getInstance().registerClass(interfaceClass);
    }

    @Override
    public List<Class<? extends Feature>> getRequiredFeatures() {
        return Arrays.asList(GraalFeature.class);
    }

    @Override
    public void afterRegistration(AfterRegistrationAccess access) {
        ImageSingletons.add(JnrFeature.class, this);
    }

    @Override
    public void duringSetup(DuringSetupAccess access) {

        // Must come first, because registerInterface, called in the loop below, fetches this
        // registry through FfiRegistry.getInstance.
        ImageSingletons.add(FfiRegistry.class, new FfiRegistry());

        FeatureImpl.DuringSetupAccessImpl accessImpl = (FeatureImpl.DuringSetupAccessImpl) access;
        // ProxySubstitution receives the provider returned by getWrapped, not the hosted wrapper
        // around it.
        MetaAccessProvider originalMetaAccess = accessImpl.getMetaAccess().getWrapped();

        accessImpl.registerSubstitutionProcessor(new ProxySubstitution(originalMetaAccess));

        FeatureImpl.DuringSetupAccessImpl accessJni = (FeatureImpl.DuringSetupAccessImpl) access;
        ImageClassLoader imageClassLoader = accessJni.getImageClassLoader();
        List<String> interfacesForJnr = OptionUtils.flatten(",", JnrOptions.InterfacesForJNR.getValue());

        for (String interfaceClassName : interfacesForJnr) {
            Class<?> interfaceClass = imageClassLoader.findClassByName(interfaceClassName);
            registerInterface(interfaceClass);
        }
    }

    @Override
    public void beforeAnalysis(BeforeAnalysisAccess access) {
        FfiRegistry.getInstance().onBeforeAnalysis(access);
        // The type table is created only after the registry's onBeforeAnalysis hook has run.
        ImageSingletons.add(FfiTypeTable.class, new FfiTypeTable());
    }
}
