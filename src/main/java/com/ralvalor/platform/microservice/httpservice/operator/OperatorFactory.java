/*
 * Static registry that maps JSON-RPC method names to Operator instances. Operators add themselves
 * when started, and the servlet looks one up for each parsed request.
 */
package com.ralvalor.platform.microservice.httpservice.operator;

import com.ralvalor.platform.microservice.ServiceException;
import com.ralvalor.platform.microservice.httpservice.bean.RequestBean;

import java.util.HashMap;
import java.util.Map;

public class OperatorFactory {

    private static final Map<String, Operator> operators = new HashMap<>();

    /**
     * 保存业务逻辑
     *
     * @param method json-rpc的方法名
     * @param operator operator的实现类
     */
    public static void putOperator(String method, Operator operator) {
        // A second operator with the same method name replaces the first.
        operators.put(method, operator);
    }

    /**
     * 获取rpc请求对应的业务操作对象
     *
     * @param request 请求对象
     * @return 业务操作对象
     * @throws ServiceException
     */
    public static Operator getOperator(RequestBean request) throws ServiceException {
        Operator operator = operators.get(request.getMethod());
        // A missing entry yields error code -32601, the JSON-RPC "method not found" code. This
        // includes a request with a null method, since start refuses blank names.
        if (null != operator) {
            return operator;
        } else {
            throw ServiceException.create(-32601,
                    String.format("客户端请求方法不存在。方法名是%s.", request.getMethod()), null);
        }
    }
}
