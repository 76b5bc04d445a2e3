/** Stand-in for the hybrid framework's plug-in method annotation (outside code; see README). */
package com.lantalio.hy.plugin;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface PluginAnnotation {

    /**
     * Handler name the method answers; several are separated by "|", e.g. "a | b".
     */
    String name();
}
