/*
 * Adds a help command and a command that merges PGO profiles to the map of commands inherited from
 * ConfigurationTool, keyed by each command's name, then starts the base tool with the given
 * arguments.
 */
package com.oracle.svm.enterprise.configure;

import com.oracle.svm.configure.ConfigurationTool;
import com.oracle.svm.configure.command.ConfigurationCommand;
import com.oracle.svm.enterprise.configure.command.ConfigurationEnterpriseHelpCommand;
import com.oracle.svm.enterprise.configure.command.ConfigurationMergePGOProfilesCommand;

/**
 * The enterprise version of the {@link ConfigurationTool}.
 *
 * <p> 
 * See its documentation for usage instructions.
 */
public final class ConfigurationEnterpriseTool extends ConfigurationTool {
    static {
        ConfigurationCommand helpCommand = new ConfigurationEnterpriseHelpCommand();
        ConfigurationCommand mergePGOProfilesCommand = new ConfigurationMergePGOProfilesCommand();
        // Map put replaces any entry with the same key, so a command the base tool registered
        // under either name would be swapped for these.
        commands.put(helpCommand.getName(), helpCommand);
        commands.put(mergePGOProfilesCommand.getName(), mergePGOProfilesCommand);
    }

    /**
     * The static block runs when this class is initialized, which is before main, so both commands
     * are in the map before ConfigurationTool.main runs.
     */
    public static void main(String[] args) {
        ConfigurationTool.main(args);
    }
}
