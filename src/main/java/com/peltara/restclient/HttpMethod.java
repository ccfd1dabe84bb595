package com.peltara.restclient;

public enum HttpMethod {
    GET, POST, PUT, PATCH, DELETE
}
