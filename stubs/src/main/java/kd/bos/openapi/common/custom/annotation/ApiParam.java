/* Host stand-in: the name of the request body's property that the host's open API binds to a
 * parameter of an ApiPostMapping method, and whether the request must carry it. */
package kd.bos.openapi.common.custom.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface ApiParam {
    String value();

    boolean required() default false;
}
