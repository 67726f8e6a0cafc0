/*
 * Rewrites a dotted name by swapping a leading prefix, then filters the rewritten name through
 * include and exclude glob lists. mapName is the entry point. The globs are compiled to regular
 * expressions on the first call that passes the prefix test and are reused afterwards, so each
 * instance keeps that state between calls.
 */
package com.oracle.svm.enterprise.hosted.sbom;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

final class NameRewriteRule {

    private final String replacementPrefix;
    private final String matchPrefix;
    private final List<String> includePatterns;
    private final List<String> excludePatterns;
    private List<Pattern> includeRegexes;
    private List<Pattern> excludeRegexes;

    NameRewriteRule(String replacementPrefix,
                    String matchPrefix,
                    List<String> includePatterns,
                    List<String> excludePatterns) {
        this.replacementPrefix = replacementPrefix;
        this.matchPrefix = matchPrefix;
        this.includePatterns = includePatterns != null ? includePatterns : List.of();
        this.excludePatterns = excludePatterns != null ? excludePatterns : List.of();
        this.includeRegexes = null;
        this.excludeRegexes = null;
    }

    /**
     * @return the rewritten package if it matches, {@code null} otherwise
     */
    String mapName(String component) {
        // Returning here skips pattern compilation entirely; e.g. with matchPrefix "org.foo." and
        // replacementPrefix "com.bar.", "org.foo.util" becomes "com.bar.util" on the next lines.
        if (!component.startsWith(matchPrefix)) {
            return null;
        }
        compilePatterns();
        String result = replacementPrefix + component.substring(matchPrefix.length());
        // An empty include list accepts every name; otherwise at least one pattern must match the
        // whole rewritten name. Excludes are checked afterwards and override includes.
        if (!includeRegexes.isEmpty()) {
            boolean matched = false;
            for (Pattern p : includeRegexes) {
                if (p.matcher(result).matches()) {
                    matched = true;
                    break;
                }
            }
            if (!matched) {
                return null;
            }
        }
        for (Pattern p : excludeRegexes) {
            if (p.matcher(result).matches()) {
                return null;
            }
        }
        return result;
    }

    private void compilePatterns() {
        if (includeRegexes == null) {
            includeRegexes = compileGlobs(includePatterns);
        }
        if (excludeRegexes == null) {
            excludeRegexes = compileGlobs(excludePatterns);
        }
    }

    private static List<Pattern> compileGlobs(List<String> globs) {
        List<Pattern> patterns = new ArrayList<>();
        if (globs != null) {
            for (String glob : globs) {
                patterns.add(Pattern.compile(globToRegex(glob)));
            }
        }
        return patterns;
    }

    /**
     * "." is literal, "**" matches any characters including dots, "*" matches a run without dots,
     * and "?" matches one character. For example, "com.*.impl" becomes ^com\.[^\.]*\.impl$ and
     * "org.**" becomes ^org\..*$.
     */
    private static String globToRegex(String glob) {
        // A temporary marker holds each "**" so that the single-"*" replacement cannot rewrite it;
        // it is turned into ".*" last.
        String placeholder = "\uFFFF";
        String regex = glob
                        .replace(".", "\\.")
                        .replace("**", placeholder)
                        .replace("?", ".")
                        .replace("*", "[^\\.]*")
                        .replace(placeholder, ".*");
        return "^" + regex + "$";
    }
}
