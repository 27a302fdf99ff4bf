/*
 * Keeps orders in an in-memory list that save and batch append to and that list and export read
 * back. The plugin turns these handlers into an OrderControllerService Feign interface. The
 * annotations decide what is generated: export carries IgnoreRpcPacking and paid carries MQNotify,
 * so neither appears. size has no mapping, so it does not appear either.
 */
package com.fenvelin.example.web;

import com.fenvelin.example.dto.OrderDto;
import com.izhaow.distributed.bus.MQNotify;
import com.izhaow.distributed.rpc.IgnoreRpcPacking;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(path = "/order")
public class OrderController {

    private List<OrderDto> orders = new ArrayList<OrderDto>();

    @RequestMapping(value = "/list", method = RequestMethod.GET)
    public List<OrderDto> list(@RequestParam("status") String status) {
        return orders;
    }

    @RequestMapping(value = "/save", method = RequestMethod.POST)
    public void save(@RequestBody List<OrderDto> list) {
        orders.addAll(list);
    }

    @RequestMapping(path = "/batch", method = RequestMethod.POST)
    public void batch(@RequestParam String operator, @RequestParam(name = "note") String note,
            @RequestBody List<OrderDto> list, Locale locale) {
        orders.addAll(list);
    }

    @IgnoreRpcPacking
    @RequestMapping("/export")
    public String export() {
        return orders.toString();
    }

    @MQNotify
    @RequestMapping("/paid")
    public void paid(@RequestParam("id") long id) {
    }

    public int size() {
        return orders.size();
    }
}
