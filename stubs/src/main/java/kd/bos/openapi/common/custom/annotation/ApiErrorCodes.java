/*
 * Stand-in of the host platform: open API annotation read by the host when it publishes a service.
 */
package kd.bos.openapi.common.custom.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface ApiErrorCodes {
    ApiErrorCode[] value();
}
