package com.zalverex.sciflyui.thememanager.download;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ResourceHandler;

import java.io.File;
import java.net.InetSocketAddress;

/**
 * The theme server's replacement: Jetty serving the files of one folder on 127.0.0.1, on a free
 * port. It answers Range requests with 206, which a resumed download needs.
 */
public class ThemeServer implements AutoCloseable {

    /**
     * Port 0 lets the system pick a free port when the server starts.
     */
    private final Server server = new Server(new InetSocketAddress("127.0.0.1", 0));

    public ThemeServer(File folder) throws Exception {
        ResourceHandler files = new ResourceHandler();
        files.setResourceBase(folder.getAbsolutePath());
        // A request for a folder gets no listing of its files.
        files.setDirectoriesListed(false);
        server.setHandler(files);
        // The socket is bound here, and the port read by `url` only exists from this point on.
        server.start();
    }

    /** The download URL of a file of the folder. */
    public String url(String name) {
        // The connector made from the address is the first one, and it reports the port chosen by
        // the system.
        int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
        return "http://127.0.0.1:" + port + "/" + name;
    }

    @Override
    public void close() throws Exception {
        server.stop();
    }
}
