/*
 * Builds the list of directories and source archives searched for sources when debug info is
 * emitted. The constructor runs during the image build and records the class path and module path
 * entries and the JDK src.zip as paths relative to the absolute image output path. getSourcePaths
 * fetches that instance from ImageSingletons, resolves the stored entries back against the image
 * home, and turns each one into a source location, after the user-given SourceSearchPath entries.
 * An instance must therefore be registered in ImageSingletons before getSourcePaths is called.
 */
package com.oracle.svm.enterprise.core;

import com.oracle.svm.core.SubstrateOptions;
import com.oracle.svm.core.SubstrateUtil;
import com.oracle.svm.core.option.OptionUtils;
import com.oracle.svm.hosted.ImageClassLoader;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import jdk.graal.compiler.serviceprovider.JavaVersionUtil;
import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;
import org.graalvm.nativeimage.ProcessProperties;

/**
 * Collects the source search paths for debug info: the user-given SourceSearchPath entries, the
 * source archives or source directories that belong to the image class path and module path
 * entries, and the JDK src.zip. Entries are stored relative to the image home directory.
 */
public class ImageSourcePaths {
    /**
     * Checked in this order, and only the first readable match is used, so foo-sources.jar takes
     * precedence over foo.src.zip.
     */
    private static final String[] sourceArchiveSuffixes = {"-sources.jar", ".src.zip"};

    private final Path[] classpathEntries;
    private final Path srcZipPath;

    public static List<Path> getSourcePaths() {
        ImageSourcePaths sourcePaths = ImageSingletons.lookup(ImageSourcePaths.class);
        Path imageHome = getImageHome();
        List<Path> result = new ArrayList<>();

        // User-given entries come first in the result. Each option value is split on the platform
        // path separator and added as given, without checking that it exists.
        for (String entry : OptionUtils.flatten(File.pathSeparator, DebugOptions.SourceSearchPath.getValue())) {
            result.add(Paths.get(entry));
        }

        for (Path classpathEntry : sourcePaths.classpathEntries) {
            // Stored entries are relative to the image output path, so resolving them against the
            // image home gives absolute, normalized paths again.
            Path absClasspathElement = imageHome.resolve(classpathEntry).normalize();
            Path jarDirectory = absClasspathElement.getParent();
            if (jarDirectory == null) {
                throw new IllegalArgumentException("Cannot determine jar directory");
            }
            Path filename = absClasspathElement.getFileName();
            if (filename == null) {
                throw new IllegalArgumentException("Cannot determine entry filename");
            }

            String filenameStr = filename.toString();
            if (filenameStr.endsWith(".jar")) {
                for (String sourceArchiveSuffix : sourceArchiveSuffixes) {
                    // Removes the four characters ".jar" and appends the suffix: /lib/foo.jar is
                    // tried as /lib/foo-sources.jar and then as /lib/foo.src.zip. A jar with
                    // neither file contributes nothing.
                    Path sourceForClassPathEntry = jarDirectory.resolve(filenameStr.substring(0, filenameStr.length() - 4) + sourceArchiveSuffix);
                    if (Files.isReadable(sourceForClassPathEntry)) {
                        result.add(sourceForClassPathEntry);
                        break;
                    }
                }
            } else if (Files.isDirectory(absClasspathElement)) {
                // Path.endsWith compares whole name elements, so /proj/bin becomes /proj, while
                // /proj/mybin is kept as it is. Entries that are neither jars nor directories are
                // skipped.
                if (absClasspathElement.endsWith("bin")) {
                    absClasspathElement = absClasspathElement.getParent();
                    if (absClasspathElement == null) {
                        throw new IllegalArgumentException("Cannot determine parent of path entry " + absClasspathElement);
                    }
                }
                result.add(absClasspathElement);
            }
        }

        if (sourcePaths.srcZipPath != null) {
            result.add(imageHome.resolve(sourcePaths.srcZipPath));
        }

        // Normalizes every entry, including the user-given ones that were added without resolving.
        return result.stream().map(Path::normalize).collect(Collectors.toList());
    }

    @Platforms(Platform.HOSTED_ONLY.class)
    public ImageSourcePaths(ImageClassLoader imageClassLoader) {
        Path absImageHome = Paths.get(SubstrateOptions.Path.getValue()).toAbsolutePath();

        // Both sides are absolute before relativize is called; Path.relativize throws
        // IllegalArgumentException when the two paths cannot be related, for example when they
        // have different roots.
        classpathEntries = Stream.concat(imageClassLoader.classpath().stream(), imageClassLoader.modulepath().stream())
                .map(Path::toAbsolutePath)
                .map(absImageHome::relativize)
                .toArray(Path[]::new);

        Path javaHome = Paths.get(System.getProperty("java.home"));
        // Handles the layout where java.home points at a nested jre directory, moving up to the
        // JDK root.
        if (javaHome.endsWith("jre")) {
            javaHome = javaHome.getParent();
            if (javaHome == null) {
                throw new IllegalArgumentException("Cannot determine java home from path " + javaHome);
            }
        }
        // For example, with java.home at /usr/jdk on a release newer than 8, the archive looked
        // for is /usr/jdk/lib/src.zip.
        if (JavaVersionUtil.JAVA_SPEC > 8) {
            /* After Java 8, src.zip is located in java.home/lib */
            javaHome = javaHome.resolve("lib");
        }
        Path srcZip = javaHome.resolve("src.zip");
        // Stays null when src.zip is missing or unreadable, and getSourcePaths then leaves it out
        // of the result.
        this.srcZipPath = Files.isReadable(srcZip) ? absImageHome.relativize(srcZip) : null;
    }

    static Path getImageHome() {
        // During the build, the home is the configured image output path; in the running image, it
        // is the directory that holds the executable.
        return SubstrateUtil.HOSTED
                ? Paths.get(SubstrateOptions.Path.getValue())
                : Paths.get(ProcessProperties.getExecutableName()).getParent();
    }
}
