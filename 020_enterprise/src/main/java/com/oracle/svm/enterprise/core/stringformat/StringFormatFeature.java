/*
 * Puts a StringFormatter singleton in the image and fills its locale zero-digit map during
 * analysis. Each Locale object found reachable triggers a lookup of that locale's zero digit, and
 * only digits other than '0' are recorded.
 */
package com.oracle.svm.enterprise.core.stringformat;

import com.oracle.graal.pointsto.ObjectScanner;
import com.oracle.svm.core.feature.AutomaticallyRegisteredFeature;
import com.oracle.svm.core.feature.InternalFeature;
import com.oracle.svm.hosted.FeatureImpl;

import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.nativeimage.hosted.Feature;

@AutomaticallyRegisteredFeature
final class StringFormatFeature implements InternalFeature {
    /**
     * Per-locale zero digits computed through DecimalFormatSymbols; computeIfAbsent on the
     * concurrent map computes each locale at most once.
     */
    private final Map<Locale, Character> zeroDigitCache = new ConcurrentHashMap<>();

    @Override
    public void duringSetup(Feature.DuringSetupAccess access) {
        // The singleton must exist before the callback fires, because registerLocaleZeroDigit
        // reads its map.
        ImageSingletons.add(StringFormatter.class, new StringFormatter());
        ((FeatureImpl.DuringSetupAccessImpl) access).registerObjectReachableCallback(Locale.class, (analysisAccess, o, reason) -> registerLocaleZeroDigit(analysisAccess, (Locale) o, reason));
    }

    private void registerLocaleZeroDigit(Feature.DuringAnalysisAccess access, Locale locale, ObjectScanner.ScanReason reason) {
        char zeroDigit = zeroDigitCache.computeIfAbsent(locale, l -> DecimalFormatSymbols.getInstance(l).getZeroDigit()).charValue();
        var localeZeroDigits = StringFormatter.getSingleton().localeZeroDigits;

        // Locales whose zero is '0' are left out, because zeroDigitFor already returns '0' for any
        // locale missing from the map.
        if (zeroDigit != '0' && !localeZeroDigits.containsKey(locale)) {
            localeZeroDigits.put(locale, zeroDigit);
        }
    }
}
