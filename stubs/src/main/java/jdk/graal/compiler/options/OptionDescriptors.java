// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.options;

/** A table of option descriptors, looked up by option name. */
public interface OptionDescriptors extends Iterable<OptionDescriptor> {
    OptionDescriptor get(String value);

    default OptionsContainer getContainer() {
        return null;
    }
}
