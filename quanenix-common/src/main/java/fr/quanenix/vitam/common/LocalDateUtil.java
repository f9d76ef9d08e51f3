package fr.quanenix.vitam.common;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

/**
 * Dates of the platform: UTC local date-times, written in the Mongo format (ISO local date-time).
 */
public final class LocalDateUtil {

    /**
     * 1970-01-01T00:00
     */
    public static final LocalDateTime EPOCH = LocalDateTime.ofEpochSecond(0, 0, ZoneOffset.UTC);

    private static final DateTimeFormatter MONGO_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS");
    private static final DateTimeFormatter FILE_NAME_FORMATTER = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss-SSS");

    private LocalDateUtil() {
    }

    /**
     * @return the current date-time in UTC
     */
    public static LocalDateTime now() {
        return LocalDateTime.now(ZoneOffset.UTC);
    }

    /**
     * @return the current date-time in UTC, formatted as getFormattedDate does
     */
    public static String nowFormatted() {
        return getFormattedDate(now());
    }

    /**
     * @param date a date as yyyy-MM-dd
     */
    public static LocalDate parseDate(String date) {
        return LocalDate.parse(date, DateTimeFormatter.ISO_LOCAL_DATE);
    }

    /**
     * @param date an ISO local date-time, such as 2024-03-01T10:15:30.123
     */
    public static LocalDateTime parseMongoFormattedDate(String date) {
        return LocalDateTime.parse(date, DateTimeFormatter.ISO_LOCAL_DATE_TIME);
    }

    /**
     * @return the date as yyyy-MM-ddTHH:mm:ss.SSS, which parseMongoFormattedDate reads back
     */
    public static String getFormattedDate(LocalDateTime date) {
        return MONGO_FORMATTER.format(date);
    }

    /**
     * @return a formatter of timestamps that are safe in a file name
     */
    public static DateTimeFormatter getDateTimeFormatterForFileNames() {
        return FILE_NAME_FORMATTER;
    }
}
