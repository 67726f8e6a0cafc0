/*
 * Makes real calls on call targets so that their argument and return profiles fill up, then reads
 * from those profiles the parameter types of the specialized entry and the return kind. The first
 * test checks this step by step: one consistent set of argument classes gives typed parameters and
 * an Int result, a conflicting call widens both, and a float result stays Object. The second test
 * sets both typed options to false in the hosted option values and checks that nothing is typed.
 * It then walks the option descriptor table.
 */
package com.oracle.svm.enterprise.truffle.compiler;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Iterator;
import java.util.NoSuchElementException;

import org.graalvm.collections.EconomicMap;
import org.graalvm.nativeimage.ImageSingletons;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.oracle.svm.core.option.HostedOptionValues;
import com.oracle.truffle.api.frame.VirtualFrame;
import com.oracle.truffle.api.nodes.RootNode;

import jdk.graal.compiler.options.OptionDescriptor;
import jdk.graal.compiler.options.OptionKey;
import jdk.vm.ci.meta.JavaKind;

/** The typed entry of a call target takes its signature from the call target's profiles and the two options. */
class TypedEntryTest {

    @AfterEach
    void clearSingletons() {
        // The option test registers HostedOptionValues, so clearing after every test keeps those
        // values out of the next one.
        ImageSingletons.clear();
    }

    /** A call target that returns its first argument. */
    private static SubstrateEnterpriseOptimizedCallTarget echo() {
        return new SubstrateEnterpriseOptimizedCallTarget(new RootNode(null) {
            @Override
            protected Object execute(VirtualFrame frame) {
                // Returning argument 0 makes the return profile see the same classes as the
                // profile of the first argument.
                return frame.getArguments()[0];
            }
        });
    }

    private static JavaKind returnKind(SubstrateEnterpriseOptimizedCallTarget target) {
        // The kind is read from the profiles the target has gathered so far, so it changes as more
        // calls are made.
        return TruffleCallTargetSupport.getReturnKind2(target.argumentsProfile(), target.returnProfile());
    }

    @Test
    void signatureFollowsProfiles() {
        SubstrateEnterpriseOptimizedCallTarget target = echo();
        // Both calls pass an Integer first and a String second, so the profile for each position
        // holds one class.
        target.call(1, "a");
        target.call(2, "b");
        assertArrayEquals(new Class<?>[]{Integer.class, String.class}, SubstrateEnterpriseOptimizedCallTarget.specializedParameterTypes(target.argumentsProfile()));
        // The Integer results echoed back give Int rather than Object.
        assertEquals(JavaKind.Int, returnKind(target));

        // Another class at a position: the untyped Object[] entry and an Object result.
        target.call(3L, "c");
        // The Long at position 0 conflicts with the earlier Integers, so there is no typed
        // parameter list and null comes back.
        assertNull(SubstrateEnterpriseOptimizedCallTarget.specializedParameterTypes(target.argumentsProfile()));
        // The return profile has also seen a Long after Integers, so the kind falls back to
        // Object.
        assertEquals(JavaKind.Object, returnKind(target));

        // A float result has no typed entry of its own.
        SubstrateEnterpriseOptimizedCallTarget floats = echo();
        floats.call(1.5f);
        assertEquals(JavaKind.Object, returnKind(floats));
    }

    @Test
    void optionsTurnTypedEntriesOff() {
        EconomicMap<OptionKey<?>, Object> values = EconomicMap.create();
        // Registering these values before the target is created lets the target read both options
        // as false.
        values.put(TruffleCallTargetSupport.TypedArgumentOptions.UseTypedArguments, false);
        values.put(TruffleCallTargetSupport.TypedArgumentOptions.UseTypedResult, false);
        ImageSingletons.add(HostedOptionValues.class, new HostedOptionValues(values));
        SubstrateEnterpriseOptimizedCallTarget target = echo();
        // A single call with one Boolean now gives no parameter list and an Object result.
        target.call(true);
        assertNull(SubstrateEnterpriseOptimizedCallTarget.specializedParameterTypes(target.argumentsProfile()));
        assertEquals(JavaKind.Object, returnKind(target));

        TruffleOptionDescriptors table = new TruffleOptionDescriptors();
        // Lookup uses the option's exact name and returns the same OptionKey that the value map
        // was keyed with.
        assertSame(TruffleCallTargetSupport.TypedArgumentOptions.UseTypedArguments, table.get("UseTypedArguments").getOptionKey());
        Iterator<OptionDescriptor> it = table.iterator();
        // The table yields UseTypedArguments first, then UseTypedResult, and then nothing more.
        assertEquals("UseTypedArguments", it.next().getName());
        assertSame(TruffleCallTargetSupport.TypedArgumentOptions.UseTypedResult, it.next().getOptionKey());
        assertThrows(NoSuchElementException.class, it::next);
        // A name that is not in the table gives null rather than an exception.
        assertNull(table.get("UseTypedValues"));
    }
}
