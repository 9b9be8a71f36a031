/*
 * Builds text identifiers from the current date in yyyy-MM-dd form and the first eight characters
 * of a framework-generated string id. One variant puts a user name between them, giving the shape
 * date-name-xxxxxxxx, and the other gives date-xxxxxxxx.
 */
package kd.bos.developer.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.id.ID;

public class GenNumberUtil {


    public static String generateNumber() {
        // 生成当前日期的字符串表示
        String currentDate = getCurrentDate();
        // 生成 8 个字符的随机字符串
        String randomString = ID.genStringId().substring(0, 8);
        // 拼接日期和随机字符串
        return currentDate + "-" + randomString;
    }

    public static String generateNumber(String username) {
        // 生成当前日期的字符串表示
        String currentDate = getCurrentDate();
        // 生成 8 个字符的随机字符串
        String randomString = ID.genStringId().substring(0, 8);
        // 拼接日期、用户名和随机字符串
        return currentDate + "-" + username + "-" + randomString;
    }

    /**
     * A fresh formatter is made on each call, so no formatter state is shared between callers; the
     * default time zone decides the date.
     */
    public static String getCurrentDate() {
        // 定义日期格式
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        // 获取当前日期并格式化为字符串
        return sdf.format(new Date());
    }
}
