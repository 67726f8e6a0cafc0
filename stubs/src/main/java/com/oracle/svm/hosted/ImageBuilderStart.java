// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted;

import com.oracle.graal.pointsto.PointsToAnalysis;
import com.oracle.svm.hosted.analysis.Inflation;
import com.oracle.graal.pointsto.inspect.InspectServer;
import com.oracle.graal.pointsto.meta.AnalysisField;
import com.oracle.graal.pointsto.meta.AnalysisMetaAccess;
import com.oracle.graal.pointsto.meta.AnalysisMethod;
import com.oracle.graal.pointsto.meta.AnalysisType;
import com.oracle.graal.pointsto.meta.AnalysisUniverse;
import com.oracle.graal.pointsto.options.PointsToOptionValues;
import com.oracle.svm.core.BuildArtifacts;
import com.oracle.svm.core.BuildDirectoryProvider;
import com.oracle.svm.core.SubstrateOptions;
import com.oracle.svm.core.SubstrateTargetDescription;
import com.oracle.svm.core.encoder.SymbolEncoder;
import com.oracle.svm.core.feature.InternalFeature;
import com.oracle.svm.core.genscavenge.HeapImpl;
import com.oracle.svm.core.heap.Heap;
import com.oracle.svm.core.util.ExitStatus;
import com.oracle.svm.core.util.InterruptImageBuilding;
import com.oracle.svm.core.util.UserError;
import com.oracle.svm.enterprise.hosted.obfuscation.ObfuscationFeature;
import com.oracle.svm.util.GuestAccess;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.annotation.Annotation;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Consumer;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.graalvm.collections.EconomicMap;
import org.graalvm.nativeimage.ImageInfo;
import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;
import org.graalvm.nativeimage.hosted.Feature;
import org.graalvm.nativeimage.hosted.FieldValueTransformer;

import com.oracle.svm.core.feature.AutomaticallyRegisteredFeatureServiceRegistration;
import com.oracle.svm.core.option.HostedOptionKey;
import com.oracle.svm.core.option.HostedOptionValues;
import com.oracle.svm.hosted.image.AbstractImage;
import com.oracle.svm.hosted.meta.HostedMetaAccess;
import com.oracle.svm.hosted.meta.HostedUniverse;

import jdk.graal.compiler.options.OptionDescriptor;
import jdk.graal.compiler.options.OptionDescriptors;
import jdk.graal.compiler.options.OptionKey;
import jdk.vm.ci.aarch64.AArch64;
import jdk.vm.ci.amd64.AMD64;
import jdk.vm.ci.code.Architecture;
import jdk.vm.ci.code.TargetDescription;
import jdk.vm.ci.runtime.JVMCI;

/**
 * The builder's start, as far as the plug-ins need it: it finds in the classes of the build every
 * option table and every feature the builder would load, sets the options of its command line
 * ({@code -H:Name=value}, {@code -H:+Name}, {@code -H:-Name}), and drives the features' hooks in
 * the order of a build. It compiles nothing, lays out the (empty) code section and writes an empty image file. A feature whose hook throws is
 * reported with the hook's name and takes no further part; the others go on, and the exit status
 * tells that a feature failed.
 */
public final class ImageBuilderStart {

    /** The marks by which the builder loads a feature unasked, in either of their packages. */
    private static final Set<String> FEATURE_ANNOTATIONS = Set.of("AutomaticallyRegisteredFeature", "AutomaticFeature");
    /** The variable in which the builder's driver hands the builder its temporary folder. */
    private static final String DRIVER_TEMP_DIR = "DRIVER_TEMP_DIR_ENV_VARIABLE";

    private final PrintStream out;
    private final ClassLoader loader = ImageBuilderStart.class.getClassLoader();
    private final List<Path> classPath = new ArrayList<>();
    /** The class path of the image to build ({@code -cp}), and the loader of its classes. */
    private final List<Path> imageClassPath = new ArrayList<>();
    private ClassLoader imageLoader = loader;
    private final List<OptionDescriptors> optionTables = new ArrayList<>();
    private final Set<Class<?>> featureClasses = new TreeSet<>((a, b) -> a.getName().compareTo(b.getName()));
    private final Map<Class<?>, Loaded> features = new LinkedHashMap<>();
    /** Features that a registration names and the build does not hold, with the registration. */
    private final Map<String, String> absent = new TreeMap<>();

    /** One feature as the build sees it. */
    private static final class Loaded {
        Feature feature;
        boolean inConfiguration;
        String failure;
        final Set<String> singletons = new TreeSet<>();
    }

    private ImageBuilderStart(PrintStream out) {
        this.out = out;
    }

    public static void main(String[] args) {
        System.exit(run(args, System.out));
    }

    /**
     * Runs the start with the builder's arguments: options as {@code -H:...}, features named with
     * {@code --features=a.B,c.D} beside those it finds, system properties of the build as
     * {@code -Dkey=value} (the platform to build for is {@code -Dsvm.platform=<its class>}).
     * Returns the exit status: 0 when the build's hooks have all run and no feature failed, 1 when
     * a feature failed (it is reported, and the others go on), or a user error or a failing option
     * check stops the build, 2 when the command line is refused.
     */
    public static int run(String[] args, PrintStream out) {
        return new ImageBuilderStart(out).build(args);
    }

    private int build(String[] args) {
        try {
            return buildImage(args);
        } catch (UserError.UserException e) {
            out.println("Error: " + e.getMessage());
            return 1;
        } catch (InterruptImageBuilding e) {
            out.println(e.getMessage());
            return e.getExitStatus() != null ? e.getExitStatus().getValue() : 1;
        }
    }

    private int buildImage(String[] args) {
        ImageSingletons.clear();
        List<String> named = new ArrayList<>();
        /* The folders of classes on the class path, also those a launcher's jar names. */
        try {
            for (URL root : Collections.list(loader.getResources(""))) {
                if (root.getProtocol().equals("file")) {
                    classPath.add(Path.of(root.toURI()));
                    scan(classPath.getLast());
                }
            }
            // The builder's home, which holds its distribution's files (the profile inference engine): the folder the build prepares beside the start's classes.
            ImageSingletons.add(BuildDirectoryProvider.class, new BuildDirectoryProvider(Path.of(ImageBuilderStart.class.getProtectionDomain().getCodeSource().getLocation().toURI()).resolveSibling("builder-home")));
        } catch (IOException | URISyntaxException e) {
            out.println("Error: cannot read the class path: " + e);
            return 2;
        }
        out.println("option tables: " + optionTables.size());

        EconomicMap<OptionKey<?>, Object> values = EconomicMap.create();
        for (int i = 0; i < args.length; i++) {
            String arg = args[i];
            if ((arg.equals("-cp") || arg.equals("-classpath") || arg.equals("--class-path")) && i + 1 < args.length || arg.startsWith("--class-path=")) {
                String entries = arg.startsWith("--class-path=") ? arg.substring("--class-path=".length()) : args[++i];
                for (String entry : entries.split(java.io.File.pathSeparator)) {
                    imageClassPath.add(Path.of(entry).toAbsolutePath());
                }
            } else if (arg.startsWith("--features=")) {
                named.addAll(List.of(arg.substring("--features=".length()).split(",")));
            } else if (arg.startsWith("-D") && arg.contains("=")) {
                System.setProperty(arg.substring(2, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1));
            } else if (!setOption(arg, values)) {
                return 2;
            }
        }
        // The builder's driver hands the builder an absolute image folder (and class path, made absolute above).
        SubstrateOptions.Path.update(values, Path.of(SubstrateOptions.Path.getValueOrDefault(values)).toAbsolutePath().toString());
        ImageSingletons.add(HostedOptionValues.class, new HostedOptionValues(values));
        // A build that is not layered has loaded no singletons from a base layer.
        ImageSingletons.add(com.oracle.svm.core.layeredimagesingleton.LoadedLayeredImageSingletonInfo.class, new com.oracle.svm.core.layeredimagesingleton.LoadedLayeredImageSingletonInfo());
        // The image is built for the platform chosen, else this machine; the builder's version is that of the JDK it runs on.
        ImageSingletons.add(Platform.class, targetPlatform());
        Architecture arch = JVMCI.getRuntime().getHostJVMCIBackend().getTarget().arch;
        if (Platform.includedIn(Platform.AMD64.class) && !(arch instanceof AMD64)) {
            arch = new AMD64(EnumSet.noneOf(AMD64.CPUFeature.class));
        } else if (Platform.includedIn(Platform.AARCH64.class) && !(arch instanceof AArch64)) {
            arch = new AArch64(EnumSet.noneOf(AArch64.CPUFeature.class));
        }
        SubstrateTargetDescription target = new SubstrateTargetDescription(arch, true, 16, 4096, false);
        ImageSingletons.add(TargetDescription.class, target);
        ImageSingletons.add(SubstrateTargetDescription.class, target);
        // A G1 build links the native G1 library, whose constants for the target the builder hands on.
        if (com.oracle.svm.enterprise.core.DebugOptions.UseG1GC.getValue()) {
            ImageSingletons.add(com.oracle.svm.enterprise.gc.g1.G1Constants.class, com.oracle.svm.enterprise.gc.g1.nativelib.G1LibraryConstants.forTarget(target));
        }
        System.setProperty(ImageInfo.PROPERTY_IMAGE_KIND_KEY, SubstrateOptions.SharedLibrary.getValue() ? "shared" : "executable");
        com.oracle.svm.core.VM vm = new com.oracle.svm.core.VM();
        vm.version = Runtime.version().toString();
        System.setProperty("org.graalvm.version", System.getProperty("org.graalvm.version", vm.version));
        ImageSingletons.add(com.oracle.svm.core.VM.class, vm);
        // The builder's class initialization policy, which features tell what to initialize when.
        ImageSingletons.add(org.graalvm.nativeimage.impl.RuntimeClassInitializationSupport.class, new org.graalvm.nativeimage.impl.RuntimeClassInitializationSupport());
        // The builder's supports that features look up: calls through the GOT, reflection, modules, JNI, the heap's breakdown, C global data.
        ImageSingletons.add(com.oracle.svm.hosted.pltgot.HostedPLTGOTConfiguration.class, new com.oracle.svm.hosted.pltgot.HostedPLTGOTConfiguration());
        ImageSingletons.add(org.graalvm.nativeimage.impl.RuntimeReflectionSupport.class, new com.oracle.svm.hosted.reflect.ReflectionDataBuilder());
        ImageSingletons.add(com.oracle.svm.hosted.reflect.ReflectionHostedSupport.class, new com.oracle.svm.hosted.reflect.ReflectionHostedSupport());
        ImageSingletons.add(ApplicationModules.class, new ApplicationModules());
        ImageSingletons.add(com.oracle.svm.core.jni.access.JNIReflectionDictionary.class, new com.oracle.svm.core.jni.access.JNIReflectionDictionary());
        ImageSingletons.add(HeapBreakdownProvider.class, new HeapBreakdownProvider());
        ImageSingletons.add(Log4ShellSupport.class, new Log4ShellSupport());
        // The calls of dynamic-access methods in the class path's entries that the options track, found after the analysis.
        ImageSingletons.add(DynamicAccessDetectionSupport.class, new DynamicAccessDetectionSupport(imageClassPath, SubstrateOptions.TrackDynamicAccess.getValue().values()));
        ImageSingletons.add(com.oracle.svm.core.c.CGlobalDataLoadPolicy.class, new com.oracle.svm.core.c.CGlobalDataLoadPolicy());
        ImageSingletons.add(com.oracle.svm.core.BuildPhaseProvider.class, new com.oracle.svm.core.BuildPhaseProvider());
        if (!validateOptions()) {
            return 1;
        }
        // Obfuscation builds twice: the start does the builder's driver's part, unless a driver already did.
        if (ObfuscationFeature.Options.AdvancedObfuscation.hasBeenSet() && System.getenv(DRIVER_TEMP_DIR) == null) {
            return drive(args);
        }
        // The folder the image and the build's other files go to.
        try {
            Files.createDirectories(SubstrateOptions.getImagePath());
        } catch (IOException e) {
            throw UserError.abort(e, "Cannot create the image folder %s: %s", SubstrateOptions.getImagePath(), e);
        }

        URL[] urls = new URL[imageClassPath.size()];
        for (int i = 0; i < urls.length; i++) {
            try {
                urls[i] = imageClassPath.get(i).toUri().toURL();
            } catch (java.net.MalformedURLException e) {
                throw UserError.abort("Invalid class path entry %s", imageClassPath.get(i));
            }
        }
        imageLoader = new URLClassLoader(urls, loader);
        FeatureImpl.IsInConfigurationAccessImpl configuration = new FeatureImpl.IsInConfigurationAccessImpl(imageLoader, imageClassPath);
        for (String name : named) {
            Class<?> c = configuration.findClassByName(name);
            if (c == null) {
                out.println("Error: feature class " + name + " not found");
                return 2;
            }
            UserError.guarantee(Feature.class.isAssignableFrom(c), "Class %s named by --features is not a feature", name);
            // The features named on the command line are taken in first, before those the builder finds.
            register(c, configuration);
        }
        for (Class<?> c : featureClasses) {
            register(c, configuration);
        }
        driveHooks();

        int in = 0;
        int failed = 0;
        for (Map.Entry<Class<?>, Loaded> e : features.entrySet()) {
            Loaded f = e.getValue();
            StringBuilder line = new StringBuilder("feature ").append(e.getKey().getName()).append(": ").append(f.inConfiguration ? "in" : "out");
            if (!f.singletons.isEmpty()) {
                line.append(", singletons ").append(String.join(" ", f.singletons));
            }
            if (f.failure != null) {
                line.append(", failed in ").append(f.failure);
                failed++;
            }
            in += f.inConfiguration ? 1 : 0;
            out.println(line);
        }
        absent.forEach((feature, registration) -> out.println("feature " + feature + ": not in the build (named by " + registration + ")"));
        out.println("features: " + features.size() + " loaded, " + in + " in the configuration, " + failed + " failed, " + absent.size() + " named but not in the build");
        return failed == 0 ? 0 : 1;
    }

    /**
     * As the builder's driver: makes its temporary folder, runs the build in a JVM it launches with
     * that folder in the environment, and builds again when the first build asks for it.
     */
    private int drive(String[] args) {
        try {
            Path tempDirectory = Files.createTempDirectory("image-driver");
            int status = launch(args, tempDirectory, List.of());
            if (status == ExitStatus.REBUILD_AFTER_ANALYSIS.getValue()) {
                status = launch(args, tempDirectory, List.of("-Dcom.oracle.svm.rebuild=true"));
            }
            return status;
        } catch (IOException | InterruptedException e) {
            out.println("Error: cannot run the build: " + e);
            return 1;
        }
    }

    /** Runs the start in a JVM with this one's flags and class path; its output goes to this start's. */
    private int launch(String[] args, Path tempDirectory, List<String> properties) throws IOException, InterruptedException {
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString()));
        command.addAll(ManagementFactory.getRuntimeMXBean().getInputArguments());
        command.addAll(properties);
        command.addAll(List.of("-cp", System.getProperty("java.class.path"), ImageBuilderStart.class.getName()));
        command.addAll(List.of(args));
        ProcessBuilder builder = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT);
        builder.environment().put(DRIVER_TEMP_DIR, tempDirectory.toString());
        Process process = builder.start();
        process.getInputStream().transferTo(out);
        return process.waitFor();
    }

    /** Looks at every class below {@code root}: option tables, marked features, registrations. */
    private void scan(Path root) {
        List<String> names;
        try {
            names = classNames(root);
        } catch (IOException e) {
            out.println("Warning: cannot read " + root + ": " + e);
            return;
        }
        for (String name : names) {
            Class<?> c;
            try {
                c = Class.forName(name, false, loader);
            } catch (ClassNotFoundException | LinkageError e) {
                continue;
            }
            if (c.isInterface() || Modifier.isAbstract(c.getModifiers())) {
                continue;
            }
            try {
                if (OptionDescriptors.class.isAssignableFrom(c)) {
                    OptionDescriptors table = (OptionDescriptors) instantiate(c);
                    // Each key takes the name its table gives it, so that messages name an option as the command line does.
                    table.forEach(d -> {
                    });
                    optionTables.add(table);
                } else if (AutomaticallyRegisteredFeatureServiceRegistration.class.isAssignableFrom(c)) {
                    String featureName = ((AutomaticallyRegisteredFeatureServiceRegistration) instantiate(c)).getClassName();
                    try {
                        featureClasses.add(Class.forName(featureName, false, loader));
                    } catch (ClassNotFoundException e) {
                        absent.put(featureName, name);
                    }
                } else if (isMarkedFeature(c)) {
                    featureClasses.add(c);
                }
            } catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
                out.println("Warning: " + name + ": " + e);
            }
        }
    }

    private static boolean isMarkedFeature(Class<?> c) {
        for (Annotation a : c.getDeclaredAnnotations()) {
            if (FEATURE_ANNOTATIONS.contains(a.annotationType().getSimpleName())) {
                return true;
            }
        }
        return false;
    }

    /** The platform chosen by its class, else the one of this machine, by system and architecture. */
    private static Platform targetPlatform() {
        try {
            if (System.getProperty(Platform.PLATFORM_PROPERTY_NAME) != null) {
                return (Platform) instantiate(Class.forName(System.getProperty(Platform.PLATFORM_PROPERTY_NAME)));
            }
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw UserError.abort("Cannot use the platform %s: %s", System.getProperty(Platform.PLATFORM_PROPERTY_NAME), e);
        }
        for (Class<?> c : Platform.class.getDeclaredClasses()) {
            if (Platform.class.isAssignableFrom(c) && c.getSimpleName().contains("_") && c != Platform.HOSTED_ONLY.class && Platform.includedIn(c.asSubclass(Platform.class))) {
                try {
                    return (Platform) instantiate(c);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalStateException("no platform for " + System.getProperty("os.name") + " " + System.getProperty("os.arch"));
    }

    /** A feature marked for other platforms than the one the image is built for stays out. */
    private static boolean forThisPlatform(Class<?> c) {
        Platforms platforms = c.getAnnotation(Platforms.class);
        return platforms == null || Stream.of(platforms.value()).anyMatch(Platform::includedIn);
    }

    private static Object instantiate(Class<?> c) throws ReflectiveOperationException {
        Constructor<?> constructor = c.getDeclaredConstructor();
        constructor.setAccessible(true);
        return constructor.newInstance();
    }

    /** Sets one {@code -H:} option by its name in the option tables; false when it is refused. */
    private boolean setOption(String arg, EconomicMap<OptionKey<?>, Object> values) {
        if (!arg.startsWith("-H:")) {
            out.println("Error: unrecognized argument " + arg);
            return false;
        }
        String option = arg.substring("-H:".length());
        String name;
        String value;
        if (option.startsWith("+") || option.startsWith("-")) {
            name = option.substring(1);
            value = String.valueOf(option.startsWith("+"));
        } else if (option.contains("=")) {
            name = option.substring(0, option.indexOf('='));
            value = option.substring(option.indexOf('=') + 1);
        } else {
            out.println("Error: option " + arg + " needs =value, or + or - before a boolean option's name");
            return false;
        }
        List<OptionDescriptor> found = new ArrayList<>();
        for (OptionDescriptors table : optionTables) {
            OptionDescriptor d = table.get(name);
            if (d != null) {
                found.add(d);
            }
        }
        if (found.isEmpty()) {
            out.println("Error: could not find option " + name + " (" + arg + ")");
            return false;
        }
        for (OptionDescriptor d : found) {
            if ((option.startsWith("+") || option.startsWith("-")) && d.getOptionValueType() != Boolean.class) {
                out.println("Error: option " + name + " is not a boolean option (" + arg + ")");
                return false;
            }
            try {
                Object defaults = d.getOptionKey().getDefaultValue();
                String delimiter = defaults instanceof com.oracle.svm.core.option.LocatableMultiOptionValue<?> m ? m.getDelimiter()
                                : defaults instanceof com.oracle.svm.shared.option.LocatableMultiOptionValue<?> m ? m.getDelimiter() : null;
                if (delimiter != null) {
                    // An option of several values takes each part of the text as one value.
                    for (String part : delimiter.isEmpty() ? new String[]{value} : value.split(Pattern.quote(delimiter))) {
                        d.getOptionKey().update(values, d.getOptionValueType().getSimpleName().equals("Paths") ? Path.of(part) : part);
                    }
                } else if (d.getOptionValueType() == String[].class) {
                    String[] current = (String[]) (values.containsKey(d.getOptionKey()) ? values.get(d.getOptionKey()) : defaults);
                    d.getOptionKey().update(values, Stream.concat(current == null ? Stream.empty() : Stream.of(current), Stream.of(value)).toArray(String[]::new));
                } else {
                    d.getOptionKey().update(values, parse(d.getOptionValueType(), value));
                }
            } catch (IllegalArgumentException e) {
                out.println("Error: invalid value for option " + arg + ": " + e.getMessage());
                return false;
            }
        }
        return true;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object parse(Class<?> type, String value) {
        if (type == Boolean.class) {
            if (!value.equals("true") && !value.equals("false")) {
                throw new IllegalArgumentException("not true or false: " + value);
            }
            return Boolean.valueOf(value);
        } else if (type == Integer.class) {
            return Integer.valueOf(value);
        } else if (type == Long.class) {
            return Long.valueOf(value);
        } else if (type == Float.class) {
            return Float.valueOf(value);
        } else if (type == Double.class) {
            return Double.valueOf(value);
        } else if (type == String.class) {
            return value;
        } else if (type.isEnum()) {
            return Enum.valueOf((Class<Enum>) type, value);
        }
        throw new IllegalArgumentException("values of type " + type.getName() + " are not read from the command line");
    }

    /**
     * Runs the own check of each build option the command line set, as the builder does once it is
     * read; false when one fails other than with a user error, which stops the build.
     */
    private boolean validateOptions() {
        boolean valid = true;
        for (OptionDescriptors table : optionTables) {
            for (OptionDescriptor d : table) {
                if (d.getOptionKey() instanceof HostedOptionKey<?> key && key.hasBeenSet()) {
                    try {
                        key.validate();
                    } catch (RuntimeException | LinkageError e) {
                        out.println("Error: option " + d.getName() + ": " + e);
                        valid = false;
                    }
                }
            }
        }
        return valid;
    }

    /**
     * Creates the feature and asks it whether it is in the configuration (a feature for other
     * platforms is not); only a feature that is takes in the features it requires, before itself.
     */
    private void register(Class<?> c, FeatureImpl.IsInConfigurationAccessImpl configuration) {
        if (features.containsKey(c)) {
            return;
        }
        Loaded f = new Loaded();
        features.put(c, f);
        try {
            f.feature = (Feature) instantiate(c);
        } catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
            f.failure = "its creation: " + (e.getCause() != null ? e.getCause() : e);
            return;
        }
        if (forThisPlatform(c)) {
            call(f, "isInConfiguration", feature -> f.inConfiguration = feature.isInConfiguration(configuration));
        }
        if (!f.inConfiguration) {
            return;
        }
        List<Class<? extends Feature>> required;
        try {
            required = f.feature.getRequiredFeatures();
        } catch (RuntimeException | LinkageError e) {
            f.failure = "getRequiredFeatures: " + e;
            return;
        }
        /* The required features go before the one that requires them. */
        features.remove(c);
        for (Class<? extends Feature> r : required) {
            register(r, configuration);
        }
        features.put(c, f);
    }

    private void driveHooks() {
        Set<Field> unsafeAccessedFields = new LinkedHashSet<>();
        Map<Field, FieldValueTransformer> transformers = new LinkedHashMap<>();
        Set<Object> immutableObjects = new HashSet<>();
        Path tempDirectory;
        try {
            tempDirectory = Files.createTempDirectory("image-build");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        // The analysis over the host's JVMCI meta access; every class of the image's class path is reachable.
        AnalysisUniverse aUniverse = new AnalysisUniverse();
        AnalysisMetaAccess aMetaAccess = new AnalysisMetaAccess(aUniverse, JVMCI.getRuntime().getHostJVMCIBackend().getMetaAccess());
        SVMHost hostVM = new SVMHost(HostedOptionValues.singleton(), new ImageClassLoader(imageLoader, imageClassPath), null, null, null);
        PointsToAnalysis analysis = new Inflation(HostedOptionValues.singleton(), aUniverse, hostVM, aMetaAccess);
        aUniverse.setBigbang(analysis);
        ImageSingletons.add(GuestAccess.class, new GuestAccess(aMetaAccess.getWrapped()));
        FeatureImpl.DuringAnalysisAccessImpl duringAnalysis = new FeatureImpl.DuringAnalysisAccessImpl(imageLoader, imageClassPath, unsafeAccessedFields, transformers, analysis);

        hook("onRegistration", f -> {
            if (f instanceof InternalFeature internal) {
                internal.onRegistration(new InternalFeature.OnRegistrationAccess());
            }
        });
        hook("afterRegistration", f -> f.afterRegistration(new FeatureImpl.AfterRegistrationAccessImpl(imageLoader, imageClassPath)));
        // The builder's own configuration, unless a feature installed another.
        HostedConfiguration.setInstanceIfEmpty(new HostedConfiguration());
        // The builder's own collector, unless a feature installed another.
        if (SubstrateOptions.useSerialGC() && !ImageSingletons.contains(Heap.class)) {
            ImageSingletons.add(Heap.class, new HeapImpl());
        }
        hook("duringSetup", f -> f.duringSetup(new FeatureImpl.DuringSetupAccessImpl(imageLoader, imageClassPath, analysis)));
        hook("beforeAnalysis", f -> f.beforeAnalysis(new FeatureImpl.BeforeAnalysisAccessImpl(imageLoader, imageClassPath, unsafeAccessedFields, transformers, analysis)));
        // The analysis of what it registered: the flows of its methods, from their bytecode.
        analysis.analyze(registerClassPath(aMetaAccess));
        DynamicAccessDetectionSupport.singleton().detect(aUniverse.getMethods());
        // The analysis runs again as long as a feature asks for another iteration.
        do {
            // The native-image builder runs the points-to analysis to a fixed point again before
            // each round of duringAnalysis. Here no analysis runs between rounds, so anything a
            // feature registers in a round is never analysed. The loop only repeats the hook for
            // as long as a feature keeps asking for another iteration.
            duringAnalysis.analysisIterationRequired = false;
            hook("duringAnalysis", f -> f.duringAnalysis(duringAnalysis));
        } while (duringAnalysis.analysisIterationRequired);
        FeatureImpl.AfterAnalysisAccessImpl afterAnalysis = new FeatureImpl.AfterAnalysisAccessImpl(imageLoader, imageClassPath, analysis);
        hook("afterAnalysis", f -> f.afterAnalysis(afterAnalysis));
        if (PointsToOptionValues.InspectGraphs.getValue(HostedOptionValues.singleton())) {
            InspectServer.runInspection(afterAnalysis.getBigBang());
        }
        // The hosted universe of all that the analysis holds, and its meta access, which exist from universe building on.
        HostedMetaAccess hMetaAccess = new HostedMetaAccess(new HostedUniverse(analysis), aMetaAccess);
        // The image names its types and methods as the symbol encoder gives them (obfuscation's renames them).
        SymbolEncoder encoder = SymbolEncoder.singleton();
        hMetaAccess.getUniverse().getTypes().forEach(t -> encoder.encodeClass(t.getJavaClass().getName()));
        hMetaAccess.getUniverse().getMethods().forEach(m -> encoder.encodeMethod(m.getName(), m.getDeclaringClass().getJavaClass()));
        ImageSingletons.add(com.oracle.svm.core.hub.DynamicHubSupport.class, new com.oracle.svm.core.hub.DynamicHubSupport(hMetaAccess.getUniverse().getTypes().size() - 1));
        hook("beforeUniverseBuilding", f -> f.beforeUniverseBuilding(new FeatureImpl.BeforeUniverseBuildingAccessImpl(imageLoader, imageClassPath, hMetaAccess)));
        hook("beforeCompilation", f -> f.beforeCompilation(new FeatureImpl.BeforeCompilationAccessImpl(imageLoader, imageClassPath, immutableObjects, hMetaAccess)));
        // The code cache of the configuration over the compilations (none: the start compiles nothing), laid out.
        com.oracle.svm.hosted.image.NativeImageHeap heap = new com.oracle.svm.hosted.image.NativeImageHeap();
        heap.aUniverse = aUniverse;
        heap.hMetaAccess = hMetaAccess;
        com.oracle.svm.hosted.image.NativeImageCodeCache codeCache = HostedConfiguration.instance().newCodeCacheFactory().newCodeCache(new com.oracle.svm.hosted.code.CompileQueue(), heap, ImageSingletons.lookup(Platform.class), tempDirectory);
        com.oracle.svm.core.BuildPhaseProvider.markCompileQueueFinished();
        // The code cache comes from an empty compile queue, so no method has code to lay out. The
        // native-image builder compiles every method the analysis found reachable before this
        // point. Hooks that read code offsets or method sizes therefore see no compiled methods.
        codeCache.layoutMethods();
        hook("afterCompilation", f -> f.afterCompilation(new FeatureImpl.AfterCompilationAccessImpl(imageLoader, imageClassPath, immutableObjects, hMetaAccess, codeCache)));
        hook("beforeHeapLayout", f -> f.beforeHeapLayout(new FeatureImpl.BeforeHeapLayoutAccessImpl(imageLoader, imageClassPath)));
        AbstractImage image = new com.oracle.svm.hosted.image.NativeImage(heap, codeCache);
        long imageHeapSize = 0;
        Integer debugInfoSize = null;
        // The image heap, laid out by the heap layouter that a feature installed; the start prints where each partition begins.
        if (ImageSingletons.contains(com.oracle.svm.core.image.ImageHeapLayouter.class)) {
            com.oracle.svm.core.image.ImageHeapLayoutInfo layout = image.getHeap().layout(ImageSingletons.lookup(com.oracle.svm.core.image.ImageHeapLayouter.class),
                            hMetaAccess.getUniverse().getTypes(), immutableObjects, SubstrateOptions.getPageSize());
            Map<String, Long> starts = new TreeMap<>();
            image.getHeap().getObjects().forEach(o -> starts.merge(o.getPartition().getName(), o.getOffset(), Math::min));
            out.println("image heap: " + image.getHeap().getObjects().size() + " objects, " + layout.getSize() + " bytes from offset " + layout.getStartOffset() + ", partitions from " + starts);
            imageHeapSize = layout.getSize();
            HeapBreakdownProvider.singleton().calculate(image.getHeap().getObjects());
        }
        hook("afterHeapLayout", f -> f.afterHeapLayout(new FeatureImpl.AfterHeapLayoutAccessImpl(imageLoader, imageClassPath)));
        hook("afterAbstractImageCreation", f -> {
            if (f instanceof InternalFeature internal) {
                internal.afterAbstractImageCreation(new FeatureImpl.AfterAbstractImageCreationAccessImpl(imageLoader, imageClassPath, image));
            }
        });
        hook("beforeImageWrite", f -> f.beforeImageWrite(new FeatureImpl.BeforeImageWriteAccessImpl(imageLoader, imageClassPath, image, hMetaAccess)));
        // The image file itself: it holds nothing, as nothing is compiled.
        Path imagePath = SubstrateOptions.getImagePath().resolve(SubstrateOptions.Name.getValue());
        try {
            // The native-image builder links the compiled code and the image heap into an
            // executable or a shared library. Here the file only exists under the image's name, so
            // that afterImageWrite and the build artifacts have a path to point at.
            Files.write(imagePath, new byte[0]);
        } catch (IOException e) {
            throw UserError.abort(e, "Cannot write the image %s: %s", imagePath, e);
        }
        // The debug info that a feature wrote into the image's debug object file, as an ELF object
        // in the generated files, named as the image (for an executable, the image itself).
        if (image.getDebugObjectFile() != null) {
            Path debugDataFile = NativeImageGenerator.generatedFiles(HostedOptionValues.singleton()).resolve(SubstrateOptions.Name.getValue() + image.getImageKind().getFilenameSuffix());
            try {
                image.getDebugObjectFile().write(debugDataFile, ImageSingletons.lookup(TargetDescription.class).arch);
                debugInfoSize = (int) Files.size(debugDataFile);
            } catch (IOException e) {
                throw UserError.abort(e, "Cannot write the debug info %s: %s", debugDataFile, e);
            }
        }
        BuildArtifacts.singleton().add(BuildArtifacts.ArtifactType.EXECUTABLE, imagePath);
        hook("afterImageWrite", f -> f.afterImageWrite(new FeatureImpl.AfterImageWriteAccessImpl(imageLoader, imageClassPath, imagePath, tempDirectory)));
        // The build has succeeded: the progress reporter records its metrics (nothing was compiled) and its features add their artifacts.
        ProgressReporter.singleton().recordBuildMetrics(aUniverse, 0, 0, imageHeapSize, debugInfoSize);
        hook("createAdditionalArtifactsOnSuccess", f -> {
            if (f instanceof ProgressReporterFeature reporter) {
                reporter.createAdditionalArtifactsOnSuccess(BuildArtifacts.singleton());
            }
        });
        hook("cleanup", Feature::cleanup);
    }

    /**
     * Makes every class of the image's class path (jars and folders) linked and reachable for the
     * analysis, with its methods, constructors and fields. A class that cannot be loaded or linked
     * is left out, as the builder leaves out what it cannot link. Returns the classes.
     */
    private List<AnalysisType> registerClassPath(AnalysisMetaAccess metaAccess) {
        List<AnalysisType> classes = new ArrayList<>();
        for (Path entry : imageClassPath) {
            List<String> names = List.of();
            try {
                names = classNames(entry);
            } catch (IOException e) {
                out.println("Warning: cannot read " + entry + ": " + e);
            }
            for (String name : names) {
                try {
                    AnalysisType type = metaAccess.lookupJavaType(Class.forName(name, false, imageLoader));
                    type.link();
                    type.registerAsReachable();
                    Stream.of(type.getDeclaredMethods(false), type.getDeclaredConstructors(false)).flatMap(Stream::of).forEach(AnalysisMethod::registerAsReachable);
                    Stream.of(type.getInstanceFields(false), type.getStaticFields()).flatMap(Stream::of).forEach(AnalysisField::registerAsReachable);
                    classes.add(type);
                } catch (ClassNotFoundException | LinkageError e) {
                    continue;
                }
            }
        }
        return classes;
    }

    /**
     * The names of the classes below a folder or in a jar, in order; module and package infos
     * (named with a dash) and the copies for other Java versions under META-INF are left out. An
     * entry that is neither holds none.
     */
    private static List<String> classNames(Path root) throws IOException {
        List<String> entries = List.of();
        if (Files.isDirectory(root)) {
            try (Stream<Path> files = Files.walk(root)) {
                entries = files.map(p -> root.relativize(p).toString().replace(java.io.File.separatorChar, '/')).toList();
            }
        } else if (Files.isRegularFile(root)) {
            try (java.util.jar.JarFile jar = new java.util.jar.JarFile(root.toFile())) {
                entries = jar.stream().map(java.util.jar.JarEntry::getName).toList();
            }
        }
        return entries.stream().filter(n -> n.endsWith(".class") && !n.contains("-") && !n.startsWith("META-INF/")).map(
                        n -> n.substring(0, n.length() - ".class".length()).replace('/', '.')).sorted().toList();
    }

    /** Calls one hook on every feature in the configuration that has not failed. */
    private void hook(String name, Consumer<Feature> hook) {
        for (Loaded f : features.values()) {
            if (f.inConfiguration && f.failure == null) {
                call(f, name, hook);
            }
        }
    }

    private static void call(Loaded f, String name, Consumer<Feature> hook) {
        Set<Class<?>> before = ImageSingletons.keys();
        try {
            hook.accept(f.feature);
        } catch (UserError.UserException | InterruptImageBuilding e) {
            throw e;
        } catch (RuntimeException | LinkageError | AssertionError e) {
            f.failure = name + ": " + e;
        }
        for (Class<?> key : ImageSingletons.keys()) {
            if (!before.contains(key)) {
                f.singletons.add(key.getName());
            }
        }
    }
}
