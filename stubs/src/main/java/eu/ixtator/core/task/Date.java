// Stand-in for the maker's core library: a point in time in whole seconds (system time zone),
// written raw as yyyyMMddHHmmss; ordered and compared by instant.
package eu.ixtator.core.task;

import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;

public class Date implements Comparable<Date> {

    private long seconds;

    public Date() {
        this.seconds = Math.floorDiv(System.currentTimeMillis(), 1000L);
    }

    public Date(String raw) {
        if (raw == null || !raw.matches("\\d{14}"))
            throw new IllegalArgumentException("Not a yyyyMMddHHmmss date: " + raw);
        try {
            LocalDateTime time = LocalDateTime.of(
                    Integer.parseInt(raw.substring(0, 4)), Integer.parseInt(raw.substring(4, 6)),
                    Integer.parseInt(raw.substring(6, 8)), Integer.parseInt(raw.substring(8, 10)),
                    Integer.parseInt(raw.substring(10, 12)), Integer.parseInt(raw.substring(12, 14)));
            this.seconds = time.atZone(ZoneId.systemDefault()).toEpochSecond();
        } catch (DateTimeException e) {
            throw new IllegalArgumentException("Invalid date: " + raw, e);
        }
    }

    // Adds `<n>y`, `<n>d`, `<n>h`, `<n>m` or `<n>s`.
    public Date add(String time) {
        if (time == null || !time.matches("\\d{1,9}[ydhms]"))
            throw new IllegalArgumentException("Not a time: " + time);
        long n = Long.parseLong(time.substring(0, time.length() - 1));
        ZonedDateTime z = zoned();
        try {
            switch (time.charAt(time.length() - 1)) {
                case 'y': z = z.plusYears(n); break;
                case 'd': z = z.plusDays(n); break;
                case 'h': z = z.plusHours(n); break;
                case 'm': z = z.plusMinutes(n); break;
                default: z = z.plusSeconds(n);
            }
        } catch (DateTimeException e) {
            throw new IllegalArgumentException("Time out of range: " + time, e);
        }
        this.seconds = z.toEpochSecond();
        return this;
    }

    private ZonedDateTime zoned() {
        return Instant.ofEpochSecond(seconds).atZone(ZoneId.systemDefault());
    }

    public long raw() {
        ZonedDateTime z = zoned();
        return z.getYear() * 10000000000L + z.getMonthValue() * 100000000L + z.getDayOfMonth() * 1000000L
                + z.getHour() * 10000L + z.getMinute() * 100L + z.getSecond();
    }

    public String rawString() {
        return String.format("%014d", raw());
    }

    public long getMillis() {
        return seconds * 1000L;
    }

    public boolean after(Date other) {
        return seconds > other.seconds;
    }

    public boolean before(Date other) {
        return seconds < other.seconds;
    }

    @Override
    public int compareTo(Date other) {
        return Long.compare(seconds, other.seconds);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Date && ((Date) o).seconds == seconds;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(seconds);
    }

    @Override
    public String toString() {
        ZonedDateTime z = zoned();
        return String.format("%04d-%02d-%02d %02d:%02d:%02d", z.getYear(), z.getMonthValue(), z.getDayOfMonth(),
                z.getHour(), z.getMinute(), z.getSecond());
    }
}
