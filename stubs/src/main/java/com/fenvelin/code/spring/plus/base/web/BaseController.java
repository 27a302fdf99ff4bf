// Stand-in for the framework's base controller, which no registry serves: an empty base class.
package com.fenvelin.code.spring.plus.base.web;

/**
 * Base class of a service's controllers; the plugin packs its subclasses into the rpc jar.
 */
public class BaseController {
}
