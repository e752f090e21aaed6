/*
 * HTTP helper built on one shared OkHttpClient that getClient creates lazily. call builds a
 * request with a multipart form body from a map, adds headers and the WebView cookies for the
 * URL's origin, and sends it asynchronously. Its JSON reply is either converted whole or unwrapped
 * from a status/body envelope by parseJsonResponse before it reaches the BackendCallback. The
 * httpGet methods are blocking and meant for worker threads; they return a Response, string, bytes
 * or decoded JSON, and null on failure. trimMemory evicts idle pooled connections of the shared
 * client.
 */
package net.lormelix.util;

import android.text.TextUtils;
import android.webkit.CookieManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentLinkedQueue;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.ConnectionSpec;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import net.lormelix.util.async.TaskRunner;

public class Backend {
    private final static String TAG = "Backend";

    /**
     * These three timeouts are in seconds and are applied in getClient.
     */
    private final static int CONNECT_TIMEOUT = 15;
    private final static int WRITE_TIMEOUT = 15;
    private final static int READ_TIMEOUT = 15;
    /**
     * Written only inside the synchronized getClient. Being volatile lets trimMemory read it
     * without taking the lock.
     */
    public volatile static OkHttpClient client;

    /**
     * onResponse gets resultMap when the parsed result is a Map, otherwise null. resultString is
     * the parsed string, or the raw body in every other case. onFailure gets code 0 for network
     * errors and the HTTP status when reading or parsing the reply fails.
     */
    public interface BackendCallback{
        /**
         * when response is successful
         */
        void onResponse(Call call, Response response, Map<String, Object> resultMap, String resultString);

        /**
         * when exception occurred
         */
        void onFailure(Call call, int code, String msg, Exception e);
    }

    /**
     * Close idle connections of the client to reduce memory usage on trim memory event.
     */
    public static void trimMemory(){
        // Checked here so that no client is created only to be trimmed, and checked again inside
        // the task.
        if(client != null)
            TaskRunner.ensureAsyncResult(TAG + ", trimMemory", () -> {
                //only connections without calls are closed
                if(client != null)
                    client.connectionPool().evictAll();
                return null;
            });
    }

    /**
     * Send call request to backend (server) with callback
     * return null if url is null
     */
    @Nullable
    public static Call call(String base_url, @Nullable String method, @Nullable Map<String, Object> postData, @Nullable final BackendCallback callback, final boolean full_response, @Nullable List<androidx.core.util.Pair<String, String>> headers){
        // A null URL returns null without calling the callback.
        if(base_url == null)
            return null;

        Request.Builder request = new Request.Builder();
        // OkHttp throws IllegalArgumentException here for a URL that is not http or https, and
        // that exception reaches the caller before any callback.
        request.url(base_url);

        // This is null when postData is null or has no usable entries.
        RequestBody body = createRequestBody(postData);
        // A null method defaults to GET, or to POST when there is a body.
        if(method == null)
            method = body == null ? "GET" : "POST";
        // POST always needs a body, so an empty one is sent when there is no post data.
        if(body == null && "POST".equals(method))
            body = RequestBody.create(null, new byte[0]);
        // OkHttp rejects a GET that has a body, so passing method "GET" together with postData
        // throws here.
        request.method(method, body);

        // addHeader appends, so repeated names are all sent.
        if(headers != null && !headers.isEmpty()){
            headers.forEach(p -> request.addHeader(p.first, p.second));
        }

        addCookies(request, base_url);

        OkHttpClient client = getClient();
        Call call = client.newCall(request.build());

        // OkHttp runs these callbacks on its own background threads, not on the main thread.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call c, @NonNull IOException e) {
                Log.e(TAG, "call, onFailure: " + base_url, e);
                if(callback != null)
                    callback.onFailure(c, 0, e.getMessage(), e);
            }

            @Override
            public void onResponse(@NonNull Call c, @NonNull Response response) {
                // try-with-resources closes the response on every path. The HTTP status is not
                // checked, so an error status that carries a valid JSON envelope is parsed like
                // any other reply.
                try(Response r = response) {
                    String body = r.body().string();
                    // A body that is not a JSON object throws JSONException, which is reported
                    // through onFailure with the HTTP code.
                    Object result = full_response ? HJSON.objectToMap(new JSONObject(body)) : parseJsonResponse(new JSONObject(body));
                    if(callback != null)
                        callback.onResponse(c, r, result instanceof Map ? (Map<String, Object>) result : null, result instanceof String ? (String) result : body);
                } catch(Exception e) {
                    Log.e(TAG, "call, onResponse: " + base_url, e);
                    if(callback != null)
                        callback.onFailure(c, response.code(), e.getMessage(), e);
                }
            }
        });

        // The returned Call can be used to cancel the request.
        return call;
    }

    /**
     * @return base url with protocol, for example: https://www.example.com or null if url is incorrect
     */
    @Nullable
    private static String getBaseUrl(String url){
        URL netUrl=null;
        try {
            netUrl = new URL(url);
        } catch (Exception e) {
            Log.exceptionLogAndSendToCrashService(TAG, "getBaseUrl", e);
        }
        if (netUrl == null) return null;
        return netUrl.getProtocol() + "://" + netUrl.getAuthority();
    }

    /**
     * Create request body for post data
     */
    public static RequestBody createRequestBody(Map<String, Object> postData){
        // Collections become indexed parts, so tags=[a, b] is sent as tags[0]=a and tags[1]=b.
        // Strings, numbers and booleans are sent as text, and values of any other type, including
        // null, are skipped.
        MultipartBody.Builder multipartBodyBuilder = null;

        if(postData != null) {
            multipartBodyBuilder = new MultipartBody.Builder();
            multipartBodyBuilder.setType(MultipartBody.FORM);

            for (final Map.Entry<String, Object> entry : postData.entrySet()) {
                String key = entry.getKey();
                Object object = entry.getValue();

                if(object instanceof Collection){
                    int i = 0;
                    for(Object v : (Collection)object){
                        String newKey = key + "[" + String.valueOf(i++) + "]";
                        multipartBodyBuilder.addFormDataPart(newKey, String.valueOf(v));
                        if(AppBase.isDebuggable())
                            Log.v(TAG, "createRequestBody, postData, added: " + newKey + " => " + v);
                    }
                }else if(object instanceof String || object instanceof Number || object instanceof Boolean){
                    String value = String.valueOf(object);
                    multipartBodyBuilder.addFormDataPart(key, value);
                    if(AppBase.isDebuggable())
                        Log.v(TAG, "createRequestBody, postData, added: " + key + " => " + value);
                }
            }
        }

        if(multipartBodyBuilder != null){
            try {
                // OkHttp throws IllegalStateException when there are no parts, so an empty map, or
                // one holding only skipped values, produces a null body.
                return multipartBodyBuilder.build();
            } catch(IllegalStateException e) {
                Log.w(TAG, "createRequestBody: " + e.getMessage());
            }
        }
        return null;
    }

    /**
     * Adds all cookies for url, i.e. after login
     */
    public static void addCookies(@NonNull Request.Builder request, String url){
        try {
            // Cookies are looked up for the origin, not for the full URL. Any failure, including
            // one from CookieManager, is logged and the request goes without cookies.
            String baseUrl = getBaseUrl(url);
            CookieManager cm = CookieManager.getInstance();
            String cookie = cm.getCookie(baseUrl);
            if (cookie != null) {
                Log.v(TAG, "addCookies: " + cookie.length() + " chars");
                request.addHeader("Cookie", cookie);
            }
        }catch (Throwable e){
            Log.e(TAG, "addCookies", e);
        }
    }

    /**
     * Send http get and return object from json
     * @param base_url url
     * @param headers headers, nullable
     * @return result of body if success, null otherwise
     */
    @WorkerThread
    public static Object httpGetObjectFromJson(@NonNull String base_url, @Nullable List<androidx.core.util.Pair<String, String>> headers){
        String s = httpGetString(base_url, headers);
        if(TextUtils.isEmpty(s))
            return null;

        try {
            if(!TextUtils.isEmpty(s))
                return HJSON.fromJson(new JSONTokener(s).nextValue());
        } catch (JSONException e) {
            Log.exceptionLogAndSendToCrashService(TAG, "httpGetObjectFromJson: " + base_url, e);
        }

        return null;
    }

    /**
     * Send http get and return response as raw bytes
     * @param base_url url
     * @param headers headers, nullable
     * @return byte array if success, null otherwise
     */
    @WorkerThread
    public static byte[] httpGetByteArray(@NonNull String base_url, @Nullable List<androidx.core.util.Pair<String, String>> headers) {
        byte[] bytes = null;
        // A null resource is allowed in try-with-resources, and closing is then skipped. Responses
        // that are not 2xx are logged and give null.
        try(Response response = httpGet(base_url, headers)){
            if (response != null) {
                if(response.isSuccessful()){
                    bytes = response.body().bytes();
                }else{
                    Log.e(TAG, "httpGetByteArray: unexpected response code " + response.code() + " for " + base_url);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "httpGetByteArray: " + base_url, e);
            bytes = null;
        }

        return bytes;
    }

    /**
     * Send http get and return string body
     * @param base_url url
     * @param headers headers, nullable
     * @return result string if success, null otherwise
     */
    @WorkerThread
    public static String httpGetString(@NonNull String base_url, @Nullable List<androidx.core.util.Pair<String, String>> headers) {
        String s = null;
        // Unlike httpGetByteArray, there is no check on isSuccessful here, so the body is read for
        // any response that arrives.
        try(Response response = httpGet(base_url, headers)){
            if (response != null) {
                s = response.body().string();
            }
        } catch (Exception e) {
            Log.e(TAG, "okHttpGetString: " + base_url, e);
            s = null;
        }

        return s;
    }

    /**
     * Send (http) GET synced
     * @param base_url url
     * @param headers headers
     * @return response or null on error
     */
    @WorkerThread
    public static Response httpGet(@NonNull String base_url, @Nullable List<androidx.core.util.Pair<String, String>> headers){
        // Blocks until the reply arrives. The caller owns the returned Response and must close it,
        // as the two helpers above do. Any exception, including an invalid URL, gives null.
        try{
            Request.Builder builder = new Request.Builder();
            builder.url(base_url);

            if(headers != null && !headers.isEmpty()){
                for(androidx.core.util.Pair<String, String> p : headers){
                    builder.addHeader(p.first, p.second);
                }
            }

            OkHttpClient client = getClient();
            return client.newCall(builder.build()).execute();
        }catch (Exception e){
            Log.e(TAG, "httpGet: " + base_url, e);
        }

        return null;
    }


    @Nullable
    public static Object parseJsonResponse(JSONObject response) throws Exception {
        // Expects an envelope such as {"status":"ok","body":...}. The status must be exactly the
        // string "ok", so "OK" or true counts as an error and throws.
        Object result;

        if(response != null){
            // "{}" is the serialized form of an object with no keys.
            if(response.toString().equals("{}"))
                throw new Exception("Empty JSON {}");

            if(!response.has("status"))
                throw new Exception("Missing 'status' in response");

            Object status = response.get("status");
            if(!"ok".equals(status)){
                if(response.has("msg")){
                    Object msg = response.get("msg");
                    // A non-empty msg array is put into the exception text, so
                    // {"status":"error","msg":["bad"]} throws with "messages: [bad]". An empty
                    // array falls through to the body check.
                    if(msg instanceof JSONArray && ((JSONArray)msg).length() > 0){
                        ArrayList list = new ArrayList();
                        for(int i=0; i < ((JSONArray)msg).length(); i++){
                            list.add(HJSON.fromJson(((JSONArray)msg).get(i)));
                        }

                        throw new Exception("Response in head status: " + status + ", messages: " + list);
                    }
                }

                if(!response.has("body"))
                    throw new Exception("Response in head status: " + status + ", no body");

                Object body = response.get("body");
                throw new Exception("Response in head status: " + status + ", body: " + body);
            }

            if(!response.has("body"))
                throw new Exception("Missing 'body' in response");

            Object body = response.get("body");
            // A body that is neither an object nor a string, such as an array or a number, gives
            // null.
            if (body instanceof JSONObject) {
                result = HJSON.objectToMap((JSONObject) body);
                return result;
            } else if(body instanceof String) {
                result = body;
                return result;
            }else{
                return null;
            }
        }else{
            return null;
        }
    }

    /**
     * The synchronized static method makes sure only one client is built, even when threads race
     * here.
     */
    public synchronized static OkHttpClient getClient(){
        if(client == null){
            Log.v(TAG, "getClient, create client singleton");

            OkHttpClient.Builder builder = new OkHttpClient.Builder();

            builder.connectionSpecs(Collections.unmodifiableList(java.util.Arrays.asList(ConnectionSpec.MODERN_TLS, ConnectionSpec.CLEARTEXT)));

            // Attaches the logging listener factory, which creates a listener for each call.
            builder.eventListenerFactory(LoggingEventListener.eventListenerFactory);

            builder.connectTimeout(CONNECT_TIMEOUT, java.util.concurrent.TimeUnit.SECONDS);
            builder.readTimeout(READ_TIMEOUT, java.util.concurrent.TimeUnit.SECONDS);
            builder.writeTimeout(WRITE_TIMEOUT, java.util.concurrent.TimeUnit.SECONDS);

            client = builder.build();
        }

        return client;
    }

}
