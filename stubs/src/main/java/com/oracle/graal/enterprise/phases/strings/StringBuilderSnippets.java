// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.graal.enterprise.phases.strings;

public class StringBuilderSnippets {

    public static class Templates {
    }
}
