/* Stand-in for the SDK's marker annotation: it only marks a member as deprecated for SDK users. */
package kd.sdk.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
public @interface SdkDeprecated {
}
