package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the commerce server (not the real service, and no billing): the catalog, entitlement, resource policy,
 * subscriptions, mobile-payment and account-plan paths that app.commerce's clients and AccountServiceClient call.
 * It answers unpaid: the entitlement is "none", the plan is the free one with purchase closed, the subscription list
 * is empty, no payment channel is offered and every checkout prepare is refused, so no order is ever confirmed.
 * Run: {@code java stubs/standin/CommerceServer.java 8082}; clients take {@code http://127.0.0.1:8082} as origin.
 */
public final class CommerceServer {
    private static final Pattern TOKEN = Pattern.compile("^Bearer ([\\x21-\\x7e]{24,8192})$");
    private static final Pattern PRODUCT_ID = Pattern.compile("\"providerProductId\"\\s*:\\s*\"([^\"]*)\"");
    private static final Pattern ORDER_CONFIRM = Pattern.compile("^/v1/mobile-payments/([a-z-]+)/orders/([^/]+)/confirm$");
    private static final DateTimeFormatter MILLIS = new DateTimeFormatterBuilder().appendInstant(3).toFormatter();
    /** The app's catalog check compares the currency with a value that is blank in this source; it is served so. */
    private static final String CATALOG_CURRENCY = "";

    /** One product of the catalog; its plan id is "tier.billing" and its entitlement the personal membership. */
    private record Product(String provider, String providerProductId, String planId, String displayName, long amountMinor) {}

    /** The plain catalog data: the pro plan by year and by automatic month, on both payment channels. */
    private static final List<Product> CATALOG = List.of(
        new Product("wechat-app-pay", "pro.annual.wechat", "pro.annual", "专业版 年付", 9_900),
        new Product("wechat-app-pay", "pro.monthly-auto.wechat", "pro.monthly-auto", "专业版 连续包月", 1_290),
        new Product("alipay-app-pay", "pro.annual.alipay", "pro.annual", "专业版 年付", 9_900),
        new Product("alipay-app-pay", "pro.monthly-auto.alipay", "pro.monthly-auto", "专业版 连续包月", 1_290));

    /** The free plan's limits (tier, hosts, sessions, video height, fps, relay kbps, terminals, task notifications). */
    private static final String FREE_TIER = "free";
    private static final int FREE_MAX_HOSTS = 200, FREE_SESSIONS = 1, FREE_HEIGHT = 1080, FREE_FPS = 30,
        FREE_RELAY_KBPS = 2_500, FREE_TERMINALS = 2;

    private final String startedAt = MILLIS.format(Instant.now());
    private final HttpServer server;

    public CommerceServer(int port) throws IOException {
        this(HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0));
    }

    /** Mounts the routes on {@code server} and starts it (standin.Services mounts several stand-ins on one server). */
    public CommerceServer(HttpServer server) {
        this.server = server;
        server.createContext("/", exchange -> error(exchange, 404, "not-found"));
        server.createContext("/v1/catalog", exchange -> get(exchange, false, this::catalog));
        server.createContext("/v1/entitlements/me", exchange -> get(exchange, true, this::entitlement));
        server.createContext("/v1/resource-policy/me", exchange -> get(exchange, true, this::resourcePolicy));
        server.createContext("/v1/subscriptions/all-channels/me",
            exchange -> post(exchange, () -> "{\"schemaVersion\":1,\"subscriptions\":[]}"));
        server.createContext("/v1/subscriptions/eligibility/me", exchange -> post(exchange,
            () -> "{\"schemaVersion\":1,\"eligibility\":{\"canStartPurchase\":true,\"reason\":null,\"accountTrialAvailable\":false}}"));
        server.createContext("/v1/mobile-payments", this::payments);
        server.createContext("/v1/account/plan", exchange -> get(exchange, true, () -> plan(exchange.getRequestURI().getQuery())));
        server.createContext("/v1/account/plan-catalog", exchange -> get(exchange, false, this::planCatalog));
        server.createContext("/app/v1/me/referral", this::referral);
        server.start();
    }

    public int port() { return server.getAddress().getPort(); }

    public void stop() { server.stop(0); }

    private String catalog() {
        StringBuilder out = new StringBuilder("{\"schemaVersion\":1,\"products\":[");
        for (Product p : CATALOG) {
            if (out.charAt(out.length() - 1) == '}') out.append(',');
            out.append("{\"provider\":\"").append(p.provider()).append("\",\"providerProductId\":\"")
                .append(p.providerProductId()).append("\",\"planId\":\"").append(p.planId())
                .append("\",\"entitlementCode\":\"personal\",\"displayName\":\"").append(p.displayName())
                .append("\",\"currency\":\"").append(CATALOG_CURRENCY).append("\",\"amountMinor\":").append(p.amountMinor())
                .append('}');
        }
        return out.append("]}").toString();
    }

    /** No membership was ever bought here: no access and no validity window. */
    private String entitlement() {
        return "{\"schemaVersion\":1,\"entitlement\":{\"entitlementCode\":\"personal\",\"status\":\"none\",\"hasAccess\":false,"
            + "\"validFrom\":null,\"validUntil\":null,\"revision\":0,\"updatedAt\":\"" + startedAt + "\"}}";
    }

    private String resourcePolicy() {
        return "{\"schemaVersion\":1,\"policy\":{\"entitlementCode\":\"personal\",\"maxHosts\":" + FREE_MAX_HOSTS
            + ",\"maxConcurrentRemoteSessions\":" + FREE_SESSIONS + "}}";
    }

    /** The free plan in the schema the query asks for (1 to 3; 1 when none is given), or null for another one. */
    private String plan(String query) {
        String asked = query == null ? "schemaVersion=1" : query;
        Matcher m = Pattern.compile("(?:^|&)schemaVersion=([0-9]+)(?:&|$)").matcher(asked);
        int schema = m.find() ? Integer.parseInt(m.group(1)) : 0;
        if (schema < 1 || schema > 3) return null;
        String plan = "{\"tier\":\"" + FREE_TIER + "\",\"maxVideoHeight\":" + FREE_HEIGHT + ",\"maxFps\":" + FREE_FPS
            + ",\"relayMaxBitrateKbps\":" + FREE_RELAY_KBPS + ",\"terminalsPerHost\":" + FREE_TERMINALS
            + ",\"maxHosts\":" + FREE_MAX_HOSTS + ",\"maxConcurrentRemoteSessions\":" + FREE_SESSIONS
            + (schema >= 2 ? ",\"taskNotifications\":false}" : "}");
        return "{\"schemaVersion\":" + schema + ",\"plan\":" + plan + (schema >= 2 ? ",\"purchaseOpen\":false" : "")
            + (schema == 3 ? ",\"highFpsTrial\":false" : "") + "}";
    }

    /** The public plan catalog, built from the products: one offer per tier and billing period, no trials. */
    private String planCatalog() {
        Map<String, Map<String, Long>> offers = new LinkedHashMap<>();
        for (Product p : CATALOG) {
            String[] tierBilling = p.planId().split("\\.", 2);
            offers.computeIfAbsent(tierBilling[0], t -> new LinkedHashMap<>()).putIfAbsent(tierBilling[1], p.amountMinor());
        }
        List<String> plans = new ArrayList<>();
        offers.forEach((tier, byBilling) -> {
            List<String> list = new ArrayList<>();
            byBilling.forEach((billing, price) -> list.add("{\"billing\":\"" + billing + "\",\"priceMinor\":" + price
                + ",\"trialDays\":null,\"recommended\":" + billing.equals("annual") + "}"));
            plans.add("{\"tier\":\"" + tier + "\",\"offers\":[" + String.join(",", list) + "]}");
        });
        return "{\"schemaVersion\":3,\"currency\":\"CNY\",\"plans\":[" + String.join(",", plans) + "]}";
    }

    private void payments(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/v1/mobile-payments/capabilities/me") || path.equals("/v1/mobile-payments/alipay-app-pay/capabilities/me")) {
            get(exchange, true, () -> "{\"schemaVersion\":1,\"providers\":[]}");
            return;
        }
        if (!exchange.getRequestMethod().equals("POST")) { error(exchange, 405, "method-not-allowed"); return; }
        if (!authorized(exchange)) { error(exchange, 401, "commerce-auth-required"); return; }
        Matcher confirm = ORDER_CONFIRM.matcher(path);
        if (confirm.matches()) {
            // Orders are only made by a prepare, and every prepare is refused: no order exists to confirm.
            error(exchange, 404, "payment-order-not-found");
            return;
        }
        String provider = path.equals("/v1/mobile-payments/wechat-app-pay/prepare") ? "wechat-app-pay"
            : path.equals("/v1/mobile-payments/alipay-app-pay/prepare") ? "alipay-app-pay" : null;
        if (provider == null) { error(exchange, 404, "not-found"); return; }
        String key = exchange.getRequestHeaders().getFirst("Idempotency-Key");
        Matcher product = PRODUCT_ID.matcher(body(exchange));
        if (key == null || key.isBlank() || !product.find()) { error(exchange, 400, "invalid-payment-prepare-request"); return; }
        boolean offered = CATALOG.stream()
            .anyMatch(p -> p.provider().equals(provider) && p.providerProductId().equals(product.group(1)));
        if (!offered) { error(exchange, 409, "product-unavailable"); return; }
        error(exchange, 403, "purchase-not-open");
    }

    /** The referral codes this stand-in knows, by code: the partner who shares it. The account's own code is OWN_CODE. */
    private static final Map<String, String> PARTNERS = Map.of("FRIEND2026", "书房电脑的主人", "PARTNER88", "合作伙伴");
    private static final String OWN_CODE = "MYCODE01";
    /** Days a new account may bind a code, counted from this stand-in's start, and the perk a bound code gives. */
    private static final int BIND_WINDOW_DAYS = 30, PERK_DAYS = 7;
    private final Instant started = Instant.now();
    /** The code bound so far (null while none), and its partner. */
    private String boundCode, boundPartner;

    /** The referral status (GET /app/v1/me/referral) and the bind (POST /app/v1/me/referral/bind). */
    private synchronized void referral(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (!authorized(exchange)) { error(exchange, 401, "commerce-auth-required"); return; }
        if (path.equals("/app/v1/me/referral") && exchange.getRequestMethod().equals("GET")) {
            reply(exchange, 200, "{\"schemaVersion\":1,\"available\":true," + referralState() + "}");
            return;
        }
        if (!path.equals("/app/v1/me/referral/bind") || !exchange.getRequestMethod().equals("POST")) {
            error(exchange, 404, "not-found");
            return;
        }
        Matcher m = Pattern.compile("\"code\"\\s*:\\s*\"([^\"]*)\"").matcher(body(exchange));
        String code = m.find() ? m.group(1) : "";
        if (boundCode != null) { error(exchange, 409, "referral-already-bound"); return; }
        if (remainingDays() < 1) { error(exchange, 409, "referral-window-expired"); return; }
        if (!code.matches("[A-Z0-9]{4,32}")) { error(exchange, 400, "invalid-referral-code"); return; }
        if (code.equals(OWN_CODE)) { error(exchange, 409, "referral-self-referral"); return; }
        String partner = PARTNERS.get(code);
        if (partner == null) { error(exchange, 404, "referral-code-not-found"); return; }
        boundCode = code;
        boundPartner = partner;
        reply(exchange, 200, "{\"schemaVersion\":1,\"binding\":" + binding() + "}");
    }

    private String referralState() {
        if (boundCode != null) return "\"state\":\"bound\",\"binding\":" + binding();
        long left = remainingDays();
        if (left < 1) return "\"state\":\"expired\"";
        return "\"state\":\"can-bind\",\"remainingDays\":" + left + ",\"perk\":{\"offered\":true,\"days\":" + PERK_DAYS + "}";
    }

    private String binding() {
        return "{\"partnerName\":\"" + boundPartner + "\",\"code\":\"" + boundCode + "\",\"perkDays\":" + PERK_DAYS + "}";
    }

    private long remainingDays() {
        return BIND_WINDOW_DAYS - java.time.Duration.between(started, Instant.now()).toDays();
    }

    private interface Body { String get(); }

    private void get(HttpExchange exchange, boolean signedIn, Body body) throws IOException {
        if (!exchange.getRequestMethod().equals("GET")) { error(exchange, 405, "method-not-allowed"); return; }
        if (signedIn && !authorized(exchange)) { error(exchange, 401, "commerce-auth-required"); return; }
        String json = body.get();
        if (json == null) error(exchange, 400, "unsupported-schema-version"); else reply(exchange, 200, json);
    }

    private void post(HttpExchange exchange, Body body) throws IOException {
        if (!exchange.getRequestMethod().equals("POST")) { error(exchange, 405, "method-not-allowed"); return; }
        if (!authorized(exchange)) { error(exchange, 401, "commerce-auth-required"); return; }
        reply(exchange, 200, body.get());
    }

    private static boolean authorized(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        return header != null && TOKEN.matcher(header).matches();
    }

    private static String body(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void error(HttpExchange exchange, int status, String code) throws IOException {
        reply(exchange, status, "{\"schemaVersion\":1,\"error\":{\"code\":\"" + code + "\",\"message\":\"" + code + "\"}}");
    }

    private static void reply(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
    }

    public static void main(String[] args) throws IOException {
        CommerceServer server = new CommerceServer(args.length > 0 ? Integer.parseInt(args[0]) : 8082);
        System.out.println("commerce stand-in on http://127.0.0.1:" + server.port() + "/");
    }
}
