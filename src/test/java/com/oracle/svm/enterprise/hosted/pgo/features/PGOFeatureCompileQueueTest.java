package com.oracle.svm.enterprise.hosted.pgo.features;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.graalvm.nativeimage.ImageSingletons;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.oracle.svm.enterprise.hosted.cai.CAICompileQueueOptions;
import com.oracle.svm.hosted.ImageBuilderStart;

/** A PGO build switches on the key that the hosted configuration reads to create the context-aware compile queue. */
class PGOFeatureCompileQueueTest {

    @AfterEach
    void clear() {
        ImageSingletons.clear();
    }

    @Test
    void aPgoBuildTakesTheContextAwareCompileQueue(@TempDir Path dir) throws Exception {
        Path profile = Files.writeString(dir.resolve("a.iprof"), """
                        {"version": "1.0.0", "types": [{"id": 1, "name": "java.lang.String"}],
                         "methods": [{"id": 7, "name": "length", "signature": [1, 1]}],
                         "callCountProfiles": [{"ctx": "7:3", "records": [5]}]}""");
        String[] args = {"-H:PGOEnabled=" + profile, "-H:Name=demo", "-H:Path=" + dir};
        assertEquals(0, ImageBuilderStart.run(args, new PrintStream(new ByteArrayOutputStream())));
        assertTrue(PGOFeature.isPGOEnabled());
        assertTrue(CAICompileQueueOptions.ContextAwareInlining.getValue());
    }
}
