/*
 * Checks that, when a base SBOM file already lists components and their dependencies, the SBOM
 * producer turns calls between analysis types into component dependencies only where the base SBOM
 * lists that dependency. The test writes the base SBOM into the directory given by
 * SubstrateOptions.Path and registers the option values and a VM as image singletons. It then
 * builds a mocked analysis universe whose types and methods the producer reads. Helpers build
 * Mockito mocks that report every type and method as reachable, and the singletons are cleared
 * after each test so they do not carry into the next one.
 */
package com.oracle.svm.enterprise.hosted.sbom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.graalvm.collections.EconomicMap;
import org.graalvm.nativeimage.ImageSingletons;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.oracle.dwarf.expr.DwarfOp;
import com.oracle.dwarf.section.DebugSection;
import com.oracle.graal.pointsto.meta.AnalysisMethod;
import com.oracle.graal.pointsto.meta.AnalysisType;
import com.oracle.graal.pointsto.meta.AnalysisUniverse;
import com.oracle.graal.pointsto.meta.InvokeInfo;
import com.oracle.svm.core.SubstrateOptions;
import com.oracle.svm.core.VM;
import com.oracle.svm.core.option.HostedOptionValues;

import jdk.graal.compiler.options.OptionKey;
import jnr.posix.PosixLibC;

class CollaborativeSBOMProducerTest {

    @AfterEach
    void clear() {
        ImageSingletons.clear();
    }

    /**
     * Mocks a reachable, invoked method declared by the given type, with a single invoke site
     * whose callee list is exactly the given methods; with no callees the method calls nothing.
     */
    private static AnalysisMethod method(AnalysisType type, AnalysisMethod... callees) {
        AnalysisMethod method = mock(AnalysisMethod.class);
        when(method.isReachable()).thenReturn(true);
        when(method.isInvoked()).thenReturn(true);
        when(method.getDeclaringClass()).thenReturn(type);
        InvokeInfo invoke = mock(InvokeInfo.class);
        when(invoke.getAllCallees()).thenReturn(List.of(callees));
        when(method.getInvokes()).thenAnswer(i -> List.of(invoke));
        return method;
    }

    private static AnalysisType type(Class<?> javaClass) {
        AnalysisType type = mock(AnalysisType.class);
        when(type.isReachable()).thenReturn(true);
        // Using thenAnswer instead of thenReturn avoids the compile error that the wildcard in
        // Class<?> would cause against the stubbing's captured type.
        when(type.getJavaClass()).thenAnswer(i -> javaClass);
        when(type.toClassName()).thenReturn(javaClass.getName());
        return type;
    }

    @Test
    void callsBecomeOnlyTheDependenciesThatTheBaseSbomLists(@TempDir Path dir) throws Exception {
        // All three components in the base SBOM get this same location as their jarPath, so only
        // their packageNames lists tell them apart: the packages of PosixLibC, DwarfOp and
        // DebugSection in turn.
        String classes = PosixLibC.class.getProtectionDomain().getCodeSource().getLocation().toString();
        // The base SBOM declares one dependency, posix on dwarf, and none on section.
        Files.writeString(dir.resolve(CollaborativeSBOMProducer.baseSBOMName), """
                        {"metadata": {"tools": {"components": [{"group": "org.acme", "name": "builder", "version": "1.0"}]}},
                         "components": [
                          {"bom-ref": "posix", "group": "org.acme", "name": "posix", "version": "1.0", "jarPath": "%s", "packageNames": ["jnr.posix"]},
                          {"bom-ref": "dwarf", "group": "org.acme", "name": "dwarf", "version": "1.0", "jarPath": "%s", "packageNames": ["com.oracle.dwarf.expr"]},
                          {"bom-ref": "section", "group": "org.acme", "name": "section", "version": "1.0", "jarPath": "%s", "packageNames": ["com.oracle.dwarf.section"]}],
                         "dependencies": [{"ref": "posix", "dependsOn": ["dwarf"]}]}""".formatted(classes, classes, classes));
        EconomicMap<OptionKey<?>, Object> values = EconomicMap.create();
        // Points SubstrateOptions.Path at the temporary directory that holds the base SBOM written
        // above.
        SubstrateOptions.Path.update(values, dir.toString());
        ImageSingletons.add(HostedOptionValues.class, new HostedOptionValues(values));
        VM vm = new VM();
        vm.version = "25.0";
        ImageSingletons.add(VM.class, vm);

        AnalysisType posix = type(PosixLibC.class);
        AnalysisType dwarf = type(DwarfOp.class);
        AnalysisType section = type(DebugSection.class);
        AnalysisUniverse universe = mock(AnalysisUniverse.class);
        when(universe.getTypes()).thenReturn(List.of(posix, dwarf, section));
        AnalysisMethod listed = method(dwarf);
        AnalysisMethod unlisted = method(section);
        // The posix method calls both listed, declared in dwarf, and unlisted, declared in
        // section; the two callees also appear on their own so the universe reports them as
        // methods.
        List<AnalysisMethod> methods = List.of(method(posix, listed, unlisted), listed, unlisted);
        when(universe.getMethods()).thenReturn(methods);

        SBOM sbom = SBOMProducer.createProducer().produceSBOM(universe).sbom();
        Component posixComponent = sbom.getImageComponents().stream().filter(c -> c.getArtifactId().equals("posix")).findFirst().orElseThrow();
        // The call into section does not become a dependency because the base SBOM lists no
        // posix-to-section edge, which leaves only dwarf.
        assertEquals(Set.of("dwarf"), posixComponent.dependencies.stream().map(Component::getArtifactId).collect(Collectors.toSet()));
    }
}
