// Stand-in for the outside annotation of the same name, which no registry serves: a marker only.
package com.izhaow.distributed.rpc;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a handler that the plugin leaves out of the generated rpc interface.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface IgnoreRpcPacking {
}
