// 替身（stub）：外部库 common-lite 的 JSONException，该库取不到，这里只写本项目调用的成员。
package com.ralvalor.platform.common.lite.kit.json;

/**
 * json转换失败时抛出的异常
 */
public class JSONException extends Exception {

    private static final long serialVersionUID = 1L;

    public JSONException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
