/*
 * Reads JSON profile files, plain or gzip-compressed, into ProfileDocument objects, checks their
 * version and required sections, and turns them into profiles or calling-context entries.
 * Subclasses supply the per-file parse, the profile factory, the type and method tables and the
 * code-position generator. parseProfile0 and createProfileObject give them a shared parse path
 * that reports problems through a caller's consumer instead of throwing. loadProfile folds several
 * documents into one normalized profile, while loadNodes writes decoded counter records into a
 * ProfilingMetadata tree backed by a CounterStore.
 */
package com.oracle.svm.enterprise.profiling.loaders;

import com.oracle.svm.core.util.VMError;
import com.oracle.svm.enterprise.profiling.ProfilingSupport;
import com.oracle.svm.enterprise.profiling.adapters.Converter;
import com.oracle.svm.enterprise.profiling.collect.ProfileDocument;
import com.oracle.svm.enterprise.profiling.collect.RecordBlock;
import com.oracle.svm.enterprise.profiling.collect.VersionInfo;
import com.oracle.svm.enterprise.profiling.data.CounterStore;
import com.oracle.svm.enterprise.profiling.kinds.ProfilingKind;
import com.oracle.svm.enterprise.profiling.metadata.ProfilingMetadata;
import com.oracle.svm.enterprise.profiling.metadata.cctree.CallContextLeaf;
import com.oracle.svm.enterprise.profiling.metadata.codepositions.CodePosition2;
import com.oracle.svm.enterprise.profiling.metadata.elements.ElementSet;
import com.oracle.svm.enterprise.profiling.metadata.elements.NamedElement;
import com.oracle.svm.enterprise.profiling.metadata.elements.SignedElement;
import com.oracle.svm.enterprise.profiling.profiles.ProfilingBaseProfile;
import com.oracle.svm.util.LogUtils;

import java.io.File;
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
import java.util.stream.Collectors;
import java.util.zip.GZIPInputStream;

import jdk.graal.compiler.nodes.ProfileData;
import jdk.graal.compiler.util.json.JsonParser;
import jdk.graal.compiler.util.json.JsonParserException;

/**
 * T and M are the resolved forms that loadTypes and loadMethods map profile ids to; M is also the
 * first argument of the code-position generator.
 */
public abstract class ProfilingLoader<T, M> {

    /**
     * When true, an unsupported profile version is logged as a warning instead of being passed to
     * the error reporter; see checkIsCompatibleProfileVersion.
     */
    public abstract boolean shouldIgnoreProfileVersionCheck();

    public abstract ProfileDocument parseProfile(Path profileFile);

    public List<ProfileDocument> parseProfiles(List<Path> profileFiles) {
        // Keeps list order, with one entry per path, including whatever parseProfile returns for a
        // file it could not read.
        return profileFiles.stream().map(this::parseProfile).collect(Collectors.toList());
    }

    public ProfilingBaseProfile loadProfile(List<ProfileDocument> profiles, long totalMethodHatness, ProfileData.ProfileSource source) {
        // Only profiled, adopted or unknown sources are accepted; any other source fails the
        // guarantee.
        VMError.guarantee(source.isProfiled() || source.isAdopted() || source.isUnknown());

        // Each document is normalized before merging so the inputs combine on the same scale, and
        // the merged result is normalized again; one document gives newProfile followed by two
        // normalizations, and an empty list returns null.
        return profiles.stream()
                .map(profile -> newProfile(profile, source))
                .map(profile -> profile.normalize(totalMethodHatness))
                .reduce(ProfilingBaseProfile::merge)
                .map(profile -> profile.normalize(totalMethodHatness))
                .orElse(null);
    }

    public abstract ProfilingBaseProfile newProfile(ProfileDocument p, ProfileData.ProfileSource source);

    public abstract ElementSet<NamedElement> getGlobalTypes();

    public abstract ElementSet<SignedElement> getGlobalMethods();

    public abstract Map<Integer, T> loadTypes(Map<Integer, NamedElement> typesLoaded);

    public abstract Map<Integer, M> loadMethods(Map<Integer, NamedElement> typesLoaded, Map<Integer, SignedElement> methodsLoaded);

    /**
     * For each record block, decodes its context into code positions, then either refreshes the
     * counters of the matching existing leaf or allocates counter slots and adds a new calling
     * context that points at them.
     */
    public final void loadNodes(ProfilingMetadata profilingMetadata, CounterStore counterStore, List<RecordBlock> nodes, byte kind, Converter<T, M> loader) {
        for (RecordBlock node : nodes) {
            // The decoding uses the generator chosen for this record kind together with loader.
            var c = ProfilingSupport.decodeCodePositions(node.getCtx(), getCodePositionGenerator(profilingMetadata, kind), loader);
            var counters = node.getRecords();
            var parent = profilingMetadata.find(c);
            var leaf = parent.getNode();
            // Only an existing leaf gets its counters set in place; a missing path, or a found
            // node that is not a leaf, falls through to a new insertion.
            if (parent.isFound() && leaf instanceof CallContextLeaf leafProfile) {
                leafProfile.setCounters(counterStore, counters);
            } else {
                // Reserves as many slots as the block has records, e.g. 3 records reserve 3 slots,
                // copies the counts under the returned id, and the new tree path stores that id.
                var id = counterStore.allocate(counters.length);
                counterStore.setCounts(id, counters);
                profilingMetadata.addCallingContext(c, kind, id);
            }
        }
    }

    protected abstract BiFunction<M, Integer, CodePosition2<?>> getCodePositionGenerator(ProfilingMetadata profilingMetadata, byte typeIdentifier);

    /**
     * Returns the parsed document, or null after reporting an I/O or JSON error; version and
     * section problems are reported but the document is still returned.
     */
    protected ProfileDocument parseProfile0(Path profileFile, Consumer<String> errReporter) {
        JsonParser parser = null;
        File profile = profileFile.toFile();
        // The size is taken before reading so the malformed-JSON message can compare it with the
        // size after parsing and with the parser's own source length.
        long originalSize = profile.length();
        try {
            // The gzip check only peeks at the first bytes, so compressed and plain files share
            // this path.
            InputStream inputStream = handleGzipStream(new FileInputStream(profile));
            InputStreamReader reader = new InputStreamReader(inputStream);
            parser = new JsonParser(reader);

            return createProfileObject(parser.parse(), profileFile, errReporter);
        } catch (IOException e) {
            errReporter.accept(String.format("Cannot load profile %s (reason: %s). Please verify that the file exists and has appropriate access rights.", profileFile, e));
        } catch (JsonParserException e) {
            assert parser != null;
            errReporter.accept(String.format("Malformed JSON in %s (reason: %s). The original file size before parsing is %d, after parsing is %d, and the parsed file size is %d.",
                        profileFile, e, originalSize, profile.length(), parser.getSourceLength()));
        }
        return null;
    }

    /**
     * Checks run in order: version, element lists, then one records section per ProfilingKind.
     * Each failure is reported separately, so one file can yield several messages, and none of
     * them stops the document from being returned.
     */
    private ProfileDocument createProfileObject(Object profileEnv, Path profileFile, Consumer<String> errReporter) {
        var profile = new ProfileDocument(profileEnv);

        // Check the version number first
        VersionInfo version = profile.getVersionInfo();
        if (version.isMissing()) {
            errReporter.accept(String.format("Unable to detect the version number of profile %s.", profileFile));
        }
        // Runs even after a missing version has been reported.
        checkIsCompatibleProfileVersion(version, profileFile, errReporter);

        String emptySectionMsg = "Profile %s is missing a '%s' section.";

        var elements = profile.getElementLists();
        if (elements.getTypes() == null) {
            errReporter.accept(String.format(emptySectionMsg, profileFile, "types"));
        }
        if (elements.getMethods() == null) {
            errReporter.accept(String.format(emptySectionMsg, profileFile, "methods"));
        }

        var callers = profile.getRecordsByKind();
        // Every kind's section must be present; only a null lookup counts as missing.
        for (var kind : ProfilingKind.values()) {
            if (callers.recordsOf(kind.getCode()) == null) {
                errReporter.accept(String.format(emptySectionMsg, profileFile, kind.getName()));
            }
        }

        return profile;
    }

    private void checkIsCompatibleProfileVersion(VersionInfo version, Path profileFile, Consumer<String> errReporter) {
        if (version.isUnsupported()) {
            String msg = String.format("The profile %s, with version %s, is incompatible with the profile version %s, that is " +
                                "supported on GraalVM used for the build. It is possible that given profile is generated " +
                                "with different GraalVM version. Please ensure that you are using a valid and supported " +
                                "profiles.", profileFile, version.getVersion(), "0.4.0");

            // With the check ignored the build goes on after a warning; otherwise the message goes
            // to errReporter like the other profile errors.
            if (shouldIgnoreProfileVersionCheck()) {
                LogUtils.warning(msg);
            } else {
                errReporter.accept(msg);
            }
        }
    }

    /**
     * If given stream is gzip compressed, returns a new stream which will automatically decompress
     * when read.
     *
     * @param in input stream to check for gzip compression
     * @throws IOException if any error happens
     */
    private static InputStream handleGzipStream(InputStream in) throws IOException {
        // A two-byte pushback buffer lets the header be read and then returned, so the caller
        // still sees the stream from its first byte.
        PushbackInputStream pbk = new PushbackInputStream(in, 2);
        int byte1 = pbk.read();
        int byte2 = pbk.read();
        // Unread in reverse order so that byte1 is read again first.
        pbk.unread(byte2);
        pbk.unread(byte1);
        // The bytes are combined low byte first, the order in which GZIP_MAGIC is laid out; e.g.
        // first byte 0x12 and second byte 0x34 give 0x3412.
        int head = (byte2 << 8) | byte1;
        if (head == GZIPInputStream.GZIP_MAGIC) {
            return new GZIPInputStream(pbk);
        } else {
            return pbk;
        }
    }
}
