package lt.selmera.chart.servlet.example;

import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * Runs SampleChartServlet at /chart in an embedded Jetty 7 (a Servlet 2.5 container, a test
 * dependency of the build).
 * <p>
 * Usage (see README): {@code java ... lt.selmera.chart.servlet.example.ChartExampleServer [port]}
 * (default 8080), then {@code GET http://localhost:PORT/chart?values=3,1,4,1,5,9&title=Demo}.
 * ChartImageBuilder draws into a BufferedImage, so no display is needed.
 */
public class ChartExampleServer {

    /**
     * Starts a server on the port (0 picks a free one) and returns it running.
     */
    public static Server start(int port) throws Exception {
        Server server = new Server(port);
        ServletContextHandler context = new ServletContextHandler();
        context.setContextPath("/");
        context.addServlet(new ServletHolder(new SampleChartServlet()), "/chart");
        server.setHandler(context);
        server.start();
        return server;
    }

    public static int localPort(Server server) {
        Connector connector = server.getConnectors()[0];
        return connector.getLocalPort();
    }

    public static void main(String[] args) throws Exception {
        Server server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Chart servlet at http://localhost:" + localPort(server) + "/chart");
        server.join();
    }
}
