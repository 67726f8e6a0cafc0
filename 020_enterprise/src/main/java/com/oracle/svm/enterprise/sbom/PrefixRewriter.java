package com.oracle.svm.enterprise.sbom;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.StringJoiner;
import java.util.regex.Pattern;

final class PrefixRewriter {

    private final String replacement;
    private final String prefix;
    private final List<String> includeGlobs;
    private final List<String> excludeGlobs;
    /**
     * Compiled on the first rewrite, then reused.
     */
    private List<Pattern> includePatterns;
    private List<Pattern> excludePatterns;

    PrefixRewriter(String replacement, String prefix, List<String> includeGlobs, List<String> excludeGlobs) {
        this.replacement = replacement;
        this.prefix = prefix;
        this.includeGlobs = includeGlobs != null ? includeGlobs : List.of();
        this.excludeGlobs = excludeGlobs != null ? excludeGlobs : List.of();
        this.includePatterns = null;
        this.excludePatterns = null;
    }

    /**
     * Replace the {@link PrefixRewriter#prefix} of <code>name</code> with {@link PrefixRewriter#replacement} if it matches
     * an <b>include</b> glob (when any are given) and does not match any <b>exclude</b> glob.
     *
     * @return <code>empty</code> if the name does not start with the prefix, matches any exclusion glob, or does not match
     *         any of the given inclusion globs. Otherwise, the input string with its prefix replaced.
     */
    Optional<String> rewrite(String name) {
        // The prefix is checked on the original name, but the globs are matched against the
        // rewritten one.
        if (!name.startsWith(this.prefix)) {
            return Optional.empty();
        }

        compilePatterns();

        // E.g. prefix "org.example", replacement "x" and name "org.example.util.Foo" give
        // "x.util.Foo".
        String masked = replacement + name.substring(prefix.length());
        // With no include globs, every name passes this step.
        if (!this.includePatterns.isEmpty()) {
            boolean result = false;
            for (Pattern p : includePatterns) {
                if (p.matcher(masked).matches()) {
                    result = true;
                    break;
                }
            }
            if (!result) {
                return Optional.empty();
            }
        }
        // Exclusions are checked after inclusions and win over them.
        for (Pattern p : excludePatterns) {
            if (p.matcher(masked).matches()) {
                return Optional.empty();
            }
        }
        return Optional.of(masked);
    }

    private void compilePatterns() {
        if (this.includePatterns == null) {
            this.includePatterns = toPatterns(this.includeGlobs);
        }
        if (this.excludePatterns == null) {
            this.excludePatterns = toPatterns(this.excludeGlobs);
        }
    }

    private static List<Pattern> toPatterns(List<String> globs) {
        List<Pattern> patterns = new ArrayList<>();
        if (globs != null) {
            for (String ex : globs) {
                patterns.add(Pattern.compile(globToRegex(ex)));
            }
        }
        return patterns;
    }

    /**
     * One "*" matches within one dot-separated segment, "**" spans segments, and "?" matches any
     * single character. E.g. "a.*" becomes "^a\.[^\.]*$".
     */
    private static String globToRegex(String glob) {
        // Placeholder for "**" so that the single "*" rule leaves it alone; a glob must not
        // contain this character.
        String mask = "\uFFFF";
        StringJoiner sj = new StringJoiner("");
        sj.add("^");
        // Dots are escaped first, so the dots in patterns added by later steps stay unescaped.
        sj.add(glob
                            // escape separator characters
                            .replace(".", "\\.")
                            // distinguish from single wildcards
                            .replace("**", mask)
                            .replace("?", ".")
                            .replace("*", "[^\\.]*")
                            // restore wildcards after processing
                            .replace(mask, ".*"));
        sj.add("$");
        return sj.toString();
    }
}
