/*
 * Checks that the component hasher, enabled by the IncludeSBOM value hashes, computes SHA-256 and
 * SHA-512 digests over the bytes of a component's jar file, and that it returns no hashes when the
 * component's URI names a directory.
 */
package com.oracle.svm.enterprise.hosted.sbom;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Optional;
import java.util.Set;

import org.graalvm.collections.EconomicMap;
import org.graalvm.nativeimage.ImageSingletons;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.oracle.svm.core.VM;
import com.oracle.svm.core.option.HostedOptionValues;
import com.oracle.svm.shared.option.AccumulatingLocatableMultiOptionValue;

import jdk.graal.compiler.options.OptionKey;

class ComponentHasherTest {
    @AfterEach
    void clear() {
        ImageSingletons.clear();
    }

    @Test
    void hashesTheJarOfAComponentOnly(@TempDir Path dir) throws Exception {
        VM vm = new VM();
        vm.version = "25.0";
        ImageSingletons.add(VM.class, vm);
        EconomicMap<OptionKey<?>, Object> options = EconomicMap.create();
        // Passing hashes through IncludeSBOM is the setting under which the hasher is expected to
        // produce digests.
        options.put(SBOMFeature.Options.IncludeSBOM, AccumulatingLocatableMultiOptionValue.Strings.buildWithCommaDelimiter("hashes"));
        ImageSingletons.add(HostedOptionValues.class, new HostedOptionValues(options));

        Path jar = Files.write(dir.resolve("lib.jar"), new byte[]{1, 2, 3});
        ComponentHasher hasher = new ComponentHasher();
        Set<ComponentHash> hashes = hasher.computeHashes(new Component("org.acme", "lib", "1.0", Component.Source.POM_PROPERTIES, jar.toUri())).orElseThrow();
        // The expected SHA-256 is computed here over the same three bytes written to lib.jar, so a
        // match shows the digest covers the raw file content.
        String sha256 = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(new byte[]{1, 2, 3}));
        assertEquals(Set.of("SHA-256", "SHA-512"), Set.copyOf(hashes.stream().map(ComponentHash::algorithm).toList()));
        assertEquals(sha256, hashes.stream().filter(h -> h.algorithm().equals("SHA-256")).findFirst().orElseThrow().hash());

        Path classes = Files.createDirectory(dir.resolve("classes"));
        // A classes directory instead of a jar yields Optional.empty, not an empty set.
        assertEquals(Optional.empty(), hasher.computeHashes(new Component("org.acme", "app", "1.0", Component.Source.POM_PROPERTIES, classes.toUri())));
    }
}
