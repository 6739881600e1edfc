package eu.ixtator.core.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.TreeMap;

import org.junit.jupiter.api.Test;

/** The dates that timed ranks, options and permissions are stored and removed by. */
class DateTest {

    @Test
    void parsesOnlyFourteenDigitDates() {
        Date date = new Date("20261212101530");
        assertEquals(20261212101530L, date.raw());
        assertEquals("20261212101530", date.rawString());
        assertEquals("2026-12-12 10:15:30", date.toString());
        for (String bad : new String[] {"2026121210153", "2026121210153x", "20261312101530", "abc"})
            assertThrows(IllegalArgumentException.class, () -> new Date(bad));
    }

    @Test
    void addsEachUnit() {
        Date date = new Date("20261231230000");
        date.add("1y");
        date.add("2d");
        date.add("12h");
        date.add("7m");
        date.add("30s");
        assertEquals("20280103110730", date.rawString());
        for (String bad : new String[] {"1w", "h", "-", "1.5h"})
            assertThrows(IllegalArgumentException.class, () -> new Date().add(bad));
    }

    @Test
    void ordersAndFindsByInstant() {
        Date now = new Date();
        Date later = new Date();
        later.add("1s");
        assertTrue(later.after(now) && now.before(later));
        TreeMap<Date, String> temp = new TreeMap<>();
        temp.put(later, "b");
        temp.put(now, "a");
        assertEquals("a", temp.firstEntry().getValue());
        assertEquals("b", temp.get(new Date(later.rawString())));
    }
}
