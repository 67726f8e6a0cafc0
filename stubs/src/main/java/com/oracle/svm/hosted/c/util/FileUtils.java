// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted.c.util;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.util.List;

public class FileUtils {

    /** The process of the command, run in the given folder (a path) or else the current one. */
    public static ProcessBuilder prepareCommand(List<String> arg0, Object arg1) {
        ProcessBuilder command = new ProcessBuilder(arg0);
        if (arg1 instanceof Path directory) {
            command.directory(directory.toFile());
        }
        return command;
    }

    public static void traceCommand(ProcessBuilder arg0) {
    }

    public static List<String> readAllLines(InputStream arg0) {
        return new BufferedReader(new InputStreamReader(arg0)).lines().toList();
    }

    public static void traceCommandOutput(List<String> arg0) {
    }

    /** Runs the command and waits for it; its output is dropped. Returns its exit status. */
    public static int executeCommand(String... args) throws java.io.IOException, InterruptedException {
        Process process = new ProcessBuilder(args).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        return process.waitFor();
    }
}
