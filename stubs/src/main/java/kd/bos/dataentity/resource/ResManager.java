/*
 * Stand-in of the host platform: localized text lookup. The stand-in has one language, so the
 * given text is the text.
 */
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String text, String resourceId, String projectName) {
        return text;
    }
}
