/*
 * Runs an Alipay PayTask on a new thread and parses the semicolon-separated result string. It
 * reports a PayStatus, together with the raw string, to one listener on the main thread. Status
 * 9000 counts as SUCCESS only when isSuccess also finds a matching out_trade_no, success="true",
 * and an RSA signature over the result (without sign and sign_type) that verifies with the
 * embedded public key. 8000, 6001 and 6002 map to ONGOING, CANCELED and NETWORK_ERROR, and
 * anything else to FAILED.
 */
package com.opera.max.core.payment;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;

import com.alipay.sdk.app.PayTask;
import com.opera.max.util.StringUtils;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * 支付宝付费实现。
 */
public class AlipayPayer {
    private static final String TAG = AlipayPayer.class.getSimpleName();

    /**
     * isSuccess compares tradeNo with the out_trade_no in the result; orderInfo is passed
     * unchanged to PayTask.pay.
     */
    public static class PayRequest {
        public String tradeNo;
        public String orderInfo;
    }

    public interface PayResultListener {
        void onPayResult(PayStatus status, String message);
    }

    public enum PayStatus {
        SUCCESS, ONGOING, CANCELED, NETWORK_ERROR, FAILED,
    }

    private static class PayResult {
        final PayRequest request;

        String resultStatus;
        private String result;
        String memo;
        String rawResult;

        public PayResult(PayRequest request, String rawResult) {
            this.request = request;

            // 返回格式如下：
            // resultStatus={9000};memo={};result={success="true"&out_trade_no="OE1T5Q4M5H0FQXN"&sign_type="RSA"&sign="ZqPHQIqCOjdlS77jqfC0piIzr63EyTR9PR77p0IhiWXOMiEEPnUankuCRKWho1FMCXDWL40fWqc2csShCSzpsXe9XTxnVQmZ22EHX7TYEvGQoCbf1QdVS7L2etSlPt+Ini//eDqgEjV6zG1BCp0wp1TFdxKuxsFUTlGfu0tYwJw="}
            this.rawResult = rawResult;
            // "resultStatus" is tested before "result" because it also starts with "result".
            // Otherwise the status section would be stored as result.
            String[] items = rawResult.split(";");
            for (String item: items) {
                if (item.startsWith("resultStatus")) {
                    resultStatus = parseSection(item, "resultStatus");
                } else if (item.startsWith("result")) {
                    result = parseSection(item, "result");
                } else if (item.startsWith("memo")) {
                    memo = parseSection(item, "memo");
                }
            }
        }

        boolean isSuccess() {
            boolean result = false;
            // Also accepts 8000, but notifyResult calls this only when the status is 9000.
            if (TextUtils.equals(resultStatus, "9000") || TextUtils.equals(resultStatus, "8000")) {
                // 判断订单号是否匹配
                String tradeNo = parseField(this.result, "out_trade_no");
                if (tradeNo.equals(request.tradeNo)) {
                    // 判断支付是否成功
                    if (StringUtils.equalsNullSafe(parseField(this.result, "success"), "true")) {
                        // 验证签名：去掉 sign 和 sign_type 后的内容用公钥做 SHA1WithRSA 校验
                        String sign = parseField(this.result, "sign");
                        // Removes sign and sign_type before verifying. For example,
                        // success="true"&out_trade_no="X"&sign_type="RSA"&sign="S" first loses
                        // &sign="S" and then &sign_type="RSA", leaving
                        // success="true"&out_trade_no="X".
                        String rawResult = this.result;
                        rawResult = removeField(rawResult, "sign");
                        rawResult = removeField(rawResult, "sign_type");
                        result = verify(rawResult, sign, rsa);
                    }
                }
            }
            return result;
        }

        private String parseSection(String input, String item) {
            // Returns the text between "item={" and the last '}' of the item. For example,
            // resultStatus={9000} gives 9000 and memo={} gives "".
            String prefix = item + "={";
            int beginIndex = input.indexOf(prefix) + prefix.length();
            int endIndex = input.lastIndexOf("}");
            return input.substring(beginIndex, endIndex);
        }

        private String parseField(String input, String item) {
            // result中的格式为：success="true"&out_trade_no="OE12ELOHI1F0WDI"&sign_type="RSA"&sign="UDu/3Q3Uvi+EMB3IyyQJQ0P0Hl0I0BEZlkuw04WZmZzG+li/QnTP9xPv8ehH5cvx4uDlnypcGnrXwk6fADOgV8kntklyZ/5WF60xt3Bag/r9hudoM0XeuuCfvHwuUnKlEf/mak0eCLaZZzO9zPfqXkApkCuHdXfyVTPM/JGFe8c="
            String[] fields = input.split("&");
            for (String field: fields) {
                String prefix = item + "=\"";
                if (field.startsWith(prefix)) {
                    int beginIndex = field.indexOf(prefix) + prefix.length();
                    int endIndex = field.lastIndexOf("\"");
                    return field.substring(beginIndex, endIndex);
                }
            }
            return "";
        }

        private String removeField(String sign, String name) {
            // Removes the first name="..." field and one adjacent '&'. The '&' before it is
            // preferred, and the '&' after it is used when the field is at the start. The value
            // must not contain a quote, since the next quote ends it.
            String prefix = name + "=\"";
            int startIndex = sign.indexOf(prefix);
            if (startIndex != -1) {
                int endIndex = sign.indexOf("\"", startIndex + prefix.length());
                if (endIndex != -1) {
                    int removeStartIndex = startIndex;
                    int removeEndIndex = endIndex;
                    // 只去掉字段一侧的 '&' 分隔符
                    if (startIndex > 0 && sign.charAt(startIndex - 1) == '&') {
                        removeStartIndex = startIndex - 1;
                    } else if (endIndex > 0 && endIndex < sign.length() && sign.charAt(endIndex + 1) == '&') {
                        removeEndIndex = endIndex + 1;
                    }
                    sign = sign.substring(0, removeStartIndex) + sign.substring(removeEndIndex + 1);
                }
            }
            return sign;
        }
    }

    /**
     * Base64 text of an X.509-encoded RSA public key, which verify decodes for each check.
     */
    private final static String rsa =
            "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCnxj/9qwVfgoUh/y2W89L6BkRAFljhNhgPdyPuBV64bfQNN1PjbCzkIM6qRdKBoLPXmKKMiFYnkd6rAoprih3/PrQEB/VsW8OoM8fxn67UDYuyBTqA23MML9q1+ilIZwBC2AQ2UBVOrFXfFl75p6/B5KsiNG9zpgmLCUYuLkxpLQIDAQAB";
    private final Activity activity;
    private final Handler mainHandler;
    private PayResultListener resultListener;

    public AlipayPayer(Activity activity) {
        mainHandler = new Handler(Looper.getMainLooper());
        this.activity = activity;
    }

    public void setResultListener(PayResultListener listener) {
        resultListener = listener;
    }

    /**
     * PayTask.pay returns its result directly, so it runs on a newly started thread rather than on
     * the caller's. Each call starts its own thread, and notifyResult moves the report to the main
     * thread.
     */
    public void pay2(final PayRequest request) {
        Runnable payRunnable = new Runnable() {

            @Override
            public void run() {
                PayTask alipay = new PayTask(activity);
                String rawResult = alipay.pay(request.orderInfo, true);
                PayResult result = new PayResult(request, rawResult);
                notifyResult(result);
            }
        };

        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    /**
     * 验证签名
     */
    private static boolean verify(String content, String sign, String publicKey) {
        // Decodes the key, then checks a SHA1withRSA signature over the UTF-8 bytes of content.
        // Any exception, such as bad Base64 or an unparsable key, makes the result false.
        boolean verifySuccess = true;
        try {
            byte[] encodedKey = Base64.decode(publicKey, Base64.DEFAULT);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            PublicKey pubKey = keyFactory.generatePublic(new X509EncodedKeySpec(encodedKey));
            Signature signature = Signature.getInstance("SHA1WithRSA");
            signature.initVerify(pubKey);
            signature.update(content.getBytes("UTF-8"));
            verifySuccess = signature.verify(Base64.decode(sign, Base64.DEFAULT));
        } catch (Exception ex) {
            verifySuccess = false;
        }
        return verifySuccess;
    }

    /**
     * Runs on the pay thread. The status is computed there, and only the listener call is posted
     * to the main thread. If no listener is set when the result arrives, nothing is posted.
     */
    private void notifyResult(final PayResult result) {
        if (resultListener != null) {
            final PayStatus status;
            if (TextUtils.equals(result.resultStatus, "9000")) {
                if (result.isSuccess()) {
                    status = PayStatus.SUCCESS;
                } else {
                    status = PayStatus.FAILED;
                }
            } else if (TextUtils.equals(result.resultStatus, "8000")) {
                status = PayStatus.ONGOING;
            } else if (TextUtils.equals(result.resultStatus, "6001")) {
                status = PayStatus.CANCELED;
            } else if (TextUtils.equals(result.resultStatus, "6002")) {
                status = PayStatus.NETWORK_ERROR;
            } else {
                status = PayStatus.FAILED;
            }
            mainHandler.post(new Runnable() {

                @Override
                public void run() {
                    resultListener.onPayResult(status, result.rawResult);
                }
            });
        }
    }
}
