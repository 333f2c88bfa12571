/* Host stand-in: marks a class whose ApiPostMapping methods the host's open API serves (see
 * kd.bos.host.WebApi). */
package kd.bos.openapi.common.custom.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ApiController {
    String value();

    String desc() default "";
}
