/*
 * Stand-in for the Chromium content engine, a renderer that is not rebuilt (its native library is
 * not shipped): the annotation that names a
 * class's native namespace.
 */
package org.chromium.base;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.CLASS)
public @interface JNINamespace {
    String value() default "";
}
