package unnamed;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marker annotation for methods, kept in class files but not visible at runtime.
 */
@Retention(RetentionPolicy.CLASS)
@Target(value={ElementType.METHOD})
public @interface RetainedMethod {
}
