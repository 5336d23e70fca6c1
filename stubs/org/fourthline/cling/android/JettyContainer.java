package org.fourthline.cling.android;

import java.io.IOException;
import java.util.concurrent.ExecutorService;

import javax.servlet.Servlet;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.jupnp.transport.spi.ServletContainerAdapter;

/**
 * Stand-in for Cling's Android glue, on jUPnP: the HTTP server of one UPnP stack. jUPnP's own
 * Jetty container is one per process and opens no connector of its own.
 */
final class JettyContainer implements ServletContainerAdapter {
    private final Server server = new Server();

    /**
     * The executor is ignored, so Jetty runs its own threads; Cling's container hands Jetty this
     * executor as its thread pool.
     */
    @Override
    public void setExecutorService(ExecutorService executorService) {
    }

    @Override
    public synchronized int addConnector(String host, int port) throws IOException {
        ServerConnector connector = new ServerConnector(server);
        connector.setHost(host);
        connector.setPort(port);
        connector.open();
        server.addConnector(connector);
        return connector.getLocalPort();
    }

    /**
     * Each call replaces the handler; Cling's container keeps the first servlet and ignores later
     * calls.
     */
    @Override
    public synchronized void registerServlet(String contextPath, Servlet servlet) {
        ServletContextHandler handler = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
        handler.setContextPath(contextPath);
        handler.addServlet(new ServletHolder(servlet), "/*");
        server.setHandler(handler);
    }

    @Override
    public synchronized void startIfNotRunning() {
        try {
            if (!server.isStarted()) {
                server.start();
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public synchronized void stopIfRunning() {
        try {
            server.stop();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
