package com.oracle.svm.enterprise.hosted.obfuscation;

import com.oracle.svm.core.encoder.SymbolEncoder;
import com.oracle.svm.hosted.ModuleLayerFeature;
import com.oracle.svm.core.feature.AutomaticallyRegisteredFeature;
import com.oracle.svm.shared.util.ReflectionUtil;

import java.lang.module.ModuleDescriptor;
import java.util.Set;
import java.util.stream.Collectors;

import org.graalvm.nativeimage.hosted.Feature;
import org.graalvm.nativeimage.hosted.FieldValueTransformer;

@AutomaticallyRegisteredFeature
final class EnterpriseModuleLayerFeature extends ModuleLayerFeature {

    @Override
    public void beforeAnalysis(Feature.BeforeAnalysisAccess access) {
        if (ObfuscationValues.isObfuscationEnabled()) {
            if (ObfuscationFeature.isSecondPhase()) {
                registerModuleFieldTransformers(access);
            }
        }
        // Runs after registration, so the transformers are already in place when the superclass
        // hook executes.
        super.beforeAnalysis(access);
    }

    /**
     * Register the field transformers that encode the module, package and type names held by
     * {@link Module}, {@link ModuleDescriptor} and its nested classes, and the package name of
     * {@code java.lang.NamedPackage}.
     *
     * @param access the before-analysis access used to register the transformers
     */
    private static void registerModuleFieldTransformers(Feature.BeforeAnalysisAccess access) {
        StringFieldTransformer typeNameTransformer = new TypeNameTransformer();
        StringFieldTransformer packageNameTransformer = new PackageNameTransformer();
        StringFieldTransformer moduleNameTransformer = new ModuleNameTransformer();
        // One instance per name kind is reused across all matching fields; the transformers hold
        // no state but the encoder.
        access.registerFieldValueTransformer(ReflectionUtil.lookupField(Module.class, "name"), moduleNameTransformer);
        access.registerFieldValueTransformer(ReflectionUtil.lookupField(ModuleDescriptor.class, "name"), moduleNameTransformer);
        access.registerFieldValueTransformer(ReflectionUtil.lookupField(ModuleDescriptor.class, "uses"), typeNameTransformer);
        access.registerFieldValueTransformer(ReflectionUtil.lookupField(ModuleDescriptor.Exports.class, "source"), packageNameTransformer);
        // Export and open targets are sets of module names, so they take the set branch of
        // transform.
        access.registerFieldValueTransformer(ReflectionUtil.lookupField(ModuleDescriptor.Exports.class, "targets"), moduleNameTransformer);
        access.registerFieldValueTransformer(ReflectionUtil.lookupField(ModuleDescriptor.Opens.class, "source"), packageNameTransformer);
        access.registerFieldValueTransformer(ReflectionUtil.lookupField(ModuleDescriptor.Opens.class, "targets"), moduleNameTransformer);
        access.registerFieldValueTransformer(ReflectionUtil.lookupField(ModuleDescriptor.Provides.class, "service"), typeNameTransformer);
        access.registerFieldValueTransformer(ReflectionUtil.lookupField(ModuleDescriptor.Requires.class, "name"), moduleNameTransformer);
        // NamedPackage is not a public class, so it is looked up by name instead of through a
        // class literal.
        Class<?> namedPackage = ReflectionUtil.lookupClass(false, "java.lang.NamedPackage");
        access.registerFieldValueTransformer(ReflectionUtil.lookupField(namedPackage, "name"), packageNameTransformer);
    }

    /**
     * A {@link FieldValueTransformer} that maps a field value, either a single String or a
     * {@link Set} of Strings, to its encoded form.
     */
    private abstract static class StringFieldTransformer implements FieldValueTransformer {

        /**
         * Fetched when each transformer is constructed, so the encoder singleton must exist before
         * registerModuleFieldTransformers runs.
         */
        private final SymbolEncoder symbolEncoder = SymbolEncoder.singleton();

        @SuppressWarnings("unchecked")
        @Override
        public Object transform(Object receiver, Object originalValue) {
            Object result;
            if (originalValue == null) {
                result = null;
            } else if (originalValue instanceof String) {
                result = transformField(symbolEncoder, (String) originalValue);
            } else {
                // Any non-null value that is not a String is treated as a set of names, as with
                // ModuleDescriptor.uses. The rebuilt set is unmodifiable, and names that encode to
                // the same value collapse into one element.
                Set<String> originalSet = (Set<String>) originalValue;
                result = originalSet.stream().map(f -> transformField(symbolEncoder, f)).collect(Collectors.toUnmodifiableSet());
            }
            return result;
        }

        /**
         * Implemented to transform a field to an encoded value.
         */
        abstract Object transformField(SymbolEncoder encoder, String value);
    }

    private static final class TypeNameTransformer extends StringFieldTransformer {
        @Override
        Object transformField(SymbolEncoder encoder, String value) {
            return encoder.encodeClass(value);
        }
    }

    private static final class PackageNameTransformer extends StringFieldTransformer {
        @Override
        Object transformField(SymbolEncoder encoder, String value) {
            return encoder.encodePackage(value);
        }
    }

    private static final class ModuleNameTransformer extends StringFieldTransformer {
        @Override
        Object transformField(SymbolEncoder encoder, String value) {
            return encoder.encodeModule(value);
        }
    }

}
