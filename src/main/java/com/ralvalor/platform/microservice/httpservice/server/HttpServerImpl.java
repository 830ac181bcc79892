/*
 * Servlet that turns each GET or POST body into a JSON-RPC call. doPost reads the raw bytes
 * through getRequestDataString and decodes them as UTF-8. It parses them into a RequestBean, finds
 * the Operator by method name through OperatorFactory, runs it and serializes the returned
 * ResponseBean. Each failure along the way is converted into an error ResponseBean, and renderJson
 * writes every reply as UTF-8 JSON. init may swap the JsonMapper, which is then used both to parse
 * requests and to serialize all replies.
 */
package com.ralvalor.platform.microservice.httpservice.server;

import com.ralvalor.platform.common.lite.kit.StrKit;
import com.ralvalor.platform.common.lite.kit.json.JSONException;
import com.ralvalor.platform.common.lite.kit.json.JsonMapper;
import com.ralvalor.platform.microservice.ServiceException;
import com.ralvalor.platform.microservice.httpservice.bean.ErrorBean;
import com.ralvalor.platform.microservice.httpservice.bean.RequestBean;
import com.ralvalor.platform.microservice.httpservice.bean.ResponseBean;
import com.ralvalor.platform.microservice.httpservice.operator.Operator;
import com.ralvalor.platform.microservice.httpservice.operator.OperatorFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * servlet类，读取json-rpc请求并分发给对应的业务操作，以json返回结果
 */
public class HttpServerImpl extends HttpServlet {

    private static final long   serialVersionUID = 5360012772865207427L;

    private Logger              logger           = LoggerFactory.getLogger(getClass());

    private static final String CONTENT_TYPE     = "application/json; charset=UTF-8";

    /**
     * Default mapper, kept when the "jsonMapper" init parameter is absent or matches none of the
     * three names checked in init.
     */
    private JsonMapper          jsonMapper       = JsonMapper.nonEmptyMapper();

    @Override
    public void init() throws ServletException {
        String jsonMapperStr = this.getServletConfig().getInitParameter("jsonMapper");
        // Comparing the constant with equals also handles a null parameter without an exception.
        if ("NON_NULL".equals(jsonMapperStr)) {
            this.jsonMapper = JsonMapper.nonNullMapper();
        } else if ("NON_DEFAULT".equals(jsonMapperStr)) {
            this.jsonMapper = JsonMapper.nonDefaultMapper();
        } else if ("ALWAYS".equals(jsonMapperStr)) {
            this.jsonMapper = JsonMapper.alwaysMapper();
        }
    }

    /**
     * 处理post方法的业务逻辑
     */
    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
                                                                                   throws ServletException,
                                                                                   IOException {

        // The id stays null until the body is parsed, so errors raised before then, such as a read
        // failure, an empty body or bad JSON, are answered with a null id.
        String id = null;
        String requestDataString = null;
        try {
            requestDataString = getRequestDataString(request);
            logger.debug("{}的原始请求是：\n{}", request.getRemoteAddr(), requestDataString);
        } catch (ServiceException e) {
            // A body that cannot be read gets an error reply with a null id.
            logger.error("获取请求信息出错。", e);
            try {
                renderJson(request, response,
                        jsonMapper.toJson(ResponseBean.create(id, ErrorBean.create(e))));
            } catch (ServiceException e1) {
                logger.error("向请求客户端发送错误信息失败", e1);
            } catch (JSONException e2) {
                logger.error(e2.getMessage(), e2);
            }
            // Returns early so that no parse is attempted on a body that was never read.
            return;
        }

        // Bodies rejected by StrKit.notBlank skip parsing and receive error -32600 ("invalid
        // request") from the else branch below.
        if (StrKit.notBlank(requestDataString)) {
            RequestBean requestBean;
            try {
                // 封装请求bean对象
                requestBean = jsonMapper.fromJson(requestDataString, RequestBean.class);
                // If the mapper produces no bean, the request is treated as empty, with code
                // -32600.
                if (null == requestBean) {
                    throw ServiceException.create(-32600, "客户端发送的请求信息为空", null);
                }
                // Attaches the servlet request so that operators can read HTTP details beyond the
                // JSON body.
                requestBean.setServletRequest(request);
                id = requestBean.getId();
                // Throws ServiceException -32601 for an unknown method, which the catch below
                // answers with this request's id.
                Operator operator = OperatorFactory.getOperator(requestBean);
                ResponseBean responseBean = operator.operate(requestBean);
                // A JSONException here, while serializing the reply, also ends in the -32700
                // branch, the same as a parse failure.
                String result = jsonMapper.toJson(responseBean);

                logger.debug("系统给{}的响应：\n{}", request.getRemoteAddr(), result);
                renderJson(request, response, result);
            } catch (ServiceException e) {
                // Lookup failures and exceptions thrown by operate are answered with the error
                // built from that exception.
                logger.error("业务操作失败。", e);
                try {
                    renderJson(request, response,
                            jsonMapper.toJson(ResponseBean.create(id, ErrorBean.create(e))));
                } catch (ServiceException e1) {
                    logger.error("向请求客户端发送错误信息失败", e1);
                } catch (JSONException e2) {
                    logger.error(e2.getMessage(), e2);
                }
            } catch (JSONException e) {
                logger.error("业务操作失败。", e);
                try {
                    // -32700 is the JSON-RPC "parse error" code, and the JSONException is kept as
                    // its cause.
                    renderJson(
                            request,
                            response,
                            jsonMapper.toJson(ResponseBean.create(
                                    id,
                                    ErrorBean.create(ServiceException.create(
                                            -32700, "服务器收到不合法的JSON格式.",
                                            e)))));
                } catch (ServiceException e1) {
                    logger.error("向请求客户端发送错误信息失败", e1);
                } catch (JSONException e2) {
                    logger.error(e2.getMessage(), e2);
                }
            }
        } else {
            try {
                // The id is still null here because nothing was parsed.
                renderJson(request, response, jsonMapper.toJson(ResponseBean.create(id,
                        ErrorBean.create(ServiceException.create(-32600, "客户端发送的请求信息为空", null)))));
            } catch (JSONException e) {
                logger.error(e.getMessage(), e);
            }
        }
    }

    /**
     * 处理get方法的业务逻辑
     */
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
                                                                                  throws ServletException,
                                                                                  IOException {
        // GET is served exactly like POST, including reading a body from the input stream.
        this.doPost(request, response);
    }

    /**
     * 从HttpServletRequest中流式获取原始请求，优先根据getContentLength方法获取提前设定的请求长度，按实际读到的数据逐步扩展缓冲区，最多读取该长度。
     * <p/>
     * getContentLength方法返回值不大于0时，通过ByteArrayOutputStream类把原始请求保存在byte数组中。
     *
     * @param request
     * @return
     * @throws ServiceException
     */
    private String getRequestDataString(HttpServletRequest request) throws ServiceException {
        byte[] requestDataBytes = null;

        // A value of -1 means the length is unknown, so the loop reading until end of stream is
        // used instead.
        int contentLength = request.getContentLength();
        if (contentLength > 0) {
            int bufferSize = 2048;
            // The initial capacity never exceeds the declared length, so a 10-byte body allocates
            // 10 bytes, not 2048.
            ByteArrayOutputStream os = new ByteArrayOutputStream(Math.min(bufferSize, contentLength));
            ServletInputStream is = null;
            try {
                is = request.getInputStream();
                byte[] buffer = new byte[bufferSize];
                int off = 0;

                int readCount;
                // The loop reads chunks of at most 2048 bytes and never asks for more than
                // remains. For a 5000-byte length it reads 2048, 2048, then 904. It also stops
                // early when read returns zero or less, so a body shorter than declared yields
                // only the bytes received.
                while (off < contentLength
                        && (readCount = is.read(buffer, 0, Math.min(bufferSize, contentLength - off))) > 0) {
                    os.write(buffer, 0, readCount);
                    off += readCount;
                }
                requestDataBytes = os.toByteArray();
            } catch (IOException e) {
                logger.error("获取请求原始数据出错。", e);
                // The IOException is logged here but not passed on as the cause, and the reply
                // uses code 0.
                throw ServiceException.create(0,
                        "获取请求原始数据出错。", null);
            } finally {
                // The stream is closed in both branches even after a read failure, and a failing
                // close is only logged.
                if (null != is) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        logger.error("关闭从request中获取到的输入流失败", e);
                    }
                }
            }
        } else {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            ServletInputStream is = null;
            try {
                is = request.getInputStream();
                int c;
                // Copies one byte per read until end of stream, with no upper limit on size.
                while ((c = is.read()) != -1) {
                    os.write(c);
                }
                requestDataBytes = os.toByteArray();
            } catch (IOException e) {
                logger.error("获取请求原始数据出错。", e);
                throw ServiceException.create(0,
                        "获取请求原始数据出错。", null);
            } finally {
                if (null != is) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        logger.error("关闭从request中获取到的输入流失败", e);
                    }
                }
            }
        }
        // Both branches end here with the collected bytes, which may be an empty array.
        return getRequestString(request, requestDataBytes);
    }

    private String getRequestString(HttpServletRequest request, byte[] requestDataBytes)
                                                                                        throws ServiceException {
        // 获取原始请求字符串
        try {
            // Decodes as UTF-8 no matter what charset the request declares.
            return new String(requestDataBytes, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            logger.error("请求编码不是UTF-8。", e);
            throw ServiceException.create(0, "请求编码不是UTF-8。",
                    null);
        }
    }

    /**
     * 输出json到客户端
     *
     * @param request
     * @param response
     * @param text
     */
    private void renderJson(final HttpServletRequest request, final HttpServletResponse response,
                            final String text) {
        render(request, response, CONTENT_TYPE, text);
    }

    private void render(final HttpServletRequest request, final HttpServletResponse response,
                        final String contentType, final String responseStr) {
        response.setContentType(contentType);
        // The length is the UTF-8 byte count rather than the character count, so non-ASCII text
        // gets the correct header. For example, one Chinese character counts as 3 bytes.
        response.setContentLength(responseStr.getBytes(Charset.forName("UTF-8")).length);
        // The encoding is set before getWriter is first called, as the writer's charset is fixed
        // at that point.
        response.setCharacterEncoding("UTF-8");
        try {
            // getWriter returns the same writer on each call, so these three steps write, flush
            // and close one stream.
            response.getWriter().write(responseStr);
            response.getWriter().flush();
            response.getWriter().close();
        } catch (IOException e) {
            // A failed write is only logged, and the client may receive a partial or empty body.
            logger.error("写入response失败，不再写入任何字符串。", e);
        } catch (ServiceException e) {
            logger.error(e.getMessage(), e);
        }
    }
}
