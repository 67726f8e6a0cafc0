// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.configure;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import com.oracle.svm.configure.command.ConfigurationCommand;

/**
 * The configure tool: the first argument names a command of {@link #commands}, which gets the
 * remaining arguments.
 */
public class ConfigurationTool {
    /** The command table, by command name, in the order the commands were put. */
    public static final Map<String, ConfigurationCommand> commands = new LinkedHashMap<>();

    public static void main(String[] args) {
        try {
            Iterator<String> arguments = Arrays.asList(args).iterator();
            if (!arguments.hasNext()) {
                throw new ConfigurationUsageException("No command given. Use 'help' to list the commands.");
            }
            String name = arguments.next();
            ConfigurationCommand command = commands.get(name);
            if (command == null) {
                throw new ConfigurationUsageException("Unknown command: " + name + ". Use 'help' to list the commands.");
            }
            command.apply(arguments);
        } catch (ConfigurationUsageException e) {
            System.err.println(e.getMessage());
            System.exit(2);
        } catch (IOException e) {
            System.err.println(e);
            System.exit(1);
        }
    }
}
