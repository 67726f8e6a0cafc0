package com.oracle.svm.enterprise.sbom;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;

/**
 * Replaces a source prefix of a path with a target prefix. The remapped path can be filtered
 * by include and exclude glob patterns.
 */
final class PrefixRemapper {

    private final String targetPrefix;
    private final String sourcePrefix;

    private final List<String> includes;
    private final List<String> excludes;

    private List<Pattern> includePatterns;
    private List<Pattern> excludePatterns;

    PrefixRemapper(String targetPrefix, String sourcePrefix, List<String> includeFilters, List<String> excludeFilters) {
        this.targetPrefix = targetPrefix;
        this.sourcePrefix = sourcePrefix;

        this.includes = includeFilters != null ? includeFilters : List.of();
        this.excludes = excludeFilters != null ? excludeFilters : List.of();

        this.includePatterns = null;
        this.excludePatterns = null;
    }

    /**
     * Attempts to resolve a {@code localPath} using this remapper.
     *
     * @param localPath a path on the local filesystem
     * @return The remapped path, or empty if the path does not start with the source prefix,
     *         matches no include pattern (when any are given) or matches an exclude pattern.
     */
    Optional<String> remap(String localPath) {
        // A path outside the source prefix is never remapped, whatever the filters say.
        if (!localPath.startsWith(sourcePrefix)) {
            return Optional.empty();
        }

        // Patterns are compiled on first use and reused afterwards.
        compilePatterns();

        String remapped = targetPrefix + localPath.substring(sourcePrefix.length());

        // An empty include list admits every path; excludes are applied after includes.
        if (!includePatterns.isEmpty()) {
            boolean shouldInclude = false;
            for (Pattern pattern : includePatterns) {
                if (pattern.matcher(remapped).matches()) {
                    shouldInclude = true;
                    break;
                }
            }
            if (!shouldInclude) {
                return Optional.empty();
            }
        }

        for (Pattern pattern : excludePatterns) {
            if (pattern.matcher(remapped).matches()) {
                return Optional.empty();
            }
        }

        return Optional.of(remapped);
    }

    private void compilePatterns() {
        if (includePatterns == null) {
            includePatterns = toPatterns(includes);
        }
        if (excludePatterns == null) {
            excludePatterns = toPatterns(excludes);
        }
    }

    private static List<Pattern> toPatterns(List<String> patterns) {
        List<Pattern> result = new ArrayList<>();
        if (patterns != null) {
            for (String stringPattern : patterns) {
                result.add(Pattern.compile(globToRegex(stringPattern)));
            }
        }
        return result;
    }

    /**
     * Converts a user-defined path filtering pattern to a regex equivalent.
     *
     * @param glob a glob-like pattern string
     * @return Java regex equivalent
     */
    private static String globToRegex(String glob) {
        // Placeholder for "**" so that it is not affected by the single "*" replacement.
        final String anyDirectories = "\uFFFF";
        return "^" +
                glob.replace(".", "\\.")
                        .replace("**", anyDirectories)
                        .replace("?", ".")
                        .replace("*", "[^/]*")
                        .replace(anyDirectories, ".*") +
                "$";
    }

}
