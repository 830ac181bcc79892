// 替身（stub）：外部的微服务框架中的ServiceException，该框架取不到，这里只写本项目调用的成员。
package com.ralvalor.platform.microservice;

/**
 * 服务异常，带json-rpc错误码
 */
public class ServiceException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /** 错误码 */
    private final int         code;

    private ServiceException(int code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    public static ServiceException create(int code, String message, Throwable cause) {
        return new ServiceException(code, message, cause);
    }

    public int getCode() {
        return code;
    }
}
