/*
 * BaseController subclass that the compile goal copies, with its source, into the rpc jar.
 */
package com.fenvelin.example.web;

import com.fenvelin.code.spring.plus.base.web.BaseController;

public class UserController extends BaseController {

    public String name(long id) {
        return "user-" + id;
    }
}
