package com.oracle.svm.enterprise.profiling.loaders;

import com.oracle.svm.core.util.VMError;
import com.oracle.svm.enterprise.profiling.collect.e;
import com.oracle.svm.enterprise.profiling.data.l;
import com.oracle.svm.enterprise.profiling.m;
import com.oracle.svm.enterprise.profiling.metadata.codepositions.a;
import com.oracle.svm.enterprise.profiling.metadata.elements.b;
import com.oracle.svm.enterprise.profiling.metadata.elements.c;
import com.oracle.svm.enterprise.profiling.metadata.elements.d;
import com.oracle.svm.enterprise.profiling.profiles.ProfilingBaseProfile;
import com.oracle.svm.util.LogUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PushbackInputStream;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.zip.GZIPInputStream;

import jdk.graal.compiler.nodes.ProfileData;
import org.graalvm.util.json.JSONParser;
import org.graalvm.util.json.JSONParserException;

/**
 * Class is responsible for loading profiles.
 *
 * @param <T> represents how types are represented in the code position tree.
 * @param <M> represents how methods are represented in the code position tree.
 */
public abstract class ProfilingLoader<T, M> {

    /**
     * Specify whether to ignore profiling version mismatch errors.
     *
     * @return True if it is allowed to ignore mismatch versions, false otherwise.
     */
    public abstract boolean shouldIgnoreProfileVersionCheck();

    /**
     * Load a single profiling file from the specified path.
     *
     * @param profilePath The path to the profiling file.
     * @return The loaded profile, or null if the loading operation fails.
     */
    public abstract e loadProfile(Path profilePath);

    /**
     * Load the specified profiles, normalize and merge them.
     *
     * @return The merged profile, or null if no profiles are given.
     */
    public ProfilingBaseProfile loadProfile(List<Path> profilesPath, final long totalRunTime, ProfileData.ProfileSource profileSource) {
        // Any other profile source kind is treated as an internal error.
        VMError.guarantee(profileSource.isProfiled() || profileSource.isAdopted() || profileSource.isUnknown());
        // Each profile is normalized before merging and the merge result is normalized again, so
        // that merged counts share one scale. An empty path list yields null.
        return profilesPath
                        .stream()
                        .map(this::loadProfile)
                        .map(collect -> newProfile(collect, profileSource))
                        .map(profile -> profile.normalize(totalRunTime))
                        .reduce(ProfilingBaseProfile::merge)
                        .map(profile -> profile.normalize(totalRunTime))
                        .orElse(null);
    }

    /**
     * Returns profiling instance that corresponds to the type of loader.
     * Used by {@link ProfilingLoader#loadProfile(List, long, ProfileData.ProfileSource)} to get appropriate instance.
     *
     * @param collect       profile information that will be inlined into the newly created profiling instance.
     * @param profileSource source of that profile that will be loaded.
     * @return ProfilingBaseProfile instance.
     */
    public abstract ProfilingBaseProfile newProfile(e collect, ProfileData.ProfileSource profileSource);

    /**
     * Get types that were read before.
     *
     * @return types that were read before.
     */
    public abstract b<d> getGlobalTypes();

    /**
     * Get methods that were read before.
     *
     * @return methods that were read before.
     */
    public abstract b<c> getGlobalMethods();

    /**
     * Load types from profile information.
     *
     * @param loadedTypes A mapping of type ids to their corresponding type info. (type info encapsulates
     *                    type name together with its id).
     * @return A mapping of profile type ids to the loader's type representation.
     */
    public abstract Map<Integer, T> loadTypes(Map<Integer, d> loadedTypes);

    /**
     * Load methods from profile information.
     *
     * @param loadedTypes   A mapping of type ids to their corresponding type info.
     * @param loadedMethods A mapping of methods ids to their corresponding method info.
     * @return A mapping of profile method ids to the loader's method representation.
     */
    public abstract Map<Integer, M> loadMethods(Map<Integer, d> loadedTypes, Map<Integer, c> loadedMethods);

    /**
     * Load nodes for specified tree by adding the samples loaded from profile information.
     *
     * @param metadata             the metadata used for loading profile.
     * @param trace                encoded data with samples collected from the profile.
     * @param nodesFromProfile     nodes collected from the profile.
     * @param integerType          the integer type used for loading the samples.
     * @param profilingTypeAdapter adapter for mapping profile type/method to loader type/method.
     */
    public final void loadNodes(
                    com.oracle.svm.enterprise.profiling.metadata.b metadata,
                    l trace,
                    List<com.oracle.svm.enterprise.profiling.collect.d> nodesFromProfile,
                    byte integerType,
                    com.oracle.svm.enterprise.profiling.adapters.b<T, M> profilingTypeAdapter) {

        for (var nodeFromProfile : nodesFromProfile) {
            // Retrieve code positions, map them, and build code tree path using them.
            var codePositions = m.a(nodeFromProfile.gE(), getCodePositionGenerator(metadata, integerType), profilingTypeAdapter);

            // Samples recorded for this node.
            long[] nodeNewSamples = nodeFromProfile.gD();

            // Obtain the profiling node associated with current code position.
            var profilingNode = metadata.o(codePositions);
            // Node reuse depends on hg and the tree node being a samples node; otherwise a new
            // sample list is added.
            var treeNode = profilingNode.hf();

            // Reuse the existing tree node when possible.
            if (profilingNode.hg() && treeNode instanceof com.oracle.svm.enterprise.profiling.metadata.cctree.c samplesNode) {
                samplesNode.a(trace, nodeNewSamples);
            } else {
                // Cannot reuse node, so need to add sample to a sample list and assign its ID to this position.
                int sampleListBase = trace.c(nodeNewSamples.length, false);
                trace.a(sampleListBase, nodeNewSamples);
                metadata.a(codePositions, integerType, sampleListBase, false);
            }
        }
    }

    /**
     * Get function for building code position.
     *
     * @param metadata    the metadata needed for generating code positions.
     * @param profileType the type used for creating code positions.
     * @return bi-function that can create code position by accepting method id and bci.
     */
    protected abstract BiFunction<M, Integer, a<?>> getCodePositionGenerator(com.oracle.svm.enterprise.profiling.metadata.b metadata, byte profileType);

    /**
     * Loads a JSON profile, optionally gzip-compressed.
     *
     * @param profilePath   path to the profile that should be loaded.
     * @param onVersionFail receives an error message if the profile cannot be read or its version is invalid.
     * @return extracted metadata from profile.
     */
    protected e loadProfile0(Path profilePath, Consumer<String> onVersionFail) {
        // The gzip check runs first, so plain and compressed JSON share one read path.
        try (InputStream stream = handleGzipStream(new FileInputStream(profilePath.toFile()));
                        var reader = new InputStreamReader(stream)) {
            JSONParser parser = new JSONParser(reader);
            Object jsonObject = parser.parse();
            final e profile = new e(jsonObject);
            com.oracle.svm.enterprise.profiling.collect.b profileInfo = profile.gF();

            // A profile without a version is reported but not returned early; if the consumer does
            // not throw, the compatibility check still runs.
            if (profileInfo.gz()) {
                onVersionFail.accept(String.format("Profiles from %s are outdated. Profiles version doesn't exist.", profilePath));
            }

            checkIsCompatibleProfileVersion(profileInfo, profilePath, onVersionFail);
            return profile;
        } catch (IOException e) {
            onVersionFail.accept("Cannot load profile: " + profilePath + ". Verify that the file exists and has appropriate access rights.");
        } catch (JSONParserException malformedJson) {
            onVersionFail.accept("Malformed JSON in " + profilePath);
        }
        // Null is returned only when the consumer does not throw. The detached loader's consumer
        // always throws, so it never returns null.
        return null;
    }

    private void checkIsCompatibleProfileVersion(com.oracle.svm.enterprise.profiling.collect.b profileInfo, Path profilesPath, Consumer<String> onVersionFail) {
        if (profileInfo.gy()) {
            String errorMessage = String.format("The profile %s, with version %s, is incompatible with the profile version %s, that is supported on GraalVM used for the build. " +
                            "It is possible that given profile is generated with different GraalVM version. " +
                            "Please ensure that you are using a valid and supported profiles.",
                            profilesPath, profileInfo.gx(), "0.4.0");
            // When ignoring is allowed the mismatch is only logged and the profile is still used.
            if (shouldIgnoreProfileVersionCheck()) {
                LogUtils.warning(errorMessage);
            } else {
                onVersionFail.accept(errorMessage);
            }
        }
    }

    /*
     * Wraps the input stream with a GZIPInputStream if it starts with the gzip magic bytes
     * (0x1f 0x8b), otherwise returns the stream unchanged.
     */
    private static InputStream handleGzipStream(InputStream stream) throws IOException {

        // Two bytes are peeked and pushed back so the chosen stream still starts at byte 0.
        PushbackInputStream pushbackStream = new PushbackInputStream(stream, 2);
        int first = pushbackStream.read();
        // On a stream shorter than two bytes, read returns -1. Unreading -1 pushes back the byte
        // 0xFF, so a short file is not left unchanged.
        int second = pushbackStream.read();
        pushbackStream.unread(second);
        pushbackStream.unread(first);
        // The magic is little-endian: the first byte is the low byte, matching GZIP_MAGIC, 0x8b1f.
        int magic = (second << 8) | first;

        if (magic == GZIPInputStream.GZIP_MAGIC) {
            return new GZIPInputStream(pushbackStream);
        } else {
            return pushbackStream;
        }
    }
}
