/*
 * Serializable base shared by the json-rpc request and response beans, holding just the request id
 * a response hands back.
 */
package com.ralvalor.platform.microservice.httpservice.bean;

import java.io.Serializable;

/**
 * json-rpc请求和响应的基类
 */
public class BaseBean implements Serializable {

    private static final long serialVersionUID = 1L;

    /** json-rpc请求id，响应时原样返回 */
    private String            id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
