package standin;

import com.sun.net.httpserver.Filter;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Launcher, not a service of its own: starts the app's service stand-ins together on one port of this machine, the one
 * origin that the setting codow.endpoints.origin points every service URL at, and prints each request it gets.
 * Each stand-in keeps its file and still runs alone. Their routes must not overlap: a path mounted twice stops the
 * start (only the first catch-all "/" is kept). A new stand-in joins with one line in {@link #main}. Device access is
 * the account stand-in's, for the devices of the accounts that sign in there: the relay and the reminder relay take
 * its tokens, and the relay reports its closed sessions as the account's connection records. Each line typed on this
 * process's input is a desktop reminder (ReminderRelay, from device_standin01).
 * Run: {@code javac -d target/standin stubs/standin/*.java && java -cp target/standin standin.Services 8080}, then
 * start the app with {@code -Dcodow.endpoints.origin=http://127.0.0.1:8080}.
 */
public final class Services {
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        HttpServer server = new Shared(HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0));
        AccountServer account = new AccountServer(server);
        new CommerceServer(server);
        new UpdateServer(server, args.length > 1 ? args[1] : "1.0.40", null, null, null);
        new RelayServer(server, account);
        ReminderRelay reminders = new ReminderRelay(server, account.deviceAccess(), "device_standin01");
        System.out.println("stand-ins on http://127.0.0.1:" + server.getAddress().getPort() + "/; type a line to send it as a reminder");
        reminders.sendTypedReminders(System.in);
    }

    /** One server for all stand-ins: each stand-in's start after the first does nothing; every route prints its requests. */
    private static final class Shared extends HttpServer {
        private final HttpServer server;
        private final HttpServer unused = HttpServer.create();
        private boolean started, catchAll;

        Shared(HttpServer server) throws IOException {
            this.server = server;
            server.setExecutor(Executors.newCachedThreadPool());
        }

        @Override public synchronized void start() {
            if (!started) { started = true; server.start(); }
        }

        @Override public HttpContext createContext(String path, HttpHandler handler) {
            if (path.equals("/") && catchAll) return unused.createContext(path, handler);
            catchAll |= path.equals("/");
            return printed(server.createContext(path, handler));
        }

        @Override public HttpContext createContext(String path) { return printed(server.createContext(path)); }
        @Override public void bind(InetSocketAddress address, int backlog) throws IOException { server.bind(address, backlog); }
        @Override public void setExecutor(Executor executor) { server.setExecutor(executor); }
        @Override public Executor getExecutor() { return server.getExecutor(); }
        @Override public void stop(int delay) { server.stop(delay); }
        @Override public void removeContext(String path) { server.removeContext(path); }
        @Override public void removeContext(HttpContext context) { server.removeContext(context); }
        @Override public InetSocketAddress getAddress() { return server.getAddress(); }
    }

    private static HttpContext printed(HttpContext context) {
        context.getFilters().add(PRINT);
        return context;
    }

    /** Prints each request as it is answered: method, path and query, status. */
    private static final Filter PRINT = new Filter() {
        @Override public void doFilter(HttpExchange exchange, Chain chain) throws IOException {
            try {
                chain.doFilter(exchange);
            } finally {
                System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + exchange.getResponseCode());
            }
        }

        @Override public String description() { return "prints each request"; }
    };
}
