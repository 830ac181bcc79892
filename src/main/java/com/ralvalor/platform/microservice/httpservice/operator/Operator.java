/*
 * Base class for a business operation bound to one JSON-RPC method name. When started as a plugin,
 * an instance registers itself in OperatorFactory under getMethod(), and the servlet later finds
 * it there and calls operate for each matching request. Subclasses build replies through
 * toSuccessResponseBean or toErrorResponseBean, which copy the request id. Every subclass shares
 * one static thread pool through execute. start must run before any request for that method
 * arrives, or the lookup fails.
 */
package com.ralvalor.platform.microservice.httpservice.operator;

import com.ralvalor.platform.common.lite.kit.StrKit;
import com.ralvalor.platform.microservice.ServiceException;
import com.ralvalor.platform.microservice.httpservice.bean.ErrorBean;
import com.ralvalor.platform.microservice.httpservice.bean.RequestBean;
import com.ralvalor.platform.microservice.httpservice.bean.ResponseBean;
import com.ralvalor.platform.microservice.plugin.IPlugin;

import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 业务操作抽象，该类是不同业务操作的基类，不同的业务操作需要继承该类并实现抽象方法。<br>
 */
public abstract class Operator implements IPlugin {

    protected Logger                                 logger     = LoggerFactory.getLogger(getClass());
    /**
     * One pool for all subclasses, with 50 core and 50 maximum threads, a 10-minute keep-alive and
     * an unbounded deque. Extra tasks therefore queue rather than spawn threads beyond 50.
     */
    private static final ThreadPoolExecutor          executor   = new ThreadPoolExecutor(50, 50, 10,
                                                                         TimeUnit.MINUTES,
                                                                         new LinkedBlockingDeque<Runnable>());

    static {
        // 队列无界时线程数不会超过核心线程数，所以核心线程数取50，空闲的核心线程也超时回收
        executor.allowCoreThreadTimeOut(true);
    }

    /**
     * 业务操作
     * @param requestBean http请求包装对象
     * @return
     */
    public abstract ResponseBean operate(RequestBean requestBean) throws ServiceException;

    /**
     * 把业务逻辑加入线程池，在线程池中执行
     * 
     * @param runnable
     */
    protected void execute(Runnable runnable) {
        // Returns once the task is queued or handed to a thread, so the task's result is not part
        // of the caller's return value.
        executor.execute(runnable);
    }

    /**
     * 返回该业务操作对应的json-rpc方法名，多个业务操作共用doPost，按该方法名分发
     */
    protected abstract String getMethod();

    /**
     * 根据服务本地执行结果生成响应对象，不能返回异常或错误信息
     * @param requestBean http请求包装对象
     * @param serviceReturn 服务本地执行的结果
     * @return
     */
    protected ResponseBean toSuccessResponseBean(RequestBean requestBean, Object serviceReturn) {
        return ResponseBean.create(requestBean.getId(), serviceReturn);
    }

    /**
     * 根据服务本地执行结果生成错误响应对象，不能再返回结果（包括null）
     * @param requestBean http请求包装对象
     * @param error 错误信息
     * @return
     */
    protected ResponseBean toErrorResponseBean(RequestBean requestBean, ErrorBean error) {
        return ResponseBean.create(requestBean.getId(), error);
    }

    /**
     * 插件启动<br>
     * 业务操作启动的初始化方法，并将当前业务操作保存在工厂类
     */
    @Override
    public boolean start() {
        // A blank name stops startup with an exception, so no operator is ever registered under a
        // blank or null key.
        if (StrKit.isBlank(getMethod())) {
            throw new RuntimeException("请在子类中实现getMethod方法返回业务操作对应的方法名");
        }
        // getMethod is called again here, so it should return the same value on every call.
        OperatorFactory.putOperator(getMethod(), this);
        return true;
    }

    /**
     * 插件停止<br>
     */
    @Override
    public boolean stop() {
        return true;
    }
}
