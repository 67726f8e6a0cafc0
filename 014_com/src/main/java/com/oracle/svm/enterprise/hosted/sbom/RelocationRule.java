package com.oracle.svm.enterprise.hosted.sbom;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Undoes one shading relocation: a name that starts with shadedPattern gets its prefix replaced by
 * pattern. The include and exclude globs are then checked against the restored name.
 */
final class RelocationRule {
    private final String pattern;
    private final String shadedPattern;
    private final List<String> includePatternsRaw;
    private final List<String> excludePatternsRaw;
    private List<Pattern> includePatterns;
    private List<Pattern> excludePatterns;

    RelocationRule(String pattern, String shadedPattern, List<String> includes, List<String> excludes) {
        this.pattern = pattern;
        this.shadedPattern = shadedPattern;
        this.includePatternsRaw = includes != null ? includes : List.of();
        this.excludePatternsRaw = excludes != null ? excludes : List.of();
        this.includePatterns = null;
        this.excludePatterns = null;
    }

    String revertShading(String packageName) {
        if (!packageName.startsWith(shadedPattern)) {
            // Null means this rule does not apply to the name.
            return null;
        }
        // The globs are compiled on first use and then kept.
        compilePatternsIfNeeded();
        // For example, with pattern "org.a" and shadedPattern "x.org.a", the name "x.org.a.b"
        // becomes "org.a.b".
        String revertedPackageName = pattern + packageName.substring(shadedPattern.length());
        // Check against includes.
        if (!includePatterns.isEmpty()) {
            boolean matchedInclude = false;
            for (Pattern includePattern : includePatterns) {
                if (includePattern.matcher(revertedPackageName).matches()) {
                    matchedInclude = true;
                    break;
                }
            }
            if (!matchedInclude) {
                return null;
            }
        }
        // Check against excludes.
        for (Pattern excludePattern : excludePatterns) {
            if (excludePattern.matcher(revertedPackageName).matches()) {
                return null;
            }
        }
        return revertedPackageName;
    }

    private void compilePatternsIfNeeded() {
        if (includePatterns == null) {
            includePatterns = compilePatterns(includePatternsRaw);
        }
        if (excludePatterns == null) {
            excludePatterns = compilePatterns(excludePatternsRaw);
        }
    }

    private static List<Pattern> compilePatterns(List<String> stringPatterns) {
        List<Pattern> compiledPatterns = new ArrayList<>();
        if (stringPatterns != null) {
            for (String stringPattern : stringPatterns) {
                compiledPatterns.add(Pattern.compile(convertToRegex(stringPattern)));
            }
        }
        return compiledPatterns;
    }

    /**
     * Converts a Maven-style glob pattern to a regex pattern.
     * <p>
     * Differences in behavior:
     * - '.'   in glob matches a literal dot.
     * - '*'   in glob matches any sequence of characters , except dot ('.').
     * - '**'  in glob matches any sequence of characters, including dots.
     * - '?'   in glob matches a single character.
     */
    private static String convertToRegex(String stringPattern) {
        // The placeholder keeps '**' safe from the single '*' replacement. A pattern that already
        // contains this character would be misread as '**'.
        String placeholder = "\uFFFF";
        // The order of replacements matters. Dots are escaped before '?' is turned into '.', so
        // the wildcard dot is not escaped. Other regex metacharacters are not escaped.
        String regex = stringPattern
                        .replace(".", "\\.")// Escape literal dots.
                        .replace("**", placeholder)// Temporarily replace '**' with a placeholder.
                        .replace("?", ".")// Single character wildcard.
                        .replace("*", "[^\\.]*")// Single-level wildcard (no dots).
                        .replace(placeholder, ".*");// Multi-level wildcard.
        // Anchored, so the whole name must match. For example "org.*" becomes "^org\.[^\.]*$",
        // which matches "org.a" but not "org.a.b".
        return "^" + regex + "$";
    }
}
