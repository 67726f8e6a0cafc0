/*
 * Turns the written native executable into a bootable disk image plus a shell script that runs it.
 * afterRegistration checks the platform and makes the subclass's wrapper method run(int,
 * CCharPointerPointer) the main entry point; duringSetup requires a static executable and stores
 * the target. afterImageWrite derives the paths, stages a guest root directory with proc, dev, the
 * executable and user files, packs it with virt-make-fs and writes the run script. The invocation
 * plugins replace calls to mountProcFS and rebootKernelForeignCall on the wrapper with foreign
 * calls to descriptors that registerForeignCalls registers. cleanup removes the executable next to
 * the disk image, relying on the path fields set in afterImageWrite.
 */
package com.oracle.svm.enterprise.virtualization.core;

import com.oracle.svm.core.ParsingReason;
import com.oracle.svm.core.SubstrateOptions;
import com.oracle.svm.core.feature.InternalFeature;
import com.oracle.svm.core.graal.meta.SubstrateForeignCallsProvider;
import com.oracle.svm.core.util.InterruptImageBuilding;
import com.oracle.svm.core.util.UserError;
import com.oracle.svm.hosted.FeatureImpl;
import com.oracle.svm.hosted.MainEntryPoint;
import com.oracle.svm.hosted.c.util.FileUtils;
import com.oracle.svm.hosted.code.CEntryPointData;
import com.oracle.svm.hosted.image.AbstractImage;
import com.oracle.svm.shared.option.SubstrateOptionsParser;
import com.oracle.svm.shared.util.VMError;
import com.oracle.svm.util.GuestAccess;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import jdk.graal.compiler.nodes.extended.ForeignCallNode;
import jdk.graal.compiler.nodes.graphbuilderconf.GraphBuilderConfiguration;
import jdk.graal.compiler.nodes.graphbuilderconf.GraphBuilderContext;
import jdk.graal.compiler.nodes.graphbuilderconf.InvocationPlugin;
import jdk.graal.compiler.nodes.graphbuilderconf.InvocationPlugins;
import jdk.graal.compiler.phases.util.Providers;
import jdk.vm.ci.meta.JavaKind;
import jdk.vm.ci.meta.ResolvedJavaMethod;

import org.graalvm.collections.Pair;
import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.c.type.CCharPointerPointer;

public abstract class VirtualizationFeature implements InternalFeature {

    /**
     * Appended to the executable name, so an executable "app" gets the script "app_unikernel.sh"
     * beside it.
     */
    protected static final String RUN_SCRIPT_SUFFIX = "_unikernel.sh";

    /**
     * Guest-side directory for the executable; for imageName "app" the script gets
     * IMAGE_PATH_ON_DISK=/app.
     */
    protected static final String IMAGE_DISK_BASE_PATH = "/";

    @Override
    public void afterRegistration(AfterRegistrationAccess access) {
        // The error message repeats the Virtualize option as the user passed it.
        if (!Platform.includedIn(Platform.LINUX_AMD64.class)) {
            throw UserError.abort("Unsupported platform for %s. Currently, only Linux AMD64 is supported.",
                            SubstrateOptionsParser.commandArgument(VirtualizationOptions.Virtualize, VirtualizationOptions.Virtualize.getValue()));
        }

        FeatureImpl.AfterRegistrationAccessImpl impl = (FeatureImpl.AfterRegistrationAccessImpl) access;
        try {
            // The wrapper is loaded by name and must declare run with exactly the parameters int
            // and CCharPointerPointer, the C-style argument count and array.
            ResolvedJavaMethod mainMethod = GuestAccess.get()
                            .lookupMethod(Class.forName(getMainWrapperName())
                            .getDeclaredMethod("run", int.class, CCharPointerPointer.class));
            // The entry point data is built lazily through the supplier and uses the executable's
            // main entry point symbol name.
            impl.setMainEntryPoint(new MainEntryPoint(mainMethod, () -> CEntryPointData.create(mainMethod, AbstractImage.NativeImageKind.EXECUTABLE.mainEntryPointName)));
        } catch (Exception e) {
            VMError.shouldNotReachHere(e);
        }
    }

    @Override
    public void duringSetup(DuringSetupAccess access) {
        // Each guarantee aborts with its message when the condition is false: static linking is
        // required and shared libraries are rejected.
        UserError.guarantee(SubstrateOptions.StaticExecutable.getValue(), "An image can only be created with a statically linked binary");
        UserError.guarantee(!SubstrateOptions.SharedLibrary.getValue(), "An image can only be created with an executable");

        // Read later by copyUserSuppliedFilesToDisk, constructVMkfsArgs and generateRunScript, so
        // duringSetup must run before afterImageWrite.
        target = VirtualizationOptions.consumeTarget();
    }

    protected VirtualizationTarget target;

    /**
     * Staging directory whose contents become the guest root file system.
     */
    protected Path vmmDirPath;
    protected Path imagePath;
    protected String imageName;
    protected String runScriptFileName;
    protected String diskImageName;

    public abstract String getMainWrapperName();

    public abstract Class<?> getMainWrapper();

    public abstract String getScriptTemplateName();

    /**
     * Reads the current permission set, adds only owner execute, and writes it back, leaving the
     * other bits unchanged.
     */
    private static void addFileExecutePermission(Path filePath) {
        try {
            Set<PosixFilePermission> permissions = Files.getPosixFilePermissions(filePath);
            permissions.add(PosixFilePermission.OWNER_EXECUTE);
            Files.setPosixFilePermissions(filePath, permissions);
        } catch (IOException e) {
            throw UserError.abort("Error when adding execute permission to file: %s%n Check if you have proper permissions for such an action.", filePath.toAbsolutePath());
        }
    }

    private void prepareGuestFileSystem() {
        try {
            // Create /proc and /dev folders
            Files.createDirectory(Paths.get(vmmDirPath.toString(), "proc"));
            // createDirectory fails when the directory already exists, so staging twice into the
            // same vmmDirPath aborts here.
            Files.createDirectory(Paths.get(vmmDirPath.toString(), "dev"));
        } catch (IOException e) {
            throw UserError.abort("Unable to create required directories in path %s. Check if you have write permissions in that path.", vmmDirPath.toAbsolutePath());
        }
    }

    private void copyImageToDisk() {
        try {
            // Without copy options, Files.copy fails when the target exists.
            Files.copy(Paths.get(imagePath.toString(), imageName), Paths.get(vmmDirPath.toString(), imageName));
        } catch (IOException e) {
            throw UserError.abort("Unable to copy image from %s to %s", Paths.get(imagePath.toString(), imageName), Paths.get(vmmDirPath.toString(), imageName));
        }
    }

    /**
     * Example: root /data, walked path /data/a/b.txt, destination /etc give name counts 1 and 3,
     * subpath a/b.txt and the result vmmDir/etc/a/b.txt. Paths.get joins strings, so an absolute
     * destination such as /etc still lands inside vmmDir.
     */
    private Path rebaseHostToImagePath(Path sourcePathRoot, Path sourcePath, Path destinationPath) {
        int sourceRootNameCount = sourcePathRoot.getNameCount();
        int sourceNameCount = sourcePath.getNameCount();
        // The walk root itself maps directly onto the destination path.
        if (sourceRootNameCount == sourceNameCount) {
            return Paths.get(vmmDirPath.toString(), destinationPath.toString());
        } else {
            // When we're walking a folder, the leading elements of the path are the root folder
            // itself, so we have to drop them and then "rebase" the part under the destination
            // path of the disk image.
            Path partialPath = sourcePath.subpath(sourceRootNameCount, sourceNameCount);
            return Paths.get(vmmDirPath.toString(), destinationPath.toString(), partialPath.toString());
        }
    }

    private void copyUserSuppliedFilesToDisk() {
        List<Pair<Path, Path>> filesForTransfer = target.getFilesForTransfer();

        for (Pair<Path, Path> filePair : filesForTransfer) {
            Path sourcePath = filePair.getLeft();
            Path destinationPath = filePair.getRight();
            try {
                // Files.walk yields the root first, and then parents before children. The stream
                // is not closed here.
                Files.walk(sourcePath).forEach(source -> {
                    Path rebasedDestinationPath = rebaseHostToImagePath(sourcePath, source, destinationPath);
                    Path destinationParentPath = rebasedDestinationPath.getParent();
                    try {
                        // The rebased path always has at least vmmDir plus the destination, so it
                        // has a parent.
                        assert destinationParentPath != null;
                        // Needed when a file root maps to a destination whose directories do not
                        // exist yet, for example /opt/app/config.
                        if (!Files.exists(destinationParentPath)) {
                            Files.createDirectories(destinationParentPath);
                        }

                        // We need this check here, since Files.walk will return files and folders
                        // both.
                        // The files will be copied, but the folders must be created explicitly.
                        if (Files.isRegularFile(source)) {
                            // Fails when the destination already exists, so two includes that map
                            // to the same file abort on the second.
                            Files.copy(source, rebasedDestinationPath);
                        } else if (Files.isDirectory(source)) {
                            Files.createDirectories(rebasedDestinationPath);
                        }
                    } catch (IOException e) {
                        throw UserError.abort("Unable to write to: %s. Check if you have write permissions in the selected folder.", rebasedDestinationPath);
                    }
                });
            } catch (IOException e) {
                // Copy failures inside the lambda abort with UserError, so only an IOException
                // from starting the walk reaches this branch.
                VMError.shouldNotReachHere(e);
            }
        }
    }

    /**
     * The resource is loaded through this class's loader and its lines are joined with the
     * platform separator, which drops the final newline; generateRunScript appends one.
     */
    private String readFileResourceAsString(String path) {
        ClassLoader classLoader = this.getClass().getClassLoader();

        InputStream resourceAsStream = classLoader.getResourceAsStream(path);

        BufferedReader reader = new BufferedReader(new InputStreamReader(resourceAsStream));
        return reader.lines().collect(Collectors.joining(System.lineSeparator()));
    }

    private void generateRunScript() {
        Path runScriptPath = Paths.get(imagePath.toString(), runScriptFileName);
        String imagePathOnDisk = IMAGE_DISK_BASE_PATH + imageName;

        try {
            // @formatter:off
            String runScriptPreamble = readFileResourceAsString("com/oracle/svm/enterprise/virtualization/vmm/scripts/shared_run.template");
            String runScriptSkeleton = readFileResourceAsString("com/oracle/svm/enterprise/virtualization/vmm/scripts/" + getScriptTemplateName());
            // The variable assignments come first so both templates, concatenated after them, run
            // with these values already set: first the shared template, then the one for this
            // target.
            String runScript = "#!/bin/bash" + System.lineSeparator() +
                    "# This script was automatically generated." + System.lineSeparator() +
                    "# The primary goal of this script is to allow users to locally test their machines and see if they work." + System.lineSeparator() +
                    "IMAGE_PATH_ON_DISK=" + imagePathOnDisk + System.lineSeparator() +
                    "FILE_FORMAT=" + target.getImageFormat() + System.lineSeparator() +
                    "KERNEL_PATH=" + target.getImagePath() + System.lineSeparator() +
                    "IMAGE_NAME=" + diskImageName + System.lineSeparator() +
                    runScriptPreamble + System.lineSeparator() + runScriptSkeleton + System.lineSeparator();
            // @formatter:on
            Files.write(runScriptPath, runScript.getBytes());
            // The script is written first and only then made executable; a permission failure
            // aborts with UserError.
            addFileExecutePermission(runScriptPath);
        } catch (Exception e) {
            VMError.shouldNotReachHere(e);
        }
    }

    /**
     * Example result: virt-make-fs --type=ext4 --size=<bytes> --format=<format> <vmmDir>
     * <imagePath>/app.img, where --size appears only when the target has a file system size set.
     */
    private String[] constructVMkfsArgs() {
        List<String> argList = new ArrayList<>();

        // Build the command line.
        argList.add("virt-make-fs");
        argList.add("--type=ext4");

        if (target.isFileSystemSizeSet()) {
            argList.add("--size=" + target.getFileSystemSizeInBytes());
        }
        argList.add("--format=" + target.getImageFormat());

        // Source directory, then the output disk image path.
        argList.add(vmmDirPath.toString());

        argList.add(Paths.get(imagePath.toString(), diskImageName).toString());

        return argList.toArray(new String[0]);
    }

    private void generateDiskImage() {
        String[] vmkfsArgs = constructVMkfsArgs();
        Process vmkfsProcess = null;

        try {
            ProcessBuilder vmkfsCommand = FileUtils.prepareCommand(Arrays.asList(vmkfsArgs), null);
            FileUtils.traceCommand(vmkfsCommand);
            vmkfsProcess = vmkfsCommand.start();
            List<String> lines;
            // stderr is read to the end before waitFor, and those lines are kept to diagnose a
            // nonzero exit code.
            try (InputStream errorStream = vmkfsProcess.getErrorStream()) {
                // Read program output.
                lines = FileUtils.readAllLines(errorStream);
                FileUtils.traceCommandOutput(lines);
            }
            int ret = vmkfsProcess.waitFor();
            if (ret != 0) {
                for (String line : lines) {
                    // Output about no space left gets a hint about max-file-system-size; any other
                    // nonzero exit reports every stderr line.
                    if (line.contains("No space left on device")) {
                        throw UserError.abort("Specified file system size is too small. Set max-file-system-size in %s to a bigger value, or omit the attribute for the smallest possible size.",
                                        VirtualizationOptions.Virtualize.getValue());
                    }
                }
                throw UserError.abort("Error while running virt-make-fs.%nProgram output:%n%s", String.join(System.lineSeparator(), lines));
            }
        } catch (IOException e) {
            // An IOException here mostly comes from start() when the tool cannot be launched,
            // hence the installation hint.
            throw UserError.abort("Unable to start virt-make-fs command. Check if you have libguestfs-tools installed.");
        } catch (InterruptedException e) {
            throw new InterruptImageBuilding("Interrupted in call to virt-make-fs.");
        } finally {
            if (vmkfsProcess != null) {
                // Runs on every path, so an abort or an interrupt does not leave the child process
                // running.
                vmkfsProcess.destroy();
            }
        }

    }

    /**
     * Example: an image at /out/app gives imagePath /out, imageName app, diskImageName app.img and
     * runScriptFileName app_unikernel.sh.
     */
    private void preparePaths(FeatureImpl.AfterImageWriteAccessImpl accessImpl) {
        Path tempDirectory = accessImpl.getTempDirectory();
        vmmDirPath = Paths.get(tempDirectory.toString(), "VirtualizationTempDir");
        Path nativeImagePath = accessImpl.getImagePath();
        imagePath = nativeImagePath.getParent();
        // The last name element, so imageName is only the file name, without directories.
        imageName = nativeImagePath.getName(nativeImagePath.getNameCount() - 1).toString();
        diskImageName = imageName + ".img";
        runScriptFileName = imageName + RUN_SCRIPT_SUFFIX;
    }

    @Override
    public void afterImageWrite(AfterImageWriteAccess access) {
        FeatureImpl.AfterImageWriteAccessImpl accessImpl = (FeatureImpl.AfterImageWriteAccessImpl) access;

        preparePaths(accessImpl);

        try {
            // Create the directory whose contents become the disk image.
            Files.createDirectory(vmmDirPath);
        } catch (IOException e) {
            throw UserError.abort("Cannot create temporary directory %s. Check if you have write access in the parent directory.", vmmDirPath);
        }
        // Every file is staged before generateDiskImage, because virt-make-fs packs the directory
        // as it is at that moment.
        prepareGuestFileSystem();
        copyImageToDisk();
        copyUserSuppliedFilesToDisk();
        generateDiskImage();
        generateRunScript();
    }

    @Override
    public void registerInvocationPlugins(Providers providers, GraphBuilderConfiguration.Plugins plugins, ParsingReason reason) {
        // The registration is bound to the class from getMainWrapper, so the method names below
        // must match methods on that class.
        InvocationPlugins.Registration registration = new InvocationPlugins.Registration(plugins.getInvocationPlugins(), getMainWrapper());

        registration.register(new InvocationPlugin.RequiredInvocationPlugin("mountProcFS") {
            @Override
            public boolean apply(GraphBuilderContext b, ResolvedJavaMethod targetMethod, InvocationPlugin.Receiver receiver) {
                // The call becomes a foreign call whose int result is pushed as the return value;
                // returning true tells the graph builder the call was handled.
                ForeignCallNode call = new ForeignCallNode(VirtualizationMainWrapper.mountProcFSDescriptor);
                b.addPush(JavaKind.Int, call);
                return true;
            }
        });

        registration.register(new InvocationPlugin.RequiredInvocationPlugin("rebootKernelForeignCall") {
            @Override
            public boolean apply(GraphBuilderContext b, ResolvedJavaMethod targetMethod, InvocationPlugin.Receiver receiver) {
                ForeignCallNode call = new ForeignCallNode(VirtualizationMainWrapper.rebootDescriptor);
                b.addPush(JavaKind.Int, call);
                return true;
            }
        });
    }

    @Override
    public void registerForeignCalls(SubstrateForeignCallsProvider foreignCalls) {
        // Registers the same two descriptors that the invocation plugins emit.
        foreignCalls.register(VirtualizationMainWrapper.mountProcFSDescriptor);
        foreignCalls.register(VirtualizationMainWrapper.rebootDescriptor);
    }

    @Override
    public void cleanup() {
        try {
            // Deletes the executable at imagePath/imageName, which was copied into the staging
            // directory and packed into the disk image earlier.
            Files.delete(Paths.get(imagePath.toString(), imageName));
        } catch (IOException e) {
            throw UserError.abort("Failed to delete generated image. Check if you have write permission in directory: %s", imagePath);
        }
    }

}
