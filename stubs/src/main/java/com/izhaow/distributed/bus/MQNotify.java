// Stand-in for the outside annotation of the same name, which no registry serves: a marker only.
package com.izhaow.distributed.bus;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a handler that answers a message-queue notification; the plugin builds no rpc method for it.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface MQNotify {
}
