// Stands in for the app's API server: not shipped with the app, compiled with the tests only.
package com.ixlalin.stub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.function.Function;

/**
 * A small in-memory API server on the loopback address. It loads its starting state from
 * {@code stubs/server/seed.json} (relative to the working directory), computes every answer from
 * that state and from the posted form, and changes the state on requests (clicks, transfers,
 * Paytm requests, OTPs, profile updates). Every scalar in an answer is a JSON string.
 */
public final class ApiServer {

    private static final Path SEED = Paths.get("stubs/server/seed.json");
    private static final Path PHOTOS = Paths.get("stubs/server/photos");
    private static final Set<String> NAMES = new HashSet<>(Arrays.asList(
            "news", "wallet", "task", "click", "exchanges", "transfer_request", "transfer_history",
            "getPaytmCharges", "paytm_notification", "paytm_request", "paytm_history",
            "mobile_verify", "update_profile", "network"));

    private static ApiServer shared;

    // ---- state, loaded from the seed with Gson ----

    static final class Seed {
        Map<String, String> settings = new HashMap<>();
        List<User> users = new ArrayList<>();
        List<Map<String, String>> news = new ArrayList<>();
        List<Map<String, String>> exchanges = new ArrayList<>();
        Map<String, String> paytm = new LinkedHashMap<>();
        List<String> paytm_terms = new ArrayList<>();
        List<Map<String, String>> transfers = new ArrayList<>();
        List<Map<String, String>> paytm_requests = new ArrayList<>();
    }

    static final class User {
        String id, username, mobile_no, mobile_status, block_status, referrer, task;
        int welcome_coin, my_credit, referral_credit, friend_credit, install_credit;
        List<String> installed_packages = new ArrayList<>();
        transient String otp, otp_mobile;
    }

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final SecureRandom random = new SecureRandom();
    private final Seed state;
    private final HttpServer http;
    private final String base;
    private final Path photoDir;
    private int nextTxn = 1000;

    private ApiServer() throws IOException {
        try (Reader r = Files.newBufferedReader(SEED, StandardCharsets.UTF_8)) {
            state = gson.fromJson(r, Seed.class);
        }
        if (state == null) throw new IOException("empty seed file " + SEED.toAbsolutePath());
        for (List<Map<String, String>> list : Arrays.asList(state.transfers, state.paytm_requests)) {
            for (Map<String, String> req : list) {
                String id = req.getOrDefault("transaction_id", "");
                if (id.matches("TXN\\d{1,9}")) nextTxn = Math.max(nextTxn, Integer.parseInt(id.substring(3)) + 1);
            }
        }
        photoDir = PHOTOS.toAbsolutePath();

        InetAddress loopback = InetAddress.getLoopbackAddress();
        http = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        String host = loopback instanceof Inet6Address ? "[::1]" : loopback.getHostAddress();
        base = "http://" + host + ":" + http.getAddress().getPort() + "/";
        http.createContext("/init", this::handleInit);
        http.createContext("/api/", this::handleApi);
        http.createContext("/photos/", this::handlePhoto);
        http.setExecutor(Executors.newCachedThreadPool(task -> {
            Thread t = new Thread(task, "stub-api-server");
            t.setDaemon(true);
            return t;
        }));
        // The dispatcher thread takes its daemon flag from the thread that starts it, so a daemon
        // starter keeps the server from holding the JVM open at the end of a run.
        Thread starter = new Thread(http::start, "stub-api-server-start");
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Starts the one server of this class loader the first time (loading the seed) and returns it. */
    public static synchronized ApiServer shared() {
        if (shared == null) {
            try {
                shared = new ApiServer();
            } catch (IOException e) {
                throw new UncheckedIOException("stub API server could not start", e);
            }
        }
        return shared;
    }

    /** The address the app's Init posts version_code to, e.g. "http://127.0.0.1:PORT/init". */
    public String initUrl() {
        return base + "init";
    }

    /**
     * Computes the JSON answer of the API {@code name} (as in ".../api/name") for the posted form,
     * changing the state where the request does. An unknown name or user_id, bad input, or any
     * exception gives status "fail" with a message.
     */
    public synchronized String call(String name, Map<String, String> form) {
        Map<String, Object> out = new LinkedHashMap<>();
        try {
            Map<String, String> f = form == null ? Collections.emptyMap() : form;
            if (name == null || !NAMES.contains(name)) return fail(out, "Unknown API: " + name);
            String userId = f.getOrDefault("user_id", "").trim();
            if (userId.isEmpty()) return fail(out, "user_id is required");
            User u = user(userId);
            if (u == null) return fail(out, "No user found with id " + userId);
            switch (name) {
                case "news": news(out); break;
                case "wallet": wallet(u, out); break;
                case "task": task(u, f, out); break;
                case "click": click(u, f, out); break;
                case "exchanges": exchanges(u, out); break;
                case "transfer_request": transferRequest(u, f, out); break;
                case "transfer_history": history(u, state.transfers, out); break;
                case "getPaytmCharges": paytmCharges(u, out); break;
                case "paytm_notification": paytmTerms(u, out); break;
                case "paytm_request": paytmRequest(u, f, out); break;
                case "paytm_history": history(u, state.paytm_requests, out); break;
                case "mobile_verify": mobileVerify(u, f, out); break;
                case "update_profile": updateProfile(u, f, out); break;
                case "network": network(u, out); break;
                default: return fail(out, "Unknown API: " + name);
            }
            return gson.toJson(out);
        } catch (RuntimeException e) {
            out.clear();
            return fail(out, "Server error: " + e);
        }
    }

    // ---- the API answers ----

    private void news(Map<String, Object> out) {
        List<Map<String, String>> content = new ArrayList<>();
        for (Map<String, String> n : state.news) {
            Map<String, String> item = new LinkedHashMap<>();
            for (String k : new String[]{"id", "title", "description", "language"}) item.put(k, n.getOrDefault(k, ""));
            item.put("photo", base + "photos/" + n.getOrDefault("photo", ""));
            content.add(item);
        }
        out.put("status", "success");
        out.put("content", content);
    }

    private void wallet(User u, Map<String, Object> out) {
        int total = 0, pending = 0;
        for (Map<String, String> r : requestsOf(u)) {
            int p = points(r);
            total += p;
            if ("pending".equalsIgnoreCase(r.get("status"))) pending += p;
        }
        out.put("status", "success");
        out.put("total_credit", fmt(balance(u)));
        out.put("welcome_coin", fmt(u.welcome_coin));
        out.put("my_credit", fmt(u.my_credit));
        out.put("referral_credit", fmt(u.referral_credit));
        out.put("friend_credit", fmt(u.friend_credit));
        out.put("install_credit", fmt(u.install_credit));
        out.put("total_withdrawal", fmt(total));
        out.put("pending_withdrawal", fmt(pending));
    }

    private void task(User u, Map<String, String> f, Map<String, Object> out) {
        String type = f.getOrDefault("type", "");
        String kind = type.equals("impression") || type.equals("install") ? type : u.task;
        out.put("status", "success");
        if ("install".equals(kind)) {
            if (!u.installed_packages.isEmpty()) {
                out.put("task", "complete");
                out.put("message", "You have completed today's task: your install of "
                        + u.installed_packages.get(u.installed_packages.size() - 1) + " was credited.");
            } else {
                out.put("task", "install");
                out.put("clickOn", setting("click_on", "full"));
                out.put("message", "Open the full screen ad and install the app it shows to earn "
                        + setting("install_coin", "0") + " coins.");
            }
        } else {
            out.put("task", "impression");
            out.put("impression_time", setting("impression_time", "3"));
            out.put("message", "Stay on this screen for " + setting("impression_time", "3") + " seconds to finish the task.");
        }
        out.put("balance", fmt(balance(u)));
    }

    private void click(User u, Map<String, String> f, Map<String, Object> out) {
        String pkg = f.getOrDefault("package_name", "").trim();
        if (pkg.isEmpty()) {
            out.put("status", "fail");
            out.put("message", "package_name is required");
        } else if (u.installed_packages.contains(pkg)) {
            out.put("status", "fail");
            out.put("message", "Coins for " + pkg + " were already credited.");
        } else {
            int coins = Integer.parseInt(setting("install_coin", "0"));
            u.install_credit += coins;
            u.installed_packages.add(pkg);
            out.put("status", "success");
            out.put("message", coins + " coins credited for installing " + pkg + ".");
        }
        out.put("balance", fmt(balance(u)));
    }

    private void exchanges(User u, Map<String, Object> out) {
        List<Map<String, String>> content = new ArrayList<>();
        for (Map<String, String> m : state.exchanges) {
            Map<String, String> item = new LinkedHashMap<>();
            for (String k : new String[]{"name", "id", "min_point", "max_point", "charge", "charge_type", "rate", "currency", "point"}) {
                item.put(k, m.getOrDefault(k, ""));
            }
            content.add(item);
        }
        out.put("status", "success");
        out.put("balance", fmt(balance(u)));
        out.put("content", content);
    }

    private void transferRequest(User u, Map<String, String> f, Map<String, Object> out) {
        int balance = balance(u);
        out.put("balance", fmt(balance));
        String name = f.getOrDefault("name", "").trim();
        Map<String, String> method = null;
        for (Map<String, String> m : state.exchanges) if (name.equals(m.get("name"))) method = m;
        int point = wholePositive(f.get("point"));
        String refusal = null;
        if (method == null) refusal = "Unknown transfer method: " + name;
        else if (f.getOrDefault("account_id", "").trim().isEmpty()) refusal = "Please enter your " + name + " ID.";
        else if (point <= 0) refusal = "Please enter a whole number of coins.";
        else if (point > balance) refusal = "You have insufficient coins: your balance is " + fmt(balance) + ".";
        else if (point < Integer.parseInt(method.get("min_point"))) refusal = "Minimum transfer coin is " + method.get("min_point") + ".";
        else if (point > Integer.parseInt(method.get("max_point"))) refusal = "Maximum transfer coin is " + method.get("max_point") + ".";
        if (refusal != null) {
            fail(out, refusal);
            return;
        }
        Map<String, String> req = record(u, f, method, point, name, f.getOrDefault("currency", method.get("currency")));
        state.transfers.add(req);
        out.put("status", "success");
        out.put("message", "Your request to transfer " + point + " coins to " + name + " was received (" + req.get("transaction_id") + ").");
        out.put("balance", fmt(balance(u)));
    }

    private void history(User u, List<Map<String, String>> list, Map<String, Object> out) {
        List<Map<String, String>> content = new ArrayList<>();
        for (Map<String, String> r : list) {
            if (!u.id.equals(r.get("user_id"))) continue;
            Map<String, String> item = new LinkedHashMap<>(r);
            item.remove("user_id");
            content.add(0, item);
        }
        out.put("status", "success");
        out.put("balance", fmt(balance(u)));
        out.put("content", content);
    }

    private void paytmCharges(User u, Map<String, Object> out) {
        out.put("status", "success");
        out.put("balance", fmt(balance(u)));
        out.putAll(state.paytm);
        int referral = referralCoin(u);
        out.put("self_coin", fmt(balance(u) - referral));
        out.put("referral_coin", fmt(referral));
        out.put("mobile_status", u.mobile_status);
    }

    private void paytmTerms(User u, Map<String, Object> out) {
        List<Map<String, String>> content = new ArrayList<>();
        for (String c : state.paytm_terms) content.add(Collections.singletonMap("condition", c));
        out.put("status", "success");
        out.put("balance", fmt(balance(u)));
        out.put("content", content);
    }

    private void paytmRequest(User u, Map<String, String> f, Map<String, Object> out) {
        out.put("balance", fmt(balance(u)));
        String type = f.getOrDefault("type", "").trim();
        int point = wholePositive(f.get("point"));
        int referral = referralCoin(u);
        int coin = "referral".equals(type) ? referral : balance(u) - referral;
        String min = state.paytm.getOrDefault("minimum_point_" + type, "0");
        String max = state.paytm.getOrDefault("maximum_point_" + type, "0");
        String refusal = null;
        if (!"1".equals(u.mobile_status)) refusal = "You need to verify your Mobile Number.";
        else if (!type.equals("self") && !type.equals("referral")) refusal = "type must be self or referral";
        else if (!f.getOrDefault("account_id", "").trim().matches("\\d{10}")) refusal = "Please enter a valid 10 digit mobile number.";
        else if (point <= 0) refusal = "Please enter a whole number of coins.";
        else if (point > coin) refusal = "You have insufficient " + (type.equals("self") ? "Self" : "Referral") + " Coin: " + fmt(coin) + ".";
        else if (point < Integer.parseInt(min)) refusal = "Minimum Transfer Coin is: " + min;
        else if (point > Integer.parseInt(max)) refusal = "Maximum Transfer Coin is: " + max;
        if (refusal != null) {
            fail(out, refusal);
            return;
        }
        Map<String, String> req = record(u, f, state.paytm, point, "Paytm", f.getOrDefault("currency", state.paytm.get("currency")));
        req.put("type", type);
        state.paytm_requests.add(req);
        out.put("status", "success");
        out.put("message", "Your Paytm request for " + point + " " + type + " coins was received (" + req.get("transaction_id") + ").");
        out.put("balance", fmt(balance(u)));
    }

    private void mobileVerify(User u, Map<String, String> f, Map<String, Object> out) {
        String mobile = f.getOrDefault("mobile_no", "").trim();
        if (!mobile.matches("\\d{10}")) {
            fail(out, "Please enter a valid 10 digit mobile number.");
            return;
        }
        u.otp = String.format("%06d", random.nextInt(1_000_000));
        u.otp_mobile = mobile;
        out.put("status", "success");
    }

    /** The code the last mobile_verify sent the user by SMS (the SMS is not sent here), or null. */
    public synchronized String sentOtp(String userId) {
        User u = user(userId);
        return u == null ? null : u.otp;
    }

    /** Verifies the mobile number the code was sent to once the posted otp matches that code. */
    private void updateProfile(User u, Map<String, String> f, Map<String, Object> out) {
        String mobile = f.getOrDefault("mobile_no", "").trim();
        if (u.otp == null || !u.otp.equals(f.get("otp")) || !mobile.equals(u.otp_mobile)) {
            fail(out, "OTP Do Not Match");
            return;
        }
        u.otp = null;
        u.mobile_no = mobile;
        u.mobile_status = "1";
        out.put("status", "success");
        out.put("mobile_no", u.mobile_no);
        out.put("mobile_status", u.mobile_status);
    }

    private void network(User u, Map<String, Object> out) {
        List<User> members = children(u);
        if (members.isEmpty()) {
            fail(out, "No member found");
            return;
        }
        String all = String.valueOf(countBelow(u, new HashSet<>()));
        List<Map<String, String>> content = new ArrayList<>();
        for (User m : members) {
            Map<String, String> item = new LinkedHashMap<>();
            item.put("id", m.id);
            item.put("username", m.username);
            item.put("mobile_no", m.mobile_no);
            item.put("total_user_count", String.valueOf(countBelow(m, new HashSet<>())));
            item.put("user_count", String.valueOf(children(m).size()));
            item.put("all_total_user", all);
            item.put("block_status", m.block_status);
            content.add(item);
        }
        out.put("status", "success");
        out.put("message", members.size() + " member(s)");
        out.put("content", content);
    }

    // ---- coins and helpers ----

    private User user(String id) {
        for (User u : state.users) if (id.equals(u.id)) return u;
        return null;
    }

    private List<User> children(User u) {
        List<User> list = new ArrayList<>();
        for (User c : state.users) if (u.id.equals(c.referrer)) list.add(c);
        return list;
    }

    private int countBelow(User u, Set<String> seen) {
        int n = 0;
        for (User c : children(u)) if (seen.add(c.id)) n += 1 + countBelow(c, seen);
        return n;
    }

    private List<Map<String, String>> requestsOf(User u) {
        List<Map<String, String>> list = new ArrayList<>();
        for (Map<String, String> r : state.transfers) if (u.id.equals(r.get("user_id"))) list.add(r);
        for (Map<String, String> r : state.paytm_requests) if (u.id.equals(r.get("user_id"))) list.add(r);
        return list;
    }

    /** All credits less the points of every transfer and Paytm request of the user. */
    private int balance(User u) {
        int b = u.welcome_coin + u.my_credit + u.referral_credit + u.friend_credit + u.install_credit;
        for (Map<String, String> r : requestsOf(u)) b -= points(r);
        return b;
    }

    /** Referral credit less the user's referral Paytm requests, never above the balance. */
    private int referralCoin(User u) {
        int c = u.referral_credit;
        for (Map<String, String> r : state.paytm_requests) {
            if (u.id.equals(r.get("user_id")) && "referral".equals(r.get("type"))) c -= points(r);
        }
        return Math.max(0, Math.min(c, balance(u)));
    }

    /** A new pending request: what was posted, plus date, id and active ratio. */
    private Map<String, String> record(User u, Map<String, String> f, Map<String, String> method, int point, String name, String currency) {
        double value = point * num(method.get("rate")) / num(method.get("point"));
        String charge = f.getOrDefault("charge", method.get("charge"));
        String chargeType = f.getOrDefault("charge_type", method.get("charge_type"));
        double chargeAmount = String.valueOf(chargeType).contains("percentage") ? value * num(charge) / 100 : num(charge);
        String amount = f.getOrDefault("amount", String.valueOf((float) (value - chargeAmount)));
        Map<String, String> req = new LinkedHashMap<>();
        req.put("user_id", u.id);
        req.put("request_date", new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date()));
        req.put("transaction_id", "TXN" + nextTxn++);
        req.put("status", "pending");
        req.put("name", name);
        req.put("point", String.valueOf(point));
        req.put("amount", amount);
        req.put("charge", charge);
        req.put("charge_type", chargeType);
        req.put("charge_amount", f.getOrDefault("charge_amount", String.valueOf((float) chargeAmount)));
        req.put("final_amount", amount);
        req.put("active_percentage", activePercentage(u));
        req.put("account_id", f.getOrDefault("account_id", "").trim());
        req.put("currency", currency);
        return req;
    }

    private String activePercentage(User u) {
        List<User> direct = children(u);
        if (direct.isEmpty()) return "100";
        int active = 0;
        for (User c : direct) if ("active".equalsIgnoreCase(c.block_status)) active++;
        return String.valueOf(Math.round(active * 100.0 / direct.size()));
    }

    private static double num(String s) {
        try {
            return Double.parseDouble(s);
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private static int points(Map<String, String> r) {
        int p = wholePositive(r.get("point"));
        return Math.max(p, 0);
    }

    /** The number for a string of 1 to 9 digits, else -1. */
    private static int wholePositive(String s) {
        if (s == null || !s.trim().matches("\\d{1,9}")) return -1;
        return Integer.parseInt(s.trim());
    }

    private String setting(String key, String fallback) {
        String v = state.settings.get(key);
        return v == null || v.isEmpty() ? fallback : v;
    }

    private static String fmt(int n) {
        return NumberFormat.getIntegerInstance(Locale.US).format(n);
    }

    private String fail(Map<String, Object> out, String message) {
        out.put("status", "fail");
        out.put("message", message);
        return gson.toJson(out);
    }

    // ---- HTTP ----

    private void handleInit(HttpExchange ex) throws IOException {
        answer(ex, form -> {
            Map<String, Object> out = new LinkedHashMap<>();
            if (form.getOrDefault("version_code", "").trim().isEmpty()) return fail(out, "version_code is required");
            out.put("status", "success");
            out.put("main_api", base + "api/");
            out.put("otp_api", base + "otp/");
            return gson.toJson(out);
        });
    }

    private void handleApi(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring("/api/".length());
        if (!NAMES.contains(name)) {
            send(ex, 404, "application/json; charset=UTF-8",
                    fail(new LinkedHashMap<>(), "Unknown API: " + name).getBytes(StandardCharsets.UTF_8));
            return;
        }
        answer(ex, form -> call(name, form));
    }

    private void answer(HttpExchange ex, Function<Map<String, String>, String> compute) throws IOException {
        String json;
        try {
            json = compute.apply(parseForm(ex));
        } catch (RuntimeException | IOException e) {
            json = fail(new LinkedHashMap<>(), "Server error: " + e);
        }
        send(ex, 200, "application/json; charset=UTF-8", json.getBytes(StandardCharsets.UTF_8));
    }

    private void handlePhoto(HttpExchange ex) throws IOException {
        String file = ex.getRequestURI().getPath().substring("/photos/".length());
        Path p = photoDir.resolve(file).normalize();
        if (!file.matches("[A-Za-z0-9._-]+") || !p.startsWith(photoDir) || !Files.isRegularFile(p)) {
            send(ex, 404, "text/plain; charset=UTF-8", ("No photo " + file).getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(ex, 200, file.endsWith(".png") ? "image/png" : "application/octet-stream", Files.readAllBytes(p));
    }

    private static Map<String, String> parseForm(HttpExchange ex) throws IOException {
        Map<String, String> form = new LinkedHashMap<>();
        String query = ex.getRequestURI().getRawQuery();
        String body;
        try (InputStream in = ex.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        for (String part : (query == null ? "" : query + "&").concat(body).split("&")) {
            if (part.isEmpty()) continue;
            int eq = part.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? part : part.substring(0, eq), StandardCharsets.UTF_8);
            String v = eq < 0 ? "" : URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8);
            form.put(k, v);
        }
        return form;
    }

    private static void send(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
