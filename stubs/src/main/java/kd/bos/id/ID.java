/*
 * Stand-in of the host platform: generates unique ids.
 */
package kd.bos.id;

import java.util.UUID;

public class ID {
    public static String genStringId() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
