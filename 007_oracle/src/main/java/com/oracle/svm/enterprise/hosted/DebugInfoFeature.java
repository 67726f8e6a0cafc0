/*
 * Produces native debug information before the image is written and can remove it afterwards.
 * After registration it stores the class-path source search paths as a singleton. Before the image
 * write it builds a debug object file, a disassembler and a debug info writer, and records the
 * collected sources directory as a build artifact. After the write it either records the image
 * itself as carrying debug info, or strips it with objcopy on ELF or strip on Mach-O, warning
 * instead when a tool is missing or options conflict. The stripDebugInfo field only decides
 * whether those warnings print.
 */
package com.oracle.svm.enterprise.hosted;

import com.oracle.disassembler.NativeDisassembler;
import com.oracle.graal.pointsto.util.Timer;
import com.oracle.objectfile.ObjectFile;
import com.oracle.svm.core.BuildArtifacts;
import com.oracle.svm.core.SubstrateOptions;
import com.oracle.svm.core.annotate.AutomaticFeature;
import com.oracle.svm.core.config.ConfigurationValues;
import com.oracle.svm.core.feature.InternalFeature;
import com.oracle.svm.core.option.HostedOptionValues;
import com.oracle.svm.core.option.SubstrateOptionsParser;
import com.oracle.svm.core.util.InterruptImageBuilding;
import com.oracle.svm.core.util.UserError;
import com.oracle.svm.enterprise.core.DebugOptions;
import com.oracle.svm.enterprise.core.ImageSourcePaths;
import com.oracle.svm.hosted.FeatureImpl;
import com.oracle.svm.hosted.NativeImageGenerator;
import com.oracle.svm.hosted.c.GraalAccess;
import com.oracle.svm.hosted.c.util.FileUtils;
import com.oracle.svm.hosted.image.AbstractImage;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import jdk.graal.compiler.debug.DebugContext;
import jdk.graal.compiler.debug.Indent;
import jdk.graal.compiler.printer.GraalDebugHandlersFactory;
import org.graalvm.nativeimage.ImageSingletons;

/**
 * Writes debug info before the image is written and strips it afterwards. The enterprise Graal
 * configuration is installed by EnterpriseGraalFeature.
 */
@AutomaticFeature
public class DebugInfoFeature implements InternalFeature {

    /* Warnings are only printed when stripping was requested explicitly. */
    private boolean stripDebugInfo = DebugOptions.StripDebugInfo.hasBeenSet() && DebugOptions.StripDebugInfo.getValue();

    /**
     * beforeImageWrite reads these paths back through ImageSourcePaths.getSourcePaths() and passes
     * them to the writer as strings, so this registration has to happen first.
     */
    @Override
    public void afterRegistration(AfterRegistrationAccess access) {
        // The source search paths of the image's class path, where the sources of the debug info
        // are collected from.
        ImageSingletons.add(ImageSourcePaths.class, new ImageSourcePaths(((FeatureImpl.AfterRegistrationAccessImpl) access).getImageClassLoader()));
    }

    @Override
    public void beforeImageWrite(BeforeImageWriteAccess access) {
        // Debug info is produced only for a Debug level of 1 or higher, never for PE/COFF images
        // and never with the LLVM backend. Each check returns before any file is created.
        if (DebugOptions.Debug.getValue() < 1) {
            return;
        }
        if (ObjectFile.getNativeFormat() == ObjectFile.Format.PECOFF) {
            return;
        }
        if (SubstrateOptions.useLLVMBackend()) {
            return;
        }
        final FeatureImpl.BeforeImageWriteAccessImpl config = (FeatureImpl.BeforeImageWriteAccessImpl) access;
        AbstractImage image = config.getImage();
        final String imageName = config.getImageName();
        // The timer measures the whole generation under the image name and the label debuginfo,
        // and stops when the try block exits, even on an exception.
        try (Timer.StopTimer ignored = new Timer(imageName, "debuginfo").start()) {
            Path generatedFiles = NativeImageGenerator.generatedFiles(HostedOptionValues.singleton());
            // Source files collected for the debug info go into the sources subdirectory of the
            // generated-files directory. That directory is also registered as an artifact once
            // writing is done.
            Path debugSourceFilePath = generatedFiles.resolve("sources");
            ObjectFile objectFile = image.getOrCreateDebugObjectFile();
            NativeDisassembler nativeDisassembler = new NativeDisassembler(objectFile);
            // The data file name is the image name plus the image kind's filename suffix, resolved
            // inside the generated-files directory. For example, name app with suffix S gives
            // appS.
            String debugDataFileName = imageName + image.getImageKind().getFilenameSuffix();
            DebugContext debugContext = new DebugContext.Builder(HostedOptionValues.singleton(), new GraalDebugHandlersFactory(GraalAccess.getOriginalSnippetReflection())).build();
            // The writer receives the debug object file, object layout, metadata, code cache,
            // heap, native libraries, class path, applied arguments and source search paths.
            // Nothing is produced until write() runs.
            NativeImageDebugInfoWriter writer = new NativeImageDebugInfoWriter(debugContext, objectFile, nativeDisassembler,
                            generatedFiles.resolve(debugDataFileName), ConfigurationValues.getObjectLayout(), config.getHostedMetaAccess(), image.getCodeCache(),
                            image.getHeap(), config.getHostedUniverse(), config.getRuntimeConfiguration(), ConfigurationValues.getTarget(), image.getNativeLibs(),
                            config.getImageClassLoader().classpath(), config.getHostedOptionProvider().getAppliedArguments(), ImageSourcePaths.getSourcePaths().stream().map(Path::toString).toList(),
                            debugSourceFilePath);
            writer.write();
            BuildArtifacts.singleton().add(BuildArtifacts.ArtifactType.DEBUG_INFO, debugSourceFilePath);

        }
    }

    @Override
    public void afterImageWrite(AfterImageWriteAccess access) {
        // Without stripping, the written image still holds its debug sections. The image file
        // itself is therefore recorded as the debug info artifact and nothing else runs.
        if (!DebugOptions.StripDebugInfo.getValue()) {
            BuildArtifacts.singleton().add(BuildArtifacts.ArtifactType.DEBUG_INFO, access.getImagePath());
            return;
        }
        FeatureImpl.AfterImageWriteAccessImpl accessImpl = (FeatureImpl.AfterImageWriteAccessImpl) access;
        DebugContext debugContext = new DebugContext.Builder(HostedOptionValues.singleton(), new GraalDebugHandlersFactory(GraalAccess.getOriginalSnippetReflection())).build();
        // The indent scope logs the stripping step on a fresh debug context and closes its log
        // indentation when the switch finishes.
        try (Indent indent = debugContext.logAndIndent("Stripping debuginfo")) {
            switch (ObjectFile.getNativeFormat()) {
                case ELF -> stripElfDebugInfo(accessImpl);
                case MACH_O -> stripMachODebugInfo(accessImpl);
                // PE/COFF images are left as written; a warning appears only if stripping was
                // requested explicitly.
                case PECOFF -> {
                    if (stripDebugInfo) {
                        System.err.println("Warning: Using " + SubstrateOptionsParser.commandArgument(DebugOptions.StripDebugInfo, "+") + " not supported on Windows");
                    }
                }
                // Any other object file format ends the build with a user error.
                default -> throw UserError.abort("Unsupported object file format");
            }
        }
    }

    /**
     * Splits an ELF image into a stripped binary and, when debug info is on, a separate file named
     * after the image plus .debug in the same directory. For example, /out/app gives
     * /out/app.debug.
     */
    private static void stripElfDebugInfo(FeatureImpl.AfterImageWriteAccessImpl accessImpl) {
        final String objcopy = "objcopy";
        final String debugSuffix = ".debug";

        Path binPath = accessImpl.getImagePath();
        Path binFileNamePath = binPath.getFileName();
        Path binDirPath = binPath.getParent();

        String debugFileName = binFileNamePath + debugSuffix;

        // objcopy counts as present only if objcopy --version exits with status 0. An IOException
        // from starting it leaves the flag false, while an interrupt aborts the build.
        boolean objcopyPresent = false;
        try {
            objcopyPresent = FileUtils.executeCommand(objcopy, "--version") == 0;
        } catch (IOException e) {
            // fallthrough
        } catch (InterruptedException e) {
            throw new InterruptImageBuilding("Interrupted during checking for " + objcopy + " availability");
        }
        // Without objcopy the image stays unstripped and the method returns after a warning.
        if (!objcopyPresent) {
            System.err.printf("Warning: %s not available. Skip generation of debuginfo file %s%n", objcopy, debugFileName);
            return;
        }
        try {
            String pathOfFileToStrip = binDirPath.resolve(binFileNamePath).toString();
            Path debugFilePath = binDirPath.resolve(debugFileName);

            /* Create the separate file containing only the debug information. */
            boolean shouldKeepDebugInfo = DebugOptions.Debug.getValue() > 0 || SubstrateOptions.GenerateDebugInfo.getValue() > 0;
            // The debug-only copy must be made before the --strip-all call below, since stripping
            // removes the sections it copies. It is skipped when neither Debug nor
            // GenerateDebugInfo is above 0.
            if (shouldKeepDebugInfo) {
                FileUtils.executeCommand(objcopy, "--only-keep-debug", pathOfFileToStrip, debugFilePath.toString());

                /* Ensure that the separate file is registered as a result file. */
                BuildArtifacts.singleton().add(BuildArtifacts.ArtifactType.DEBUG_INFO, debugFilePath);
            }

            /*
             * Strip debug info, then add link to separated debuginfo to the binary.
             */
            final Path keepSymbolListFile = writeKeepSymbolsFile(accessImpl);
            // Strips the image in place, keeping only the symbols listed in the keep file.
            FileUtils.executeCommand(objcopy, "--strip-all", "--keep-symbols=" + keepSymbolListFile, pathOfFileToStrip);
            // The GNU debuglink added after stripping points the stripped binary at the separate
            // debug file.
            if (shouldKeepDebugInfo) {
                FileUtils.executeCommand(objcopy, "--add-gnu-debuglink=" + debugFilePath, pathOfFileToStrip);
            }
        } catch (IOException e) {
            // If starting objcopy fails in any of these steps, the build aborts with a user error.
            throw UserError.abort("Generation of separate debuginfo file failed", e);
        } catch (InterruptedException e) {
            throw new InterruptImageBuilding("Interrupted during debuginfo file splitting of image " + binFileNamePath);
        }
    }

    /**
     * Writes the image's symbol names, one per line, to keep-symbols.list in the build's temp
     * directory. It returns the absolute path, because the path is handed to an external process.
     */
    private static Path writeKeepSymbolsFile(FeatureImpl.AfterImageWriteAccessImpl accessImpl) throws IOException {
        final Path path = accessImpl.getTempDirectory().resolve("keep-symbols.list").toAbsolutePath();
        Files.write(path, accessImpl.getImageSymbols(false));
        return path;
    }

    /**
     * Runs strip -x only when Debug is 0 or less and DeleteLocalSymbols is on. Otherwise the image
     * stays as written, with a warning when stripping was requested explicitly.
     */
    private void stripMachODebugInfo(FeatureImpl.AfterImageWriteAccessImpl accessImpl) {
        if (DebugOptions.Debug.getValue() > 0) {
            if (stripDebugInfo) {
                System.err.println("Warning: For Darwin using " + SubstrateOptionsParser.commandArgument(DebugOptions.Debug, "1") + " or higher inhibits " +
                                SubstrateOptionsParser.commandArgument(DebugOptions.StripDebugInfo, "+"));
            }
        } else if (!SubstrateOptions.DeleteLocalSymbols.getValue()) {
            if (stripDebugInfo) {
                System.err.println("Warning: For Darwin using " + SubstrateOptionsParser.commandArgument(SubstrateOptions.DeleteLocalSymbols, "+") + " inhibits " +
                                SubstrateOptionsParser.commandArgument(DebugOptions.StripDebugInfo, "+"));
            }
        } else {
            final String strip = "strip";
            boolean stripPresent = false;
            try {
                // Presence is judged by running strip with no arguments and expecting exit status
                // 1. An IOException leaves strip counted as absent, and an interrupt aborts the
                // build.
                stripPresent = FileUtils.executeCommand(strip) == 1;
            } catch (InterruptedException e) {
                throw new InterruptImageBuilding("Interrupted during checking for " + strip + " availability");
            } catch (IOException ignored) {
            }
            final Path fileName = accessImpl.getImagePath().getFileName();
            if (!stripPresent) {
                System.err.printf("Warning: %s not available. Skip stripping file %s%n", strip, fileName);
            } else {
                try {
                    // The -x option removes local symbols from the image in place.
                    FileUtils.executeCommand(strip, "-x", accessImpl.getImagePath().toString());
                } catch (IOException e) {
                    throw UserError.abort(e, "Stripping of image %s failed", fileName);
                } catch (InterruptedException e) {
                    throw new InterruptImageBuilding("Interrupted during stripping of image " + fileName);
                }
            }
        }
    }

}
