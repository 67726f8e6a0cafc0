/*
 * Describes eight engine cache options to the GraalVM options API, pairing each option key held in
 * EngineOptions with its dotted name, help text, category and stability. Callers either look up
 * one option by name through get or walk all of them through iterator. Both paths build new
 * descriptor objects on every call instead of returning stored ones, so no state is kept between
 * calls. The switch and the list spell out the same descriptors separately, so adding, renaming or
 * changing an option means editing both places in the same way.
 */
package com.oracle.svm.enterprise.truffle;

import com.oracle.truffle.api.dsl.GeneratedBy;

import java.util.Arrays;
import java.util.Iterator;

import org.graalvm.options.OptionCategory;
import org.graalvm.options.OptionDescriptor;
import org.graalvm.options.OptionDescriptors;
import org.graalvm.options.OptionStability;

/**
 * Every descriptor here is marked not deprecated and experimental. Only Cache, CacheLoad and
 * CacheStore are USER options; the other five are EXPERT.
 */
@GeneratedBy(EngineOptions.class)
final class EngineCacheOptionDescriptors implements OptionDescriptors {

    /**
     * Matches the full name exactly, including the "engine." prefix and letter case. For example,
     * "engine.CacheLoad" yields the CACHE_LOAD descriptor, while "CacheLoad" or "engine.cacheload"
     * fall through to null.
     */
    @Override
    public OptionDescriptor get(String value) {
        // A switch on a String compares by hashCode and then by equals, so a null name throws
        // NullPointerException here instead of returning null.
        switch (value) {
            case "engine.Cache":
                return OptionDescriptor.newBuilder(EngineOptions.CACHE, "engine.Cache").deprecated(false).help("Loads and stores the cached engine from/to the configured path.").category(OptionCategory.USER).stability(OptionStability.EXPERIMENTAL).build();
            // The help lists five policies, none, compiled, hot, aot and executed, and names hot
            // as the default. Each %n is the java.util.Formatter line separator between entries.
            case "engine.CacheCompile":
                return OptionDescriptor.newBuilder(EngineOptions.CACHE_COMPILE, "engine.CacheCompile").deprecated(false).help("Policy to use to to force compilation for executed call targets before persisting the engine. Possible values are:%n  - 'none':     No compilations will be persisted and existing compilations will be invalidated.%n  - 'compiled': No compilations will be forced but finished compilations will be persisted.%n  - 'hot':      (default) All started compilations will be completed and then persisted. %n  - 'aot':      All started and AOT compilable roots will be forced to compile and persisted.%n  - 'executed': All executed and all AOT compilable roots will be forced to compile.").category(OptionCategory.EXPERT).stability(
                                OptionStability.EXPERIMENTAL).build();
            // By the help text, leaving this unset selects the last tier compiler, so setting it
            // true matches the default.
            case "engine.CacheCompileUseLastTier":
                return OptionDescriptor.newBuilder(EngineOptions.CACHE_COMPILE_USE_LAST_TIER, "engine.CacheCompileUseLastTier").deprecated(false).help("If true uses the last tier instead of the first tier compiler. By default the last tier compiler is used.").category(
                                OptionCategory.EXPERT).stability(OptionStability.EXPERIMENTAL).build();
            case "engine.CacheLoad":
                return OptionDescriptor.newBuilder(EngineOptions.CACHE_LOAD, "engine.CacheLoad").deprecated(false).help("Loads the cached engine from the configured path.").category(OptionCategory.USER).stability(OptionStability.EXPERIMENTAL).build();
            // Help text limits preinitialization to languages that both support it and were used
            // during the run.
            case "engine.CachePreinitializeContext":
                return OptionDescriptor.newBuilder(EngineOptions.CACHE_PREINITIALIZE_CONTEXT, "engine.CachePreinitializeContext").deprecated(false).help(
                                "Preinitialize a new context with all languages that support it and that were used during the run.").category(OptionCategory.EXPERT).stability(OptionStability.EXPERIMENTAL).build();
            case "engine.CacheStore":
                return OptionDescriptor.newBuilder(EngineOptions.CACHE_STORE, "engine.CacheStore").deprecated(false).help("Stores the cached engine to the configured path.").category(OptionCategory.USER).stability(OptionStability.EXPERIMENTAL).build();
            // The two help fragments are string literals joined with +, which Java folds into one
            // constant. The accepted values named are always, newsource, newroot and never, with
            // always as the default.
            case "engine.CacheUpdate":
                return OptionDescriptor.newBuilder(EngineOptions.CACHE_UPDATE, "engine.CacheUpdate").deprecated(false).help(
                                "Specifies the policy when the a stored cached engine should be written to file. Possible values are 'always', 'newsource', 'newroot' or 'never'." +
                                                " Default update policy is 'always'.").category(OptionCategory.EXPERT).stability(OptionStability.EXPERIMENTAL).build();
            case "engine.TraceCache":
                return OptionDescriptor.newBuilder(EngineOptions.TRACE_CACHE, "engine.TraceCache").deprecated(false).help("Enable tracing of engine cache operations.").category(
                                OptionCategory.EXPERT).stability(OptionStability.EXPERIMENTAL).build();
        }
        // Any name outside the eight cases reaches this line, and null tells the caller the option
        // is unknown rather than throwing.
        return null;
    }

    /**
     * Yields all eight descriptors in the same order as the switch cases in get, which is
     * alphabetical by name.
     */
    @Override
    public Iterator<OptionDescriptor> iterator() {
        // Arrays.asList returns a fixed-size list, so calling remove on this iterator throws
        // UnsupportedOperationException. Each call builds a fresh list, so iterators from separate
        // calls are independent and hold distinct descriptor instances.
        return Arrays.asList(
                        OptionDescriptor.newBuilder(EngineOptions.CACHE, "engine.Cache").deprecated(false).help("Loads and stores the cached engine from/to the configured path.").category(OptionCategory.USER).stability(OptionStability.EXPERIMENTAL).build(),
                        OptionDescriptor.newBuilder(EngineOptions.CACHE_COMPILE, "engine.CacheCompile").deprecated(false).help("Policy to use to to force compilation for executed call targets before persisting the engine. Possible values are:%n  - 'none':     No compilations will be persisted and existing compilations will be invalidated.%n  - 'compiled': No compilations will be forced but finished compilations will be persisted.%n  - 'hot':      (default) All started compilations will be completed and then persisted. %n  - 'aot':      All started and AOT compilable roots will be forced to compile and persisted.%n  - 'executed': All executed and all AOT compilable roots will be forced to compile.").category(OptionCategory.EXPERT).stability(
                                        OptionStability.EXPERIMENTAL).build(),
                        OptionDescriptor.newBuilder(EngineOptions.CACHE_COMPILE_USE_LAST_TIER, "engine.CacheCompileUseLastTier").deprecated(false).help("If true uses the last tier instead of the first tier compiler. By default the last tier compiler is used.").category(
                                        OptionCategory.EXPERT).stability(OptionStability.EXPERIMENTAL).build(),
                        OptionDescriptor.newBuilder(EngineOptions.CACHE_LOAD, "engine.CacheLoad").deprecated(false).help("Loads the cached engine from the configured path.").category(OptionCategory.USER).stability(OptionStability.EXPERIMENTAL).build(),
                        OptionDescriptor.newBuilder(EngineOptions.CACHE_PREINITIALIZE_CONTEXT, "engine.CachePreinitializeContext").deprecated(false).help(
                                        "Preinitialize a new context with all languages that support it and that were used during the run.").category(OptionCategory.EXPERT).stability(OptionStability.EXPERIMENTAL).build(),
                        OptionDescriptor.newBuilder(EngineOptions.CACHE_STORE, "engine.CacheStore").deprecated(false).help("Stores the cached engine to the configured path.").category(OptionCategory.USER).stability(OptionStability.EXPERIMENTAL).build(),
                        OptionDescriptor.newBuilder(EngineOptions.CACHE_UPDATE, "engine.CacheUpdate").deprecated(false).help(
                                        "Specifies the policy when the a stored cached engine should be written to file. Possible values are 'always', 'newsource', 'newroot' or 'never'." +
                                                        " Default update policy is 'always'.").category(OptionCategory.EXPERT).stability(OptionStability.EXPERIMENTAL).build(),
                        OptionDescriptor.newBuilder(EngineOptions.TRACE_CACHE, "engine.TraceCache").deprecated(false).help("Enable tracing of engine cache operations.").category(
                                        OptionCategory.EXPERT).stability(OptionStability.EXPERIMENTAL).build()).iterator();
    }
}
