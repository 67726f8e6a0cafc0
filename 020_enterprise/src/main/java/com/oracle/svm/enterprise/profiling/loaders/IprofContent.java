/*
 * Loads an iprof profile, a JSON document that may be gzip-compressed, into three maps: type IDs
 * to ProfilingType, method IDs to ProfilingMethod, and for each profile kind a map from calling
 * context to its raw long records. parseFromIprof detects compression, parses the JSON, checks the
 * version and then fills the maps through populateMaps and populateContent. Problems go to the
 * caller's error reporter. I/O and JSON errors yield an instance whose three maps are all empty,
 * while a missing section leaves the maps filled only up to that point.
 */
package com.oracle.svm.enterprise.profiling.loaders;

import com.oracle.svm.enterprise.profiling.ProfilingJsonUtils;
import com.oracle.svm.enterprise.profiling.framework.ProfilingMethod;
import com.oracle.svm.enterprise.profiling.framework.ProfilingType;
import com.oracle.svm.enterprise.profiling.framework.collection.CallingContext;
import com.oracle.svm.enterprise.profiling.framework.collection.CodePosition;
import com.oracle.svm.util.LogUtils;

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
    private final Map<String, Map<CallingContext, long[]>> content;
    
    /**
     * Version problems are only reported, and parsing goes on unless the reporter itself throws.
     * The file size is taken before parsing so that the malformed-JSON message can compare it with
     * the size afterwards and with the source length the parser consumed.
     */
    public static IprofContent parseFromIprof(Path path,
                                              Consumer<String> errorReporter,
                                              boolean shouldIgnoreProfileVersionCheck,
                                              List<String> excludeProfileKinds) {
        JsonParser parser = null;
        File iprofFile = path.toFile();
        long beforeParsingFileSize = iprofFile.length();
        
        try (InputStreamReader reader = new InputStreamReader(handleGzipStream(iprofFile))) {
            parser = new JsonParser(reader);
            Object parsedJson = parser.parse();
            
            verifyVersion(parsedJson, errorReporter, path, shouldIgnoreProfileVersionCheck);
            
            Map<Integer, ProfilingType> idToProfilingType = new HashMap<>();
            Map<Integer, ProfilingMethod> idToProfilingMethod = new HashMap<>();
            Map<String, Map<CallingContext, long[]>> content = new HashMap<>();
            
            populateMaps(parsedJson, excludeProfileKinds, idToProfilingType, idToProfilingMethod, content, errorReporter);
            
            return new IprofContent(idToProfilingType, idToProfilingMethod, content);
            
        } catch (IOException exception) {
            errorReporter.accept(String.format("""
                            Cannot load profile %s (reason: %s). \
                            Please verify that the file exists and has appropriate access rights.""",
                    iprofFile, exception));
        } catch (JsonParserException exception) {
            assert parser != null;
            errorReporter.accept(String.format("""
                            Malformed JSON in %s (reason: %s). \
                            The original file size before parsing is %d, \
                            after parsing is %d, and the parsed file size is %d.""",
                    iprofFile, exception, beforeParsingFileSize, iprofFile.length(), parser.getSourceLength()));
        }
        
        // Reached only after an I/O or JSON error has been reported.
        return new IprofContent(Collections.emptyMap(), Collections.emptyMap(), Collections.emptyMap());
    }
    
    /**
     * Peeks at the first two bytes and pushes them back in reverse order, so the returned stream
     * starts again at the first byte. GZIP_MAGIC holds the gzip signature as a little-endian
     * short, so the second byte is shifted into the high half before the comparison.
     */
    private static InputStream handleGzipStream(File iprofFile) throws IOException {
        PushbackInputStream pb = new PushbackInputStream(new FileInputStream(iprofFile), 2);
        
        int header0 = pb.read();
        int header1 = pb.read();
        pb.unread(header1);
        pb.unread(header0);
        
        if ((header1 << 8 | header0) == GZIPInputStream.GZIP_MAGIC) {
            return new GZIPInputStream(pb);
        } else {
            return pb;
        }
    }
    
    /**
     * Stops at the first missing types or methods array after reporting it, which leaves the later
     * maps empty. Each of the six profile kinds is loaded unless its JSON key appears in
     * excludeProfileKinds.
     */
    @SuppressWarnings("unchecked")
    private static void populateMaps(Object parsedJson,
                                     List<String> excludeProfileKinds,
                                     Map<Integer, ProfilingType> idToProfilingType,
                                     Map<Integer, ProfilingMethod> idToProfilingMethod,
                                     Map<String, Map<CallingContext, long[]>> outContent,
                                     Consumer<String> errorReporter) {
        List<Object> types = (List<Object>) ProfilingJsonUtils.getValue(parsedJson, "types");
        if (types == null) {
            errorReporter.accept(String.format(MALFORMED_IPROF_FILE_PATTERN, "types"));
            return;
        }
        
        // Each type is keyed by its own id field, so a repeated id replaces the earlier type.
        for (Object type : types) {
            Integer id = (Integer) ProfilingJsonUtils.getValue(type, "id");
            String name = (String) ProfilingJsonUtils.getValue(type, "name");
            idToProfilingType.put(id, new ProfilingType(id, name));
        }
        
        List<Object> methods = (List<Object>) ProfilingJsonUtils.getValue(parsedJson, "methods");
        if (methods == null) {
            errorReporter.accept(String.format(MALFORMED_IPROF_FILE_PATTERN, "methods"));
            return;
        }
        
        for (Object method : methods) {
            Integer id = (Integer) ProfilingJsonUtils.getValue(method, "id");
            String name = (String) ProfilingJsonUtils.getValue(method, "name");
            List<Integer> rawSignature = (List<Integer>) ProfilingJsonUtils.getValue(method, "signature");
            
            // The JSON integer list is unboxed into a plain array in the same order.
            int[] signature = new int[rawSignature.size()];
            for (int i = 0; i < rawSignature.size(); i++) {
                signature[i] = rawSignature.get(i);
            }
            idToProfilingMethod.put(id, new ProfilingMethod(id, name, signature));
        }
        
        if (!excludeProfileKinds.contains("callCountProfiles")) {
            populateContent(parsedJson, "callCountProfiles", outContent);
        }
        
        if (!excludeProfileKinds.contains("conditionalProfiles")) {
            populateContent(parsedJson, "conditionalProfiles", outContent);
        }
        
        if (!excludeProfileKinds.contains("virtualInvokeProfiles")) {
            populateContent(parsedJson, "virtualInvokeProfiles", outContent);
        }
        
        if (!excludeProfileKinds.contains("monitorProfiles")) {
            populateContent(parsedJson, "monitorProfiles", outContent);
        }
        
        if (!excludeProfileKinds.contains("samplingProfiles")) {
            populateContent(parsedJson, "samplingProfiles", outContent);
        }
        
        if (!excludeProfileKinds.contains("instanceOfProfiles")) {
            populateContent(parsedJson, "instanceOfProfiles", outContent);
        }
    }
    
    @SuppressWarnings("unchecked")
    private static void populateContent(Object parsedJson, String key, Map<String, Map<CallingContext, long[]>> content) {
        Map<CallingContext, long[]> data = new HashMap<>();
        
        // A kind that is absent from the file returns here and gets no entry in the content map.
        List<Object> jsonEntryList = (List<Object>) ProfilingJsonUtils.getValue(parsedJson, key);
        if (jsonEntryList == null) {
            return;
        }
        
        // A calling context is written as positions separated by '<', each made of two integers
        // separated by ':'. For example, "12:5<3:0" becomes CodePosition(12,5) followed by
        // CodePosition(3,0).
        for (Object jsonEntry : jsonEntryList) {
            String ctxAsString = ProfilingJsonUtils.getString(jsonEntry, "ctx");
            long[] records = ProfilingJsonUtils.getPrimitiveArray(jsonEntry, "records", long[].class);
            
            List<CodePosition> codePositions = new ArrayList<>();
            for (String codePositionAsString : ctxAsString.split("<")) {
                String[] positions = codePositionAsString.split(":");
                codePositions.add(new CodePosition(Integer.parseInt(positions[0]), Integer.parseInt(positions[1])));
            }
            
            data.put(CallingContext.create(codePositions), records);
        }
        
        content.put(key, data);
    }
    
    /**
     * A missing version is reported, and the check ends there. An incompatible version is only
     * logged as a warning when shouldIgnoreProfileVersionCheck is set; otherwise it goes to the
     * error reporter.
     */
    private static void verifyVersion(Object parsedJson,
                                      Consumer<String> errorReporter,
                                      Path iprofPath,
                                      boolean shouldIgnoreProfileVersionCheck) {
        String version = ProfilingJsonUtils.getString(parsedJson, "version");
        if (version == null) {
            errorReporter.accept(MALFORMED_IPROF_FILE_PATTERN.formatted("version"));
            return;
        }
        if (!isCompatible(version)) {
            String message = String.format("""
                    The profile %s, with version %s, is incompatible with the profile version %s, \
                    that is supported on GraalVM used for the build. \
                    It is possible that given profile is generated with different GraalVM version. \
                    Please ensure that you are using a valid and supported profiles.""", iprofPath, version, "1.0.0");
            if (shouldIgnoreProfileVersionCheck) {
                LogUtils.warning(message);
            } else {
                errorReporter.accept(message);
            }
        }
    }
    
    private static boolean isCompatible(String version) {
        int firstDot = version.indexOf(".");
        int secondDot = version.lastIndexOf(".");
        
        if (firstDot == -1 || firstDot == secondDot) {
            return false;
        }
        
        try {
            int major = Integer.parseInt(version.substring(0, firstDot));
            int minor = Integer.parseInt(version.substring(firstDot + 1, secondDot));
            /* The patch part only has to be a number. */
            @SuppressWarnings("unused")
            int patch = Integer.parseInt(version.substring(secondDot + 1));
            
            /* Any 1.x.y version and the 0.4.x versions are accepted. */
            return major == 1 || (major == 0 && minor == 4);
        } catch (NumberFormatException e) {
            return false;
        }
    }
    
    /**
     * The maps are stored as given, with no copies made.
     */
    public IprofContent(Map<Integer, ProfilingType> idToProfilingType,
                        Map<Integer, ProfilingMethod> idToProfilingMethod,
                        Map<String, Map<CallingContext, long[]>> content) {
        this.idToProfilingType = idToProfilingType;
        this.idToProfilingMethod = idToProfilingMethod;
        this.content = content;
    }
    
    public Map<Integer, ProfilingType> idToProfilingType() {
        return idToProfilingType;
    }
    
    public Map<Integer, ProfilingMethod> idToProfilingMethod() {
        return idToProfilingMethod;
    }
    
    public Map<String, Map<CallingContext, long[]>> content() {
        return content;
    }
}
