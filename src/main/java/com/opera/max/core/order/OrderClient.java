/*
 * Talks to a payment server with JSON POST requests. It fetches the products offered for an
 * 11-digit phone number, creates an order and hands it to Alipay or WeChat, polls the status of
 * that order, and pages through past orders. Every request body starts from createBaseParams. Each
 * request kind keeps one HttpRequest field, which a new call cancels and replaces. Replies are
 * turned into integer status codes for the single OrderListener: 1000 ok, 1001 HTTP or transport
 * failure, 1002 unusable reply, 1003 order created, 2000–2002 payment states. purchase stores a
 * PendingPayment whose trade_no queryOrderStatus later sends.
 */
package com.opera.max.core.order;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.opera.max.BoostApplication;
import com.opera.max.core.payment.AlipayPayer;
import com.opera.max.core.payment.WeChatPayer;
import com.opera.max.profile.ServerUrls;
import com.opera.max.util.DeviceInfo;
import com.opera.max.util.HttpRequest;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 与服务端订单系统交互的客户端
 */
public class OrderClient {
    private static final String TAG = OrderClient.class.getSimpleName();

    /**
     * JSONObject whose optString also treats an empty value, or the text "null", as absent and
     * returns the default. On Android a JSON null reads back as "null", so {"province":null}
     * yields "" instead of "null".
     */
    public static class SafeJsonObject extends JSONObject {
        public SafeJsonObject(String json) throws JSONException {
            super(json);
        }

        /**
         * Routes the one-argument form through the two-argument override, so both forms get the
         * empty and "null" filtering.
         */
        @Override
        public String optString(String name) {
            return optString(name, "");
        }

        @Override
        public String optString(String name, String def) {
            String ret = super.optString(name, def);
            if (TextUtils.isEmpty(ret) || ret.equals("null")) {
                ret = def;
            }
            return ret;
        }
    }

    /**
     * Non-static inner class, so it can only be created through an OrderClient; parseOrder fills
     * it. The format string uses %f for fee and %d for statusCode, so those two fields must stay
     * double and int.
     */
    public class Order {
        @Override
        public String toString() {
            return String.format("phone:%s,title:%s,desc:%s,fee:%f,status:%s,trade_no:%s,pay_type:%s,timestamp:%s,update_timestamp:%s,activity_title:%s,activity_result_title:%s,activity_result_body:%s, status_code:%d",
                    phone, title, desc, fee, status, tradeNo, payType, timestamp, updateTimestamp, activityTitle, activityResultTitle, activityResultBody, statusCode);
        }

        public String phone;
        public String title;
        public String desc;
        public double fee;
        public String status;
        public int statusCode;
        public String tradeNo;
        public String payType;
        public String timestamp;
        public String updateTimestamp;
        public String activityTitle;
        public String activityResultTitle;
        public String activityResultBody;
    }

    /**
     * The only two payType values that purchase accepts; startPayment and isValidPayment branch on
     * them with equals.
     */
    public static class PayTypes {
        public static String ALIPAY = "alipay";
        public static String WEIXIN = "weixin";
    }

    public static class ProductQuery {
        public String phone;
    }

    public static class Product {
        public String productId;
        public String title;
        public String desc;
        public double originalPrice;
        public double fee;
    }

    /**
     * Built only when the server's result is 1000 and a products array is present. The constructor
     * makes products an empty list, so it is never null on that path.
     */
    public static class ProductList {
        public String operator;
        public String province;
        public String activityTitle;
        public String activityBody;
        public List<Product> products;

        public ProductList() {
            products = new ArrayList<Product>();
        }
    }

    public static class PurchaseRequest {
        public String phone;
        public Product product;
        public String payType;
    }

    /**
     * Pairs a purchase request with the server reply that passed isValidPayment. The reply
     * supplies trade_no for queryOrderStatus and the provider data for startPayment.
     */
    private static class PendingPayment {
        final PurchaseRequest request;
        final JSONObject response;

        PendingPayment(PurchaseRequest request, JSONObject response) {
            this.request = request;
            this.response = response;
        }
    }

    /**
     * All results arrive with an int status code. On some success paths (status 1000) the object
     * argument is null, so implementations must check it.
     */
    public interface OrderListener {
        void onProductListResult(int status, ProductList products);

        void onPurchaseResult(int status);

        void onOrderResult(int status, Order order);

        void onOrdersResult(int status, List<Order> orders);
    }

    /**
     * May be null; every notify method checks it before calling.
     */
    private OrderListener listener;
    private String clientId;
    private HttpRequest productListRequest;
    private HttpRequest purchaseRequest;
    private HttpRequest queryRequest;
    private HttpRequest ordersRequest;
    private HttpRequest uploadRequest;
    /**
     * Bound to the main looper and handed to each HttpRequest with its response handler.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Cleared at the start of each purchase and set only after a purchase reply passes
     * isValidPayment. queryOrderStatus does nothing while it is null.
     */
    private PendingPayment pendingPayment = null;

    public OrderClient() {
        // Read once here and sent as "cid" in every request body.
        clientId = DeviceInfo.getChannel();
    }

    public void setListener(OrderListener listener) {
        this.listener = listener;
    }

    /**
     * Returns true only when a request was sent. The list itself comes later through
     * onProductListResult. Returns false for an invalid phone or a failed parameter put, and then
     * no callback follows. query must not be null.
     */
    public boolean fetchProductList(ProductQuery query) {
        // NOTE: 查询本手机号的产品列表
        boolean isOk = false;
        if (isValidPhone(query.phone)) {
            // Cancels any earlier product-list request, so a repeated call replaces it.
            if (productListRequest != null) {
                productListRequest.cancel();
            }
            productListRequest = new HttpRequest(BoostApplication.getAppContext(),
                    getServerUrl("/api/v1/product/list"));
            productListRequest.setMethod(HttpRequest.HttpMethod.POST);
            productListRequest.setUseCaches(false);

            JSONObject params = createBaseParams();
            try {
                params.put("phone", query.phone);
            } catch (JSONException e) {
                return isOk;
            }
            productListRequest.setBody(params.toString());

            productListRequest.setResponseHandler(new HttpRequest.HttpResponseHandler() {
                // onResponse stores the HTTP code here, and onData checks it before parsing. This
                // relies on onResponse being called before onData.
                int statusCode;

                @Override
                public void onResponse(int responseCode, String responseMessage,
                        Header[] headers) {
                    statusCode = responseCode;
                }

                @Override
                public void onData(byte[] buffer, int offset, int count) {
                    if (statusCode != 200) {
                        notifyProductList(1001, null);
                    } else {
                        try {
                            // Parses only the bytes passed to this call as the whole JSON body,
                            // using the platform default charset.
                            String text = new String(buffer, offset, count);
                            SafeJsonObject json = new SafeJsonObject(text);
                            // {
                            // "result": 1000,
                            // "operator": "",
                            // "province": "",
                            // "activity_title": "",
                            // "activity_body": "",
                            // "products": [
                            // {
                            // "product_id": "10001",
                            // "title": "",
                            // "desc": "",
                            // "original_price": 0,
                            // "fee": 0
                            // }
                            // ]
                            // }
                            int result = json.optInt("result");
                            JSONArray products = json.optJSONArray("products");
                            // Three outcomes. result 1000 with a products array gives status 1000
                            // and a filled list. result 2100 gives status 1000 with a null list.
                            // Anything else, including 1000 without an array, gives 1002.
                            if (result == 1000 && products != null) {
                                ProductList productList = new ProductList();
                                productList.operator = json.optString("operator");
                                productList.province = json.optString("province");
                                productList.activityTitle = json.optString("activity_title");
                                productList.activityBody = json.optString("activity_body");
                                for (int j = 0; j < products.length(); j++) {
                                    JSONObject product = products.optJSONObject(j);
                                    Product p = new Product();
                                    p.productId = product.optString("product_id");
                                    p.title = product.optString("title");
                                    p.desc = product.optString("desc");
                                    // optDouble yields NaN when a price key is missing, because no
                                    // default is given.
                                    p.originalPrice = product.optDouble("original_price");
                                    p.fee = product.optDouble("fee");
                                    productList.products.add(p);
                                }
                                notifyProductList(1000, productList);
                            } else if (result == 2100) {
                                notifyProductList(1000, null);
                            } else {
                                notifyProductList(1002, null);
                            }
                        } catch (JSONException e) {
                            notifyProductList(1002, null);
                        }
                    }
                }

                @Override
                public void onError(final int statusCode, final String responseMessage) {
                    notifyProductList(1001, null);
                }
            }, handler);
            // The purchase request passes 20000 here; the other requests pass 10000.
            productListRequest.send(10000);
            isOk = true;
        }
        return isOk;
    }

    /**
     * Two steps. First the server creates the order and returns the data Alipay or WeChat needs.
     * Then startPayment hands that data to the provider. Returns false without any callback if
     * payType is not one of PayTypes, the phone is invalid, or a put fails.
     */
    public boolean purchase(final Activity activity, final PurchaseRequest request) {
        // NOTE: 先向服务器请求产生订单，如果成功，再向第三方发起真正的支付请求。
        // 服务器返回支付宝需要的相关信息，或者微信需要的相关信息
        boolean isOk = false;
        // Cleared first so that queryOrderStatus cannot use the trade_no of an earlier order while
        // this one is being created.
        pendingPayment = null;
        if (request.payType.equals(PayTypes.ALIPAY)
                || request.payType.equals(PayTypes.WEIXIN)) {
            if (isValidPhone(request.phone)) {
                if (purchaseRequest != null) {
                    purchaseRequest.cancel();
                }
                purchaseRequest = new HttpRequest(BoostApplication.getAppContext(),
                        getServerUrl("/api/v1/product/purchase"));
                purchaseRequest.setMethod(HttpRequest.HttpMethod.POST);
                purchaseRequest.setUseCaches(false);

                JSONObject params = createBaseParams();
                try {
                    params.put("phone", request.phone);
                    // productId must be a decimal integer string, because it is sent as a JSON
                    // number through Integer.parseInt.
                    params.put("product_id", Integer.parseInt(request.product.productId));
                    params.put("pay_type", request.payType);
                    // Sent empty; the trade_no used afterwards is the one the server returns.
                    params.put("trade_no", "");
                } catch (JSONException e) {
                    return isOk;
                }
                purchaseRequest.setBody(params.toString());

                purchaseRequest.setResponseHandler(new HttpRequest.HttpResponseHandler() {
                    int statusCode;

                    @Override
                    public void onResponse(int responseCode, String responseMessage,
                            Header[] headers) {
                        statusCode = responseCode;
                    }

                    @Override
                    public void onData(byte[] buffer, int offset, int count) {
                        if (statusCode != 200) {
                            notifyPurchaseResult(1001);
                        } else {
                            try {
                                String json = new String(buffer, offset, count);
                                SafeJsonObject response = new SafeJsonObject(json);
                                // Needs both result 1000 and the provider fields that
                                // isValidPayment checks. The listener first receives 1003, then
                                // the final outcome arrives through a second onPurchaseResult from
                                // the provider callback. notifyPurchaseResult has already cleared
                                // purchaseRequest by the time payment starts.
                                if (response.optInt("result") == 1000 && isValidPayment(request, response)) {
                                    // NOTE: 订单已创建，开始第三方支付
                                    notifyPurchaseResult(1003);
                                    pendingPayment = new PendingPayment(request, response);
                                    startPayment(activity, pendingPayment);
                                } else {
                                    notifyPurchaseResult(1002);
                                }
                            } catch (JSONException e) {
                                notifyPurchaseResult(1002);
                            }
                        }
                    }

                    @Override
                    public void onError(final int statusCode, final String responseMessage) {
                        notifyPurchaseResult(1001);
                    }
                }, handler);
                purchaseRequest.send(20000);
                isOk = true;
            }
        }
        return isOk;
    }

    /**
     * Returns null for a null object; fetchOrders drops such entries. Missing keys become "" or 0
     * through the explicit defaults.
     */
    private Order parseOrder(JSONObject json) {
        if (json == null) {
            return null;
        }
        Order order = new Order();
        order.phone = json.optString("phone", "");
        order.title = json.optString("title", "");
        order.desc = json.optString("desc", "");
        order.fee = json.optDouble("fee", 0);
        order.status = json.optString("status", "");
        order.statusCode = json.optInt("status_code", 0);
        order.payType = json.optString("pay_type", "");
        order.tradeNo = json.optString("trade_no", "");
        order.timestamp = json.optString("timestamp", "");
        order.updateTimestamp = json.optString("update_timestamp", "");
        order.activityTitle = json.optString("activity_title", "");
        order.activityResultTitle = json.optString("activity_result_title", "");
        order.activityResultBody = json.optString("activity_result_body", "");
        return order;
    }

    /**
     * Asks the server for the state of the order created by the last successful purchase. Returns
     * false when there is none. The trade_no it sends was checked as non-empty by isValidPayment.
     */
    public boolean queryOrderStatus() {
        // NOTE: 向服务器查询当前待支付订单的状态
        boolean isOk = false;
        if (pendingPayment != null) {
            if (queryRequest != null) {
                queryRequest.cancel();
            }
            queryRequest = new HttpRequest(BoostApplication.getAppContext(),
                    getServerUrl("/api/v1/order/query"));
            queryRequest.setMethod(HttpRequest.HttpMethod.POST);
            queryRequest.setUseCaches(false);

            JSONObject params = createBaseParams();
            try {
                params.put("trade_no", pendingPayment.response.optString("trade_no"));
            } catch (JSONException e) {
                return isOk;
            }
            queryRequest.setBody(params.toString());

            queryRequest.setResponseHandler(new HttpRequest.HttpResponseHandler() {
                int statusCode;

                @Override
                public void onResponse(int responseCode, String responseMessage,
                        Header[] headers) {
                    statusCode = responseCode;
                }

                @Override
                public void onData(byte[] buffer, int offset, int count) {
                    if (statusCode != 200) {
                        notifyOrder(1001, null);
                    } else {
                        try {
                            String text = new String(buffer, offset, count);
                            SafeJsonObject json = new SafeJsonObject(text);
                            int result = json.optInt("result");
                            int orderStatus = json.optInt("order_status");
                            // Maps order_status when result is 1000 and order_status is non-zero.
                            // 100 or 101 gives 2000 with no order. 200, 201, 300, 301, 400 and 401
                            // give 1000 with the parsed "order" object, for example 301 leads to
                            // notifyOrder(1000, order). Any other value gives 2001. The order is
                            // null if the reply has no "order" object.
                            if (result == 1000 && orderStatus != 0) {
                                switch (orderStatus) {
                                    case 100:
                                    case 101:
                                        notifyOrder(2000, null);
                                        break;
                                    case 200:
                                    case 201:
                                    case 300:
                                    case 301:
                                    case 400:
                                    case 401:
                                        JSONObject jsonOrder = json.optJSONObject("order");
                                        Order order = parseOrder(jsonOrder);
                                        notifyOrder(1000, order);
                                        break;
                                    default:
                                        notifyOrder(2001, null);
                                        break;
                                }
                            } else {
                                notifyPurchaseResult(1002);
                            }
                        } catch (JSONException e) {
                            notifyOrder(1002, null);
                        }
                    }
                }

                @Override
                public void onError(final int statusCode, final String responseMessage) {
                    notifyOrder(1001, null);
                }
            }, handler);
            queryRequest.send(10000);
            isOk = true;
        }
        return isOk;
    }

    /**
     * Sends limit and skip to the server unchanged, with no checks and no return value; the result
     * comes through onOrdersResult.
     */
    public void fetchOrders(int limit, int skip) {
        // NOTE: 分页拉取订单列表
        if (ordersRequest != null) {
            ordersRequest.cancel();
        }
        ordersRequest = new HttpRequest(BoostApplication.getAppContext(),
                getServerUrl("/api/v1/order/list"));
        ordersRequest.setMethod(HttpRequest.HttpMethod.POST);
        ordersRequest.setUseCaches(false);

        JSONObject params = createBaseParams();
        try {
            params.put("limit", limit);
            params.put("skip", skip);
        } catch (JSONException e) {
            return;
        }
        ordersRequest.setBody(params.toString());

        ordersRequest.setResponseHandler(new HttpRequest.HttpResponseHandler() {
            int statusCode;

            @Override
            public void onResponse(int responseCode, String responseMessage,
                    Header[] headers) {
                statusCode = responseCode;
            }

            @Override
            public void onData(byte[] buffer, int offset, int count) {
                if (statusCode != 200) {
                    notifyOrders(1001, null);
                } else {
                    try {
                        String text = new String(buffer, offset, count);
                        SafeJsonObject json = new SafeJsonObject(text);
                        int result = json.optInt("result");
                        JSONArray orders = json.optJSONArray("orders");
                        if (result == 1000 && orders != null) {
                            List<Order> orderList = new ArrayList<Order>();
                            // Entries that are not JSON objects come back null from optJSONObject.
                            // parseOrder returns null for them and they are skipped, so the list
                            // can be shorter than the array.
                            for (int j = 0; j < orders.length(); j++) {
                                JSONObject jsonOrder = orders.optJSONObject(j);
                                Order order = parseOrder(jsonOrder);
                                if (order != null) {
                                    orderList.add(order);
                                }
                            }
                            notifyOrders(1000, orderList);
                        } else if (result == 2200 || result == 2201) {
                            notifyOrders(1000, null);
                        } else {
                            notifyOrders(1002, null);
                        }
                    } catch (JSONException e) {
                        notifyOrders(1002, null);
                    }
                }

            }

            @Override
            public void onError(final int statusCode, final String responseMessage) {
                notifyOrders(1001, null);
            }
        }, handler);
        ordersRequest.send(10000);
    }

    /**
     * WeChat reports the payment result through an Intent. Passing it here lets WeChatPayer call
     * onResp, which reaches the callback that startPayment installed.
     */
    public void handleIntent(Intent intent) {
        // NOTE: 微信回调事件
        WeChatPayer.getInstance().handleIntent(intent);
    }

    /**
     * These cancel methods leave the field set; only the notify methods clear it.
     */
    public void cancelProductListRequest() {
        if (productListRequest != null) {
            productListRequest.cancel();
        }
    }

    public void cancelPurchaseRequest() {
        if (purchaseRequest != null) {
            purchaseRequest.cancel();
        }
    }

    public void cancelQueryRequest() {
        if (queryRequest != null) {
            queryRequest.cancel();
        }
    }

    public void cancelOrdersRequest() {
        if (ordersRequest != null) {
            ordersRequest.cancel();
        }
    }

    /**
     * Starts the provider payment for an order the server has already created. The provider result
     * is mapped to purchase status codes: SUCCESS 1000, ONGOING 2000 (Alipay only), CANCELED 2002,
     * NETWORK_ERROR 1001, anything else 2001.
     */
    private void startPayment(final Activity activity, PendingPayment pending) {
        if (pending.request.payType.equals(PayTypes.ALIPAY)) {
            AlipayPayer.PayRequest req = new AlipayPayer.PayRequest();
            req.tradeNo = pending.response.optString("trade_no");
            req.orderInfo = pending.response.optString("alipay_request");

            // A new AlipayPayer is created for each payment and tied to the given activity, which
            // PayTask runs with.
            AlipayPayer alipayer = new AlipayPayer(activity);
            alipayer.setResultListener(new AlipayPayer.PayResultListener() {

                @Override
                public void onPayResult(AlipayPayer.PayStatus status, String message) {
                    switch (status) {
                        case SUCCESS:
                            notifyPurchaseResult(1000);
                            break;
                        case ONGOING:
                            notifyPurchaseResult(2000);
                            break;
                        case CANCELED:
                            // NOTE: 用户在支付过程中取消了支付
                            notifyPurchaseResult(2002);
                            break;
                        case NETWORK_ERROR:
                            // NOTE: 网络问题
                            notifyPurchaseResult(1001);
                            break;
                        default:
                            notifyPurchaseResult(2001);
                            break;
                    }
                    // Runs after the listener call for every Alipay status; uploadAlipayResult
                    // itself skips an empty message.
                    uploadAlipayResult(message);
                }
            });
            alipayer.pay2(req);
        } else if (pending.request.payType.equals(PayTypes.WEIXIN)) {
            com.opera.max.core.payment.WeChatPayer.WeChatPayRequest req = new com.opera.max.core.payment.WeChatPayer.WeChatPayRequest();
            req.tradeNo = pending.response.optString("trade_no");
            // isValidPayment has already checked that weixin_request exists and has all seven
            // fields that pay copies.
            req.requestData = pending.response.optJSONObject("weixin_request");

            // The singleton keeps a single callback, so each WeChat payment replaces the callback
            // of the one before it.
            WeChatPayer.getInstance().setListener(new WeChatPayer.WeChatPayCallback() {

                @Override
                public void onPayResult(WeChatPayer.WeChatPayStatus status) {
                    switch (status) {
                        case SUCCESS:
                            notifyPurchaseResult(1000);
                            break;
                        case CANCELED:
                            notifyPurchaseResult(2002);
                            break;
                        case NETWORK_ERROR:
                            notifyPurchaseResult(1001);
                            break;
                        default:
                            notifyPurchaseResult(2001);
                            break;
                    }
                }
            });
            WeChatPayer.getInstance().pay(req);
        }
    }

    /**
     * Sends the raw Alipay result string to the server and ignores the outcome. No listener is
     * called on success, error or parse failure. A new upload cancels the previous one.
     */
    private void uploadAlipayResult(String message) {
        if (TextUtils.isEmpty(message)) {
            return;
        }
        if (uploadRequest != null) {
            uploadRequest.cancel();
        }
        uploadRequest = new HttpRequest(BoostApplication.getAppContext(),
                getServerUrl("/api/v1/upload_alipay_result"));
        uploadRequest.setMethod(HttpRequest.HttpMethod.POST);
        uploadRequest.setUseCaches(false);

        JSONObject params = createBaseParams();
        try {
            params.put("alipay_raw_result", message);
        } catch (JSONException e) {
            return;
        }
        uploadRequest.setBody(params.toString());

        uploadRequest.setResponseHandler(new HttpRequest.HttpResponseHandler() {
            int statusCode;

            @Override
            public void onResponse(int responseCode, String responseMessage,
                    Header[] headers) {
                statusCode = responseCode;
            }

            @Override
            public void onData(byte[] buffer, int offset, int count) {
                if (statusCode == 200) {
                    try {
                        String json = new String(buffer, offset, count);
                        SafeJsonObject response = new SafeJsonObject(json);
                        // The result value is read and then discarded.
                        response.optInt("result");
                    } catch (JSONException e) {

                    }
                }
            }

            @Override
            public void onError(final int statusCode, final String responseMessage) {
            }
        }, handler);
        uploadRequest.send(10000);
    }

    /**
     * The payment server; the "payment" key of ServerUrls' preferences can point it elsewhere.
     */
    private static String getServerUrl(String path) {
        // The preference is read on every call, so a changed "payment" value applies from the next
        // request. path is appended as given, for example "/api/v1/order/list".
        return BoostApplication.getAppContext()
                .getSharedPreferences(ServerUrls.PREFS_NAME, Context.MODE_PRIVATE)
                .getString("payment", "https://payment.example") + path;
    }

    /**
     * Identity fields shared by every request body; callers add their own keys afterwards. If a
     * put throws, the exception is swallowed and the fields added so far are still returned.
     */
    private JSONObject createBaseParams() {
        JSONObject params = new JSONObject();
        try {
            params.put("package", DeviceInfo.getPackageName());
            params.put("cid", clientId);
            params.put("uid", getUid());
            params.put("sid", getSid());
        } catch (JSONException e) {
        }
        return params;
    }

    private String getUid() {
        return DeviceInfo.getUniqueId();
    }

    private String getSid() {
        return DeviceInfo.getEncryptedDeviceKey();
    }

    /**
     * Requires exactly 11 characters, all digits as judged by Character.isDigit. For example
     * "12345678901" passes, while "1234567890" (10 digits) and "+1234567890" fail.
     */
    private boolean isValidPhone(String phone) {
        return !TextUtils.isEmpty(phone) && TextUtils.isDigitsOnly(phone)
                && phone.length() == 11;
    }

    /**
     * Checks the purchase reply before any payment is started. trade_no must be non-empty. For
     * WeChat, weixin_request must contain the seven non-empty fields that WeChatPayer.pay copies.
     * For any other payType, alipay_request must be non-empty.
     */
    private boolean isValidPayment(PurchaseRequest request, JSONObject result) {
        if (result != null && !TextUtils.isEmpty(result.optString("trade_no"))) {
            if (request.payType.equals(PayTypes.WEIXIN)) {
                JSONObject weixin = result.optJSONObject("weixin_request");
                if (weixin == null
                        || TextUtils.isEmpty(weixin.optString("appid"))
                        || TextUtils.isEmpty(weixin.optString("partnerid"))
                        || TextUtils.isEmpty(weixin.optString("prepayid"))
                        || TextUtils.isEmpty(weixin.optString("package"))
                        || TextUtils.isEmpty(weixin.optString("noncestr"))
                        || TextUtils.isEmpty(weixin.optString("timestamp"))
                        || TextUtils.isEmpty(weixin.optString("sign"))) {
                    return false;
                }
            } else if (TextUtils.isEmpty(result.optString("alipay_request"))) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Each notify method clears its request field before calling the listener. A request the
     * listener starts inside the callback is therefore kept, and not wiped afterwards.
     */
    private void notifyProductList(final int status, final ProductList productList) {
        productListRequest = null;
        if (listener != null) {
            listener.onProductListResult(status, productList);
        }
    }

    private void notifyPurchaseResult(final int status) {
        purchaseRequest = null;
        if (listener != null) {
            listener.onPurchaseResult(status);
        }
    }

    private void notifyOrder(final int status, final Order order) {
        queryRequest = null;
        if (listener != null) {
            listener.onOrderResult(status, order);
        }
    }

    private void notifyOrders(final int status, final List<Order> orders) {
        ordersRequest = null;
        if (listener != null) {
            listener.onOrdersResult(status, orders);
        }
    }
}
