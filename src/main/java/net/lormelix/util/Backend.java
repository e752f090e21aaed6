package net.lormelix.util;

import android.text.TextUtils;
import android.webkit.CookieManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.google.android.gms.measurement.internal.p3;

import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentLinkedQueue;

import okhttp3.b0;
import okhttp3.e0;
import okhttp3.f0;
import okhttp3.g0;
import okhttp3.i0;
import okhttp3.p0;
import okhttp3.r0;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import net.lormelix.ads.ModeAdTask;
import net.lormelix.util.async.TaskRunner;

public class Backend {
    private final static String TAG = "Backend";

    private final static int CONNECT_TIMEOUT = 15;
    private final static int WRITE_TIMEOUT = 15;
    private final static int READ_TIMEOUT = 15;
    /**
     * Volatile, so trimMemory can read it without taking the class lock that getClient holds while
     * building it.
     */
    private volatile static g0 client;

    public interface BackendCallback{
        /**
         * when response is successful
         */
        void onResponse(okhttp3.j call, r0 response, Map<String, Object> resultMap, String resultString);

        /**
         * when exception occurred
         */
        void onFailure(okhttp3.j call, int code, String msg, Exception e);
    }

    /**
     * Close idle connections of the client to reduce memory usage on trim memory event.
     */
    public static void trimMemory(){
        // Checked before scheduling, so nothing is queued when no client was ever built. It is
        // read again inside the task because the task runs later.
        if(client != null)
            TaskRunner.ensureAsyncResult(TAG + ", trimMemory", () -> {
                if(client != null){
                    p3 pool = (p3) client.B.b_3;
                    Iterator iterator = ((ConcurrentLinkedQueue) pool.d).iterator();
                    while(iterator.hasNext()){
                        okhttp3.internal.connection.n connection = (okhttp3.internal.connection.n) iterator.next();
                        Socket socket;
                        // The check on the connection's call list and the removal happen under the
                        // connection's lock. The socket is handed to okhttp3.internal.f.c only
                        // after the lock is released.
                        synchronized (connection) {
                            //only connections without calls are closed
                            if(connection.p_2.isEmpty()){
                                iterator.remove();
                                connection.j_2 = true;
                                socket = connection.e;
                            }else{
                                socket = null;
                            }
                        }
                        if(socket != null)
                            okhttp3.internal.f.c(socket);
                    }
                    if(((ConcurrentLinkedQueue) pool.d).isEmpty())
                        ((okhttp3.internal.concurrent.b) pool.b).a();
                }
                return null;
            });
    }

    /**
     * Send call request to backend (server) with callback
     * return null if url is null
     */
    @Nullable
    public static okhttp3.j call(String base_url, @Nullable String method, @Nullable Map<String, Object> postData, @Nullable final BackendCallback callback, final boolean full_response, @Nullable List<androidx.core.util.b> headers){
        if(base_url == null)
            return null;

        i0 request = new i0();
        request.c(base_url);

        // A null method defaults to GET.
        if(method == null)
            method = "GET";
        // The body is null when postData is null or yields no parts.
        request.b(method, createRequestBody(postData));

        if(headers != null && !headers.isEmpty()){
            // Both elements of each pair are cast to String, so any other type throws
            // ClassCastException.
            headers.forEach(p -> request.a((String) p.a, (String) p.b));
        }

        // Cookies are added after the custom headers.
        addCookies(request, base_url);

        g0 client = getClient();
        androidx.appcompat.widget.y builtRequest = new androidx.appcompat.widget.y(request);
        okhttp3.internal.connection.m call = new okhttp3.internal.connection.m(client, builtRequest);

        TaskRunner.instance.executeAsync(new BackendTask(call, callback, full_response));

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
    private static p0 createRequestBody(Map<String, Object> postData){
        com.google.firebase.crashlytics.internal.analytics.c multipartBodyBuilder = null;

        if(postData != null) {
            multipartBodyBuilder = new com.google.firebase.crashlytics.internal.analytics.c();
            b0 formType = e0.h;
            if(!formType.b.equals("multipart")){
                ModeAdTask.throwIllegalArgument(formType, "multipart != ");
                return null;
            }
            multipartBodyBuilder.c_2 = formType;

            for (final Map.Entry<String, Object> entry : postData.entrySet()) {
                String key = entry.getKey();
                Object object = entry.getValue();

                if(object instanceof Collection){
                    int i = 0;
                    for(Object v : (Collection)object){
                        String newKey = key + "[" + String.valueOf(i++) + "]";
                        multipartBodyBuilder.c(newKey, String.valueOf(v));
                        if(AppBase.isDebuggable())
                            Log.v(TAG, "createRequestBody, postData, added: " + newKey + " => " + v);
                    }
                }else if(object instanceof String){
                    String value = (String) object;
                    multipartBodyBuilder.c(key, value);
                    if(AppBase.isDebuggable())
                        Log.v(TAG, "createRequestBody, postData, added: " + key + " => " + value);
                }
            }
        }

        if(multipartBodyBuilder != null){
            ArrayList parts = (ArrayList) multipartBodyBuilder.d_2;
            // A body is built only when at least one part was added. Otherwise null is returned.
            if(!parts.isEmpty())
                return new e0((okio.g) multipartBodyBuilder.b_3, (b0) multipartBodyBuilder.c_2, okhttp3.internal.f.j(parts));
            androidx.recyclerview.widget.e0.c("Multipart body must have at least one part.");
        }
        return null;
    }

    /**
     * Adds all cookies for url, i.e. after login
     */
    private static void addCookies(@NonNull i0 request, String url){
        try {
            String baseUrl = getBaseUrl(url);
            CookieManager cm = CookieManager.getInstance();
            // Cookies are looked up for scheme, host and port only, not the full URL.
            String cookie = cm.getCookie(baseUrl);
            if (cookie != null) {
                // Only the length is logged, so cookie values never reach the log.
                Log.v(TAG, "addCookies: " + cookie.length() + " chars");
                request.a("Cookie", cookie);
                if(request.a_3 == null)
                    throw new IllegalStateException("url == null");
                androidx.graphics.shapes.j headersBuilder = request.c;
                com.google.firebase.datastorage.e.O(headersBuilder);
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
    public static Object httpGetObjectFromJson(@NonNull String base_url, @Nullable List<androidx.core.util.b> headers){
        // A null or empty body gives null, and so does text that is not valid JSON. Any top-level
        // JSON value is accepted and passed to AppUtils.fromJsonValue.
        String s = httpGetString(base_url, headers);
        if(TextUtils.isEmpty(s))
            return null;

        try {
            if(!TextUtils.isEmpty(s))
                return AppUtils.fromJsonValue(new JSONTokener(s).nextValue());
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
    public static byte[] httpGetByteArray(@NonNull String base_url, @Nullable List<androidx.core.util.b> headers) {
        byte[] bytes = null;
        // try-with-resources closes the response on every path. Any exception is logged and gives
        // null.
        try(r0 response = httpGet(base_url, headers)){
            if (response != null) {
                if(response.q){
                    bytes = response.g.bytes();
                }else{
                    Log.e(TAG, "httpGetByteArray: unexpected response code " + response.d + " for " + base_url);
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
    public static String httpGetString(@NonNull String base_url, @Nullable List<androidx.core.util.b> headers) {
        String s = null;
        // Unlike httpGetByteArray, there is no check on response.q here, so the body is read for
        // any response that arrives.
        try(r0 response = httpGet(base_url, headers)){
            if (response != null) {
                s = response.g.string();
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
    public static r0 httpGet(@NonNull String base_url, @Nullable List<androidx.core.util.b> headers){
        try{
            i0 builder = new i0();
            builder.c(base_url);

            if(headers != null && !headers.isEmpty()){
                for(androidx.core.util.b p : headers){
                    builder.a((String) p.a, (String) p.b);
                }
            }

            g0 client = getClient();
            androidx.appcompat.widget.y request = new androidx.appcompat.widget.y(builder);
            return new okhttp3.internal.connection.m(client, request).execute();
        }catch (Exception e){
            Log.e(TAG, "httpGet: " + base_url, e);
        }

        return null;
    }


    @Nullable
    private static Object parseJsonResponse(JSONObject response) throws Exception {
        Object result;

        if(response != null){
            if(response.toString().equals("{}"))
                throw new Exception("Empty JSON {}");

            if(!response.has("status"))
                throw new Exception("Missing 'status' in response");

            Object status = response.get("status");
            // status must be exactly the String "ok". "OK" or a boolean true counts as failure.
            if(!"ok".equals(status)){
                if(response.has("msg")){
                    Object msg = response.get("msg");
                    // msg is used only as a non-empty JSONArray. A string msg or an empty array
                    // falls through to the body message.
                    if(msg instanceof JSONArray && ((JSONArray)msg).length() > 0){
                        ArrayList list = new ArrayList();
                        for(int i=0; i < ((JSONArray)msg).length(); i++){
                            list.add(AppUtils.fromJsonValue(((JSONArray)msg).get(i)));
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
            if (body instanceof JSONObject) {
                result = AppUtils.jsonToMap((JSONObject) body);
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
     * Built once under the class lock. Every later call, and trimMemory, share the same instance.
     */
    public synchronized static g0 getClient(){
        if(client == null){
            Log.v(TAG, "getClient, create client singleton");

            f0 builder = new f0();

            okhttp3.n spec1 = okhttp3.n.e;
            okhttp3.n spec2 = okhttp3.n.f;

            Object[] specs = {spec1, spec2};
            ArrayList a = new ArrayList(2);

            for (int i = 0; i < 2; i++) {
                Object item = specs[i];
                Objects.requireNonNull(item);
                a.add(item);
            }

            List b = Collections.unmodifiableList(a);
            builder.i = okhttp3.internal.f.j(b);

            builder.d.add(new NetworkInterceptor((byte) 0));

            builder.e_2 = LoggingEventListener.executor;

            // All three timeouts use the value 15 from the constants above. They apply only when
            // the singleton is first built.
            builder.l = okhttp3.internal.f.b(CONNECT_TIMEOUT);
            builder.n = okhttp3.internal.f.b(READ_TIMEOUT);
            builder.m = okhttp3.internal.f.b(WRITE_TIMEOUT);

            client = new g0(builder);
        }

        return client;
    }

}
