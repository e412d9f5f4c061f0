package com.ge.dspmicro.security.shutdownhook;

import com.ge.dspmicro.security.admin.api.SecurityAdminConfig;
import com.ge.dspmicro.security.admin.api.SecurityAdminResources;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.Constants;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Listens on the loopback address at the configured port. A local client that connects there asks
 * for a graceful shutdown: the framework is stopped through the system bundle.
 *
 */
public class PredixMachineShutdownHook implements Runnable {

    private static final Logger _logger = LoggerFactory.getLogger(PredixMachineShutdownHook.class);
    private static final SecurityAdminResources _resource = SecurityAdminResources.getInstance();

    private final int port;
    private final BundleContext context;
    private ServerSocket serverSocket;
    private Thread thread;

    /**
     * @param config the security admin config that gives the port
     * @param context the bundle context, used to reach the system bundle
     */
    public PredixMachineShutdownHook(SecurityAdminConfig config, BundleContext context) {
        this.port = config.getShutdownHookServerPort();
        this.context = context;
    }

    /**
     * Begins listening, and waits for a shutdown request in a thread of its own.
     */
    public void start() {
        try {
            this.serverSocket = new ServerSocket(this.port, 1, InetAddress.getLoopbackAddress());
        } catch (IOException ee) {
            _logger.error(_resource.getString("PredixMachineShutdownHook.listen_error", Integer.toString(this.port)), ee);
            return;
        }
        this.thread = new Thread(this, getClass().getSimpleName());
        this.thread.setDaemon(true);
        this.thread.start();
    }

    @Override
    public void run() {
        try (Socket client = this.serverSocket.accept()) {
            _logger.info(_resource.getString("PredixMachineShutdownHook.shutdown", Integer.toString(this.port)));
            this.context.getBundle(Constants.SYSTEM_BUNDLE_ID).stop();
        } catch (IOException ee) {
            // The socket was closed by shutdown(): the thread ends.
        } catch (BundleException | IllegalStateException ee) {
            _logger.error(_resource.getString("PredixMachineShutdownHook.shutdown_error"), ee);
        }
    }

    /**
     * Closes the socket and waits for the listening thread to end, so the port is free on return.
     */
    public void shutdown() {
        if (this.serverSocket != null) {
            try {
                this.serverSocket.close();
            } catch (IOException ee) {
                // Nothing is left to free.
            }
            // The socket is released only once the thread blocked in accept() has left it.
            if (Thread.currentThread() != this.thread) {
                try {
                    this.thread.join();
                } catch (InterruptedException ee) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }
}
