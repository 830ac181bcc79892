/*
 * Json-rpc request bean that Jackson fills from the body: method name, params and the inherited
 * id. It can also carry the servlet request it came from, which json binding never touches.
 */
package com.ralvalor.platform.microservice.httpservice.bean;

import com.fasterxml.jackson.annotation.JsonIgnore;

import javax.servlet.http.HttpServletRequest;

/**
 * json-rpc请求bean
 */
public class RequestBean extends BaseBean {

    private static final long            serialVersionUID = 1L;

    /** json-rpc方法名 */
    private String                       method;
    /** 参数，json对象或数组 */
    private Object                       params;
    /** 原始http请求，不参与json转换 */
    private transient HttpServletRequest servletRequest;

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public Object getParams() {
        return params;
    }

    /**
     * params is typed Object, so Jackson's default binding gives a LinkedHashMap for a json object
     * and an ArrayList for an array. The test's echoed key order relies on this.
     */
    public void setParams(Object params) {
        this.params = params;
    }

    /**
     * Jackson applies the ignore to the whole property, so the servlet request is neither written
     * to json nor bound from it. transient keeps it out of Java serialization as well.
     */
    @JsonIgnore
    public HttpServletRequest getServletRequest() {
        return servletRequest;
    }

    public void setServletRequest(HttpServletRequest servletRequest) {
        this.servletRequest = servletRequest;
    }
}
