package example;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.EnumSet;
import java.util.function.Function;
import java.util.function.IntConsumer;

import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.descriptor.web.FilterDef;
import org.apache.tomcat.util.descriptor.web.FilterMap;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * The web applications the host example traces: a servlet behind the javax EagleEyeFilter in
 * Jetty, and one behind the jakarta EagleEyeFilter in Tomcat, each on "/*" of 127.0.0.1. The
 * servlet answers with the status of its "status" parameter (200 by default), after keeping busy
 * for the ms of its "work" parameter.
 */
public final class ServletHosts {

    private ServletHosts() {
    }

    static void answer(Function<String, String> parameter, IntConsumer setStatus, PrintWriter out) {
        String work = parameter.apply("work");
        long until = System.currentTimeMillis() + (work == null ? 0 : Long.parseLong(work));
        long spin = 0;
        while (System.currentTimeMillis() < until) {
            spin += Long.bitCount(spin + System.nanoTime());
        }
        String status = parameter.apply("status");
        int code = status == null ? 200 : Integer.parseInt(status);
        setStatus.accept(code);
        out.print("status " + code);
    }

    /**
     * Jetty on port (0: any free port) with the javax filter; the port it listens on is the
     * connector's local port.
     */
    public static Server startJetty(int port) throws Exception {
        Server server = new Server(new InetSocketAddress("127.0.0.1", port));
        ServletContextHandler handler = new ServletContextHandler();
        handler.addFilter(new FilterHolder(new com.taobao.eagleeye.EagleEyeFilter()), "/*",
                EnumSet.of(javax.servlet.DispatcherType.REQUEST));
        handler.addServlet(new ServletHolder(new javax.servlet.http.HttpServlet() {
            @Override
            protected void service(javax.servlet.http.HttpServletRequest req, javax.servlet.http.HttpServletResponse resp)
                    throws IOException {
                answer(req::getParameter, resp::setStatus, resp.getWriter());
            }
        }), "/*");
        server.setHandler(handler);
        server.start();
        return server;
    }

    public static int port(Server jetty) {
        return ((ServerConnector) jetty.getConnectors()[0]).getLocalPort();
    }

    /**
     * Tomcat on port (0: any free port) with the jakarta filter.
     */
    public static Tomcat startTomcat(int port) throws Exception {
        Tomcat tomcat = new Tomcat();
        tomcat.setBaseDir(Files.createTempDirectory("tomcat").toString());
        tomcat.getConnector().setPort(port);
        tomcat.getConnector().setProperty("address", "127.0.0.1");
        org.apache.catalina.Context context = tomcat.addContext("", null);
        Tomcat.addServlet(context, "status", new jakarta.servlet.http.HttpServlet() {
            @Override
            protected void service(jakarta.servlet.http.HttpServletRequest req, jakarta.servlet.http.HttpServletResponse resp)
                    throws IOException {
                answer(req::getParameter, resp::setStatus, resp.getWriter());
            }
        });
        context.addServletMappingDecoded("/*", "status");
        FilterDef filter = new FilterDef();
        filter.setFilterName("eagleeye");
        filter.setFilter(new com.taobao.eagleeye.jakarta.EagleEyeFilter());
        context.addFilterDef(filter);
        FilterMap mapping = new FilterMap();
        mapping.setFilterName("eagleeye");
        mapping.addURLPattern("/*");
        context.addFilterMap(mapping);
        tomcat.start();
        return tomcat;
    }

    public static int port(Tomcat tomcat) {
        return tomcat.getConnector().getLocalPort();
    }
}
