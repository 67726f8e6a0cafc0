package com.oracle.svm.enterprise.hosted.sbom;

import com.oracle.svm.shared.util.VMError;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Thread-safe computation of hashes for a given {@link Component}. */
final class ComponentHasher {
    /**
     * Keyed by file path, so all components from the same JAR, or all runtime image components,
     * share one hash computation.
     */
    private final ConcurrentHashMap<Path, Optional<Set<ComponentHash>>> hashCache = new ConcurrentHashMap<>();
    private final Path runtimeImagePath;

    private static final int BUFFER_SIZE = 8_192;
    private static final HexFormat HEX_FORMAT = HexFormat.of();

    /** Creates a new thread-safe hasher with an empty cache instance. */
    ComponentHasher() {
        this.runtimeImagePath = getRuntimeImagePath();
    }

    /**
     * Computes the hashes for <code>component</code>.
     *
     * @param component The {@link Component} to operate on.
     * @return An {@link Optional} holding a {@link Set} of {@link ComponentHash}es for
     *         <code>component</code> if it can be associated to a file and hashes have been
     *         computed, else an empty {@link Optional}. Even if the {@link Optional} is not empty,
     *         the {@link Set} contained by the {@link Optional} may be empty.
     */
    Optional<Set<ComponentHash>> computeHashes(Component component) {
        // Callers must only ask for hashes when hashing is enabled.
        assert SBOMOptions.isHashesEnabled();
        Path path = getPathIdentifyingComponent(component);
        if (path == null) {
            return Optional.empty();
        }
        // An IOException during hashing fails the build instead of caching an empty result.
        return hashCache.computeIfAbsent(path, k -> computeHashImpl(k, component));
    }

    /** Returns the file path associated with <code>component</code>. */
    private Path getPathIdentifyingComponent(Component component) {
        // Components from the runtime image are all hashed through the lib/modules file of the
        // running Java home.
        if (componentPartOfRuntimeImage(component)) {
            return runtimeImagePath;
        }
        Optional<URI> optionalURI = component.getUri();
        if (optionalURI.isEmpty()) {
            return null;
        }
        URI uri = optionalURI.get();
        /* Only components backed by a local JAR file are hashed. */
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            Path path = Paths.get(uri);
            // Exploded class directories and non-JAR files get no hash.
            if (path.toString().endsWith(".jar")) {
                /* The component is associated with a JAR file on the system. */
                return path;
            }
        }
        return null;
    }

    private static boolean componentPartOfRuntimeImage(Component component) {
        InternalComponents internal = InternalComponents.singleton();
        if (component.equals(internal.oracleGraalVMComponent) || component.equals(internal.svmComponent)) {
            return true;
        }
        Optional<URI> optionalURI = component.getUri();
        if (optionalURI.isEmpty()) {
            return false;
        }
        URI uri = optionalURI.get();
        // Anything loaded through a jrt URI comes from the runtime image.
        return "jrt".equals(uri.getScheme());
    }

    private static Path getRuntimeImagePath() {
        Path javaHome = Paths.get(System.getProperty("java.home"));
        Path path = javaHome.resolve("lib").resolve("modules");
        // The build fails early if the Java home has no lib/modules file.
        VMError.guarantee(Files.exists(path), "Runtime image not found at %s".formatted(path));
        return path;
    }

    private static Optional<Set<ComponentHash>> computeHashImpl(Path path, Component component) {
        try {
            return Optional.of(computeAllDigests(path));
        } catch (IOException e) {
            throw VMError.shouldNotReachHere("Could not compute hashes of file '%s' for component '%s'. Exception: %s".formatted(path, component, e.getMessage()));
        }
    }

    /**
     * Computes digests for all supported hash algorithms.
     * 
     * @param path the file to hash
     * @return a set of ComponentHash objects containing the algorithm name and hex-encoded digest
     * @throws IOException if reading the file fails
     */
    private static Set<ComponentHash> computeAllDigests(Path path) throws IOException {
        // Configure digests to compute
        List<String> algorithms = new ArrayList<>();
        List<MessageDigest> digests = new ArrayList<>();

        // Initialize all MessageDigest instances
        for (String algorithm : CycloneDXFormat.Fields.Component.allowedHashAlgorithms) {
            algorithms.add(algorithm);
            try {
                digests.add(MessageDigest.getInstance(algorithm));
            } catch (NoSuchAlgorithmException e) {
                throw VMError.shouldNotReachHere("Unsupported hash algorithm '%s'.", algorithm);
            }
        }

        // Read file once and update all digests simultaneously
        try (InputStream in = Files.newInputStream(path)) {
            byte[] buffer = new byte[BUFFER_SIZE];
            int read;
            // The file is read once, and each chunk is fed to every digest. This avoids one full
            // read per algorithm.
            while ((read = in.read(buffer)) != -1) {
                for (MessageDigest md : digests) {
                    md.update(buffer, 0, read);
                }
            }
        }

        // Collect results
        Set<ComponentHash> result = new HashSet<>(algorithms.size());
        // The algorithms and digests lists are index-aligned. Index i of one corresponds to index
        // i of the other.
        for (int i = 0; i < algorithms.size(); i++) {
            String hex = HEX_FORMAT.formatHex(digests.get(i).digest());
            result.add(new ComponentHash(algorithms.get(i), hex));
        }
        return Collections.unmodifiableSet(result);
    }
}
