/*
 * Stand-in for the host platform's ResManager: the default language only, so each text is given
 * back as written; there are no resource files.
 */
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String text, String key, String project) {
        return text;
    }
}
