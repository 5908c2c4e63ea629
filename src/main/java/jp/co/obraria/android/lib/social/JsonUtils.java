/*
 * Builds the JSON bodies sent to the game server and parses flat JSON from pages into string maps.
 * Each body starts from createAppJson, which holds the app id, and the create methods add their
 * fields on top. postJson sends any of these bodies as a UTF-8 application/json POST through a new
 * AsyncHttpClient, and the caller's handler receives the result.
 */
package jp.co.obraria.android.lib.social;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;

import jp.co.obraria.android.lib.cylibrary.http.AsyncHttpResponseHandler;
import jp.co.obraria.android.lib.cylibrary.id.UserId;

/**
 * ゲームサーバーへ送るJSONの作成と送信
 */
public class JsonUtils {

    public static JSONObject createPreRegistrationJson(Context context, String prereg) {
        JSONObject json = createAppJson(context);
        try {
            json.put("prereg", prereg);
        } catch (JSONException e) {
            // A failed put is logged and the object is returned without that field, so callers
            // never get null.
            Consts.saveException(e);
        }
        return json;
    }

    public static JSONObject createConfirmPaymentJson(Context context, String token, int purchaseState,
            String developerPayload, String originalJson, String signature, String orderId) {
        JSONObject json = createAppJson(context);
        try {
            json.put("token", token);
            json.put("purchase_state", purchaseState);
            json.put("developer_payload", developerPayload);
            json.put("original_json", originalJson);
            json.put("signature", signature);
            json.put("order_id", orderId);
        } catch (JSONException e) {
            Consts.saveException(e);
        }
        return json;
    }

    public static void postJson(Context context, String url, JSONObject json,
            AsyncHttpResponseHandler handler) {
        StringEntity entity = new StringEntity(json.toString(), "UTF-8");
        new AsyncHttpClient().post(context, url, entity, "application/json", handler);
    }

    /**
     * 文字列だけのJSONオブジェクトをMapにする
     */
    public static HashMap<String, String> toStringMap(String json) throws JSONException {
        // getString coerces non-string values, so {"n":5} gives n = "5". An empty or malformed
        // string throws JSONException to the caller.
        HashMap<String, String> map = new HashMap<String, String>();
        JSONObject obj = new JSONObject(json);
        for (Iterator<String> keys = obj.keys(); keys.hasNext(); ) {
            String key = keys.next();
            map.put(key, obj.getString(key));
        }
        return map;
    }

    /**
     * Common base of every body built here; app_id comes from UserId for the given context.
     */
    private static JSONObject createAppJson(Context context) {
        JSONObject json = new JSONObject();
        try {
            json.put("app_id", UserId.getAppId(context));
        } catch (JSONException e) {
            Consts.saveException(e);
        }
        return json;
    }
}
