// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.options;

/** Describes one option: its name, audience, value type, help and the key that holds it. */
public final class OptionDescriptor {
    private final String name;
    private final OptionType optionType;
    private final Class<?> optionValueType;
    private final String help;
    private final Class<?> declaringClass;
    private final String fieldName;
    private final OptionKey<?> optionKey;
    private final boolean deprecated;

    private OptionDescriptor(String name, OptionType optionType, Class<?> optionValueType, String help, Class<?> declaringClass, String fieldName, OptionKey<?> optionKey,
                    boolean deprecated) {
        this.name = name;
        this.optionType = optionType;
        this.optionValueType = optionValueType;
        this.help = help;
        this.declaringClass = declaringClass;
        this.fieldName = fieldName;
        this.optionKey = optionKey;
        this.deprecated = deprecated;
    }

    public static OptionDescriptor create(String name, OptionType optionType, Class<?> optionValueType, String help, Class<?> declaringClass, String fieldName, OptionKey<?> option,
                    boolean deprecated) {
        OptionDescriptor descriptor = new OptionDescriptor(name, optionType, optionValueType, help, declaringClass, fieldName, option, deprecated);
        // A key that already has a descriptor keeps it, yet this stub still returns the new one,
        // unlike the compiler, which returns the key's existing descriptor.
        if (option.getDescriptor() == null) {
            option.setDescriptor(descriptor);
        }
        return descriptor;
    }

    public static OptionDescriptor create(String name, OptionType optionType, Class<?> optionValueType, String help, Class<?> declaringClass, String fieldName, OptionKey<?> option) {
        return create(name, optionType, optionValueType, help, declaringClass, fieldName, option, false);
    }

    /** As above; the deprecation message is not kept. */
    public static OptionDescriptor create(String name, OptionType optionType, Class<?> optionValueType, String help, Class<?> declaringClass, String fieldName, OptionKey<?> option,
                    boolean deprecated, String deprecationMessage) {
        return create(name, optionType, optionValueType, help, declaringClass, fieldName, option, deprecated);
    }

    /** As above, with the option's stability, which is not kept. */
    public static OptionDescriptor create(String name, OptionType optionType, Class<?> optionValueType, String help, Class<?> declaringClass, String fieldName, OptionKey<?> option,
                    OptionStability stability, boolean deprecated, String deprecationMessage) {
        return create(name, optionType, optionValueType, help, declaringClass, fieldName, option, deprecated);
    }

    /** As above, with lines of extra help printed under the short help, which are not kept. */
    public static OptionDescriptor create(String name, OptionType optionType, Class<?> optionValueType, String help, String[] extraHelp, Class<?> declaringClass, String fieldName,
                    OptionKey<?> option, OptionStability stability, boolean deprecated, String deprecationMessage) {
        return create(name, optionType, optionValueType, help, declaringClass, fieldName, option, deprecated);
    }

    /** The form the newer descriptor tables use: the container names the declaring class. */
    public static OptionDescriptor create(String name, OptionType optionType, Class<?> optionValueType, String help, OptionsContainer container, OptionKey<?> option, String fieldName,
                    OptionStability stability, boolean deprecated, String deprecationMessage) {
        return create(name, optionType, optionValueType, help, container.getDeclaringClass(), fieldName, option, deprecated);
    }

    public OptionKey<?> getOptionKey() {
        return optionKey;
    }

    public String getName() {
        return name;
    }

    public OptionType getOptionType() {
        return optionType;
    }

    public Class<?> getOptionValueType() {
        return optionValueType;
    }

    public String getHelp() {
        return help;
    }
}
