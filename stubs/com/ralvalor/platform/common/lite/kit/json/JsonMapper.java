// 替身（stub）：外部库 common-lite 的 JsonMapper，该库取不到，这里只写本项目调用的成员，转换交给Jackson。
package com.ralvalor.platform.common.lite.kit.json;

import com.fasterxml.jackson.annotation.JsonInclude.Include;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

/**
 * json与对象互转，按创建时选定的规则决定输出哪些字段
 */
public class JsonMapper {

    private final ObjectMapper mapper;

    private JsonMapper(Include include) {
        mapper = new ObjectMapper().setSerializationInclusion(include)
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    /** 不输出null和空值（空串、空集合） */
    public static JsonMapper nonEmptyMapper() {
        return new JsonMapper(Include.NON_EMPTY);
    }

    /** 不输出null */
    public static JsonMapper nonNullMapper() {
        return new JsonMapper(Include.NON_NULL);
    }

    /** 不输出默认值 */
    public static JsonMapper nonDefaultMapper() {
        return new JsonMapper(Include.NON_DEFAULT);
    }

    /** 输出全部字段 */
    public static JsonMapper alwaysMapper() {
        return new JsonMapper(Include.ALWAYS);
    }

    public String toJson(Object object) throws JSONException {
        try {
            return mapper.writeValueAsString(object);
        } catch (IOException e) {
            throw new JSONException(e);
        }
    }

    public <T> T fromJson(String json, Class<T> clazz) throws JSONException {
        try {
            return mapper.readValue(json, clazz);
        } catch (IOException e) {
            throw new JSONException(e);
        }
    }
}
