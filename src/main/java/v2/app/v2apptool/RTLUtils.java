/*
 * Reports whether a language key names a right-to-left language, by lookup in a fixed set of codes
 * and names.
 */
package v2.app.v2apptool;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

class RTLUtils {

    private static final Set<String> RTL;

    static {
        Set<String> set = new HashSet<>();
        set.add("ar");      // Arabic
        set.add("dv");      // Divehi
        set.add("farsi");   // Farsi
        set.add("persiano");// Persian
        set.add("ha");      // Hausa
        set.add("ebraico"); // Hebrew
        set.add("ji");      // Yiddish
        set.add("ps");      // Pashto
        set.add("ur");      // Urdu
        set.add("yi");      // Yiddish
        // Wrapped read-only, so the set cannot change after the class is loaded.
        RTL = Collections.unmodifiableSet(set);
    }

    static boolean isRTL(String lang) {
        // The match is exact and case-sensitive, so ar is found but AR and ar.lng are not. A null
        // key returns false.
        return RTL.contains(lang);
    }
}
