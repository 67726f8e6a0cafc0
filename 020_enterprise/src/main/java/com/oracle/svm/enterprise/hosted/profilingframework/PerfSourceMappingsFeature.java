/*
 * When PGOPerfSourceMappings names a non-empty path, writes a JSON file just before the image is
 * written. For each compiled method, the file holds its id, unique short name and code-offset
 * ranges with their inline source-position chains, followed by a metadata section of every method
 * and type met and then a version string. Setting the option also forces source-position tracking
 * and frame pointers on, keeps local symbols and sets GenerateDebugInfo to 0, and a validator
 * rejects values that contradict this. The mapping pass must run before metadata is built, since
 * it fills the shared Metadata.Builder.
 */
package com.oracle.svm.enterprise.hosted.profilingframework;

import static com.oracle.svm.core.SubstrateOptions.DeleteLocalSymbols;
import static com.oracle.svm.core.SubstrateOptions.GenerateDebugInfo;
import static com.oracle.svm.core.SubstrateOptions.PreserveFramePointer;
import static jdk.graal.compiler.core.common.GraalOptions.TrackNodeSourcePosition;

import com.oracle.svm.core.feature.AutomaticallyRegisteredFeature;
import com.oracle.svm.core.feature.InternalFeature;
import com.oracle.svm.core.option.HostedOptionKey;
import com.oracle.svm.core.option.HostedOptionValues;
import com.oracle.svm.core.util.UserError;
import com.oracle.svm.enterprise.profiling.framework.Metadata;
import com.oracle.svm.enterprise.profiling.framework.ProfileDumper;
import com.oracle.svm.hosted.FeatureImpl;
import com.oracle.svm.hosted.image.NativeImageCodeCache;
import com.oracle.svm.hosted.meta.HostedMethod;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import jdk.graal.compiler.code.CompilationResult;
import jdk.graal.compiler.code.SourceMapping;
import jdk.graal.compiler.graph.NodeSourcePosition;
import jdk.graal.compiler.options.OptionKey;
import jdk.graal.compiler.util.json.JsonBuilder.ArrayBuilder;
import jdk.graal.compiler.util.json.JsonBuilder.ObjectBuilder;
import jdk.graal.compiler.util.json.JsonWriter;

import org.graalvm.collections.EconomicMap;

@AutomaticallyRegisteredFeature
public class PerfSourceMappingsFeature implements InternalFeature {
    /**
     * Emitted as the last field, "version", of the output document.
     */
    public static final String VERSION = "0.0.1";

    static class ProfilingOptions {
        /**
         * Besides storing the path, update sets the four dependent options whenever a non-null
         * value is given; checkConflicts is the validator attached to this key.
         */
        static final HostedOptionKey<String> PGOPerfSourceMappings = new HostedOptionKey<>(null, ProfilingOptions::checkConflicts) {
            @Override
            public void update(EconomicMap<OptionKey<?>, Object> values, Object newValue) {
                super.update(values, newValue);
                if (newValue != null) {
                    GenerateDebugInfo.update(values, 0);
                    DeleteLocalSymbols.update(values, false);
                    PreserveFramePointer.update(values, true);
                    TrackNodeSourcePosition.update(values, true);
                }
            }
        };

        /**
         * Each guarantee names the clashing option and its bad value; for example,
         * DeleteLocalSymbols set to true fails with "Cannot use PGOPerfSourceMappings if
         * DeleteLocalSymbols is set to true."
         */
        private static void checkConflicts(HostedOptionKey<String> perfSourceMappingsOption) {
            if (perfSourceMappingsOption.getValue() != null) {
                String movedToManualHint = "Cannot use " + PGOPerfSourceMappings.getName() + " if %s is set to %b.";
                UserError.guarantee(!DeleteLocalSymbols.getValue(), movedToManualHint, DeleteLocalSymbols.getName(), true);
                UserError.guarantee(PreserveFramePointer.getValue(), movedToManualHint, PreserveFramePointer.getName(), false);
                // TrackNodeSourcePosition is a compiler option, so it is read from the hosted
                // option values singleton rather than directly from a hosted key.
                UserError.guarantee(TrackNodeSourcePosition.getValue(HostedOptionValues.singleton()), movedToManualHint, TrackNodeSourcePosition.getName(), false);
                UserError.guarantee(GenerateDebugInfo.getValue() == 0, movedToManualHint, GenerateDebugInfo.getName(), false);
            }
        }
    }

    @Override
    public boolean isInConfiguration(IsInConfigurationAccess access) {
        // An empty string disables the feature, so no file is written, even though update already
        // applied its option changes for any non-null value.
        return ProfilingOptions.PGOPerfSourceMappings.hasBeenSet() &&
                ProfilingOptions.PGOPerfSourceMappings.getValue() != null &&
                !ProfilingOptions.PGOPerfSourceMappings.getValue().isEmpty();
    }

    @Override
    public void beforeImageWrite(BeforeImageWriteAccess access) {
        // The cast to the implementation type is what gives access to the image's code cache.
        NativeImageCodeCache codeCache = ((FeatureImpl.BeforeImageWriteAccessImpl) access).getImage().getCodeCache();
        // Opens the path given by the option, and an IOException is rethrown unchecked, which
        // aborts the build.
        try (OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(ProfilingOptions.PGOPerfSourceMappings.getValue()))) {
            writeDocument(codeCache, writer);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private static void writeDocument(NativeImageCodeCache codeCache, OutputStreamWriter writer) throws IOException {
        // Closing this builder closes the top-level object; keys appear in the order
        // sourceMappings, metadata, version.
        try (ObjectBuilder document = new JsonWriter(writer).objectBuilder()) {
            var builder = new Metadata.Builder();
            // Must precede builder.build(), because dumping the mappings is what registers methods
            // and types into the builder.
            dumpSourceMappings(codeCache, document, builder);
            dumpMetadata(builder.build(), document);
            dumpVersion(document);
        }
    }

    private static void dumpVersion(ObjectBuilder document) throws IOException {
        document.append("version", VERSION);
    }

    private static void dumpMetadata(Metadata metadata, ObjectBuilder document) throws IOException {
        try (ObjectBuilder metadataBuilder = document.append("metadata").object()) {
            ProfileDumper.dumpTypes(metadataBuilder, metadata.types());
            ProfileDumper.dumpMethods(metadataBuilder, metadata.methods());
        }
    }

    private static void dumpSourceMappings(NativeImageCodeCache codeCache, ObjectBuilder document, Metadata.Builder metadataBuilder) throws IOException {
        try (ArrayBuilder sourceMappingsArray = document.append("sourceMappings").array()) {
            // Entries follow the code cache's compilation order, and each becomes one object in
            // the sourceMappings array.
            for (var compilation : codeCache.getOrderedCompilations()) {
                HostedMethod method = compilation.getLeft();
                CompilationResult compResult = compilation.getRight();
                try (ObjectBuilder compilationBuilder = sourceMappingsArray.nextEntry().object()) {
                    dumpCompilation(method, compResult, compilationBuilder, metadataBuilder);
                }
            }
        }
    }

    private static void dumpCompilation(HostedMethod method, CompilationResult compResult, ObjectBuilder compilationBuilder, Metadata.Builder metadataBuilder) throws IOException {
        registerMethod(method, metadataBuilder);
        dumpMethodIdentity(compilationBuilder, method);
        try (ArrayBuilder mappingsArray = compilationBuilder.append("mappings").array()) {
            // Sorting a copy leaves the compilation result's own list untouched. Mappings end up
            // ascending by start offset, and List.sort keeps equal offsets in their original
            // order.
            List<SourceMapping> mappings = new ArrayList<>(compResult.getSourceMappings());
            mappings.sort(Comparator.comparingInt(SourceMapping::getStartOffset));
            for (SourceMapping sourceMapping : mappings) {
                // Mappings without a source position are omitted from the output.
                if (sourceMapping.getSourcePosition() != null) {
                    dumpSourceMapping(sourceMapping, mappingsArray, metadataBuilder);
                }
            }
        }
    }

    /**
     * Registers the method, its declaring class, its return type and each declared parameter type;
     * passing false leaves the receiver out of the count.
     */
    private static void registerMethod(HostedMethod method, Metadata.Builder metadataBuilder) {
        metadataBuilder.add(method);
        metadataBuilder.add(method.getDeclaringClass());
        metadataBuilder.add(method.getSignature().getReturnType());
        for (int i = 0; i < method.getSignature().getParameterCount(false); i++) {
            metadataBuilder.add(method.getSignature().getParameterType(i));
        }
    }

    private static void dumpMethodIdentity(ObjectBuilder methodBuilder, HostedMethod method) throws IOException {
        methodBuilder.append("id", method.getWrapped().getId());
        methodBuilder.append("uniqueShortName", method.getUniqueShortName());
    }

    /**
     * Positions are listed from the innermost frame outward. For example, code from B inlined into
     * A yields [B at its bci, A at its call bci], and every method in the chain is also registered
     * in the metadata.
     */
    private static void dumpSourceMapping(SourceMapping sourceMapping, ArrayBuilder mappingsArray, Metadata.Builder metadataBuilder) throws IOException {
        try (ObjectBuilder sourceMappingBuilder = mappingsArray.nextEntry().object()) {
            sourceMappingBuilder.append("start", sourceMapping.getStartOffset());
            sourceMappingBuilder.append("end", sourceMapping.getEndOffset());
            try (ArrayBuilder positions = sourceMappingBuilder.append("positions").array()) {
                NodeSourcePosition position = sourceMapping.getSourcePosition();
                while (position != null) {
                    try (ObjectBuilder posBuilder = positions.nextEntry().object()) {
                        HostedMethod posMethod = (HostedMethod) position.getMethod();
                        registerMethod(posMethod, metadataBuilder);
                        dumpMethodIdentity(posBuilder, posMethod);
                        posBuilder.append("bci", position.getBCI());
                    }
                    position = position.getCaller();
                }
            }
        }
    }
}
