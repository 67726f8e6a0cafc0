/*
 * Packs the native executable into a bootable QEMU disk image once the image has been written, and
 * only runs when the virtualization target is a QemuTarget. On registration it makes
 * QEMUMainWrapper.run the executable's main entry point, and during setup it checks the linking
 * options and takes the target. After the image is written, initPaths sets the shared path fields.
 * The later steps then build a root tree in a temporary directory, pack it into an ext4 disk image
 * with virt-make-fs and write a bash launcher script beside it. It also binds two QEMUMainWrapper
 * methods to foreign calls, and cleanup removes the standalone executable.
 */
package com.oracle.svm.enterprise.virtualization.qemu;

import com.oracle.svm.core.ParsingReason;
import com.oracle.svm.core.SubstrateOptions;
import com.oracle.svm.core.annotate.AutomaticFeature;
import com.oracle.svm.core.feature.InternalFeature;
import com.oracle.svm.core.graal.meta.RuntimeConfiguration;
import com.oracle.svm.core.graal.meta.SubstrateForeignCallsProvider;
import com.oracle.svm.core.option.SubstrateOptionsParser;
import com.oracle.svm.core.snippets.SnippetRuntime;
import com.oracle.svm.core.util.InterruptImageBuilding;
import com.oracle.svm.core.util.UserError;
import com.oracle.svm.core.util.VMError;
import com.oracle.svm.enterprise.virtualization.core.VirtualizationOptions;
import com.oracle.svm.hosted.FeatureImpl;
import com.oracle.svm.hosted.c.util.FileUtils;
import com.oracle.svm.hosted.code.CEntryPointData;
import com.oracle.svm.hosted.image.AbstractImage;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import jdk.vm.ci.meta.JavaKind;
import jdk.vm.ci.meta.ResolvedJavaMethod;

import org.graalvm.collections.Pair;
import jdk.graal.compiler.api.replacements.SnippetReflectionProvider;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.extended.ForeignCallNode;
import jdk.graal.compiler.nodes.graphbuilderconf.GraphBuilderContext;
import jdk.graal.compiler.nodes.graphbuilderconf.InvocationPlugin;
import jdk.graal.compiler.nodes.graphbuilderconf.InvocationPlugins;
import jdk.graal.compiler.phases.util.Providers;
import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.c.type.CCharPointerPointer;
import org.graalvm.nativeimage.hosted.Feature;

@AutomaticFeature
public class QemuFeature implements InternalFeature {

    /**
     * Relative resource name, so getResourceAsStream resolves it against this class's package; its
     * text is appended verbatim after the generated variable lines of the launcher.
     */
    private static final String TEMPLATE_PATH = "scripts/qemu_run.template";

    /**
     * For an image named "app" the launcher becomes "app_unikernel.sh".
     */
    private static final String UNIKERNEL_SUFFIX = "_unikernel.sh";
    /**
     * Prefixed to the image file name so the launcher gets its absolute path inside the guest file
     * system, e.g. "/app".
     */
    private static final String PATH_SEPARATOR = "/";

    /**
     * The target is set in duringSetup; the path and name fields below are set by initPaths at the
     * start of afterImageWrite, and every later step reads them.
     */
    private QemuTarget target;
    private Path tempDirectory;
    private Path imageDirectory;
    private String imageFileName;
    private String unikernelScriptName;
    private String diskImageName;

    @Override
    public boolean isInConfiguration(Feature.IsInConfigurationAccess access) {
        // Only peeks at the target; duringSetup is where it is consumed.
        return VirtualizationOptions.peekTarget() instanceof QemuTarget;
    }

    /**
     * Adds owner execute while keeping the existing permission bits; an IOException aborts the
     * build with a user error.
     */
    private static void makeExecutable(Path file) {
        try {
            Set<PosixFilePermission> permissions = Files.getPosixFilePermissions(file);
            permissions.add(PosixFilePermission.OWNER_EXECUTE);
            Files.setPosixFilePermissions(file, permissions);
        } catch (IOException e) {
            throw UserError.abort("Error when adding execute permission to file: %s%n" +
                            " Check if you have proper permissions for such an action.",
                            file.toAbsolutePath());
        }
    }

    @Override
    public void afterRegistration(Feature.AfterRegistrationAccess access) {
        // The abort message quotes the virtualization option as it would appear on the command
        // line.
        if (!Platform.includedIn(Platform.LINUX_AMD64.class)) {
            throw UserError.abort("Unsupported platform for %s. Currently, only Linux AMD64 is supported.",
                            SubstrateOptionsParser.commandArgument(VirtualizationOptions.Virtualize,
                                            VirtualizationOptions.Virtualize.getValue()));
        }

        FeatureImpl.AfterRegistrationAccessImpl accessImpl = (FeatureImpl.AfterRegistrationAccessImpl) access;
        try {
            // The wrapper is loaded by name, and its run(int, CCharPointerPointer) becomes the
            // executable's entry under the executable main entry point name; any reflective
            // failure is treated as an internal error.
            Class<?> wrapperClass = Class.forName("com.oracle.svm.enterprise.virtualization.qemu.QEMUMainWrapper");
            Method start = wrapperClass.getDeclaredMethod("run", int.class, CCharPointerPointer.class);
            accessImpl.setMainEntryPoint(Pair.create(start,
                            CEntryPointData.create(start,
                                            AbstractImage.NativeImageKind.EXECUTABLE.mainEntryPointName)));
        } catch (Exception e) {
            VMError.shouldNotReachHere(e);
        }
    }

    @Override
    public void duringSetup(Feature.DuringSetupAccess access) {
        // QemuTarget.onOptionValueUpdate sets these two options to the required values; these
        // guarantees abort if they end up otherwise.
        UserError.guarantee(SubstrateOptions.StaticExecutable.getValue(), "A QEMU image can only be created with a statically linked binary");
        UserError.guarantee(!SubstrateOptions.SharedLibrary.getValue(), "A QEMU image can only be created with an executable");

        // The cast matches the instanceof check made in isInConfiguration.
        target = (QemuTarget) VirtualizationOptions.consumeTarget();
    }

    /**
     * Creates empty proc and dev directories at the guest root; createDirectory fails if either
     * already exists, which aborts the build.
     */
    private void createRequiredDirectories() {
        try {
            Files.createDirectory(Paths.get(tempDirectory.toString(), "proc"));
            Files.createDirectory(Paths.get(tempDirectory.toString(), "dev"));
        } catch (IOException e) {
            throw UserError.abort("Unable to create required directories in path %s. " +
                            "Check if you have write permissions in that path.", tempDirectory.toAbsolutePath());
        }
    }

    /**
     * Puts the executable at the root of the tree, where the launcher's IMAGE_PATH_ON_DISK points;
     * the copy fails if the target already exists.
     */
    private void copyImage() {
        try {
            Files.copy(Paths.get(imageDirectory.toString(), imageFileName),
                            Paths.get(tempDirectory.toString(), imageFileName));
        } catch (IOException e) {
            throw UserError.abort("Unable to copy image from %s to %s",
                            Paths.get(imageDirectory.toString(), imageFileName),
                            Paths.get(tempDirectory.toString(), imageFileName));
        }
    }

    /**
     * Maps a walked path to its place in the temp tree. Example: source /home/u/data (3 names),
     * child /home/u/data/a/b.txt (5 names), destination /opt gives relative a/b.txt and result
     * temp/opt/a/b.txt. Equal counts mean the child is the source itself, so the destination is
     * used as the full target path.
     */
    private Path resolveTargetPath(Path sourcePath, Path currentPath, Path destinationPath) {
        Path newTarget;
        int inputPathCount = sourcePath.getNameCount();
        int currentPathCount = currentPath.getNameCount();
        if (inputPathCount == currentPathCount) {
            // The user is copying a single file
            newTarget = Paths.get(tempDirectory.toString(), destinationPath.toString());
        } else {
            // The user copies an entire directory
            Path relative = currentPath.subpath(inputPathCount, currentPathCount);
            // Paths.get joins its parts as strings, so an absolute destination such as /opt lands
            // under the temp directory, not at the host root.
            newTarget = Paths.get(tempDirectory.toString(), destinationPath.toString(), relative.toString());
        }
        return newTarget;
    }

    /**
     * Files.walk lists a directory before its contents, so directories exist before their files
     * are copied. Files.copy without options fails on an existing target, so two includes that map
     * to the same file abort the build.
     */
    private void copyIncludedFiles() {
        for (Pair<Path, Path> item : target.getIncludedFiles()) {
            // We have already checked for the validity of the path in the target
            Path source = item.getLeft();
            Path destination = item.getRight();

            try {
                Files.walk(source).forEach(child -> {
                    Path newTarget = resolveTargetPath(source, child, destination);
                    Path targetDirectory = newTarget.getParent();

                    try {
                        // The target always has a parent because it is built under tempDirectory.
                        assert targetDirectory != null;

                        if (!Files.exists(targetDirectory)) {
                            Files.createDirectories(targetDirectory);
                        }

                        if (Files.isRegularFile(child)) {
                            Files.copy(child, newTarget);
                        } else if (Files.isDirectory(child)) {
                            Files.createDirectories(newTarget);
                        }
                    } catch (IOException e) {
                        throw UserError.abort("Unable to write to: %s. " +
                                        "Check if you have write permissions in the selected folder.", newTarget);
                    }
                });
            } catch (IOException e) {
                // validateConfiguration has already walked these sources, so a failure to start
                // the walk here is treated as an internal error.
                VMError.shouldNotReachHere(e);
            }
        }
    }

    /**
     * Joins the resource's lines with the platform separator, which drops any trailing newline.
     */
    private static String readResource(String name) {
        InputStream input = QemuFeature.class.getResourceAsStream(name);
        return new BufferedReader(new InputStreamReader(input)).lines()
                        .collect(Collectors.joining(System.lineSeparator()));
    }

    /**
     * The launcher goes next to the executable and the disk image; its header defines the
     * variables that the template text uses.
     */
    private void writeLauncherScript() {
        Path unikernelPath = Paths.get(imageDirectory.toString(), unikernelScriptName);
        // Path of the image relative to the root of the generated file system
        String imageNameOnDisk = PATH_SEPARATOR + imageFileName;
        try {
            String content = readResource(TEMPLATE_PATH);

            // Files.write with no options creates the file or truncates an existing one; getBytes
            // uses the platform default charset.
            Files.write(unikernelPath, ("#!/bin/bash" + System.lineSeparator() +
                            "# This script was automatically generated." + System.lineSeparator() +
                            "# The primary goal of this script is to allow users to locally test their machines and see if they work." + System.lineSeparator() +
                            "IMAGE_PATH_ON_DISK=" + imageNameOnDisk + System.lineSeparator() +
                            "FILE_FORMAT=" + target.getImageFormat() + System.lineSeparator() +
                            "KERNEL_PATH=" + target.getKernelPath() + System.lineSeparator() +
                            "IMAGE_NAME=" + diskImageName + System.lineSeparator() +
                            content
                            ).getBytes());

            makeExecutable(unikernelPath);
        } catch (Exception e) {
            // Any failure here, including a failed resource read, is reported as an internal error
            // rather than a user error.
            VMError.shouldNotReachHere(e);
        }
    }

    /**
     * Example result: virt-make-fs --type=ext4 --size=N --format=qcow2 <temp> <imageDir>/app.img;
     * the --size argument appears only when max-file-system-size was configured.
     */
    private String[] buildVirtMakeFsCommand() {
        List<String> command = new ArrayList<>();
        command.add("virt-make-fs");
        command.add("--type=ext4");

        if (target.isMaxFileSystemSizeSet()) {
            command.add("--size=" + target.getMaxFileSystemSize());
        }

        command.add("--format=" + target.getImageFormat());
        command.add(tempDirectory.toString());
        command.add(Paths.get(imageDirectory.toString(), diskImageName).toString());

        return command.toArray(new String[0]);
    }

    /**
     * A non-zero exit is checked for an out-of-space line first, to give a specific hint;
     * otherwise the abort shows the full stderr. The finally block destroys the process on every
     * path.
     */
    private void runVirtMakeFs() {
        String[] virtMakeFsCommand = buildVirtMakeFsCommand();
        Process virtMakeFsProcess = null;
        try {
            ProcessBuilder processBuilder = FileUtils.prepareCommand(Arrays.asList(virtMakeFsCommand), null);
            FileUtils.traceCommand(processBuilder);
            virtMakeFsProcess = processBuilder.start();
            List<String> lines;
            // Stderr is read to its end before waitFor, so the child cannot block on a full error
            // pipe while this thread waits.
            try (InputStream is = virtMakeFsProcess.getErrorStream()) {
                lines = FileUtils.readAllLines(is);
                FileUtils.traceCommandOutput(lines);
            }
            if (virtMakeFsProcess.waitFor() != 0) {
                for (String line : lines) {
                    if (line.contains("No space left on device")) {
                        throw UserError.abort("Specified file system size is too small. " +
                                        "Set max-file-system-size in %s to a bigger value, or omit the attribute for the smallest possible size.",
                                        VirtualizationOptions.Virtualize.getValue());
                    }
                }

                throw UserError.abort("Error while running virt-make-fs.%nProgram output:" + "%n%s",
                                String.join(System.lineSeparator(), lines));
            }
        } catch (IOException e) {
            // An IOException here usually means the process could not be started, which is why the
            // message points at the tool package.
            throw UserError.abort("Unable to start virt-make-fs command. " +
                            "Check if you have libguestfs-tools installed.");
        } catch (InterruptedException e) {
            throw new InterruptImageBuilding("Interrupted in call to virt-make-fs.");
        } finally {
            if (virtMakeFsProcess != null) {
                virtMakeFsProcess.destroy();
            }
        }
    }

    /**
     * Example: image path /out/app gives imageDirectory /out, imageFileName app, diskImageName
     * app.img, script app_unikernel.sh and temp dir <buildTemp>/VirtualizationTempDir.
     */
    private void initPaths(FeatureImpl.AfterImageWriteAccessImpl accessImpl) {
        tempDirectory = Paths.get(accessImpl.getTempDirectory().toString(), "VirtualizationTempDir");
        Path imageNativePath = accessImpl.getImagePath();
        imageDirectory = imageNativePath.getParent();
        imageFileName = imageNativePath.getName(imageNativePath.getNameCount() - 1).toString();

        diskImageName = imageFileName + ".img";
        unikernelScriptName = imageFileName + UNIKERNEL_SUFFIX;
    }

    @Override
    public void afterImageWrite(Feature.AfterImageWriteAccess access) {
        FeatureImpl.AfterImageWriteAccessImpl accessImpl = (FeatureImpl.AfterImageWriteAccessImpl) access;
        initPaths(accessImpl);
        try {
            // createDirectory fails if the directory already exists, so a leftover temp tree also
            // aborts here.
            Files.createDirectory(tempDirectory);
        } catch (IOException e) {
            throw UserError.abort("Cannot create temporary directory %s." +
                            " Check if you have write access in the parent directory.",
                            tempDirectory);
        }

        // The tree must be complete before virt-make-fs packs it, and the launcher is written
        // last, after the disk image exists.
        createRequiredDirectories();
        copyImage();
        copyIncludedFiles();
        runVirtMakeFs();
        writeLauncherScript();
    }

    @Override
    public void registerInvocationPlugins(Providers providers, SnippetReflectionProvider snippetReflection, InvocationPlugins invocationPlugins, ParsingReason reason) {
        // Each plugin replaces a call to a zero-argument static method of QEMUMainWrapper with a
        // foreign call node and pushes its int result as the call's value. Returning true marks
        // the invocation as handled.
        InvocationPlugins.Registration registration = new InvocationPlugins.Registration(invocationPlugins, QEMUMainWrapper.class);
        registration.register0("mountProcFS", new InvocationPlugin() {
            @Override
            public boolean apply(GraphBuilderContext b, ResolvedJavaMethod targetMethod, Receiver receiver) {
                ForeignCallNode node = b.add(new ForeignCallNode(QEMUMainWrapper.mountProcFSDescriptor));
                b.addPush(JavaKind.Int, node);
                return true;
            }
        });

        registration.register0("rebootKernelForeignCall", new InvocationPlugin() {
            @Override
            public boolean apply(GraphBuilderContext b, ResolvedJavaMethod targetMethod, Receiver receiver) {
                ForeignCallNode node = b.add(new ForeignCallNode(QEMUMainWrapper.rebootDescriptor));
                b.addPush(JavaKind.Int, node);
                return true;
            }
        });
    }

    @Override
    public void registerForeignCalls(RuntimeConfiguration runtimeConfig, Providers p, SnippetReflectionProvider snippetProvider, SubstrateForeignCallsProvider foreignCalls, boolean hosted) {
        // These registrations let the ForeignCallNodes created by the invocation plugins be linked
        // to the same descriptors.
        foreignCalls.register(p, QEMUMainWrapper.mountProcFSDescriptor);
        foreignCalls.register(p, QEMUMainWrapper.rebootDescriptor);
    }

    @Override
    public void cleanup() {
        // Deletes the standalone executable from the image directory; a copy is already inside the
        // disk image, and the disk image and launcher stay.
        try {
            Files.delete(Paths.get(imageDirectory.toString(), imageFileName));
        } catch (IOException e) {
            throw UserError.abort("Failed to delete generated image. Check if you have write permission in directory: %s", imageDirectory);
        }
    }
}
