// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.configure.command;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;

import com.oracle.svm.configure.ConfigurationUsageException;

/** A command of the configure tool, looked up by its name. */
public abstract class ConfigurationCommand {
    public abstract String getName();

    public abstract void apply(Iterator<String> argumentsIterator) throws IOException;

    /** The name, then the text of {@link #getDescription0()}, which aligns the options under it. */
    public String getDescription() {
        return getName() + getDescription0();
    }

    protected abstract String getDescription0();

    protected static Path requirePath(String option, String value) {
        if (value == null || value.isEmpty()) {
            throw new ConfigurationUsageException("Argument must be provided for: " + option);
        }
        return Path.of(value);
    }

    /** The path of the value, created as an empty file (with its directories) if it is absent. */
    protected static Path getOrCreateFile(String option, String value) {
        Path path = requirePath(option, value).toAbsolutePath();
        if (Files.isDirectory(path)) {
            throw new ConfigurationUsageException(option + " expects a file, but a directory is given: " + path);
        }
        try {
            Files.createDirectories(path.getParent());
            if (!Files.exists(path)) {
                Files.createFile(path);
            }
        } catch (IOException e) {
            throw new ConfigurationUsageException("Cannot create the file of " + option + ": " + path + " (" + e + ")");
        }
        return path;
    }
}
