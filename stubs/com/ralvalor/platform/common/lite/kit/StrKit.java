// 替身（stub）：外部库 common-lite 的 StrKit，该库取不到，这里只写本项目调用的成员。
package com.ralvalor.platform.common.lite.kit;

/**
 * 字符串工具
 */
public class StrKit {

    /**
     * 字符串为null、空串或只含空白字符时返回true
     */
    public static boolean isBlank(String str) {
        return str == null || str.trim().isEmpty();
    }

    public static boolean notBlank(String str) {
        return !isBlank(str);
    }
}
