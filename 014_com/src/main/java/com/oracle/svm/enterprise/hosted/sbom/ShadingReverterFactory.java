package com.oracle.svm.enterprise.hosted.sbom;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Reads the relocations that a component's pom.xml gives its shade plugin, so that the package
 * names it shaded can be traced back to their originals.
 */
final class ShadingReverterFactory {

    private ShadingReverterFactory() {
    }

    /**
     * Returns null when the file is absent or declares no relocation, so that only components
     * that were shaded get a reverter.
     */
    static ShadingReverter createShadingReverter(Path pomFile) throws IOException, ParserConfigurationException, SAXException {
        if (!Files.isRegularFile(pomFile)) {
            return null;
        }
        List<RelocationRule> rules = new ArrayList<>();
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Only the pom itself is read: its document type and external entities are not fetched.
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        try (InputStream in = Files.newInputStream(pomFile)) {
            NodeList relocations = factory.newDocumentBuilder().parse(in).getElementsByTagName("relocation");
            for (int i = 0; i < relocations.getLength(); i++) {
                Element relocation = (Element) relocations.item(i);
                List<String> patterns = texts(relocation, "pattern");
                List<String> shadedPatterns = texts(relocation, "shadedPattern");
                if (patterns.isEmpty() || shadedPatterns.isEmpty()) {
                    continue;
                }
                rules.add(new RelocationRule(patterns.getFirst(), shadedPatterns.getFirst(), texts(relocation, "include"), texts(relocation, "exclude")));
            }
        }
        if (rules.isEmpty()) {
            return null;
        }
        ShadingReverter reverter = new ShadingReverter();
        reverter.addRelocationRules(rules);
        return reverter;
    }

    private static List<String> texts(Element parent, String tag) {
        List<String> result = new ArrayList<>();
        NodeList nodes = parent.getElementsByTagName(tag);
        for (int i = 0; i < nodes.getLength(); i++) {
            result.add(nodes.item(i).getTextContent().trim());
        }
        return result;
    }
}
