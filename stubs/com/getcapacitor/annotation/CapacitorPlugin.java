// Stand-in for Capacitor's @CapacitorPlugin (its runtime can't be built here): the plugin's name on the bridge.
package com.getcapacitor.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface CapacitorPlugin {
    /**
     * Only the name is kept; Capacitor's annotation also declares permissions.
     */
    String name() default "";
}
