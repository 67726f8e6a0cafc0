/*
 * Orders versions by comparing the version strings character by character, then the source
 * strings; so "10" sorts before "9".
 */
package com.oracle.svm.enterprise.hosted.sbom;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

@Platforms(Platform.HOSTED_ONLY.class)
public record Version(String version, String source) {
    public int compareTo(Version v) {
        int vc = version.compareTo(v.version());
        if (vc != 0) {
            return vc;
        }
        return source.compareTo(v.source());
    }
}
