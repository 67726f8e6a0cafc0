/*
 * Runs the whole image builder in-process through ImageBuilderStart with a small JSON .iprof
 * profile, then inspects what the PGO setup leaves behind. The first test checks that enabling PGO
 * turns on the ContextAwareInlining compile queue option. The second copies Sums' class file onto
 * a fresh class path and builds it with a sampling profile. An extra feature captures the
 * PrefixTree over the profiles at beforeCompilation, and the test checks that the sample is rooted
 * at run, with add below it at BCI 17. Singletons are cleared after each test because each build
 * registers its own.
 */
package com.oracle.svm.enterprise.hosted.pgo.features;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.nativeimage.hosted.Feature;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.oracle.graal.pointsto.meta.AnalysisMethod;
import com.oracle.svm.enterprise.hosted.cai.CAICompileQueueOptions;
import com.oracle.svm.enterprise.hosted.cai.PrefixTree;
import com.oracle.svm.enterprise.hosted.pgo.profiles.PGOProfilesLookup;
import com.oracle.svm.hosted.ImageBuilderStart;

/** A PGO build switches on the key that the hosted configuration reads to create the context-aware compile queue. */
class PGOFeatureCompileQueueTest {

    @AfterEach
    void clear() {
        // Each builder run fills ImageSingletons; clearing them lets the next build start empty.
        ImageSingletons.clear();
    }

    @Test
    void aPgoBuildTakesTheContextAwareCompileQueue(@TempDir Path dir) throws Exception {
        // Profile ids link the tables: method signatures list type ids, and a ctx "7:3" names
        // method id 7 (length) at BCI 3.
        Path profile = Files.writeString(dir.resolve("a.iprof"), """
                        {"version": "1.0.0", "types": [{"id": 1, "name": "java.lang.String"}],
                         "methods": [{"id": 7, "name": "length", "signature": [1, 1]}],
                         "callCountProfiles": [{"ctx": "7:3", "records": [5]}]}""");
        String[] args = {"-H:PGOEnabled=" + profile, "-H:Name=demo", "-H:Path=" + dir};
        // Builder output is discarded; an exit code of 0 means the build finished.
        assertEquals(0, ImageBuilderStart.run(args, new PrintStream(new ByteArrayOutputStream())));
        assertTrue(PGOFeature.isPGOEnabled());
        // The option is read after the build, once the PGO setup has switched it on.
        assertTrue(CAICompileQueueOptions.ContextAwareInlining.getValue());
    }

    /** The image's methods: run calls add. */
    static final class Sums {
        final int value;

        Sums(int value) {
            this.value = value;
        }

        static Sums add(Sums a, Sums b) {
            return new Sums(a.value + b.value);
        }

        static Sums run() {
            Sums sum = new Sums(0);
            for (int i = 0; i < 10; i++) {
                sum = add(sum, new Sums(i));
            }
            return sum;
        }
    }

    /** Makes the compile queue's call tree of the profiles where the builder creates the queue, before compilation. */
    static final class CallTreeFeature implements Feature {
        /**
         * Static so the test can read the tree after the builder returns; each build that runs
         * this feature overwrites it.
         */
        static PrefixTree tree;

        @Override
        public void beforeCompilation(BeforeCompilationAccess access) {
            // The tree is built from the profile lookup registered for this build and kept for the
            // test.
            tree = new PrefixTree(PGOProfilesLookup.singleton());
        }
    }

    @Test
    void aSampleEntersTheCallTreeAtItsOutermostCaller(@TempDir Path dir) throws Exception {
        // The resource path comes from the binary name, so the nested class maps to its
        // Outer$Sums.class file.
        String file = Sums.class.getName().replace('.', '/') + ".class";
        Files.createDirectories(dir.resolve("classes").resolve(file).getParent());
        // Copies the compiled class bytes from the test class path into the directory passed with
        // -cp.
        try (InputStream in = Sums.class.getResourceAsStream("/" + file)) {
            Files.copy(in, dir.resolve("classes").resolve(file));
        }
        // A sample in add at bci 5, called from run at bci 17.
        Path profile = Files.writeString(dir.resolve("a.iprof"), """
                        {"version": "1.0.0", "types": [{"id": 1, "name": "%s"}],
                         "methods": [{"id": 3, "name": "add", "signature": [1, 1, 1, 1]}, {"id": 4, "name": "run", "signature": [1, 1]}],
                         "samplingProfiles": [{"ctx": "3:5<4:17", "records": [30]}]}""".formatted(Sums.class.getName()));
        String[] args = {"-cp", dir.resolve("classes").toString(), "-H:PGOEnabled=" + profile, "--features=" + CallTreeFeature.class.getName(), "-H:Path=" + dir};
        assertEquals(0, ImageBuilderStart.run(args, new PrintStream(new ByteArrayOutputStream())));
        PrefixTree tree = CallTreeFeature.tree;
        // Takes the one entry point's node; the next line checks that it is run.
        PrefixTree.Node run = tree.entryPoints().values().iterator().next();
        // In the ctx "3:5<4:17", run is the outermost caller, so it becomes the tree's entry point
        // rather than add.
        assertEquals(List.of("run"), tree.entryPoints().keySet().stream().map(AnalysisMethod::getName).toList());
        // Children are keyed by call-site BCI, and the first child at BCI 17 is the call to add.
        assertEquals("add", run.getChildren().get(17).getFirst().getMethod().getName());
    }
}
