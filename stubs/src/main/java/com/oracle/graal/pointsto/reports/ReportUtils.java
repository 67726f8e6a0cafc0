// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.graal.pointsto.reports;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.function.Consumer;

public class ReportUtils {

    public static String timeStampedFileName(String name, String extension) {
        return name + "_" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss")) + "." + extension;
    }

    /** Writes a report through {@code reporter} into a time-stamped file of {@code folder}. */
    public static Path report(String description, Path folder, String name, String extension, Consumer<PrintWriter> reporter) {
        Path file = folder.resolve(timeStampedFileName(name, extension)).toAbsolutePath();
        try {
            Files.createDirectories(file.getParent());
            try (PrintWriter writer = new PrintWriter(Files.newBufferedWriter(file))) {
                reporter.accept(writer);
            }
        } catch (IOException e) {
            throw new RuntimeException("Cannot write " + description + " to " + file, e);
        }
        return file;
    }
}
