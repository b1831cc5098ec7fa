package com.opera.max.core.payment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.opera.max.BoostApplication;
import com.tencent.mm.sdk.g.d;

import org.json.JSONObject;

/**
 * 微信支付方式
 */
public class WeChatPayer extends BroadcastReceiver implements com.tencent.mm.sdk.g.b_2 {
    private static final String TAG = WeChatPayer.class.getSimpleName();
    private static WeChatPayer instance;

    public static class WeChatPayRequest {
        public String tradeNo;
        public JSONObject requestData;
    }

    public enum WeChatPayStatus {
        SUCCESS,
        CANCELED,
        NETWORK_ERROR,
        FAILED,
    }

    public interface WeChatPayCallback {
        void onPayResult(WeChatPayStatus status);
    }

    public static WeChatPayer getInstance() {
        if (instance == null) {
            instance = new WeChatPayer();
        }
        return instance;
    }

    private WeChatPayCallback listener;

    public boolean isAvailable() {
        boolean ret = false;
        try {
            com.tencent.mm.sdk.g.a_2 api = createApi();
            ret = api.a() && api.b();
        } catch (Exception e) { }
        return ret;
    }

    public void setListener(WeChatPayCallback listener) {
        this.listener = listener;
    }

    public void pay(WeChatPayRequest request) {
        com.tencent.mm.sdk.f.a_2 req = new com.tencent.mm.sdk.f.a_2();
        req.c = request.requestData.optString("appid");
        req.d = request.requestData.optString("partnerid");
        req.e = request.requestData.optString("prepayid");
        req.h = request.requestData.optString("package");
        req.f = request.requestData.optString("noncestr");
        req.g = request.requestData.optString("timestamp");
        req.i = request.requestData.optString("sign");

        com.tencent.mm.sdk.g.a_2 api = createApi();
        api.a(req);
    }

    private com.tencent.mm.sdk.g.a_2 createApi() {
        com.tencent.mm.sdk.g.a_2 api = d.a(BoostApplication.getAppContext(), "YOUR_WECHAT_APP_ID", false);
        api.a("YOUR_WECHAT_APP_ID");
        return api;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String appId = "YOUR_WECHAT_APP_ID";
        com.tencent.mm.sdk.g.a_2 api = d.a(context, null);
        api.a(appId);
    }

    public void handleIntent(Intent intent) {
        com.tencent.mm.sdk.g.a_2 api = createApi();
        api.a(intent, this);
    }

    @Override
    public void a(com.tencent.mm.sdk.d.a_2 req) {
    }

    @Override
    public void a(com.tencent.mm.sdk.d.b_2 resp) {
        if (listener != null) {
            if (resp instanceof com.tencent.mm.sdk.f.b_2) {
                com.tencent.mm.sdk.f.b_2 payResp = (com.tencent.mm.sdk.f.b_2) resp;
                switch (payResp.a) {
                    case 0:
                        listener.onPayResult(WeChatPayStatus.SUCCESS);
                        break;
                    case -1:
                        listener.onPayResult(WeChatPayStatus.FAILED);
                        break;
                    case -2:
                        listener.onPayResult(WeChatPayStatus.CANCELED);
                        break;
                    case -3:
                        listener.onPayResult(WeChatPayStatus.NETWORK_ERROR);
                        break;
                    default:
                        listener.onPayResult(WeChatPayStatus.FAILED);
                        break;
                }
            }
        }
    }
}
