/*
 * Turns a finished native image executable into a bootable ext4 disk image plus a launch script
 * for a virtualized environment. At registration it rejects platforms other than Linux AMD64 and
 * makes run(int, CCharPointerPointer) of the class a subclass names the executable's main entry
 * point. During setup it requires a statically linked executable and stores the target
 * description. After the image is written it fills a temporary tree with empty proc and dev
 * directories, the binary and the target's transfer files, packs the tree with virt-make-fs, and
 * writes the script. It also binds mountProcFS and rebootKernelForeignCall on the subclass's
 * intrinsic class to two foreign calls.
 */
package com.oracle.svm.enterprise.virtualization.core;

import com.oracle.svm.core.ParsingReason;
import com.oracle.svm.core.SubstrateOptions;
import com.oracle.svm.core.feature.InternalFeature;
import com.oracle.svm.core.graal.meta.SubstrateForeignCallsProvider;
import com.oracle.svm.core.option.SubstrateOptionsParser;
import com.oracle.svm.core.util.InterruptImageBuilding;
import com.oracle.svm.core.util.UserError;
import com.oracle.svm.core.util.VMError;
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
import jdk.graal.compiler.nodes.extended.ForeignCallNode;
import jdk.graal.compiler.nodes.graphbuilderconf.GraphBuilderConfiguration;
import jdk.graal.compiler.nodes.graphbuilderconf.GraphBuilderContext;
import jdk.graal.compiler.nodes.graphbuilderconf.InvocationPlugin;
import jdk.graal.compiler.nodes.graphbuilderconf.InvocationPlugins;
import jdk.graal.compiler.phases.util.Providers;
import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.c.type.CCharPointerPointer;

/**
 * Sets the main entry point to the method "run(int, CCharPointerPointer)" of the class named by
 * {@link #getMainClassName()}. After the image is written, it is packed together with the files to
 * transfer into a disk image, and a script for running that disk image is generated.
 */
public abstract class AbstractVirtualizationFeature implements InternalFeature {

    /**
     * Appended to the image name, so an image named "app" gets the script "app_unikernel.sh"
     * beside it.
     */
    protected static final String unikernelScriptSuffix = "_unikernel.sh";
    /**
     * The binary is copied to the root of the temporary tree, so inside the disk image an image
     * named "app" is found at "/app".
     */
    protected static final String pathSeparator = "/";

    /**
     * Set in duringSetup and read after the image is written by transferFiles, buildMakeFsCommand
     * and writeRunScript, so those steps depend on setup having run.
     */
    protected VirtualizationTarget target;
    /**
     * These five path fields stay unset until initPaths runs at the start of afterImageWrite;
     * every later step, and cleanup, reads them.
     */
    protected Path tempDir;
    protected Path imageDir;
    protected String imageName;
    protected String unikernelScriptName;
    protected String diskImageName;

    /**
     * Loaded with Class.forName at registration; the class must declare run(int,
     * CCharPointerPointer), or registration fails with an internal error.
     */
    abstract public String getMainClassName();

    /**
     * Calls to mountProcFS and rebootKernelForeignCall on this class are replaced during graph
     * building by the foreign calls registered below.
     */
    abstract public Class<?> getIntrinsicClass();

    /**
     * File name of a script resource in the vmm/scripts resource folder; its text is placed after
     * the shared template in the generated script.
     */
    abstract public String getRunScriptName();

    @Override
    public void afterRegistration(AfterRegistrationAccess access) {
        if (!Platform.includedIn(Platform.LINUX_AMD64.class)) {
            throw UserError.abort("Unsupported platform for %s. Currently, only Linux AMD64 is supported.",
                    SubstrateOptionsParser.commandArgument(VirtualizationOptions.Virtualize, VirtualizationOptions.Virtualize.getValue()));
        }
        FeatureImpl.AfterRegistrationAccessImpl accessImpl = ((FeatureImpl.AfterRegistrationAccessImpl) access);
        try {
            // ClassNotFoundException and NoSuchMethodException end in VMError.shouldNotReachHere,
            // so a wrong main class is reported as an internal error, not a user error.
            Class<?> main = Class.forName(getMainClassName());
            Method method = main.getDeclaredMethod("run", int.class, CCharPointerPointer.class);
            // Using the executable's main entry point name makes run the symbol the operating
            // system starts, in place of the usual Java main.
            CEntryPointData cEntryPointData = CEntryPointData.create(method, AbstractImage.NativeImageKind.EXECUTABLE.mainEntryPointName);
            accessImpl.setMainEntryPoint(Pair.create(method, cEntryPointData));
        } catch (Exception e) {
            VMError.shouldNotReachHere(e);
        }
    }

    @Override
    public void duringSetup(DuringSetupAccess access) {
        UserError.guarantee(SubstrateOptions.StaticExecutable.getValue(), "An image can only be created with a statically linked binary");
        UserError.guarantee(!SubstrateOptions.SharedLibrary.getValue(), "An image can only be created with an executable");
        target = VirtualizationOptions.consumeTarget();
    }

    private static void addExecutePermission(Path path) {
        try {
            // Only owner execute is added; the other bits come from the current permission set and
            // are written back unchanged.
            Set<PosixFilePermission> perms = Files.getPosixFilePermissions(path);
            perms.add(PosixFilePermission.OWNER_EXECUTE);
            Files.setPosixFilePermissions(path, perms);
        } catch (IOException e) {
            throw UserError.abort("Error when adding execute permission to file: %s%n " +
                    "Check if you have proper permissions for such an action.", path.toAbsolutePath());
        }
    }

    private void createProcAndDevDirectories() {
        try {
            // createDirectory fails if the entry exists; the tree was just created in
            // afterImageWrite, so these are new, empty directories at the disk image's root.
            java.nio.file.Files.createDirectory(Paths.get(tempDir.toString(), "proc"));
            java.nio.file.Files.createDirectory(Paths.get(tempDir.toString(), "dev"));
        } catch (IOException e) {
            throw UserError.abort("Unable to create required directories in path %s. " +
                    "Check if you have write permissions in that path.", tempDir.toAbsolutePath());
        }
    }

    private void copyImageToTempDir() {
        try {
            // Files.copy without options fails if the target exists, so each build needs a new
            // temporary tree.
            java.nio.file.Files.copy(Paths.get(imageDir.toString(), imageName), Paths.get(tempDir.toString(), imageName));
        } catch (IOException e) {
            throw UserError.abort("Unable to copy image from %s to %s", Paths.get(imageDir.toString(), imageName), Paths.get(tempDir.toString(), imageName));
        }
    }

    /**
     * Maps a walked path to its place in the tree: with absSrc /data/in, pathToResolve
     * /data/in/a/b.txt and destination etc/x, the counts are 2 and 4, subpath is a/b.txt, and the
     * result is tempDir/etc/x/a/b.txt. The source itself maps to tempDir/etc/x. The name counts
     * only line up when pathToResolve starts with absSrc, as Files.walk guarantees.
     */
    private Path resolveTransferPath(Path absSrc, Path pathToResolve, Path imageDestination) {
        int srcCount = absSrc.getNameCount();
        int currentCount = pathToResolve.getNameCount();
        if (srcCount == currentCount) {
            return Paths.get(tempDir.toString(), imageDestination.toString());
        }
        Path subPath = pathToResolve.subpath(srcCount, currentCount);
        return Paths.get(tempDir.toString(), imageDestination.toString(), subPath.toString());
    }

    /**
     * Copies every source of the target's files for transfer to its destination below the temporary
     * directory. The source itself is placed at the destination path; for a directory, its contents are
     * copied below that destination.
     */
    private void transferFiles() {
        for (Pair<Path, Path> transferPath : target.getFilesForTransfer()) {
            Path absSrc = transferPath.getLeft();
            Path imageDestination = transferPath.getRight();
            try {
                // Files.walk visits absSrc first and each directory before its contents, so
                // directories are created before files go into them.
                java.nio.file.Files.walk(absSrc).forEach(pathToResolve -> {
                    Path resolvedPath = resolveTransferPath(absSrc, pathToResolve, imageDestination);
                    Path parentPath = resolvedPath.getParent();
                    try {
                        assert parentPath != null;
                        // Parents are created here as well, so a single-file source whose
                        // destination names new directories still gets its folders.
                        if (!Files.exists(parentPath)) {
                            Files.createDirectories(parentPath);
                        }
                        // Entries that are neither regular files nor directories are skipped;
                        // copying onto an existing file fails and aborts the build, so two entries
                        // writing the same destination file clash.
                        if (Files.isRegularFile(pathToResolve)) {
                            java.nio.file.Files.copy(pathToResolve, resolvedPath);
                        } else if (Files.isDirectory(pathToResolve)) {
                            // An existing directory, for example one made as a parent earlier or
                            // shared by two transfer entries, is accepted.
                            Files.createDirectories(resolvedPath);
                        }
                    } catch (IOException e) {
                        throw UserError.abort("Unable to write to: %s. Check if you have write permissions in the selected folder.", resolvedPath);
                    }
                });
            } catch (IOException e) {
                // Failing to open the walk at absSrc, for example when the source does not exist,
                // ends in an internal error.
                VMError.shouldNotReachHere(e);
            }
        }
    }

    private String readResource(String path) {
        // Resolved through the class loader of the concrete subclass. The joined text has no
        // trailing line separator, so the caller adds one between parts.
        InputStream resourceStream = this.getClass().getClassLoader().getResourceAsStream(path);
        return new BufferedReader(
                new InputStreamReader(resourceStream)).lines()
                .collect(Collectors.joining(System.lineSeparator()));
    }

    private void writeRunScript() {
        Path unikernelScriptPath = Paths.get(imageDir.toString(), unikernelScriptName);
        String absDiskPath = pathSeparator + imageName;
        // The header defines the shell variables the templates read; for image "app" it sets
        // IMAGE_PATH_ON_DISK=/app and IMAGE_NAME=app.img, and its final separator starts the
        // shared template on a new line.
        String header = "#!/bin/bash" + System.lineSeparator() +
                "# This script was automatically generated." + System.lineSeparator() +
                "# The primary goal of this script is to allow users to " +
                "locally test their machines and see if they work." + System.lineSeparator() +
                "IMAGE_PATH_ON_DISK=" + absDiskPath + System.lineSeparator() +
                "FILE_FORMAT=" + target.getImageFormat() + System.lineSeparator() +
                "KERNEL_PATH=" + target.getImagePath() + System.lineSeparator() +
                "IMAGE_NAME=" + diskImageName + System.lineSeparator();
        try {
            String shared_run_script = readResource("com/oracle/svm/enterprise/virtualization/vmm/scripts/shared_run.template");
            String vmm_run_script = readResource("com/oracle/svm/enterprise/virtualization/vmm/scripts/" + getRunScriptName());

            // Order matters: header variables first, then the shared template, then the
            // target-specific script. getBytes uses the platform default charset.
            java.nio.file.Files.write(unikernelScriptPath, (header + shared_run_script + System.lineSeparator() + vmm_run_script + System.lineSeparator()).getBytes());
            addExecutePermission(unikernelScriptPath);
        } catch (Exception e) {
            VMError.shouldNotReachHere(e);
        }
    }

    /**
     * For image "app" without a size this builds: virt-make-fs --type=ext4 --format=F tempDir
     * imageDir/app.img, with --size=N inserted before --format only when the target sets a size.
     */
    private String[] buildMakeFsCommand() {
        List<String> makeFSCommand = new ArrayList<>();

        makeFSCommand.add("virt-make-fs");
        makeFSCommand.add("--type=ext4");

        if (target.isFileSystemSizeSet()) {
            makeFSCommand.add("--size=" + target.getFileSystemSizeInBytes());
        }
        makeFSCommand.add("--format=" + target.getImageFormat());
        makeFSCommand.add(tempDir.toString());
        makeFSCommand.add(Paths.get(imageDir.toString(), diskImageName).toString());
        return makeFSCommand.toArray(new String[0]);
    }

    private void runMakeFs() {
        String[] makeFSCommand = buildMakeFsCommand();
        Process makeFSProcess = null;
        try {
            ProcessBuilder makeFSProcessBuilder = FileUtils.prepareCommand(Arrays.asList(makeFSCommand), null);
            FileUtils.traceCommand(makeFSProcessBuilder);
            // Only the error stream is read; virt-make-fs output on stdout is not collected.
            makeFSProcess = makeFSProcessBuilder.start();

            List<String> commandOutput;
            // The error stream is read to its end before waitFor, so the output is complete when
            // the exit code is checked.
            try (InputStream inputStream = makeFSProcess.getErrorStream()) {
                commandOutput = FileUtils.readAllLines(inputStream);
                FileUtils.traceCommandOutput(commandOutput);
            }
            // On a nonzero exit the output is scanned for the full-device message so a too-small
            // size gets a specific hint; any other failure shows the whole output.
            if (makeFSProcess.waitFor() != 0) {
                for (String line : commandOutput) {
                    if (line.contains("No space left on device")) {
                        throw UserError.abort("Specified file system size is too small. " +
                                "Set max-file-system-size in %s to a bigger value, or omit the attribute for the smallest possible size.", VirtualizationOptions.Virtualize.getValue());
                    }
                }
                throw UserError.abort("Error while running virt-make-fs.%nProgram output:%n%s", String.join(System.lineSeparator(), commandOutput));
            }
        } catch (IOException e) {
            // Covers a failure to start the process as well as a failure while reading its output.
            throw UserError.abort("Unable to start virt-make-fs command. Check if you have libguestfs-tools installed.");
        } catch (InterruptedException e) {
            throw new InterruptImageBuilding("Interrupted in call to virt-make-fs.");
        } finally {
            // Runs on every path, including aborts and interrupts, so the tool is not left running
            // after the build stops.
            if (makeFSProcess != null) {
                makeFSProcess.destroy();
            }
        }
    }

    /**
     * For image path /out/app this gives imageDir /out, imageName app, diskImageName app.img,
     * unikernelScriptName app_unikernel.sh, and tempDir VirtualizationTempDir under the build's
     * temporary directory.
     */
    private void initPaths(FeatureImpl.AfterImageWriteAccessImpl accessImpl) {
        tempDir = Paths.get(accessImpl.getTempDirectory().toString(), "VirtualizationTempDir");
        Path imagePath = accessImpl.getImagePath();
        imageDir = imagePath.getParent();
        imageName = imagePath.getName(imagePath.getNameCount() - 1).toString();
        diskImageName = imageName + ".img";
        unikernelScriptName = imageName + unikernelScriptSuffix;
    }

    @Override
    public void afterImageWrite(AfterImageWriteAccess access) {
        initPaths(((FeatureImpl.AfterImageWriteAccessImpl) access));
        try {
            // createDirectory fails if the directory exists, which aborts instead of mixing old
            // files into the disk image.
            java.nio.file.Files.createDirectory(tempDir);
        } catch (IOException e) {
            throw UserError.abort("Cannot create temporary directory %s. Check if you have write access in the parent directory.", tempDir);
        }
        // The tree must be complete before runMakeFs packs it, and the script is written last
        // because it names the finished disk image.
        createProcAndDevDirectories();
        copyImageToTempDir();
        transferFiles();
        runMakeFs();
        writeRunScript();
    }

    @Override
    public void registerInvocationPlugins(Providers providers, SnippetReflectionProvider snippetReflection, GraphBuilderConfiguration.Plugins plugins, ParsingReason reason) {
        InvocationPlugins.Registration r = new InvocationPlugins.Registration(plugins.getInvocationPlugins(), getIntrinsicClass());
        r.register(new InvocationPlugin.RequiredInvocationPlugin("mountProcFS") {
            @Override
            public boolean apply(GraphBuilderContext b, ResolvedJavaMethod targetMethod, Receiver receiver) {
                // The foreign call's int result is pushed as the replaced method's return value;
                // the descriptor must match one registered in registerForeignCalls.
                ForeignCallNode node = b.add(new ForeignCallNode(VirtualizationMainWrapper.mountProcFSDescriptor));
                b.addPush(JavaKind.Int, node);
                return true;
            }
        });
        r.register(new InvocationPlugin.RequiredInvocationPlugin("rebootKernelForeignCall") {
            @Override
            public boolean apply(GraphBuilderContext b, ResolvedJavaMethod targetMethod, Receiver receiver) {
                ForeignCallNode node = b.add(new ForeignCallNode(VirtualizationMainWrapper.rebootDescriptor));
                b.addPush(JavaKind.Int, node);
                return true;
            }
        });
    }

    @Override
    public void registerForeignCalls(SubstrateForeignCallsProvider foreignCalls) {
        // Registers the same two descriptors the invocation plugins emit, so the foreign call
        // nodes have targets.
        foreignCalls.register(VirtualizationMainWrapper.mountProcFSDescriptor);
        foreignCalls.register(VirtualizationMainWrapper.rebootDescriptor);
    }

    @Override
    public void cleanup() {
        try {
            // Deletes the plain executable, leaving the disk image and script in imageDir; it
            // reads the fields set by initPaths.
            java.nio.file.Files.delete(Paths.get(imageDir.toString(), imageName));
        } catch (IOException e) {
            throw UserError.abort("Failed to delete generated image. Check if you have write permission in directory: %s", imageDir);
        }
    }
}
