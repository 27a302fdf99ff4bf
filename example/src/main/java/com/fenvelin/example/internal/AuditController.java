/*
 * Empty BaseController subclass in the package the tests exclude from packing.
 */
package com.fenvelin.example.internal;

import com.fenvelin.code.spring.plus.base.web.BaseController;

public class AuditController extends BaseController {
}
