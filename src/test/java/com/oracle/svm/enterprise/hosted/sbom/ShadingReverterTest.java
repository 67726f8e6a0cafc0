/*
 * Writes small pom.xml files into a temporary folder and checks that ShadingReverterFactory turns
 * their relocations into a reverter, or gives none.
 */
package com.oracle.svm.enterprise.hosted.sbom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ShadingReverterTest {
    private static Path pom(Path dir, String relocations) throws Exception {
        // The relocations sit in the shade plugin's configuration, but the factory finds
        // relocation elements anywhere in the document.
        return Files.writeString(dir.resolve("pom.xml"), "<project><build><plugins><plugin><artifactId>maven-shade-plugin</artifactId><configuration><relocations>" +
                        relocations + "</relocations></configuration></plugin></plugins></build></project>");
    }

    @Test
    void revertsThePackagesThatThePomRelocated(@TempDir Path dir) throws Exception {
        ShadingReverter reverter = ShadingReverterFactory.createShadingReverter(pom(dir,
                        "<relocation><pattern>org.a</pattern><shadedPattern>x.org.a</shadedPattern><excludes><exclude>org.a.internal.**</exclude></excludes></relocation>"));
        // The shaded prefix is undone: x.org.a.b gives org.a.b; org.c matches no rule, and
        // x.org.a.internal.d falls under the exclude, so both give null.
        assertEquals("org.a.b", reverter.revertShading("x.org.a.b"));
        assertNull(reverter.revertShading("org.c"));
        assertNull(reverter.revertShading("x.org.a.internal.d"));
    }

    @Test
    void readsAPomThatNamesADocumentTypeWithoutFetchingIt(@TempDir Path dir) throws Exception {
        // The document type names a file that does not exist, so the pom can be read only if the
        // parser does not fetch it.
        Path pom = Files.writeString(dir.resolve("pom.xml"), "<!DOCTYPE project SYSTEM \"" + dir.resolve("absent.dtd").toUri() + "\">" +
                        "<project><relocations><relocation><pattern>org.a</pattern><shadedPattern>x.org.a</shadedPattern></relocation></relocations></project>");
        assertEquals("org.a.b", ShadingReverterFactory.createShadingReverter(pom).revertShading("x.org.a.b"));
    }

    @Test
    void givesNoReverterWithoutRelocations(@TempDir Path dir) throws Exception {
        // An empty relocations list and a missing file both give null rather than an empty
        // reverter.
        assertNull(ShadingReverterFactory.createShadingReverter(pom(dir, "")));
        assertNull(ShadingReverterFactory.createShadingReverter(dir.resolve("absent.xml")));
    }
}
