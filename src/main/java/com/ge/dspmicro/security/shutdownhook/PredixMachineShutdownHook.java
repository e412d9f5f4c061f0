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
        Thread thread = new Thread(this, getClass().getSimpleName());
        thread.setDaemon(true);
        thread.start();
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
     * Closes the socket, which ends the listening thread and frees the port.
     */
    public void shutdown() {
        if (this.serverSocket != null) {
            try {
                this.serverSocket.close();
            } catch (IOException ee) {
                // Nothing is left to free.
            }
        }
    }
}
