// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted.config;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import com.oracle.svm.core.configure.ConfigurationParser;
import com.oracle.svm.core.option.HostedOptionKey;
import com.oracle.svm.core.option.LocatableMultiOptionValue;
import com.oracle.svm.core.util.UserError;
import com.oracle.svm.hosted.ImageClassLoader;

import jdk.graal.compiler.util.json.JsonParser;
import jdk.graal.compiler.util.json.JsonParserException;

/** Hands the configuration files and class-path resources that options name to a parser. */
public final class ConfigurationParserUtils {

    /**
     * Parses each file of {@code configFilesOption} and each resource of
     * {@code configResourcesOption} (looked up through the image class loader's loader) as JSON and
     * gives it to {@code parser}. The default file name is looked up among the resources when no
     * option is set. Returns the number of documents parsed; one that cannot be read or parsed stops
     * the build with a user error that names it.
     */
    public static int parseAndRegisterConfigurations(ConfigurationParser parser, ImageClassLoader classLoader, String featureName,
                    HostedOptionKey<LocatableMultiOptionValue.Paths> configFilesOption, HostedOptionKey<LocatableMultiOptionValue.Strings> configResourcesOption,
                    String defaultResourceName) {
        int count = 0;
        for (Path file : configFilesOption.getValue().values()) {
            try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                parser.parseAndRegister(new JsonParser(reader).parse(), file.toUri());
                count++;
            } catch (IOException | JsonParserException e) {
                throw UserError.abort(e, "Could not read %s configuration file %s: %s", featureName, file, e.getMessage());
            }
        }
        var resources = configResourcesOption.getValue().values();
        if (configFilesOption.getValue().values().isEmpty() && resources.isEmpty() && defaultResourceName != null) {
            resources = java.util.List.of(defaultResourceName);
        }
        for (String resource : resources) {
            URL url = classLoader.getClassLoader().getResource(resource);
            if (url == null) {
                continue;
            }
            try (InputStream in = url.openStream(); Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                parser.parseAndRegister(new JsonParser(reader).parse(), URI.create(url.toString()));
                count++;
            } catch (IOException | JsonParserException e) {
                throw UserError.abort(e, "Could not read %s configuration resource %s: %s", featureName, resource, e.getMessage());
            }
        }
        return count;
    }
}
