/*
 * Stand-in of the host platform: string checks, through commons-lang3.
 */
package kd.bos.dataentity.utils;

public class StringUtils {
    public static boolean isBlank(CharSequence value) {
        return org.apache.commons.lang3.StringUtils.isBlank(value);
    }

    public static boolean isNotBlank(CharSequence value) {
        return org.apache.commons.lang3.StringUtils.isNotBlank(value);
    }
}
