/*
 * Prints a usage line and a Commands heading, then the description of each command in
 * ConfigurationTool.commands, in that map's iteration order; the arguments are ignored.
 */
package com.oracle.svm.enterprise.configure.command;

import com.oracle.svm.configure.ConfigurationTool;
import com.oracle.svm.configure.command.ConfigurationCommand;

import java.util.Iterator;

/**
 * Lists the commands of the tool's command table with their descriptions.
 */
public final class ConfigurationEnterpriseHelpCommand extends ConfigurationCommand {

    @Override
    public String getName() {
        return "help";
    }

    @Override
    public void apply(Iterator<String> argumentsIterator) {
        System.out.println("Usage: <command> [options]" + System.lineSeparator() + System.lineSeparator() + "Commands:");
        for (ConfigurationCommand command : ConfigurationTool.commands.values()) {
            System.out.println(command.getDescription());
        }
    }

    @Override
    protected String getDescription0() {
        // The text block ends in a newline, which replaceAll turns into the running system's line
        // separator.
        return """
                                      prints this help message.
                """.replaceAll("\n", System.lineSeparator());
    }
}
