// 替身（stub）：外部的微服务框架中的插件接口，该框架取不到，这里只写本项目调用的成员。
package com.ralvalor.platform.microservice.plugin;

/**
 * 插件，由宿主启动和停止
 */
public interface IPlugin {

    boolean start();

    boolean stop();
}
