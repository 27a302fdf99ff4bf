package com.fenvelin.example.dto;

public class OrderDto {

    public long id;

    public String status;
}
