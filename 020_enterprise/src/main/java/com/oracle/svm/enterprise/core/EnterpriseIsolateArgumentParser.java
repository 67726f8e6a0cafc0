/*
 * Extends the isolate argument parser with two extra options: the auxiliary image path and its
 * byte size. initialize copies them from the create-isolate parameters into the argument block.
 * getOptions0 appends their keys after the base keys. copyToRuntimeOptions later pushes any values
 * that differ from the defaults into the runtime options.
 */
package com.oracle.svm.enterprise.core;

import com.oracle.svm.core.IsolateArgumentAccess;
import com.oracle.svm.core.IsolateArgumentParser;
import com.oracle.svm.core.IsolateArguments;
import com.oracle.svm.core.Uninterruptible;
import com.oracle.svm.core.c.function.CEntryPointCreateIsolateParameters;
import com.oracle.svm.core.feature.AutomaticallyRegisteredImageSingleton;
import com.oracle.svm.core.option.RuntimeOptionKey;

import java.util.Arrays;

import jdk.graal.compiler.api.replacements.Fold;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;
import org.graalvm.nativeimage.c.type.CCharPointer;
import org.graalvm.nativeimage.c.type.CTypeConversion;

@AutomaticallyRegisteredImageSingleton(IsolateArgumentParser.class)
public class EnterpriseIsolateArgumentParser extends IsolateArgumentParser {
    /**
     * The order of these keys fixes their positions after the base keys in the array that
     * getOptions0 builds.
     */
    private static final RuntimeOptionKey<?>[] extraOptionKeys = new RuntimeOptionKey<?>[]{
            EnterpriseCoreOptions.AuxiliaryImagePath,
            EnterpriseCoreOptions.AuxiliaryImageBytes
    };

    private RuntimeOptionKey<?>[] optionKeys;

    @Platforms(Platform.HOSTED_ONLY.class)
    public EnterpriseIsolateArgumentParser() {
        // nothing to do here.
    }

    @Override
    public void copyToRuntimeOptions() {
        super.copyToRuntimeOptions();
        // Each option is published only when its slot differs from the build-time default, so an
        // unset option keeps its current runtime value.
        int option = getOptionIndex(EnterpriseCoreOptions.AuxiliaryImagePath);
        CCharPointer auxImageRuntimePath = getCCharPointerOptionValue(option);
        // The path is compared by raw pointer value, not by string contents. It is converted to a
        // Java string only when the pointer differs.
        if (DEFAULT_VALUES.get().read(option) != auxImageRuntimePath.rawValue()) {
            EnterpriseCoreOptions.AuxiliaryImagePath.update(CTypeConversion.toJavaString(auxImageRuntimePath));
        }
        int option2 = getOptionIndex(EnterpriseCoreOptions.AuxiliaryImageBytes);
        long auxImageRuntimeBytes = getLongOptionValue(option2);
        if (DEFAULT_VALUES.get().read(option2) != auxImageRuntimeBytes) {
            EnterpriseCoreOptions.AuxiliaryImageBytes.update(auxImageRuntimeBytes);
        }
    }

    @Fold
    @Override
    protected synchronized RuntimeOptionKey<?>[] getOptions0() {
        // The array is built once and cached. For example, with 10 base keys the result has 12
        // entries, with AuxiliaryImagePath at position 10 and AuxiliaryImageBytes at 11.
        if (optionKeys == null) {
            RuntimeOptionKey<?>[] superKeys = super.getOptions0();
            RuntimeOptionKey<?>[] keys = Arrays.copyOf(superKeys, superKeys.length + extraOptionKeys.length);
            System.arraycopy(extraOptionKeys, 0, keys, superKeys.length, extraOptionKeys.length);
            optionKeys = keys;
        }
        return optionKeys;
    }

    @Override
    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    protected void initialize(IsolateArguments args, CEntryPointCreateIsolateParameters params) {
        super.initialize(args, params);
        // With null parameters or a parameter version below 2, both slots keep whatever the base
        // initialize wrote.
        if (params.isNonNull() && params.version() >= 2) {
            IsolateArgumentAccess.writeCCharPointer(args, getOptionIndex(EnterpriseCoreOptions.AuxiliaryImagePath), params.auxiliaryImagePath());
            // The reserved-space size is stored as its raw long value in the same slot that
            // copyToRuntimeOptions later reads back.
            IsolateArgumentAccess.writeLong(args, getOptionIndex(EnterpriseCoreOptions.AuxiliaryImageBytes), params.auxiliaryImageReservedSpaceSize().rawValue());
        }
    }
}
