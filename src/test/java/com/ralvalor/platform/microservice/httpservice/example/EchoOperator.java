/*
 * Example operator answering method "echo" with the params it received, plus a factory for an
 * embedded Jetty server in which HttpServerImpl serves every path. main registers the operator
 * first and then starts and joins the server. HttpServerImplTest reuses createServer for its four
 * servers.
 */
package com.ralvalor.platform.microservice.httpservice.example;

import com.ralvalor.platform.microservice.httpservice.bean.RequestBean;
import com.ralvalor.platform.microservice.httpservice.bean.ResponseBean;
import com.ralvalor.platform.microservice.httpservice.operator.Operator;
import com.ralvalor.platform.microservice.httpservice.server.HttpServerImpl;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * 示例：业务操作echo原样返回请求参数，main在内嵌Jetty中启动HttpServerImpl。<br>
 * 参数：[端口，默认8080] [jsonMapper：NON_NULL、NON_DEFAULT或ALWAYS]
 */
public class EchoOperator extends Operator {

    @Override
    public ResponseBean operate(RequestBean requestBean) {
        // The result is the params object itself, so any json value that arrived is written back
        // under result, whether object, array or absent.
        return toSuccessResponseBean(requestBean, requestBean.getParams());
    }

    @Override
    protected String getMethod() {
        return "echo";
    }

    /**
     * 创建内嵌Jetty，HttpServerImpl处理所有路径
     *
     * @param port 端口，0为任一空闲端口
     * @param jsonMapper servlet的init-param jsonMapper，null时用默认值
     * @return 未启动的Jetty
     */
    public static Server createServer(int port, String jsonMapper) {
        // Port 0 makes Jetty bind a free port chosen by the system. The real number is only known
        // after start, which is why the test reads it from the connector.
        Server server = new Server(port);
        ServletContextHandler context = new ServletContextHandler();
        ServletHolder holder = new ServletHolder(HttpServerImpl.class);
        if (jsonMapper != null) {
            holder.setInitParameter("jsonMapper", jsonMapper);
        }
        context.addServlet(holder, "/*");
        server.setHandler(context);
        return server;
    }

    public static void main(String[] args) throws Exception {
        // start must come before the server takes requests. The test's registration check shows it
        // registers the operator with OperatorFactory under getMethod, here "echo".
        new EchoOperator().start();
        // Example: arguments "9000 ALWAYS" listen on 9000 with init-param ALWAYS, and no arguments
        // give 8080 with no init-param. A first argument that is not a number throws
        // NumberFormatException before Jetty starts.
        Server server = createServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
                args.length > 1 ? args[1] : null);
        server.start();
        // join blocks main until the server stops.
        server.join();
    }
}
