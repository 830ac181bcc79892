/*
 * Json-rpc error object that takes its code and message straight from a ServiceException; with no
 * setters, the static factory is the only way to fill it.
 */
package com.ralvalor.platform.microservice.httpservice.bean;

import com.ralvalor.platform.microservice.ServiceException;

import java.io.Serializable;

/**
 * json-rpc错误对象
 */
public class ErrorBean implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 错误码 */
    private int               code;
    /** 错误信息 */
    private String            message;

    /**
     * 以服务异常的错误码和错误信息创建错误bean
     *
     * @param e
     * @return
     */
    public static ErrorBean create(ServiceException e) {
        // Both fields are copied from the exception when create runs, so a null message stays
        // null. A null exception fails here with NullPointerException.
        ErrorBean errorBean = new ErrorBean();
        errorBean.code = e.getCode();
        errorBean.message = e.getMessage();
        return errorBean;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
