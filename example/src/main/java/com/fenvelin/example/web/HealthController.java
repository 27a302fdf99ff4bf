/*
 * Answers any HTTP method on /health with the text UP; the tests expect a generated
 * HealthControllerService for it.
 */
package com.fenvelin.example.web;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class HealthController {

    @RequestMapping("/health")
    public String health() {
        return "UP";
    }
}
