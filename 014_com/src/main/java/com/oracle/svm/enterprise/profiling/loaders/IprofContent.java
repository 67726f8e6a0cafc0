/*
 * Loads an iprof profile: a JSON document, gzip-compressed or plain, is parsed into maps of
 * profiled types and methods, a list of image-heap reasons, per-section counter arrays keyed by
 * calling context, and an array of image-heap first-access records. parseFromIprof drives the
 * work: it opens the stream through handleGzipStream, checks the version, fills the collections
 * through populateMaps and populateContent, and wraps them in an instance whose accessors return
 * them as stored. I/O errors, JSON errors, missing fields and version mismatches are reported to
 * the caller's consumer; I/O and JSON errors yield an instance with empty collections, while the
 * other cases still return whatever was filled. Sections named in the exclusion list are skipped.
 */
package com.oracle.svm.enterprise.profiling.loaders;

import com.oracle.svm.enterprise.profiling.ProfilingJsonUtils;
import com.oracle.svm.enterprise.profiling.framework.ProfileDumper;
import com.oracle.svm.enterprise.profiling.framework.ProfilingImageHeapReason;
import com.oracle.svm.enterprise.profiling.framework.ProfilingMethod;
import com.oracle.svm.enterprise.profiling.framework.ProfilingType;
import com.oracle.svm.enterprise.profiling.framework.collection.CallingContext;
import com.oracle.svm.shared.util.LogUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PushbackInputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.zip.GZIPInputStream;

import jdk.graal.compiler.util.json.JsonParser;
import jdk.graal.compiler.util.json.JsonParserException;

public final class IprofContent {

    private static final String MALFORMED_IPROF_FILE_PATTERN = "Malformed iprof file: missing %s field.";

    private final Map<Integer, ProfilingType> idToProfilingType;
    private final Map<Integer, ProfilingMethod> idToProfilingMethod;
    private final List<ProfilingImageHeapReason> contextAugmentedHeapPaths;
    /**
     * Keyed by section name such as "callCountProfiles"; each value maps a calling context to that
     * context's raw counter records. A section that is absent from the file or excluded has no key
     * at all.
     */
    private final Map<String, Map<CallingContext, long[]>> content;
    private final long[] imageHeapAccessProfiles;

    public static IprofContent parseFromIprof(Path iprofPath, Consumer<String> errorMessageConsumer, boolean shouldIgnoreProfileVersionCheck, List<String> keysToExclude) {
        JsonParser parser = null;
        File iprofFile = iprofPath.toFile();
        // Measured before reading so that a JSON error message can set it beside the size
        // afterwards and the parser's source length.
        long fileSizeBeforeParsing = iprofFile.length();
        try (InputStreamReader inputStreamReader = new InputStreamReader(handleGzipStream(iprofFile))) {
            parser = new JsonParser(inputStreamReader);
            Object json = parser.parse();
            verifyVersion(json, errorMessageConsumer, iprofPath, shouldIgnoreProfileVersionCheck);
            Map<Integer, ProfilingType> idToProfilingType = new HashMap<>();
            Map<Integer, ProfilingMethod> idToProfilingMethod = new HashMap<>();
            Map<String, Map<CallingContext, long[]>> content = new HashMap<>();
            List<ProfilingImageHeapReason> contextAugmentedHeapPaths = new ArrayList<>();
            populateMaps(json, keysToExclude, idToProfilingType, idToProfilingMethod, contextAugmentedHeapPaths, content, errorMessageConsumer);

            // An excluded heap-access section yields an empty array, the same result as a file
            // without that section.
            long[] imageHeapAccessProfiles = keysToExclude.contains("imageHeapAccessProfiles") ? new long[0] : parseImageHeapAccessContent(json);

            return new IprofContent(idToProfilingType, idToProfilingMethod, contextAugmentedHeapPaths, content, imageHeapAccessProfiles);
        } catch (IOException e) {
            errorMessageConsumer.accept(String.format("Cannot load profile %s (reason: %s). Please verify that the file exists and has appropriate access rights.", iprofFile, e));
        } catch (JsonParserException e) {
            assert parser != null;
            errorMessageConsumer.accept(String.format("Malformed JSON in %s (reason: %s). The original file size before parsing is %d, after parsing is %d, and the parsed file size is %d.",
                            iprofFile, e, fileSizeBeforeParsing, iprofFile.length(), parser.getSourceLength()));
        }
        // Reached only after a caught I/O or JSON error; the four-argument constructor supplies
        // the empty heap-access array.
        return new IprofContent(Collections.emptyMap(), Collections.emptyMap(), Collections.emptyList(), Collections.emptyMap());
    }

    private static InputStream handleGzipStream(File file) throws IOException {
        PushbackInputStream pbis = new PushbackInputStream(new FileInputStream(file), 2);
        // Peeks at the first two bytes and pushes them back in reverse order, so the next read
        // returns b1 again and the returned stream, plain or decompressed, starts at the file's
        // first byte.
        int b1 = pbis.read();
        int b2 = pbis.read();
        pbis.unread(b2);
        pbis.unread(b1);

        // GZIPInputStream.GZIP_MAGIC holds the two gzip header bytes as a little-endian value, so
        // the second byte goes in the high half.
        int b2b1 = (b2 << 8 | b1);

        if (b2b1 == GZIPInputStream.GZIP_MAGIC) {
            return new GZIPInputStream(pbis);
        }
        return pbis;

    }

    @SuppressWarnings("unchecked")
    private static void populateMaps(Object json, List<String> excludeProfiles, Map<Integer, ProfilingType> idToProfilingType, Map<Integer, ProfilingMethod> idToProfilingMethod,
                    List<ProfilingImageHeapReason> contextAugmentedHeapPaths, Map<String, Map<CallingContext, long[]>> content, Consumer<String> errorMessageConsumer) {
        // Types and methods are required: if either list is missing the error is reported and
        // every later section is left unread, so the content holds at most the types.
        List<Object> iprofTypes = (List<Object>) ProfilingJsonUtils.getValue(json, "types");
        if (iprofTypes == null) {
            errorMessageConsumer.accept(String.format(MALFORMED_IPROF_FILE_PATTERN, "types"));
            return;
        }
        for (var iprofTypeJson : iprofTypes) {
            Integer localTypeID = (Integer) ProfilingJsonUtils.getValue(iprofTypeJson, "id");
            String localTypeName = (String) ProfilingJsonUtils.getValue(iprofTypeJson, "name");
            // A repeated type ID replaces the earlier entry; the same holds for method IDs below.
            idToProfilingType.put(localTypeID, new ProfilingType(localTypeID, localTypeName));
        }

        List<Object> iprofMethods = (List<Object>) ProfilingJsonUtils.getValue(json, "methods");
        if (iprofMethods == null) {
            errorMessageConsumer.accept(String.format(MALFORMED_IPROF_FILE_PATTERN, "methods"));
            return;
        }
        for (var iprofMethodJson : iprofMethods) {
            Integer localMethodID = (Integer) ProfilingJsonUtils.getValue(iprofMethodJson, "id");
            String localMethodName = (String) ProfilingJsonUtils.getValue(iprofMethodJson, "name");
            List<Object> signatureJson = (List<Object>) ProfilingJsonUtils.getValue(iprofMethodJson, "signature");
            int[] signature = new int[signatureJson.size()];
            for (int i = 0; i < signatureJson.size(); i++) {
                signature[i] = (int) signatureJson.get(i);
            }

            idToProfilingMethod.put(localMethodID, new ProfilingMethod(localMethodID, localMethodName, signature));
        }

        if (!excludeProfiles.contains("imageHeapAccessProfiles")) {
            List<Object> iprofCAHPs = (List<Object>) ProfilingJsonUtils.getValue(json, "imageHeapMetadata");
            if (iprofCAHPs != null) {
                // The entry's position i in the JSON array is passed as the first argument, so the
                // order of the file's entries matters; typeId is narrowed to a byte.
                for (int i = 0; i < iprofCAHPs.size(); i++) {
                    var iprofReasonJson = iprofCAHPs.get(i);
                    var typeId = (Integer) ProfilingJsonUtils.getValue(iprofReasonJson, "typeId");
                    var parentId = (Integer) ProfilingJsonUtils.getValue(iprofReasonJson, "parentId");
                    var value = (String) ProfilingJsonUtils.getValue(iprofReasonJson, "value");
                    contextAugmentedHeapPaths.add(new ProfilingImageHeapReason(i, typeId.byteValue(), parentId, value, null));
                }
            }
        }

        // Every profile section goes through the same routine; only the key differs, and each
        // excluded name simply skips its call.
        if (!excludeProfiles.contains("callCountProfiles")) {
            populateContent(json, "callCountProfiles", content);
        }

        if (!excludeProfiles.contains("conditionalProfiles")) {
            populateContent(json, "conditionalProfiles", content);
        }

        if (!excludeProfiles.contains("virtualInvokeProfiles")) {
            populateContent(json, "virtualInvokeProfiles", content);
        }

        if (!excludeProfiles.contains("virtualInvokeMethodProfiles")) {
            populateContent(json, "virtualInvokeMethodProfiles", content);
        }

        if (!excludeProfiles.contains("monitorProfiles")) {
            populateContent(json, "monitorProfiles", content);
        }

        if (!excludeProfiles.contains("samplingProfiles")) {
            populateContent(json, "samplingProfiles", content);
        }

        if (!excludeProfiles.contains("instanceOfProfiles")) {
            populateContent(json, "instanceOfProfiles", content);
        }

        if (!excludeProfiles.contains("timestampProfiles")) {
            populateContent(json, "timestampProfiles", content);
        }
    }

    private static void populateContent(Object json, String key, Map<String, Map<CallingContext, long[]>> content) {
        HashMap<CallingContext, long[]> entriesMap = new HashMap<>();
        @SuppressWarnings("unchecked")
        List<Object> entries = (List<Object>) ProfilingJsonUtils.getValue(json, key);
        if (entries == null) {
            return;
        }
        for (var entry : entries) {
            // Each entry's "ctx" string is parsed into a CallingContext; if two entries parse to
            // equal contexts, the later entry's records replace the earlier ones.
            var contextString = ProfilingJsonUtils.getString(entry, "ctx");
            var records = ProfilingJsonUtils.getPrimitiveArray(entry, "records", long[].class);
            CallingContext callingContext = ProfileDumper.parseCallingContext(contextString);
            entriesMap.put(callingContext, records);
        }

        // A present but empty section still stores an empty map, unlike a missing section, which
        // stores nothing.
        content.put(key, entriesMap);
    }

    private static long[] parseImageHeapAccessContent(Object json) {
        var entry = ProfilingJsonUtils.getValue(json, "imageHeapAccessProfiles");
        // A file without the section yields an empty array rather than null.
        if (entry == null) {
            return new long[0];
        }
        return ProfilingJsonUtils.getPrimitiveArray(entry, "firstAccessRecords", long[].class);
    }

    private static void verifyVersion(Object json, Consumer<String> exceptionConsumer, Path iprofPath, boolean shouldIgnoreProfileVersionCheck) {
        String version = ProfilingJsonUtils.getString(json, "version");
        // A missing version is reported but not compared; parsing continues after this check in
        // every case, so reported errors here do not stop the load.
        if (version == null) {
            exceptionConsumer.accept(MALFORMED_IPROF_FILE_PATTERN.formatted("version"));
            return;
        }
        if (!isCompatible(version)) {
            String errorMessage = String.format(
                            "The profile %s, with version %s, is incompatible with the profile version %s, that is supported on GraalVM used for the build. It is possible that given profile is generated with different GraalVM version. Please ensure that you are using a valid and supported profile.",
                            iprofPath, version, "1.1.0");
            // When the version check is to be ignored the mismatch is only logged as a warning;
            // otherwise it goes to the consumer as an error.
            if (shouldIgnoreProfileVersionCheck) {
                LogUtils.warning(errorMessage);
            } else {
                exceptionConsumer.accept(errorMessage);
            }
        }
    }

    private static boolean isCompatible(String version) {
        int dotIndex = version.indexOf(".");
        int lastDotIndex = version.lastIndexOf(".");
        if (dotIndex == -1 || dotIndex == lastDotIndex) {
            return false;
        }

        try {
            int majorVersion = Integer.parseInt(version.substring(0, dotIndex));
            int minorVersion = Integer.parseInt(version.substring(dotIndex + 1, lastDotIndex));
            // the patch version must be numeric, but its value is not checked; a suffix such as
            // "-experimental:instanceof" marks the extra sections of the file
            Integer.parseInt(version.substring(lastDotIndex + 1).split("-", 2)[0]);
            // Accepts any 1.x.y plus 0.4.y: "1.1.0-experimental:instanceof" passes, while "0.3.0"
            // and "2.0.0" do not.
            if (majorVersion == 1 || (majorVersion == 0 && minorVersion == 4)) {
                return true;
            }
            return false;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public IprofContent(Map<Integer, ProfilingType> idToProfilingType, Map<Integer, ProfilingMethod> idToProfilingMethod,
                    List<ProfilingImageHeapReason> contextAugmentedHeapPaths, Map<String, Map<CallingContext, long[]>> content) {
        // Without heap-access records the instance gets an empty array.
        this(idToProfilingType, idToProfilingMethod, contextAugmentedHeapPaths, content, new long[0]);
    }

    public IprofContent(Map<Integer, ProfilingType> idToProfilingType, Map<Integer, ProfilingMethod> idToProfilingMethod,
                    List<ProfilingImageHeapReason> contextAugmentedHeapPaths, Map<String, Map<CallingContext, long[]>> content,
                    long[] imageHeapAccessProfiles) {
        this.idToProfilingType = idToProfilingType;
        this.idToProfilingMethod = idToProfilingMethod;
        this.contextAugmentedHeapPaths = contextAugmentedHeapPaths;
        this.content = content;
        this.imageHeapAccessProfiles = imageHeapAccessProfiles;
    }

    /**
     * The accessors return the stored collections themselves, so callers see and change the same
     * objects this instance holds.
     */
    public Map<Integer, ProfilingType> idToProfilingType() {
        return idToProfilingType;
    }

    public Map<Integer, ProfilingMethod> idToProfilingMethod() {
        return idToProfilingMethod;
    }

    public List<ProfilingImageHeapReason> contextAugmentedHeapPaths() {
        return contextAugmentedHeapPaths;
    }

    public Map<String, Map<CallingContext, long[]>> content() {
        return content;
    }

    public long[] imageHeapAccessProfiles() {
        return imageHeapAccessProfiles;
    }
}
