/*
 * Runs whole image builds inside this JVM through ImageBuilderStart.run, captures the builder's
 * output in a UTF-8 buffer and checks the exit status each test expects: 0 for a good build, 1 for
 * a failed hook or a user error, and 2 for a refused option. Tests then look at the per-feature
 * lines of the output, at singletons and option values left behind after run returns, and at files
 * written to the -H:Path folder. Helper features record the hooks they are called in, fail on
 * purpose, or keep the analysis universe, the hosted universe and the immutable objects so that
 * later asserts can inspect them. Point and Triangle are copied out as class files to give builds
 * a small class path of their own.
 */
package com.oracle.svm.hosted;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.hosted.Feature;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.google.gson.Gson;
import com.oracle.graal.pointsto.inspect.PointsToInspectServerTest;
import com.oracle.graal.pointsto.meta.AnalysisField;
import com.oracle.graal.pointsto.meta.AnalysisMethod;
import com.oracle.graal.pointsto.meta.AnalysisType;
import com.oracle.graal.pointsto.meta.AnalysisUniverse;
import com.oracle.svm.core.SubstrateOptions;
import com.oracle.svm.core.feature.InternalFeature;
import com.oracle.svm.core.option.OptionUtils;
import com.oracle.svm.core.util.UserError;
import com.oracle.svm.enterprise.core.DebugOptions;
import com.oracle.svm.enterprise.core.TailCallForeignCalls;
import com.oracle.svm.enterprise.core.graalos.GraalOSFeature;
import com.oracle.svm.enterprise.core.posix.jvmstat.PerfDataMemoryFeature;
import com.oracle.svm.enterprise.hosted.buildreport.BuildReportFeature;
import com.oracle.svm.enterprise.hosted.buildreport.BuildReporter;
import com.oracle.svm.enterprise.hosted.codecompression.CodeCompressionFeature;
import com.oracle.svm.hosted.meta.HostedUniverse;
import com.oracle.svm.jnr.JnrFeature;
import com.oracle.truffle.object.enterprise.UnsafeAccess;
import com.oracle.truffle.polyglot.enterprise.PolyglotIsolateHostFeatureEnabled;

class ImageBuilderStartTest {

    /**
     * The build report feature's class name, used both to switch the feature on with --features
     * and to find its line in the output.
     */
    private static final String BUILD_REPORT_FEATURE = BuildReportFeature.class.getName();

    private static String start(int expectedStatus, String... args) {
        // Autoflush is on, so the printed lines are in the buffer when it is read.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The status is asserted here, so each caller states the status it expects and gets the
        // output back only on a match.
        assertEquals(expectedStatus, ImageBuilderStart.run(args, new PrintStream(out, true, StandardCharsets.UTF_8)));
        return out.toString(StandardCharsets.UTF_8);
    }

    @Test
    void optionSwitchesTheNamedFeatureOnAndItsSingletonIsRegistered(@TempDir Path dir) {
        // -H:+BuildReport is what takes the named feature in; featureStaysOutWithoutItsOption
        // names it without the option.
        String report = start(0, "--features=" + BUILD_REPORT_FEATURE, "-H:+BuildReport", "-H:Path=" + dir);
        // The feature's line must say in and list its singletons, BuildReporter among them.
        assertTrue(report.lines().anyMatch(l -> l.startsWith("feature " + BUILD_REPORT_FEATURE + ": in, singletons ") && l.contains(BuildReporter.class.getName())), report);
        assertTrue(ImageSingletons.contains(BuildReporter.class));
        // The output ends with the summary line for the features.
        assertTrue(report.lines().toList().getLast().startsWith("features: "), report);
    }

    /** Fails in its second hook. */
    static final class FailingFeature implements Feature {
        @Override
        public void beforeAnalysis(BeforeAnalysisAccess access) {
            throw new IllegalStateException("broken");
        }
    }

    @Test
    void aFailingHookIsNamedAndTheOtherFeaturesGoOn(@TempDir Path dir) {
        // FailingFeature is named first, and the HTML file checked below shows that the build
        // report feature still ran after the failure.
        String report = start(1, "--features=" + FailingFeature.class.getName() + "," + BUILD_REPORT_FEATURE, "-H:+BuildReport", "-H:Path=" + dir);
        // The line names the feature, the hook and the exception with its message.
        assertTrue(report.contains("feature " + FailingFeature.class.getName() + ": in, failed in beforeAnalysis: java.lang.IllegalStateException: broken"), report);
        // The last line counts the failures; the regex accepts any positive count without a
        // leading zero.
        assertTrue(report.lines().toList().getLast().matches(".* [1-9][0-9]* failed.*"), report);
        assertTrue(Files.exists(dir.resolve("image-build-report.html")), report);
    }

    @Test
    void featureStaysOutWithoutItsOption() {
        // Without -H:+BuildReport the feature is listed as out and registers no BuildReporter.
        String report = start(0, "--features=" + BUILD_REPORT_FEATURE, "-H:Path=target");
        assertTrue(report.contains("feature " + BUILD_REPORT_FEATURE + ": out"), report);
        assertFalse(ImageSingletons.contains(BuildReporter.class));
    }

    @Test
    void optionsOfSeveralValuesTakeEveryValueGiven() {
        // InterfacesForJNR is given twice, the first time with two comma-separated values; after
        // flattening, all three come back in the order given.
        start(0, "-H:InterfacesForJNR=jnr.posix.LibC,jnr.posix.UnixLibC", "-H:InterfacesForJNR=jnr.posix.LinuxLibC", "-H:SourceLevelDebugFilter=com.a,org.b", "-H:Path=target");
        assertEquals(List.of("jnr.posix.LibC", "jnr.posix.UnixLibC", "jnr.posix.LinuxLibC"), OptionUtils.flatten(",", JnrFeature.JnrOptions.InterfacesForJNR.getValue()));
        // The filter was given com.a,org.b, and org.b.C matches as a class under org.b.
        assertTrue(DebugOptions.getSourceLevelDebugFilter().test("org.b.C"));
    }

    @Test
    void anOptionAddsToAnotherOfSeveralValuesAndPassesItsCheck(@TempDir Path dir) {
        // ReportDynamicAccess fills TrackDynamicAccess by itself, and this must not trip the check
        // that refuses the two options given together by the user.
        assertFalse(start(0, "-H:+ReportDynamicAccess", "-H:Path=" + dir).contains("Error:"));
        // The values it adds are all and no-dump, in that order.
        assertEquals(List.of("all", "no-dump"), SubstrateOptions.TrackDynamicAccess.getValue().values());
    }

    /** Records the hooks it is called in, and asks for one more analysis iteration. */
    static final class RecordingFeature implements InternalFeature {
        /**
         * The list is static so the test can read it after the build, and the test clears it first
         * so entries from earlier builds do not remain.
         */
        static final List<String> calls = new ArrayList<>();

        @Override
        public void duringAnalysis(DuringAnalysisAccess access) {
            calls.add("duringAnalysis");
            // Another iteration is requested only on the first call, when the list holds one
            // entry, so duringAnalysis runs exactly twice.
            if (calls.size() == 1) {
                access.requireAnalysisIteration();
            }
        }

        @Override
        public void beforeUniverseBuilding(BeforeUniverseBuildingAccess access) {
            calls.add("beforeUniverseBuilding");
        }

        @Override
        public void beforeHeapLayout(BeforeHeapLayoutAccess access) {
            calls.add("beforeHeapLayout");
        }

        @Override
        public void afterHeapLayout(AfterHeapLayoutAccess access) {
            calls.add("afterHeapLayout");
        }

        @Override
        public void afterAbstractImageCreation(AfterAbstractImageCreationAccess access) {
            calls.add("afterAbstractImageCreation");
        }

        @Override
        public void afterImageWrite(AfterImageWriteAccess access) {
            // Records whether the image file is already on disk when this hook runs.
            calls.add("afterImageWrite " + Files.exists(access.getImagePath()));
        }

        @Override
        public void cleanup() {
            calls.add("cleanup");
        }
    }

    @Test
    void everyHookIsCalledInTheOrderOfABuild(@TempDir Path dir) {
        RecordingFeature.calls.clear();
        start(0, "--features=" + RecordingFeature.class.getName(), "-H:Path=" + dir, "-H:Name=demo");
        // Only the seven hooks that RecordingFeature overrides are recorded, so the list shows
        // their order in a build.
        assertEquals(List.of("duringAnalysis", "duringAnalysis", "beforeUniverseBuilding", "beforeHeapLayout", "afterHeapLayout", "afterAbstractImageCreation", "afterImageWrite true", "cleanup"),
                        RecordingFeature.calls);
        // -H:Name=demo names the image file written into the -H:Path folder.
        assertTrue(Files.exists(dir.resolve("demo")));
    }

    /** Stops the build as the user's input is wrong. */
    static final class UserErrorFeature implements Feature {
        @Override
        public void beforeAnalysis(BeforeAnalysisAccess access) {
            // UserError.abort fills the arguments into the format, and the builder prints the
            // result after "Error: ".
            throw UserError.abort("The input is wrong: %s", "no main class");
        }
    }

    @Test
    void aUserErrorStopsTheBuildWithItsMessage() {
        // The error message is the last line of the output.
        assertEquals("Error: The input is wrong: no main class", start(1, "--features=" + UserErrorFeature.class.getName()).lines().toList().getLast());
        // A class named by --features that is not a feature is also refused as a user error, with
        // status 1.
        assertTrue(start(1, "--features=java.lang.String").contains("Error: Class java.lang.String named by --features is not a feature"));
    }

    /** Keeps the universes that the build hands the features, and the objects it registers as immutable. */
    static final class UniverseFeature implements Feature {
        /**
         * The fields hold the values of the last build that named this feature, so tests can read
         * them after run returns; each such build overwrites them.
         */
        static AnalysisUniverse analysis;
        static HostedUniverse hosted;
        static Set<Object> immutableObjects;

        @Override
        public void afterAnalysis(AfterAnalysisAccess access) {
            // The cast to the builder's own access class is what gives access to the analysis
            // universe.
            analysis = ((FeatureImpl.AfterAnalysisAccessImpl) access).getUniverse();
        }

        @Override
        public void afterCompilation(AfterCompilationAccess access) {
            hosted = ((FeatureImpl.AfterCompilationAccessImpl) access).getUniverse();
            immutableObjects = ((FeatureImpl.AfterCompilationAccessImpl) access).immutableObjects;
            // If any compilations remain, this assertion throws inside the hook and the build
            // misses its expected status 0.
            assertTrue(((FeatureImpl.AfterCompilationAccessImpl) access).getCompilations().isEmpty());
        }
    }

    @Test
    void theClassesOfTheClassPathAreTheImagesUniverse(@TempDir Path dir) throws Exception {
        // The jar that holds Gson is found through the class's code source and put on the image's
        // class path.
        String jar = Path.of(Gson.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
        start(0, "-cp", jar, "--features=" + UniverseFeature.class.getName(), "-H:+BuildReport", "-H:Path=" + dir);
        // Finds the analysis type whose Java class is Gson; orElseThrow fails the test if the
        // universe does not have it.
        AnalysisType gson = UniverseFeature.analysis.getTypes().stream().filter(t -> t.getJavaClass() == Gson.class).findFirst().orElseThrow();
        assertTrue(gson.isReachable());
        AnalysisMethod toJson = Stream.of(gson.getDeclaredMethods(false)).filter(m -> m.getName().equals("toJson")).findFirst().orElseThrow();
        // toJson must be reachable and also listed among the analysis universe's methods.
        assertTrue(toJson.isReachable() && UniverseFeature.analysis.getMethods().contains(toJson));
        // The hosted universe wraps the analysis elements, so looking one up and unwrapping it
        // gives back the same object.
        assertEquals(toJson, UniverseFeature.hosted.lookup(toJson).getWrapped());
        assertEquals(gson, UniverseFeature.hosted.lookup(gson).getWrapped());
        String html = Files.readString(dir.resolve("image-build-report.html"));
        // The code area lists each class of the image, and beneath it its methods with their bytecode sizes.
        assertTrue(html.contains("<tr><td>com.google.gson.Gson</td>"));
        // Matches the row for toJson(Object) marked Reachable, followed by a size such as 42B: any
        // positive number without a leading zero.
        assertTrue(Pattern.compile(">toJson\\(Object\\): String</td><td[^>]*><span[^>]*>Reachable</span></td><td>[1-9][0-9]*B ").matcher(html).find());
    }

    /** The classes of an image: a triangle of three points. */
    static final class Point {
        final double x;
        final double y;

        Point(double x, double y) {
            this.x = x;
            this.y = y;
        }
    }

    static final class Triangle {
        final Point a;
        final Point b;
        final Point c;

        Triangle(Point a, Point b, Point c) {
            this.a = a;
            this.b = b;
            this.c = c;
        }
    }

    /** A folder of the image's classes, Point and Triangle, as the class path names it. */
    private static String imageClasses(Path dir) throws IOException {
        for (Class<?> c : List.of(Point.class, Triangle.class)) {
            // Turns the binary name into a resource path: the nested name
            // com.oracle.svm.hosted.ImageBuilderStartTest$Point becomes
            // com/oracle/svm/hosted/ImageBuilderStartTest$Point.class.
            String file = c.getName().replace('.', '/') + ".class";
            // The package folders must exist before Files.copy can write the file.
            Files.createDirectories(dir.resolve("classes").resolve(file).getParent());
            // The leading / makes the resource path absolute instead of relative to the class's
            // package.
            try (InputStream in = c.getResourceAsStream("/" + file)) {
                // Files.copy fails if the file is already there, and each test passes a fresh
                // temporary folder.
                Files.copy(in, dir.resolve("classes").resolve(file));
            }
        }
        return dir.resolve("classes").toString();
    }

    @Test
    void everyConfiguredFieldIsInlined(@TempDir Path dir) throws IOException {
        // Lists a, b and c of Triangle as value fields, so each Point is to be inlined into
        // Triangle.
        Path config = Files.writeString(dir.resolve("a.json"), "{\"value_fields\": {\"" + Triangle.class.getName() + "\": [\"a\", \"b\", \"c\"]}}");
        start(0, "-cp", imageClasses(dir), "-H:ObjectInliningConfigurationFiles=" + config, "--features=" + UniverseFeature.class.getName(), "-H:Path=" + dir);
        // Inlined fields are named by field and component, so a's x becomes a_x; the regex keeps
        // only names of one character, an underscore and one character.
        assertEquals(Set.of("a_x", "a_y", "b_x", "b_y", "c_x", "c_y"), UniverseFeature.analysis.getFields().stream().filter(
                        f -> f.getDeclaringClass().getJavaClass() == Triangle.class && f.getName().matches("._.")).map(AnalysisField::getName).collect(Collectors.toSet()));
    }

    @Test
    void theTypeTableHoldsTheImagesTypesWithTheirFields(@TempDir Path dir) throws IOException {
        start(0, "-cp", imageClasses(dir), "--features=" + UniverseFeature.class.getName(), "-H:Path=" + dir);
        // ISO-8859-1 maps each byte to exactly one char, so byte positions line up with string
        // positions when the table is searched.
        String table = UniverseFeature.immutableObjects.stream().filter(byte[].class::isInstance).map(b -> new String((byte[]) b, StandardCharsets.ISO_8859_1)).filter(
                        t -> t.contains(Triangle.class.getName())).findFirst().orElseThrow();
        // Each class's name, then its instance fields last to first: name, kind, storage kind and the four bytes of its offset.
        assertTrue(Pattern.compile(Pattern.quote(Point.class.getName() + "\0y\0DD") + "(?s)....x\0DD").matcher(table).find() && table.contains(Triangle.class.getName() + "\0c\0AA"), table);
    }

    @Test
    void theClassLevelSBOMNamesTheImagesClassesAndTheBuilderAsItsTool(@TempDir Path dir) throws IOException {
        // class-level asks for class entries in the SBOM, and export writes the SBOM next to the
        // image as image.sbom.json.
        start(0, "-cp", imageClasses(dir), "-H:IncludeSBOM=export,class-level", "-H:Path=" + dir);
        String sbom = Files.readString(dir.resolve("image.sbom.json"));
        // The tools entry must name the builder's own library component, and the classes listed
        // must include Triangle.
        assertTrue(sbom.contains("\"tools\":{\"components\":[{\"type\":\"library\",\"bom-ref\":\"Oracle:org.graalvm.sdk:nativeimage:") && sbom.contains(Triangle.class.getName()), sbom);
    }

    @Test
    void theSBOMHasTheCallsFromOneJarIntoAnotherAsItsDependency(@TempDir Path dir) throws IOException {
        start(0, "-cp", PointsToInspectServerTest.twoJarApp(dir), "-H:IncludeSBOM=cyclonedx,export", "-H:Path=" + dir);
        String sbom = Files.readString(dir.resolve("image.sbom.json"));
        // The SBOM must hold a dependsOn entry from org.acme:a:1.0 to org.acme:b:1.0.
        assertTrue(sbom.contains("{\"ref\":\"org.acme:a:1.0\",\"dependsOn\":[\"org.acme:b:1.0\"]}"), sbom);
    }

    @Test
    void debugInfoTakesRelativeClassPathAndImageFolder() throws IOException {
        // The path is relative, so the build has to resolve the image folder, and the class path
        // app.jar, from the working directory.
        Path image = Path.of("target", "debug-info-start", "image");
        // Deleting an image left by an earlier run lets the size check show that this build wrote
        // the file.
        Files.deleteIfExists(image);
        start(0, "-cp", "app.jar", "-H:Path=" + image.getParent(), "-H:Debug=1", "-H:-StripDebugInfo");
        assertTrue(Files.size(image) > 0);
    }

    @Test
    void obfuscationBuildsInTwoPhasesAndMapsTheImagesClassesToNewNames(@TempDir Path dir) throws IOException {
        // As the builder's driver, the start runs the phase that collects the data, then the one that renames.
        String report = start(0, "-cp", imageClasses(dir), "-H:AdvancedObfuscation=export-mapping", "-H:Path=" + dir);
        // The first phase prints this line, so its presence shows that the phase ran.
        assertTrue(report.contains("Successfully collected obfuscation data."), report);
        String mapping = Files.readString(dir.resolve("image.obfuscation-mapping.json"));
        String triangle = Pattern.quote("[\"" + Triangle.class.getName());
        // Each pair maps a full name to a lower-case new name, and both the class and its
        // constructor must be listed.
        assertTrue(Pattern.compile(triangle + "\",\"[a-z]+\"]").matcher(mapping).find() && Pattern.compile(triangle + Pattern.quote(".<init>") + "\",\"[a-z]+\"]").matcher(mapping).find(), mapping);
    }

    @Test
    void aForeignCallFeatureMakesItsTargetsRootsThroughTheMetaAccess() {
        start(0, "--features=" + UniverseFeature.class.getName(), "-H:Path=target");
        // The target method must be present and reachable in the analysis universe that
        // UniverseFeature kept.
        assertTrue(UniverseFeature.analysis.getMethods().stream().anyMatch(
                        m -> m.getDeclaringClass().getJavaClass() == TailCallForeignCalls.class && m.getName().equals("enterSlowPathSafepointCheckObject") && m.isReachable()));
    }

    @Test
    void unknownOrMistypedOptionsAreRefused() {
        // Status 2 marks a refused option, unlike the status 1 of a failed build.
        assertTrue(start(2, "-H:+NoSuchOption").contains("could not find option NoSuchOption"));
        // -H:+Name uses the boolean form on an option that holds a string.
        assertTrue(start(2, "-H:+Name").contains("is not a boolean option"));
        // BuildReport is boolean, so it takes the + or - form, and yes is not a valid value.
        assertTrue(start(2, "-H:BuildReport=yes").contains("invalid value for option -H:BuildReport=yes"));
    }

    @Test
    void theBuildersOwnOptionsAreSetAndNamedByTheirNames(@TempDir Path dir) {
        // The build stops with status 1, and this message is the last line, when -H:+GraalOS is
        // given without CLibraryPath.
        assertEquals("Error: '-H:CLibraryPath=' must be set when building with '-H:+GraalOS'.", start(1, "-H:+GraalOS").lines().toList().getLast());
        // Giving TrackDynamicAccess yourself together with ReportDynamicAccess is refused, unlike
        // the values that ReportDynamicAccess adds by itself.
        assertTrue(start(1, "-H:TrackDynamicAccess=all", "-H:+ReportDynamicAccess").contains("'-H:TrackDynamicAccess' cannot be used when '-H:+ReportDynamicAccess' is used"));
        try {
            List<String> report = start(0, "-D" + Platform.PLATFORM_PROPERTY_NAME + "=" + Platform.LINUX_AMD64.class.getName(), "-H:Path=" + dir, "-H:CFI=NONE",
                            "-H:CLibraryPath=" + dir.resolve("glibc"), "-H:+GraalOS", "-H:+AllowVMInspection", "-H:Class=app.Main").lines().toList();
            // A build that makes no layer is the first build, which GraalOS's feature takes part in.
            assertTrue(report.contains("feature " + GraalOSFeature.class.getName() + ": in"), report.toString());
            assertTrue(report.stream().anyMatch(l -> l.startsWith("feature " + PerfDataMemoryFeature.class.getName() + ": in")), report.toString());
            // CLibraryPath was given as dir/glibc, yet the value read back is dir/musl.
            assertEquals(List.of(dir.resolve("musl")), SubstrateOptions.CLibraryPath.getValue().values());
            assertEquals("app.Main", SubstrateOptions.Class.getValue());
        } finally {
            // Clearing both properties here, whether or not the asserts pass, keeps them from
            // reaching later builds in the same JVM.
            System.clearProperty(Platform.PLATFORM_PROPERTY_NAME);
            System.clearProperty("substratevm.HostLibC");
        }
    }

    @Test
    void codeCompressionRunsEveryHookOverTheLaidOutCodeCacheAndWritesItsReport(@TempDir Path dir) throws IOException {
        // EnableCodeCompression takes the feature in, and PrintCodeCompressionReport asks for its
        // report file.
        String report = start(0, "-H:+EnableCodeCompression", "-H:+PrintCodeCompressionReport", "-H:Path=" + dir);
        assertTrue(report.contains("feature " + CodeCompressionFeature.class.getName() + ": in"), report);
        // try-with-resources closes the directory stream that Files.list opens.
        try (Stream<Path> files = Files.list(dir.resolve("reports"))) {
            assertTrue(files.anyMatch(f -> f.getFileName().toString().startsWith("code-compression-report")));
        }
    }

    @Test
    void aConfigurationFileThatIsNoJsonIsAUserErrorNamingIt(@TempDir Path dir) throws Exception {
        // The content does not parse as JSON.
        Path file = Files.writeString(dir.resolve("object-inlining.json"), "{ not json");
        String report = start(1, "-H:Path=" + dir, "-H:ObjectInliningConfigurationFiles=" + file);
        // The message names the file and is followed by the parser's own text after the colon.
        assertTrue(report.contains("Error: Could not read object inlining configuration file " + file + ": "), report);
        // This is reported as a user error, not as a failed hook, so no "failed in" line appears.
        assertFalse(report.contains("failed in"), report);
    }

    @Test
    void onlyABuildNamingTheTruffleFeatureBringsItsBaseAndTheFeaturesThatAskForIt(@TempDir Path dir) {
        // A feature outside the configuration (Truffle's enterprise feature, in a plain build) brings in none of the features it requires.
        String plain = start(0, "-H:Path=" + dir);
        // The enterprise feature is listed as out, neither TruffleFeature nor TruffleBaseFeature
        // is listed at all, and the isolate-host marker is not registered.
        assertTrue(plain.contains("feature com.oracle.svm.enterprise.truffle.EnterpriseTruffleFeature: out") && !plain.contains("feature com.oracle.svm.truffle.TruffleFeature:")
                        && !plain.contains("feature com.oracle.svm.truffle.TruffleBaseFeature:") && !ImageSingletons.contains(PolyglotIsolateHostFeatureEnabled.class), plain);
        // Naming TruffleFeature brings in the enterprise Truffle feature and the base feature.
        String truffle = start(0, "--features=com.oracle.svm.truffle.TruffleFeature," + UniverseFeature.class.getName(), "-H:Path=" + dir);
        assertTrue(truffle.contains("feature com.oracle.svm.enterprise.truffle.EnterpriseTruffleFeature: in") && truffle.contains("feature com.oracle.svm.truffle.TruffleBaseFeature: in"), truffle);
        // The polyglot isolate host feature's marker singleton is now registered.
        assertTrue(ImageSingletons.contains(PolyglotIsolateHostFeatureEnabled.class));
        // UnsafeAccess must be reachable in the analysis universe of this build.
        assertTrue(UniverseFeature.analysis.getTypes().stream().anyMatch(t -> t.getJavaClass() == UnsafeAccess.class && t.isReachable()));
    }
}
