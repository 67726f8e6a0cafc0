package com.oracle.svm.enterprise.hosted.obfuscation;

import com.oracle.graal.pointsto.meta.AnalysisType;

import java.util.HashSet;
import java.util.Set;

/**
 * Holds metadata about a specific package: its associated module name and the names of the source
 * files it contains.
 *
 * @param moduleName      The name of the module to which the package belongs. {@code ""} if the
 *                        module
 *                        is unnamed.
 * @param sourceFileNames A set of source file names, without extension, associated with the package.
 */
record PackageMetadata(String moduleName, Set<String> sourceFileNames) {
    /**
     * The set is a mutable HashSet so that later types of the same package can be added to it.
     */
    static PackageMetadata create(AnalysisType type) {
        Set<String> sourceFileNames = new HashSet<>();
        addSourceFileName(sourceFileNames, type);
        return new PackageMetadata(toModuleName(type), sourceFileNames);
    }

    static void addSourceFileName(PackageMetadata packageMetadata, AnalysisType type) {
        assert packageMetadata.moduleName != null && packageMetadata.sourceFileNames != null;
        // Every type added must come from the same module as the type that created this entry.
        assert packageMetadata.moduleName.equals(toModuleName(type));
        addSourceFileName(packageMetadata.sourceFileNames, type);
    }

    private static void addSourceFileName(Set<String> sourceFileNames, AnalysisType type) {
        String sourceFileName = type.getSourceFileName();
        if (sourceFileName != null) {
            // Only the last extension is removed: "A.b.java" becomes "A.b", and a name without a
            // dot is kept whole. Types with no source file name add nothing.
            int dotIndex = sourceFileName.lastIndexOf('.');
            String withoutExtension = dotIndex != -1 ? sourceFileName.substring(0, sourceFileName.lastIndexOf('.')) : sourceFileName;
            sourceFileNames.add(withoutExtension);
        }
    }

    private static String toModuleName(AnalysisType type) {
        Module module = type.getJavaClass().getModule();
        return module.isNamed() ? module.getName() : "";
    }
}
