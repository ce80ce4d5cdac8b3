/*
 * Checks two text helpers of Utils: track durations shown as m:ss, and Cyrillic-to-Latin
 * transliteration.
 */
package az.fedtech.vmobilke;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class UtilsTest {

    @Test
    public void secondsShowAsMinutesAndPaddedSeconds() {
        assertEquals("0:00", Utils.secToMin(0));
        // 65 s is 1 min 5 s; seconds are padded to two digits, minutes are not (720 gives 12:00).
        assertEquals("1:05", Utils.secToMin(65));
        assertEquals("12:00", Utils.secToMin(720));
    }

    @Test
    public void transliterationReplacesRussianLettersAndKeepsTheRest() {
        assertEquals("schuka i ezh - zhizn 2", Utils.transliterate("щука и ёж - жизнь 2"));
        assertEquals("obyavlenie", Utils.transliterate("объявление"));
    }
}
