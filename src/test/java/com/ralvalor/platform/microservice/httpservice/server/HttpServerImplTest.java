/*
 * Registers four test operators once, then starts four embedded Jetty servers, one per jsonMapper
 * init-param (none, NON_NULL, NON_DEFAULT, ALWAYS), each on a free port. Each test posts raw json
 * over HttpURLConnection and compares the response text, covering dispatch, error objects, large
 * and chunked bodies, which fields each mapper writes, registration, and work run off the request
 * thread. servers and ports are keyed by mode. latch and worker are written by the async
 * operator's background task and read by the test thread.
 */
package com.ralvalor.platform.microservice.httpservice.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralvalor.platform.microservice.ServiceException;
import com.ralvalor.platform.microservice.httpservice.bean.ErrorBean;
import com.ralvalor.platform.microservice.httpservice.bean.RequestBean;
import com.ralvalor.platform.microservice.httpservice.bean.ResponseBean;
import com.ralvalor.platform.microservice.httpservice.example.EchoOperator;
import com.ralvalor.platform.microservice.httpservice.operator.Operator;
import com.ralvalor.platform.microservice.httpservice.operator.OperatorFactory;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * 在Jetty中以真实http请求测试HttpServerImpl和业务操作
 */
public class HttpServerImplTest {

    /**
     * The null entry means no init-param is set. HashMap accepts a null key, so servers and ports
     * can store it.
     */
    private static final String[]             MODES   = { null, "NON_NULL", "NON_DEFAULT", "ALWAYS" };
    private static final Map<String, Server>  servers = new HashMap<>();
    private static final Map<String, Integer> ports   = new HashMap<>();
    /**
     * Counted down once, by the first async call's background task. Later async calls leave it at
     * zero.
     */
    private static final CountDownLatch       latch   = new CountDownLatch(1);
    private static volatile Thread            worker;

    /**
     * 测试用业务操作：按方法名原样返回参数、抛出服务异常、返回错误或在线程池中执行
     */
    static class TestOperator extends Operator {

        /**
         * The method name both registers the operator and chooses its behaviour in operate.
         */
        private final String method;

        TestOperator(String method) {
            this.method = method;
        }

        @Override
        protected String getMethod() {
            return method;
        }

        @Override
        public ResponseBean operate(RequestBean requestBean) {
            // "fail" throws, "error" returns an error bean, and "async" schedules work but still
            // echoes. Any other name, "echo" included, just echoes params.
            if ("fail".equals(method)) {
                // The test expects this code and message to reach the client as the error object,
                // with the request id kept.
                throw ServiceException.create(-32000, "余额不足", null);
            } else if ("error".equals(method)) {
                return toErrorResponseBean(requestBean,
                        ErrorBean.create(ServiceException.create(-32602, "参数错误", null)));
            } else if ("async".equals(method)) {
                execute(() -> {
                    worker = Thread.currentThread();
                    latch.countDown();
                });
            }
            return toSuccessResponseBean(requestBean, requestBean.getParams());
        }
    }

    @BeforeClass
    public static void startServers() throws Exception {
        // Registration happens before any server starts, so the first request to any mode finds
        // these operators.
        for (String method : new String[] { "echo", "fail", "error", "async" }) {
            new TestOperator(method).start();
        }
        for (String mode : MODES) {
            Server server = EchoOperator.createServer(0, mode);
            server.start();
            servers.put(mode, server);
            // The cast assumes the first connector is a ServerConnector. The port is read only
            // after start, once the connector has bound.
            ports.put(mode, ((ServerConnector) server.getConnectors()[0]).getLocalPort());
        }
    }

    @AfterClass
    public static void stopServers() throws Exception {
        for (Server server : servers.values()) {
            server.stop();
        }
    }

    /**
     * Returns the raw response text. HttpURLConnection.getInputStream throws IOException for a
     * status of 400 or above, so the error tests pass only if errors come back with a success
     * status.
     */
    private static String post(String mode, String body, boolean chunked) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL("http://localhost:" + ports.get(mode) + "/")
            .openConnection();
        conn.setDoOutput(true);
        if (chunked) {
            // Chunked mode sends no Content-Length, so the server must read until the stream ends.
            // An argument of 0 picks the default chunk size.
            conn.setChunkedStreamingMode(0);
        }
        // Closing the output stream ends the request body before the response is read.
        try (OutputStream os = conn.getOutputStream()) {
            os.write(body.getBytes(StandardCharsets.UTF_8));
        }
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        try (InputStream is = conn.getInputStream()) {
            byte[] buffer = new byte[4096];
            for (int n; (n = is.read(buffer)) > 0;) {
                answer.write(buffer, 0, n);
            }
        }
        return new String(answer.toByteArray(), StandardCharsets.UTF_8);
    }

    private static JsonNode call(String body) throws Exception {
        // Uses the default-mode server. readTree keeps member order, and toString prints compact
        // json, so the comparisons also check order.
        return new ObjectMapper().readTree(post(null, body, false));
    }

    @Test
    public void callReachesOperatorAndAnswersItsResult() throws Exception {
        JsonNode answer = call("{\"jsonrpc\":\"2.0\",\"id\":\"7\",\"method\":\"echo\",\"params\":{\"名字\":\"张三\"}}");
        // The jsonrpc member is not echoed: the answer holds only id and result.
        assertEquals("{\"id\":\"7\",\"result\":{\"名字\":\"张三\"}}", answer.toString());

        // 超过2048字节的请求体分多次读取，没有Content-Length的分块请求体读到流结束
        StringBuilder big = new StringBuilder();
        // 3000 copies of '字' at 3 UTF-8 bytes each give about 9000 bytes of body, several times
        // the 2048-byte limit.
        for (int i = 0; i < 3000; i++) {
            big.append('字');
        }
        String body = "{\"id\":\"8\",\"method\":\"echo\",\"params\":[\"" + big + "\"]}";
        String expected = "{\"id\":\"8\",\"result\":[\"" + big + "\"]}";
        assertEquals(expected, post(null, body, false));
        // The same body is sent once with Content-Length and once chunked, and both must give the
        // identical text.
        assertEquals(expected, post(null, body, true));
    }

    @Test
    public void failuresAreAnsweredWithErrorObject() throws Exception {
        // An unknown method gives -32601 and keeps id "9".
        assertEquals("{\"id\":\"9\",\"error\":{\"code\":-32601,\"message\":\"客户端请求方法不存在。方法名是nothing.\"}}",
                call("{\"id\":\"9\",\"method\":\"nothing\"}").toString());
        // Truncated json gives -32700 with no id, because the request could not be read.
        assertEquals("{\"error\":{\"code\":-32700,\"message\":\"服务器收到不合法的JSON格式.\"}}",
                call("{\"id\":\"9\",\"method\":").toString());
        assertEquals("{\"id\":\"10\",\"error\":{\"code\":-32000,\"message\":\"余额不足\"}}",
                call("{\"id\":\"10\",\"method\":\"fail\"}").toString());
        assertEquals("{\"id\":\"11\",\"error\":{\"code\":-32602,\"message\":\"参数错误\"}}",
                call("{\"id\":\"11\",\"method\":\"error\"}").toString());
        // Posted raw because an empty body gives -32600, again without an id.
        assertEquals("{\"error\":{\"code\":-32600,\"message\":\"客户端发送的请求信息为空\"}}", post(null, "", false));
    }

    @Test
    public void jsonMapperPicksFieldsWritten() throws Exception {
        // The body carries an empty id, an empty array a and a null b, so each mapper's choices
        // show up.
        String body = "{\"id\":\"\",\"method\":\"echo\",\"params\":{\"a\":[],\"b\":null}}";
        // The default server writes neither the empty id nor the result.
        assertEquals("{}", post(null, body, false));
        // NON_NULL keeps the empty id and the empty array but drops b.
        assertEquals("{\"id\":\"\",\"result\":{\"a\":[]}}", post("NON_NULL", body, false));
        // NON_DEFAULT also drops the empty id.
        assertEquals("{\"result\":{\"a\":[]}}", post("NON_DEFAULT", body, false));
        // ALWAYS writes error as null and keeps b as null.
        assertEquals("{\"id\":\"\",\"error\":null,\"result\":{\"a\":[],\"b\":null}}", post("ALWAYS", body, false));
    }

    @Test
    public void startRegistersPluginUnderItsMethod() {
        // A fresh method name shows that start itself registers the operator, and start returns
        // true.
        Operator operator = new TestOperator("registered");
        assertTrue(operator.start());
        RequestBean request = new RequestBean();
        request.setMethod("registered");
        // The factory gives back the very instance that was started.
        assertSame(operator, OperatorFactory.getOperator(request));
    }

    @Test(expected = RuntimeException.class)
    public void startWithBlankMethodThrows() {
        // A method name made only of spaces must be rejected by start.
        new TestOperator(" ").start();
    }

    @Test
    public void executeRunsWorkOnSharedPool() throws Exception {
        // The call returns normally while the scheduled work runs elsewhere.
        call("{\"id\":\"12\",\"method\":\"async\"}");
        // Waits up to 5 seconds and fails if the work never ran.
        assertTrue(latch.await(5, TimeUnit.SECONDS));
        // "pool-" is the prefix the default Executors thread factory gives its threads
        // (pool-N-thread-M), so the work ran on such a pool and not on the request thread.
        assertTrue(worker.getName().startsWith("pool-"));
    }
}
