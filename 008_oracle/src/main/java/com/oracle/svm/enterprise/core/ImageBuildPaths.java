package com.oracle.svm.enterprise.core;

import com.oracle.svm.core.SubstrateOptions;
import com.oracle.svm.core.SubstrateUtil;
import com.oracle.svm.hosted.ImageClassLoader;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;
import org.graalvm.nativeimage.ProcessProperties;

/**
 * Records where the build's classpath, modulepath and JDK sources lie, stored relative to the
 * build directory so they can be resolved again next to the executable at run time.
 */
public class ImageBuildPaths {
    private static final String[] SOURCE_ARCHIVE_SUFFIXES = new String[]{"-sources.jar", ".src.zip"};

    /**
     * Builds the list of source roots and archives for the image, resolved against the current
     * base directory.
     */
    public static List<Path> collectSourcePaths() {
        ImageBuildPaths self = ImageSingletons.lookup(ImageBuildPaths.class);
        Path basePath = baseDirectory();
        List<Path> result = new ArrayList<>();

        // Explicitly configured source search paths come first, ahead of anything derived from the
        // classpath.
        SourcePathOptions.SourceSearchPath.getValue().values().forEach(result::add);

        for (Path entry : self.classpathEntries) {
            Path entryPath = basePath.resolve(entry).normalize();
            // A normalized entry with no parent cannot be searched for sibling archives, so it
            // fails the whole collection.
            Path directory = entryPath.getParent();
            if (directory == null) {
                throw new IllegalArgumentException("Cannot determine jar directory");
            }

            Path entryFileName = entryPath.getFileName();
            if (entryFileName == null) {
                throw new IllegalArgumentException("Cannot determine entry filename");
            }

            String entryName = entryFileName.toString();
            if (entryName.endsWith(".jar")) {
                // find all sources jars associated with elements in the classpath
                for (String suffix : SOURCE_ARCHIVE_SUFFIXES) {
                    // Strips the four-character ".jar" suffix, so "lib/a.jar" is tried as
                    // "lib/a-sources.jar" and then "lib/a.src.zip"; only the first readable one is
                    // kept.
                    Path sourcePath = directory.resolve(entryName.substring(0, entryName.length() - 4) + suffix);
                    if (Files.isReadable(sourcePath)) {
                        result.add(sourcePath);
                        break;
                    }
                }
            } else if (Files.isDirectory(entryPath)) {
                // A directory entry is added itself as a source root.
                if (entryPath.endsWith("bin")) {
                    // A "bin" directory is replaced by its parent directory.
                    Path parentPath = entryPath.getParent();
                    if (parentPath == null) {
                        throw new IllegalArgumentException("Cannot determine parent of path entry " + entryPath);
                    }
                    entryPath = parentPath;
                }
                result.add(entryPath);
            }
        }

        // Null when src.zip was not readable at build time; the JDK sources are then left out.
        if (self.jdkSourceZip != null) {
            result.add(basePath.resolve(self.jdkSourceZip));
        }

        // Normalizes every result, including the configured search paths, which were added without
        // it.
        return result.stream().map(Path::normalize).collect(Collectors.toList());
    }

    /**
     * All classpath and modulepath entries at the time of image build, expressed as paths relative
     * to the image build directory.
     */
    private final Path[] classpathEntries;

    /**
     * Location of the JDK's "src.zip" file, expressed relative to {@link #baseDirectory()}. May be
     * {@code null} if the file is not readable.
     */
    private final Path jdkSourceZip;

    /**
     * Records all paths of the image build.
     */
    @Platforms(Platform.HOSTED_ONLY.class)
    public ImageBuildPaths(ImageClassLoader loader) {
        // Made absolute so relativize works; both sides must be absolute for it.
        Path imageSourcePath = Paths.get(SubstrateOptions.Path.getValue()).toAbsolutePath();

        // Record all image build paths relative to (the future) image build directory.
        this.classpathEntries = Stream.concat(loader.classpath().stream(), loader.modulepath().stream())
                .map(Path::toAbsolutePath)
                .map(imageSourcePath::relativize)
                .toArray(Path[]::new);

        // Only the JDK running the build is checked; a missing or unreadable file is not an error.
        Path srcZip = Paths.get(System.getProperty("java.home")).resolve("lib").resolve("src.zip");
        this.jdkSourceZip = Files.isReadable(srcZip) ? imageSourcePath.relativize(srcZip) : null;
    }

    /**
     * The image build directory at build time, the directory of the executable at run time.
     */
    static Path baseDirectory() {
        // At run time the executable's directory stands in for the build directory, so the
        // recorded relative paths stay valid only if that layout is kept.
        if (SubstrateUtil.HOSTED) {
            return Paths.get(SubstrateOptions.Path.getValue());
        } else {
            return Paths.get(ProcessProperties.getExecutableName()).getParent();
        }
    }
}
