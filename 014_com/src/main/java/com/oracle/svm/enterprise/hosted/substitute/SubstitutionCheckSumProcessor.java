/*
 * Records, for each JDK class replaced by substitution classes, a SHA-256 digest of its class file
 * together with the classes that replace it, and writes all of this as JSON. The
 * SubstitutionChecksumMetadata option both turns the feature on and names the output file, and
 * create refuses to build a collector while it is unset. Callers pass pairs through
 * processSubstitutedClass, which filters them and stores the accepted ones in identity-keyed maps.
 * Callers must then call close, which serializes everything gathered so far. The collector keeps a
 * digest cache per original class, an entry per original class listing its substituting classes,
 * and a flat list of original classes in call order.
 */
package com.oracle.svm.enterprise.hosted.substitute;

import com.oracle.svm.core.util.UserError;
import com.oracle.svm.core.option.HostedOptionKey;
import com.oracle.svm.shared.util.ClassUtil;
import com.oracle.svm.shared.util.VMError;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import jdk.graal.compiler.util.json.JsonWriter;
import jdk.vm.ci.meta.MetaAccessProvider;
import jdk.vm.ci.meta.ResolvedJavaType;

import org.graalvm.collections.EconomicMap;
import org.graalvm.collections.Equivalence;

/**
 * Interface for processing substituted classes, primarily used for checksum metadata collection.
 */
public interface SubstitutionCheckSumProcessor extends AutoCloseable {
    /**
     * Holds the hosted option. Its null default means collection is off, and any non-null value is
     * used as the output path.
     */
    class Options {

        public static final HostedOptionKey<String> SubstitutionChecksumMetadata = new HostedOptionKey<>(null);

    }

    /**
     * Process a substituted class with the checksum metadata collector after doing
     * some sanity checks.
     *
     * @param processor The substitution processor
     * @param originalClass The original class
     * @param annotatedClass The annotated class
     */
    void processSubstitutedClass(EnterpriseSubstitutionAnnotationProcessor processor, Class<?> originalClass, Class<?> annotatedClass);

    /**
     * Persist the collected results.
     */
    @Override
    void close();

    /**
     * Callers are expected to check isEnabled first, so reaching here while disabled is treated as
     * an internal error rather than a user error.
     */
    static SubstitutionCheckSumProcessor create(MetaAccessProvider metaAccess) {
        if (!isEnabled()) {
            throw VMError.shouldNotReachHere("isEnabled() should not be false");
        }
        return new CheckSumMetadataCollector(metaAccess);
    }

    static boolean isEnabled() {
        return Options.SubstitutionChecksumMetadata.getValue() != null;
    }

    /**
     * Collects class-based substitution checksum metadata and serializes it to JSON.
     */
    final class CheckSumMetadataCollector implements SubstitutionCheckSumProcessor {

        /**
         * System property whose value is written as vmVersion in the output.
         */
        public static final String VM_VERSION = "java.vm.version";

        // Original classes in these modules are skipped when collecting checksums.
        private static final Set<String> IGNORED_MODULES = Set.of(
                        "jdk.graal.compiler", "jdk.graal.compiler.management", "org.graalvm.nativeimage.builder");

        /**
         * Resolves classes to ResolvedJavaType so their source file name and first line can be
         * reported.
         */
        private final MetaAccessProvider metaAccess;

        /**
         * One entry per original class: its substituting classes in arrival order, plus the digest
         * computed the first time that original class was seen.
         */
        private record AnnotatedClassInfo(Class<?> originalClass, ArrayList<Class<?>> annotatedClasses, byte[] actualCheckSum) {

        }

        /**
         * With identity keys, a class is matched by its Class object. The digest cache avoids
         * rereading and rehashing a class file when several substitutions target the same original
         * class.
         */
        private final EconomicMap<Class<?>, byte[]> checksums = EconomicMap.create(Equivalence.IDENTITY);
        private final EconomicMap<Class<?>, AnnotatedClassInfo> annotatedClassInfos = EconomicMap.create(Equivalence.IDENTITY);
        /**
         * Gains one element per accepted pair, so an original class with two substituting classes
         * appears twice in the classes array of the output.
         */
        private final ArrayList<Class<?>> classes = new ArrayList<>();

        private CheckSumMetadataCollector(MetaAccessProvider metaAccess) {
            this.metaAccess = metaAccess;
        }

        public void processSubstitutedClass(EnterpriseSubstitutionAnnotationProcessor processor, Class<?> originalClass, Class<?> annotatedClass) {
            // Only original classes from modules of the boot layer are considered.
            if (!ModuleLayer.boot().modules().contains(originalClass.getModule())) {
                return;
            }

            /*
             * Only classes loaded by the boot or platform class loader are checksummed; classes
             * of the ignored modules are skipped.
             */
            if ((originalClass.getClassLoader() != null && originalClass.getClassLoader() != ClassLoader.getPlatformClassLoader()) || IGNORED_MODULES.contains(originalClass.getModule().getName())) {
                return;
            }

            // The call goes back to the processor; an annotated class with no class or member
            // substitution annotation, or one marked Delete without BasedOnJDKClass, is not
            // recorded.
            if (!processor.hasSubstitutions(annotatedClass)) {
                return;
            }

            // The digest is computed lazily, the first time an original class is accepted, and
            // reused after that.
            var actualCheckSum = checksums.get(originalClass);
            if (actualCheckSum == null) {
                actualCheckSum = getClassChecksum(originalClass);
                checksums.put(originalClass, actualCheckSum);
            }

            AnnotatedClassInfo annotatedClassInfo = annotatedClassInfos.get(originalClass);
            if (annotatedClassInfo == null) {
                annotatedClassInfo = new AnnotatedClassInfo(originalClass, new ArrayList<>(), actualCheckSum);
                annotatedClassInfos.put(originalClass, annotatedClassInfo);
            }
            // Reporting the same annotated class twice for one original class fails this guarantee
            // before anything is added.
            VMError.guarantee(!annotatedClassInfo.annotatedClasses.contains(annotatedClass));
            annotatedClassInfo.annotatedClasses.add(annotatedClass);
            classes.add(originalClass);

        }

        @Override
        public void close() {
            // Aborts with a user error if the option value is null. Missing parent directories are
            // created first, so a path such as out/meta.json also works when out does not exist
            // yet.
            Path resultPath = getResultPath();
            Path parent = resultPath.getParent();
            try {
                if (parent != null) {
                    Files.createDirectories(parent);
                }

                try (JsonWriter json = new JsonWriter(resultPath)) {
                    json.print(getResultJson());
                }
            } catch (IOException e) {
                // I/O failures are rethrown unchecked because this close declares no checked
                // exceptions.
                throw new RuntimeException(e);
            }
        }

        private Map<String, Object> getResultJson() {
            // LinkedHashMap keeps the top-level keys in the order vmVersion,
            // annotatedClassEntries, classes.
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("vmVersion", getVMVersion());
            data.put("annotatedClassEntries",
                            StreamSupport.stream(annotatedClassInfos.getValues().spliterator(), false)
                                            .map(this::toAnnotatedClassInfoJson)
                                            .toList());
            // Each element is the module name joined to the class name as a path, for example
            // java.base/java.lang.String where the separator is a slash.
            data.put("classes",
                            classes.stream()
                                            .map(CheckSumMetadataCollector::getEntryNameWithoutExt)
                                            .map(Path::toString)
                                            .toList());
            return data;
        }

        private static Path getResultPath() {
            String result = Options.SubstitutionChecksumMetadata.getValue();
            if (result == null) {
                throw UserError.abort("SubstitutionChecksumMetadata must be set when substitution checksum collection is enabled");
            }
            return Paths.get(result);
        }

        private Map<String, Object> toAnnotatedClassInfoJson(AnnotatedClassInfo e) {
            Class<?> aClass = e.originalClass;
            // The annotated classes are passed as an iterator over their formatted maps, not as a
            // list.
            return Map.of("originalClass", formatClassJson(aClass),
                            "annotatedClasses", e.annotatedClasses.stream().map(this::formatClassJson).iterator(),
                            "actualCheckSum", encodeCheckSum(e.actualCheckSum));
        }

        private Map<String, Object> formatClassJson(Class<?> aClass) {
            ResolvedJavaType resolvedJavaType = metaAccess.lookupJavaType(aClass);
            return Map.of(
                            "class", aClass.getName(),
                            "module", aClass.getModule().getName(),
                            "sourceFileName", resolvedJavaType.getSourceFileName(),
                            "sourceLineNumber", getSourceLineNumber(resolvedJavaType));
        }

        private static int getSourceLineNumber(ResolvedJavaType resolvedJavaType) {
            return Stream.concat(
                            Arrays.stream(resolvedJavaType.getDeclaredMethods()),
                            Arrays.stream(resolvedJavaType.getDeclaredConstructors()))
                            .mapToInt(m -> m.asStackTraceElement(0).getLineNumber())
                            .filter(i -> i > 0)
                            .min()
                            .orElse(-1);
        }

        private static Path getEntryNameWithoutExt(Class<?> originalClass) {
            return Paths.get(originalClass.getModule().getName(), originalClass.getName());
        }

        private static String getVMVersion() {
            return System.getProperty(VM_VERSION);
        }

        private static String encodeCheckSum(byte[] actualCheckSum) {
            // Gives lowercase hex with two characters per byte, so a 32-byte SHA-256 digest
            // becomes 64 characters.
            return HexFormat.of().formatHex(actualCheckSum);
        }

        private static byte[] getClassChecksum(Class<?> originalClass) {
            // The class file is read as a resource relative to the class itself, named by its
            // unqualified name plus .class. A missing resource fails the guarantee, and both I/O
            // errors and a missing SHA-256 algorithm become unchecked exceptions.
            try (InputStream classFile = originalClass.getResourceAsStream(getClassFileResourceName(originalClass))) {
                VMError.guarantee(classFile != null, "classfile null for %s", originalClass);
                return MessageDigest.getInstance("SHA-256").digest(inputStreamToByteArray(classFile));
            } catch (IOException | NoSuchAlgorithmException e) {
                throw new RuntimeException(e);
            }
        }

        private static byte[] inputStreamToByteArray(InputStream classFile) throws IOException {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            // Reads up to 16384 bytes at a time until read returns -1. A 40000-byte file might
            // take reads of 16384, 16384 and 7232 bytes.
            byte[] data = new byte[16384];
            int nRead;
            while ((nRead = classFile.read(data, 0, data.length)) != -1) {
                buffer.write(data, 0, nRead);
            }
            return buffer.toByteArray();
        }

        private static String getClassFileResourceName(Class<?> clazz) {
            return ClassUtil.getUnqualifiedName(clazz) + ".class";
        }
    }
}
