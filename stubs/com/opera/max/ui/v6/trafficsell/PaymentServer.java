package com.opera.max.ui.v6.trafficsell;

import com.opera.max.util.IoUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the payment server, on this machine (loopback, any free port); the app reaches it
 * as its "payment" server. Its catalogue ({"operators": [{"prefixes": [...], "operator": ...,
 * "province": ...}], "packs": [{"product_id": ..., "title": ..., "original_price": ..., "fee": ...}]})
 * tells the operator and province of a number by its prefix, and the packs on offer; a purchase makes an unpaid order (status 100) with the Alipay order info; the
 * order query answers the order's status and, once it is past paying, the order; the order list
 * gives the client's orders newest first, `limit` of them after `skip` pages. Only a test's own call
 * (setStatus) moves an order on.
 */
public class PaymentServer implements HttpHandler {
    final HttpServer http;
    /** Each request as "path body". */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    /** Orders by trade number, oldest first. */
    final Map<String, JSONObject> orders = new LinkedHashMap<String, JSONObject>();
    /** The paths answered so far, each when its answer was made. */
    final List<String> answered = Collections.synchronizedList(new ArrayList<String>());
    /** While set, every request gets HTTP 500. */
    volatile boolean failing;
    private int nextTrade = 1;
    private final JSONArray operators;
    private final JSONArray packs;

    public PaymentServer(String catalogue) throws Exception {
        operators = new JSONObject(catalogue).getJSONArray("operators");
        packs = new JSONObject(catalogue).getJSONArray("packs");
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this);
        http.start();
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    synchronized JSONObject order(String tradeNo) {
        return orders.get(tradeNo);
    }

    synchronized void setStatus(String tradeNo, int status) throws Exception {
        JSONObject order = orders.get(tradeNo);
        order.put("status_code", status);
        order.put("status", statusText(status));
    }

    /** The requests made to a path, as their JSON bodies. */
    List<JSONObject> bodies(String path) throws Exception {
        List<JSONObject> result = new ArrayList<JSONObject>();
        synchronized (requests) {
            for (String request : requests) {
                if (request.startsWith(path + " ")) {
                    result.add(new JSONObject(request.substring(path.length() + 1)));
                }
            }
        }
        return result;
    }

    int answeredCount(String path) {
        return Collections.frequency(answered, path);
    }

    /** An order of the client uid, made as a purchase makes it, then set to the status. */
    synchronized String addOrder(String uid, String phone, int pack, int status) throws Exception {
        String tradeNo = newOrder(uid, phone, packs.getJSONObject(pack), "alipay");
        setStatus(tradeNo, status);
        return tradeNo;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String body = IoUtils.readAll(new InputStreamReader(ex.getRequestBody(), "UTF-8"));
        requests.add(path + " " + body);
        int code = 200;
        JSONObject answer = new JSONObject();
        try {
            if (failing) {
                code = 500;
            } else {
                synchronized (this) {
                    answer = answer(path, new JSONObject(body));
                    answered.add(path);
                }
            }
        } catch (Exception e) {
            code = 400;
        }
        byte[] bytes = answer.toString().getBytes("UTF-8");
        ex.sendResponseHeaders(code, bytes.length);
        OutputStream out = ex.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private JSONObject answer(String path, JSONObject request) throws Exception {
        JSONObject answer = new JSONObject();
        String phone = request.optString("phone");
        if (path.equals("/api/v1/product/list")) {
            JSONObject operator = operator(phone);
            if (operator == null) {
                return answer.put("result", 2100);
            }
            JSONArray products = new JSONArray();
            for (int i = 0; i < packs.length(); i++) {
                JSONObject pack = packs.getJSONObject(i);
                products.put(new JSONObject().put("product_id", pack.getString("product_id")).put("title", pack.getString("title"))
                        .put("desc", "").put("original_price", pack.getDouble("original_price")).put("fee", pack.getDouble("fee")));
            }
            return answer.put("result", 1000).put("operator", operator.getString("operator"))
                    .put("province", operator.getString("province"))
                    .put("activity_title", "").put("activity_body", "").put("products", products);
        } else if (path.equals("/api/v1/product/purchase")) {
            JSONObject pack = pack(request.optInt("product_id"));
            String payType = request.optString("pay_type");
            if (operator(phone) == null || pack == null || !payType.equals("alipay")) {
                return answer.put("result", 2300);
            }
            String tradeNo = newOrder(request.optString("uid"), phone, pack, payType);
            return answer.put("result", 1000).put("trade_no", tradeNo).put("alipay_request",
                    "out_trade_no=\"" + tradeNo + "\"&subject=\"" + pack.getString("title") + "\"&total_fee=\""
                    + pack.getString("fee") + "\"");
        } else if (path.equals("/api/v1/order/query")) {
            JSONObject order = orders.get(request.optString("trade_no"));
            if (order == null) {
                return answer.put("result", 2400);
            }
            int status = order.getInt("status_code");
            answer.put("result", 1000).put("order_status", status);
            return status >= 200 ? answer.put("order", order) : answer;
        } else if (path.equals("/api/v1/order/list")) {
            List<JSONObject> mine = new ArrayList<JSONObject>();
            for (JSONObject order : orders.values()) {
                if (order.getString("uid").equals(request.optString("uid"))) {
                    mine.add(0, order);
                }
            }
            if (mine.isEmpty()) {
                return answer.put("result", 2200);
            }
            // the app pages by number: "skip" is the count of pages it already has
            int skip = request.getInt("skip") * request.getInt("limit");
            int end = Math.min(mine.size(), skip + request.getInt("limit"));
            if (skip >= end) {
                return answer.put("result", 2201);
            }
            return answer.put("result", 1000).put("orders", new JSONArray(mine.subList(skip, end)));
        } else if (path.equals("/api/v1/upload_alipay_result")) {
            return answer.put("result", 1000);
        }
        throw new IOException("no such call: " + path);
    }

    private String newOrder(String uid, String phone, JSONObject pack, String payType) throws Exception {
        String tradeNo = String.format("T%04d", nextTrade++);
        JSONObject order = new JSONObject().put("uid", uid).put("phone", phone).put("title", pack.getString("title"))
                .put("desc", "").put("fee", pack.getDouble("fee")).put("status_code", 100)
                .put("status", statusText(100)).put("trade_no", tradeNo).put("pay_type", payType)
                .put("timestamp", "2016-03-0" + (1 + nextTrade % 9) + " 10:00").put("update_timestamp", "");
        orders.put(tradeNo, order);
        return tradeNo;
    }

    /** Operator and province by the number's prefix; null for a number no operator has. */
    private JSONObject operator(String phone) throws Exception {
        if (phone.length() != 11) {
            return null;
        }
        for (int i = 0; i < operators.length(); i++) {
            JSONArray prefixes = operators.getJSONObject(i).getJSONArray("prefixes");
            for (int k = 0; k < prefixes.length(); k++) {
                if (phone.startsWith(prefixes.getString(k))) {
                    return operators.getJSONObject(i);
                }
            }
        }
        return null;
    }

    private JSONObject pack(int productId) throws Exception {
        for (int i = 0; i < packs.length(); i++) {
            if (packs.getJSONObject(i).getInt("product_id") == productId) {
                return packs.getJSONObject(i);
            }
        }
        return null;
    }

    private static String statusText(int status) {
        switch (status) {
            case 100:
                return "Unpaid";
            case 101:
                return "Paying";
            case 200:
                return "Paid";
            case 300:
                return "Topping up";
            case 400:
                return "Done";
            case 401:
                return "Refunded";
            default:
                return "Closed";
        }
    }
}
