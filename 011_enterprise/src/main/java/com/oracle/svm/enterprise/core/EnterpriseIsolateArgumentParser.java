/*
 * Extends the isolate argument parser with two enterprise options: the auxiliary image path and
 * the auxiliary image byte count. initialize writes their slots in the isolate arguments from the
 * create-isolate parameters. copyToRuntimeOptions copies into the runtime options any value that
 * differs from its recorded default. The class is registered as the IsolateArgumentParser image
 * singleton.
 */
package com.oracle.svm.enterprise.core;

import com.oracle.svm.core.IsolateArgumentAccess;
import com.oracle.svm.core.IsolateArgumentParser;
import com.oracle.svm.core.IsolateArguments;
import com.oracle.svm.core.Uninterruptible;
import com.oracle.svm.core.c.function.CEntryPointCreateIsolateParameters;
import com.oracle.svm.core.feature.AutomaticallyRegisteredImageSingleton;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;
import org.graalvm.nativeimage.c.type.CCharPointer;
import org.graalvm.nativeimage.c.type.CLongPointer;
import org.graalvm.nativeimage.c.type.CTypeConversion;

@AutomaticallyRegisteredImageSingleton(IsolateArgumentParser.class)
public class EnterpriseIsolateArgumentParser extends IsolateArgumentParser {
    @Platforms(Platform.HOSTED_ONLY.class)
    public EnterpriseIsolateArgumentParser() {
    }

    @Override
    public void copyToRuntimeOptions() {
        // The base options are copied first; the two enterprise options are handled after them.
        super.copyToRuntimeOptions();

        int optionIndex = getOptionIndex(EnterpriseOptions.AuxiliaryImagePath);
        CCharPointer ptrValue = getCCharPointerOptionValue(optionIndex);
        CLongPointer defaultValues = DEFAULT_VALUES.get();
        // The path is compared by raw pointer value against the stored default. A pointer equal to
        // the default leaves the option untouched, and only a different pointer is converted to a
        // Java string and applied.
        if (defaultValues.read(optionIndex) != ptrValue.rawValue()) {
            EnterpriseOptions.AuxiliaryImagePath.update(CTypeConversion.toJavaString(ptrValue));
        }

        optionIndex = getOptionIndex(EnterpriseOptions.AuxiliaryImageBytes);
        long longValue = getLongOptionValue(optionIndex);
        // The byte count follows the same rule: a value equal to its default is not written back.
        if (defaultValues.read(optionIndex) != longValue) {
            EnterpriseOptions.AuxiliaryImageBytes.update(longValue);
        }
    }

    @Override
    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    protected void initialize(IsolateArguments args, CEntryPointCreateIsolateParameters parameters) {
        super.initialize(args, parameters);
        // The auxiliary fields are read only from a non-null parameter structure of version 2 or
        // higher. Otherwise the two slots keep whatever super.initialize left in them.
        if (parameters.isNonNull() && parameters.version() >= 2) {
            IsolateArgumentAccess.writeCCharPointer(args, getOptionIndex(EnterpriseOptions.AuxiliaryImagePath), parameters.auxiliaryImagePath());
            // The reserved space size is a word value and is stored as its raw long in the slot.
            IsolateArgumentAccess.writeLong(args, getOptionIndex(EnterpriseOptions.AuxiliaryImageBytes), parameters.auxiliaryImageReservedSpaceSize().rawValue());
        }
    }
}
