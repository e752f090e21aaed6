/*
 * Reads and writes one stored string under the "iit" preference through HSettings, and turns it
 * into request data: a name/value header pair, a URL query fragment, and a header list. The list
 * also carries the app's package name and a backend key read from string resources. Those two
 * pairs are always added first. The stored value's pair goes last, and only when a non-empty value
 * is stored. Until setIit has stored something, the getters return null or the caller's default.
 */
package net.lormelix.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import net.lormelix.notiarch.R;

/**
 * Helper class for IIT.
 */
@Keep
public class HIit {
    private static final String PREF_IIT = "iit";
    private static final String PARAM_IIT = "iit";//parameter name
    private static final String HEADER_IIT = "X-Iit";
    private static final String HEADER_PCKG = "X-Pckg";
    private static final String HEADER_BACKEND_API_KEY = "X-ApiKey";

    public static String getIit() {
        return HSettings.getString(PREF_IIT, null);
    }

    public static String getIit(String defValue) {
        return HSettings.getString(PREF_IIT, defValue);
    }

    @Nullable
    public static Pair<String, String> getIitHeader() {
        String iit = getIit();
        // Null and empty values both give no header, so getIitHeaderList leaves that entry out.
        if(TextUtils.isEmpty(iit))
            return null;

        return new Pair<>(HEADER_IIT, iit);
    }

    @NonNull
    public static List<Pair<String, String>> getIitHeaderList() {
        List<Pair<String, String>> result = new ArrayList<>();
        result.add(getPckgHeader());//always
        result.add(getBackendApiKeyHeader());//always
        Pair<String, String> iitHeader = getIitHeader();
        if(iitHeader != null)
            result.add(iitHeader);

        return result;
    }

    public static String getIitParamForUrl(String defValue) {
        // No escaping is done: with defValue "x" and nothing stored the result is "iit=x", and a
        // null defValue gives "iit=null" through string concatenation.
        return PARAM_IIT + "=" + getIit(defValue);
    }

    public static String getIitParamName() {
        return PARAM_IIT;
    }

    @NonNull
    public static Pair<String, String> getPckgHeader() {
        return new Pair<>(HEADER_PCKG, AppBase.getAppContext().getPackageName());
    }

    public static void setIit(String iit) {
        HSettings.putString(PREF_IIT, iit);
    }

    @NonNull
    public static Pair<String, String> getBackendApiKeyHeader() {
        Context context = AppBase.getAppContext();
        return new Pair<>(HEADER_BACKEND_API_KEY, context.getString(R.string.backendApiKey));
    }
}
