/*
 * A singleton that connects to WeChat's SDK. pay copies seven fields from the server's JSON into a
 * PayReq and sends it. The result returns when an Intent is given to handleIntent and the SDK
 * calls onResp. onResp maps PayResp.errCode 0, -1, -2 and -3 to SUCCESS, FAILED, CANCELED and
 * NETWORK_ERROR, and other codes to FAILED. The result goes to the single callback set by
 * setListener. Each operation creates and registers a fresh IWXAPI under a fixed app id.
 */
package com.opera.max.core.payment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.opera.max.BoostApplication;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.modelpay.PayResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.json.JSONObject;

/**
 * 微信支付方式
 */
public class WeChatPayer extends BroadcastReceiver implements IWXAPIEventHandler {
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

    /**
     * Created on the first call and then kept in a static field.
     */
    public static WeChatPayer getInstance() {
        if (instance == null) {
            instance = new WeChatPayer();
        }
        return instance;
    }

    /**
     * One callback for the whole process; setListener replaces it and onResp ignores results while
     * it is null.
     */
    private WeChatPayCallback listener;

    /**
     * True only when WeChat is installed and supports the API; any exception leaves it false.
     */
    public boolean isAvailable() {
        boolean ret = false;
        try {
            IWXAPI api = createApi();
            ret = api.isWXAppInstalled() && api.isWXAppSupportAPI();
        } catch (Exception e) { }
        return ret;
    }

    public void setListener(WeChatPayCallback listener) {
        this.listener = listener;
    }

    /**
     * requestData must not be null. A missing key is copied as "" by optString.
     */
    public void pay(WeChatPayRequest request) {
        PayReq req = new PayReq();
        req.appId = request.requestData.optString("appid");
        req.partnerId = request.requestData.optString("partnerid");
        req.prepayId = request.requestData.optString("prepayid");
        req.packageValue = request.requestData.optString("package");
        req.nonceStr = request.requestData.optString("noncestr");
        req.timeStamp = request.requestData.optString("timestamp");
        req.sign = request.requestData.optString("sign");

        IWXAPI api = createApi();
        api.sendReq(req);
    }

    private IWXAPI createApi() {
        IWXAPI api = WXAPIFactory.createWXAPI(BoostApplication.getAppContext(), "YOUR_WECHAT_APP_ID", false);
        api.registerApp("YOUR_WECHAT_APP_ID");
        return api;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String appId = "YOUR_WECHAT_APP_ID";
        // Uses the receiving context and registers the fixed app id; the intent's contents are not
        // read.
        IWXAPI api = WXAPIFactory.createWXAPI(context, null);
        api.registerApp(appId);
    }

    public void handleIntent(Intent intent) {
        IWXAPI api = createApi();
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        // Only PayResp responses reach the callback; other response types and a null callback are
        // ignored.
        if (listener != null) {
            if (resp instanceof PayResp) {
                PayResp payResp = (PayResp) resp;
                switch (payResp.errCode) {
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
