/*
 * Builds real disk images by running the image builder in a child JVM with -H:Virtualize. It then
 * runs the generated Firecracker run script against a firecracker script of the test's own, which
 * prints the configuration it receives. run starts a process with a chosen folder placed first on
 * PATH, collects its combined output and fails the test on a nonzero exit. build reuses the
 * current JVM's command, JVM arguments and class path, so the child sees the same classes as the
 * test.
 */
package com.oracle.svm.enterprise.virtualization.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.List;

import org.graalvm.nativeimage.Platform;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.oracle.svm.hosted.ImageBuilderStart;

class VirtualizationFeatureTest {

    /** Runs the command with the folder in front of the PATH that it looks its programs up in. */
    private static String run(List<String> command, Path pathFolder) throws IOException, InterruptedException {
        // Merging stderr into stdout leaves a single stream to drain, so the child cannot block on
        // a full error pipe.
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
        // Putting the folder first makes its programs win over programs of the same name found
        // later on the PATH.
        builder.environment().put("PATH", pathFolder.toAbsolutePath() + File.pathSeparator + System.getenv("PATH"));
        Process process = builder.start();
        // Reading all the output before waitFor keeps the child from stalling on a full output
        // pipe.
        String output = new String(process.getInputStream().readAllBytes());
        // The output is used as the failure message, so a failed build shows what it printed.
        assertEquals(0, process.waitFor(), output);
        return output;
    }

    /** Builds the image of dir's vm.json into dir/out. */
    private static void build(Path dir) throws IOException, InterruptedException {
        // the builder in a JVM of its own, which finds the disk-image tool's stand-in on its PATH
        List<String> build = new ArrayList<>(List.of(ProcessHandle.current().info().command().orElseThrow()));
        // The JVM arguments of this test run are passed on, so the child runs with the same flags.
        build.addAll(ManagementFactory.getRuntimeMXBean().getInputArguments());
        // The platform property fixes the target to linux-amd64, and -H:Path sends the run script
        // and the disk image to dir/out.
        build.addAll(List.of("-cp", System.getProperty("java.class.path"), ImageBuilderStart.class.getName(),
                        "-D" + Platform.PLATFORM_PROPERTY_NAME + "=" + Platform.LINUX_AMD64.class.getName(), "-H:Path=" + dir.resolve("out"), "-H:Virtualize=" + dir.resolve("vm.json")));
        // stubs/bin is resolved against the working directory of the test run.
        run(build, Path.of("stubs/bin"));
    }

    @Test
    void theFirecrackerRunScriptBootsTheDiskImageWithTheKernelArgumentsBeforeTheApplications(@TempDir Path dir) throws Exception {
        Files.writeString(dir.resolve("app.conf"), "level=info");
        Files.writeString(dir.resolve("vm.json"), """
                        {"target": "firecracker", "image": "/boot/vmlinux", "image-format": "raw",
                         "include": [{"src": "app.conf", "dest": "/etc/app.conf"}]}""");
        build(dir);

        // a firecracker that shows the configuration the script hands it
        Path bin = Files.createDirectory(dir.resolve("bin"));
        // cat prints the file named by the third argument, so the test sees what the run script
        // passed there. rwx------ makes the script executable.
        Files.writeString(bin.resolve("firecracker"), "#!/bin/sh\ncat \"$3\"\n");
        Files.setPosixFilePermissions(bin.resolve("firecracker"), PosixFilePermissions.fromString("rwx------"));
        // a.b and c d are passed so the boot arguments can show how a dot and a space come out:
        // _a%b and _c$d after the -- separator.
        String config = run(List.of(dir.resolve("out/image_unikernel.sh").toString(), "a.b", "c d"), bin);
        // The kernel path comes from the config's image field, and the application arguments
        // follow the fixed kernel arguments after --.
        assertTrue(config.contains("\"kernel_image_path\": \"/boot/vmlinux\", \"boot_args\": \"console=ttyS0 root=/dev/vda rw init=/image reboot=k panic=1 -- _a%b _c$d\""), config);
        // The drive must be the disk image written next to the script in dir/out.
        assertTrue(config.contains("\"path_on_host\": \"" + dir.resolve("out/image.img") + "\""), config);
        assertTrue(Files.size(dir.resolve("out/image.img")) > 0);
    }

    @Test
    void aFolderSentToTheImageRootIsCopiedIntoTheDiskImage(@TempDir Path dir) throws Exception {
        Files.createDirectory(dir.resolve("conf"));
        Files.writeString(dir.resolve("conf/app.conf"), "level=info");
        Files.writeString(dir.resolve("vm.json"), """
                        {"target": "firecracker", "image": "/boot/vmlinux", "image-format": "raw",
                         "include": [{"src": "conf", "dest": "/"}]}""");
        build(dir);
        // The only check here is that the written disk image is not empty.
        assertTrue(Files.size(dir.resolve("out/image.img")) > 0);
    }
}
