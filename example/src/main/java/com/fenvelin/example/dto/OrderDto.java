package com.fenvelin.example.dto;

/** Deprecated, so the interface written from OrderController compiles with a javac note. */
@Deprecated
public class OrderDto {

    public long id;

    public String status;
}
