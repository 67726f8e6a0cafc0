package com.oracle.svm.enterprise.sbom;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads the properties of a pom.xml: its {@code <properties>} and the project's own groupId,
 * artifactId and version (as {@code project.groupId} and so on).
 */
final class PomParser {

    private static final List<String> PROJECT_KEYS = List.of("groupId", "artifactId", "version");

    /** Empty when the file is missing or is not a readable pom. */
    static Optional<PropertyResolver> parse(Path pomPath) {
        if (!Files.isRegularFile(pomPath)) {
            return Optional.empty();
        }
        Map<String, String> properties = new HashMap<>();
        try (InputStream in = Files.newInputStream(pomPath)) {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Only the pom itself is read: its document type and external entities are not fetched.
            factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            Element project = factory.newDocumentBuilder().parse(in).getDocumentElement();
            for (Node n = project.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element e && e.getTagName().equals("properties")) {
                    NodeList children = e.getChildNodes();
                    for (int i = 0; i < children.getLength(); i++) {
                        if (children.item(i) instanceof Element p) {
                            properties.put(p.getTagName(), p.getTextContent().trim());
                        }
                    }
                } else if (n instanceof Element e && PROJECT_KEYS.contains(e.getTagName())) {
                    properties.put("project." + e.getTagName(), e.getTextContent().trim());
                }
            }
        } catch (Exception e) {
            return Optional.empty();
        }
        return Optional.of(property -> Optional.ofNullable(properties.get(property)));
    }
}
