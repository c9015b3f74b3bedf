/*
 * Formats a Date with a DateTimeFormatter pattern after converting it to local date-time in the
 * JVM's default zone; a null date throws.
 */
package kd.scm.common.util;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;

/**
 * 日期工具类
 */
public class DateUtil {

    public static String date2strByLocalDateTime(Date date, String pattern) {
        LocalDateTime dateTime = LocalDateTime.ofInstant(date.toInstant(), ZoneId.systemDefault());
        return dateTime.format(DateTimeFormatter.ofPattern(pattern));
    }
}
