/*
 * A JSON-RPC reply holding the request id plus either a result or an error, built through two
 * static factories. Each factory fills one of the two fields, so the other stays null.
 */
package com.ralvalor.platform.microservice.httpservice.bean;

/**
 * json返回bean
 *
 */
public class ResponseBean extends BaseBean {

    /**
     * Fixed serialization version id for this Serializable bean.
     */
    private static final long serialVersionUID = -2990464139391883287L;

    /** 错误信息 */
    private ErrorBean         error;                                  // json对象是error
    /** 执行结果 */
    private Object            result;                                 // json对象是result

    /**
     * 以执行业务成功的结果创建响应bean
     *
     * @param id
     * @param result
     * @return
     */
    public static ResponseBean create(String id, Object result) {
        ResponseBean responseBean = new ResponseBean();
        responseBean.setId(id);
        responseBean.setResult(result);
        return responseBean;
    }

    /**
     * 以执业务操作失败的结果创建响应bean
     *
     * @param id
     * @param errorBean
     * @return
     */
    public static ResponseBean create(String id, ErrorBean errorBean) {
        ResponseBean responseBean = new ResponseBean();
        responseBean.setId(id);
        responseBean.setError(errorBean);
        return responseBean;
    }

    public ErrorBean getError() {
        return error;
    }

    public void setError(ErrorBean error) {
        this.error = error;
    }

    public Object getResult() {
        return result;
    }

    public void setResult(Object result) {
        this.result = result;
    }

}
