// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.options;

public class OptionsContainer {

    private Class<?> declaringClass;

    /** The option name without a prefix: these containers add none. */
    public String unprefixed(String name) {
        return name;
    }

    public Class<?> getDeclaringClass() {
        return declaringClass;
    }

    /** A container for the options that one class declares. */
    public static class Default extends OptionsContainer {
        public Default(Class<?> declaringClass) {
            setDeclaringClass(declaringClass);
        }
    }

    void setDeclaringClass(Class<?> declaringClass) {
        this.declaringClass = declaringClass;
    }
}
