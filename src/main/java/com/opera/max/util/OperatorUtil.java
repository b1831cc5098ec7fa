/*
 * AsyncTask that requests an operator string from a server path through ServerRequests in the
 * background and reports it when done. doInBackground() calls fetchOperator(), which stores the
 * text in operator and returns whether the status was 200. onPostExecute() passes that flag to
 * deliverResult(), which calls onSuccess with the stored operator or onFailure. Instances come
 * from the three factory methods, which differ only in path.
 */
package com.opera.max.util;

import android.content.Context;
import android.os.AsyncTask;

import java.util.Locale;

import org.json.JSONObject;

public class OperatorUtil extends AsyncTask {
    private OperatorCallback callback;
    private String operator;
    private String path;

    public interface OperatorCallback {
        void onFailure();

        void onSuccess(String str);
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return fetchOperator();
    }

    @Override
    protected void onPostExecute(Object result) {
        deliverResult((Boolean) result);
    }

    public static OperatorUtil create(Context context, OperatorCallback callback) {
        return new OperatorUtil(context, "/op", callback);
    }

    public static OperatorUtil createDetails(Context context, OperatorCallback callback) {
        return new OperatorUtil(context, "/op/details.json", callback);
    }

    public static OperatorUtil createWithQuery(Context context, String query, OperatorCallback callback) {
        String str;
        if (query == null) {
            str = "/op?%s";
        } else {
            str = String.format(Locale.US, "/op?%s", new Object[]{query});
        }
        return new OperatorUtil(context, str, callback);
    }

    private OperatorUtil(Context context, String path, OperatorCallback callback) {
        this.path = path;
        this.callback = callback;
    }

    protected Boolean fetchOperator(Void... params) {
        int responseCode = -1;
        try {
            ServerRequests.HttpResponse response = ServerRequests.newRequest(this.path).send().getResponse();
            responseCode = response.getResponseCode();
            if (responseCode == 200) {
                String operatorRawResult = IoUtils.readString(response);
                // The details path returns JSON. operator_override takes priority over operator,
                // and an object with neither yields an empty operator that still counts as
                // success.
                if (this.path.equals("/op/details.json")) {
                    JSONObject jsonOperatorRawResult = new JSONObject(operatorRawResult);
                    if (jsonOperatorRawResult.has("operator_override")) {
                        this.operator = jsonOperatorRawResult.getString("operator_override");
                    } else if (jsonOperatorRawResult.has("operator")) {
                        this.operator = jsonOperatorRawResult.getString("operator");
                    } else {
                        this.operator = "";
                    }
                } else {
                    this.operator = operatorRawResult;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            responseCode = -1;
        }
        return Boolean.valueOf(responseCode == 200);
    }

    protected void deliverResult(Boolean result) {
        // With no callback, the result is dropped.
        if (this.callback == null) {
            return;
        }
        if (result.booleanValue()) {
            this.callback.onSuccess(this.operator);
        } else {
            this.callback.onFailure();
        }
    }
}
