/*
 * Runs points-to analysis over a small compiled app and queries the inspect server's JSON
 * endpoints. twoJarApp writes three sources, compiles them with the system compiler and packs
 * package app and package lib into two jars, each with a pom.properties file. The test loads the
 * three classes from those jars, links each one, analyzes them, and serves the analysis through
 * InspectServerFactory. From the method list it takes the id of Main.main. In that method's graph
 * it finds the invoke of Point.scale, then expands the callee and checks the nodes and the edge of
 * the result.
 */
package com.oracle.graal.pointsto.inspect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.nanohttpd.protocols.http.NanoHTTPD;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.oracle.graal.pointsto.PointsToAnalysis;
import com.oracle.graal.pointsto.meta.AnalysisMetaAccess;
import com.oracle.graal.pointsto.meta.AnalysisType;
import com.oracle.graal.pointsto.meta.AnalysisUniverse;

import jdk.vm.ci.runtime.JVMCI;

public class PointsToInspectServerTest {

    /**
     * An app in two jars with Maven coordinates, as the class path names them: in a.jar (org.acme:a:1.0)
     * Main makes a Point, scales it and hands the distance to lib.Report of b.jar (org.acme:b:1.0).
     */
    public static String twoJarApp(Path dir) throws IOException {
        Path src = Files.createDirectories(dir.resolve("src"));
        Files.writeString(src.resolve("Main.java"), "package app; public class Main { public static void main(String[] a) { Point p = new Point(3, 4); lib.Report.show(p.scale(2).dist(p)); } }");
        Files.writeString(src.resolve("Point.java"), "package app; public class Point { double x, y; Point(double x, double y) { this.x = x; this.y = y; }"
                        + " Point scale(double f) { return new Point(x * f, y * f); } synchronized double dist(Point o) { return Math.hypot(x - o.x, y - o.y); } }");
        Files.writeString(src.resolve("Report.java"), "package lib; public class Report { public static void show(double d) { System.out.println(d); } }");
        Path classes = dir.resolve("classes");
        // A compiler status other than 0 fails the test before any jar is written.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", classes.toString(), src.resolve("Main.java").toString(), src.resolve("Point.java").toString(),
                        src.resolve("Report.java").toString()));
        StringBuilder classPath = new StringBuilder();
        // Each pair gives the jar name and the package directory it packs: a.jar gets app, b.jar
        // gets lib.
        for (String[] jar : new String[][]{{"a", "app"}, {"b", "lib"}}) {
            Path file = dir.resolve(jar[0] + ".jar");
            // Files.list does not recurse, which is enough because each package directory holds
            // its class files directly.
            try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(file)); Stream<Path> files = Files.list(classes.resolve(jar[1]))) {
                // The pom.properties entry under META-INF/maven/group/artifact gives the jar its
                // Maven coordinates, with the artifact equal to the jar name.
                out.putNextEntry(new JarEntry("META-INF/maven/org.acme/" + jar[0] + "/pom.properties"));
                out.write(("groupId=org.acme\nartifactId=" + jar[0] + "\nversion=1.0\n").getBytes());
                for (Path c : files.toList()) {
                    out.putNextEntry(new JarEntry(jar[1] + "/" + c.getFileName()));
                    out.write(Files.readAllBytes(c));
                }
            }
            // Joins entries with the platform path separator and puts no separator before the
            // first entry.
            classPath.append(classPath.isEmpty() ? "" : File.pathSeparator).append(file);
        }
        return classPath.toString();
    }

    private static JsonObject query(NanoHTTPD server, String query) throws IOException {
        // The query is sent as the query string of the root path. The response must parse as a
        // JSON object, or getAsJsonObject throws.
        try (var in = URI.create("http://127.0.0.1:" + server.getListeningPort() + "/?" + query).toURL().openStream()) {
            return JsonParser.parseString(new String(in.readAllBytes())).getAsJsonObject();
        }
    }

    /**
     * Returns the data of the first node whose label starts with the prefix. When several labels
     * share the prefix, the earliest one in the nodes array wins.
     */
    private static JsonObject node(JsonObject graph, String label) {
        for (JsonElement node : graph.getAsJsonObject("contents").getAsJsonArray("nodes")) {
            if (node.getAsJsonObject().getAsJsonObject("data").get("label").getAsString().startsWith(label)) {
                return node.getAsJsonObject().getAsJsonObject("data");
            }
        }
        throw new AssertionError("no node " + label + " in " + graph);
    }

    @Test
    void theMethodGraphShowsTheCallOfScaleAndExpandsItsCallee(@TempDir Path dir) throws Exception {
        // The analysis of the app's classes, as the builder's start makes it.
        AnalysisUniverse universe = new AnalysisUniverse();
        // Wraps the host JVMCI meta access, so the test needs a JVM that offers a JVMCI runtime.
        AnalysisMetaAccess metaAccess = new AnalysisMetaAccess(universe, JVMCI.getRuntime().getHostJVMCIBackend().getMetaAccess());
        PointsToAnalysis analysis = new PointsToAnalysis(null, universe, null, metaAccess);
        List<AnalysisType> classes = new ArrayList<>();
        twoJarApp(dir);
        try (URLClassLoader loader = new URLClassLoader(new URL[]{dir.resolve("a.jar").toUri().toURL(), dir.resolve("b.jar").toUri().toURL()})) {
            for (String name : List.of("app.Main", "app.Point", "lib.Report")) {
                // Passing false to Class.forName loads each class without running its static
                // initializer. Each type is then linked before analyze runs.
                classes.add(metaAccess.lookupJavaType(Class.forName(name, false, loader)));
                classes.getLast().link();
            }
            // Runs inside the try, so the loader is closed only after analyze returns.
            analysis.analyze(classes);
        }
        NanoHTTPD server = ServerProvider.startServer(new InspectServerFactory(analysis), "127.0.0.1", 8085, 100);
        try {
            String main = null;
            // If several methods match, the last one wins. If none match, main stays null and the
            // later queries send the text null as the id.
            for (JsonElement method : query(server, "get-method-list=").getAsJsonArray("methods")) {
                if (method.getAsJsonObject().get("label").getAsString().startsWith("Main.main(String[])")) {
                    main = method.getAsJsonObject().get("id").getAsString();
                }
            }
            // The Point.scale invoke node carries a callees list in its info object. Only the
            // first entry of that list is checked.
            JsonObject invoke = node(query(server, "inspect-method=&method-id=" + main), "Invoke(Point.scale(double))");
            JsonObject callee = invoke.getAsJsonObject("info").getAsJsonArray("callees").get(0).getAsJsonObject();
            assertTrue(callee.get("name").getAsString().startsWith("Point.scale(double)"), callee.toString());

            String calleeId = callee.get("id").getAsString();
            // Expanding needs the caller's id, the invoke's id and the callee's id together.
            JsonObject expanded = query(server, "expand-callee=&caller-id=" + main + "&invoke-id=" + invoke.get("id").getAsString() + "&callee-id=" + calleeId);
            // The expanded method node keeps the callee's id, and the field load inside it takes
            // that id as its parent. This shows the callee's body is nested under the callee node.
            assertEquals(calleeId, node(expanded, "app.Point.scale(double)").get("id").getAsString());
            assertEquals(calleeId, node(expanded, "InstanceLoad(Point.x)").get("parent").getAsString());
            // The match is on raw JSON text, so it depends on source being written just before
            // target in the edge data.
            assertTrue(expanded.toString().contains("\"source\":\"" + main + "\",\"target\":\"" + calleeId + "\""), expanded.toString());
        } finally {
            ServerProvider.stopServer(server);
        }
    }
}
