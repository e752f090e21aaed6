/*
 * Static front for in-app billing: it holds one pluggable BillingProviderInterface and the app's
 * SKU id lists, and forwards purchase, query and activity lifecycle calls to that provider. Owned
 * subscriptions are stored as a JSON array of purchase maps under one preference key, and are read
 * back, deduplicated by product id and rendered as text on demand. Premium status is a separate
 * boolean derived from non-consumable purchases checked against the premium SKU list. Product
 * details come from the provider's SKU cache, so lookups return empty results until
 * setBillingProvider has run and SKUs have been fetched. Changes are announced through
 * BillingChangeManager as bundles whose "action" entry matches the actions in
 * getBroadcastIntentFilter.
 */
package net.lormelix.billing;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.lormelix.notiarch.R;
import net.lormelix.util.AppBase;
import net.lormelix.util.HJSON;
import net.lormelix.util.Log;
import net.lormelix.util.SystemUtils;
import net.lormelix.util.TimeFormat;

import org.json.JSONArray;

/**
 * Billing for In-app purchase.
 */
public abstract class BillingParent {
    public static final String TAG = "BillingParent";

    /**
     * Holds the JSON array written by saveSubscriptionsJson; removing the last subscription stores
     * an empty string, which jsonToMapList reads back as an empty list.
     */
    private static final String PREF_KEY_BILLING_SUBSCRIPTIONS = "billing_subscriptions";//String json
    /**
     * Written by queryOwnedPurchases before each provider query and compared in
     * isLastQueryOwnedTimeOlderThan.
     */
    private static final String PREF_KEY_LAST_QUERY_OWNED = "billing_last_query_owned";//Long
    /**
     * This class only ever writes true here; losing premium removes the key, so reads fall back to
     * the caller's default.
     */
    public static final String PREF_PREMIUM_IS = "premium_is";//Boolean
    /**
     * Action strings carried in the "action" entry of bundles sent by the sendBroadcast methods
     * and matched by getBroadcastIntentFilter.
     */
    public static final String ACTION_NON_CONSUMABLE_PURCHASE_UPDATED = "ACTION_NON_CONSUMABLE_PURCHASE_UPDATED";
    public static final String ACTION_CONSUMED = "BILLING_ACTION_CONSUMED";
    public static final String ACTION_SUBSCRIPTIONS_CHANGED = "BILLING_ACTION_SUBSCRIPTIONS_CHANGED";
    /**
     * Extras added to those bundles: premiumChanged for non-consumable updates, skus for
     * consumption and hasAnySubscription for subscription changes.
     */
    public static final String EXTRA_PREMIUM_CHANGED = "premiumChanged";
    public static final String EXTRA_SKUS = "skus";
    public static final String EXTRA_HAS_ANY_SUBSCRIPTION = "hasAnySubscription";
    /**
     * Values for the PRODUCT_TYPE entry of a product map; emptySubscriptionMap uses
     * PRODUCT_TYPE_SUBS.
     */
    public static final String PRODUCT_TYPE_CONSUMABLE = "consumable";
    public static final String PRODUCT_TYPE_NONCONSUMABLE = "nonConsumable";
    public static final String PRODUCT_TYPE_SUBS = "subs";
    /**
     * Bound to the main looper, so delayed SKU fetches run on the UI thread whichever thread
     * scheduled them.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Single shared provider, null until setBillingProvider; while it is null every delegating
     * method does nothing or only logs.
     */
    private static BillingProviderInterface billingProvider;

    /**
     * Keys of the per-product maps used for SKU details, purchases and stored subscriptions.
     */
    public static final String PRODUCT_TYPE = "productType";//String, one of PRODUCT_TYPE_* values
    public static final String PRODUCT_ID = "productId";//String
    public static final String PRODUCT_NAME = "productName";//String
    public static final String PRODUCT_DESC = "productDesc";//String
    public static final String PRODUCT_PRICE = "productprice";//String
    public static final String ORDER_ID = "orderId";//String
    public static final String PURCHASE_TIME = "purchaseTime";//long

    /**
     * App-defined SKU ids per category, set through the one-argument appSkus methods; a null field
     * reads as an empty array.
     */
    private static String[] appSkusConsumable;
    private static String[] appSkusNonConsumable;
    private static String[] appSkusPremium;
    private static String[] appSkusSubs;

    /**
     * Callback for SKU fetches; the map is keyed by SKU id and each value is a product map read
     * with the PRODUCT_ keys.
     */
    public interface OnBillingAvailableSkus {
        void onBillingAvailableSkus(Map<String, Map<String, Object>> skusMap);
        void onFailure(Exception e);
    }

    /**
     * Gets all available skus defined in app.
     * @param onBillingAvailableSkus null to skip the cached skus
     * @param delayExecute no delay if 0
     */
    public static void getAvailableSkus(final OnBillingAvailableSkus onBillingAvailableSkus, long delayExecute) {
        // The cache is returned straight away only when both the cache and the callback exist; a
        // null callback forces a provider fetch.
        if(billingProvider != null) {
            Map<String, Map<String, Object>> cachedSkus = billingProvider.getAvailableSkusCache();
            if(onBillingAvailableSkus != null && cachedSkus != null) {//if cached then use it, only if not forced (null)
                Log.v(TAG, "getAvailableSku, return cached skus");
                onBillingAvailableSkus.onBillingAvailableSkus(cachedSkus);
                return;
            }
        }

        // Zero calls the provider at once on the current thread; any other value posts the fetch
        // to the main handler.
        if(delayExecute == 0) {
            if (billingProvider != null)
                billingProvider.getAvailableSkus(onBillingAvailableSkus);
            else
                Log.w(TAG, "getAvailableSku, provider is null");
        } else {
            Log.v(TAG, "getAvailableSkus, delay: " + delayExecute);
            handler.postDelayed(() -> runGetAvailableSkusDelayed(onBillingAvailableSkus), delayExecute);
        }
    }

    /**
     * Reads the provider when the task runs, not when it was posted, so a provider cleared in the
     * meantime only produces a warning.
     */
    private static void runGetAvailableSkusDelayed(final OnBillingAvailableSkus onBillingAvailableSkus) {
        if (billingProvider != null)
            billingProvider.getAvailableSkus(onBillingAvailableSkus);
        else
            Log.w(TAG, "getAvailableSku, delayed, provider is null");
    }

    /**
     * Gets product price for a sku. Should be called after successful retrieve of available skus.
     *
     * @return The price or empty
     */
    @NonNull
    public static String getPriceForSku(@Nullable String sku) {
        // Stays empty when the id is empty, there is no provider, the cache is missing or empty,
        // or the SKU is unknown; the stored price must be a String, since it is cast.
        String price = "";
        if (!TextUtils.isEmpty(sku) && billingProvider != null) {
            Map<String, Map<String, Object>> skusMap = billingProvider.getAvailableSkusCache();
            if (skusMap != null && !skusMap.isEmpty()) {
                Map<String, Object> skuMap = skusMap.get(sku);
                if (skuMap != null) {
                    price = (String) skuMap.get(PRODUCT_PRICE);
                    if (price == null)
                        price = "";
                }
            }
        }
        return price;
    }

    /**
     * Numbers are converted with longValue, Strings go through SystemUtils.asLong with 0 as
     * fallback, and a missing key or any other type gives null, so callers can tell absent from
     * zero.
     */
    private static Long getLong(String key, Map<String, Object> map) {
        if(!TextUtils.isEmpty(key) && map != null && map.containsKey(key)) {
            Object o = map.get(key);
            // A null value is neither Number nor String, so it gets type -1 and yields null.
            int type = o instanceof Number ? 0 : o instanceof String ? 1 : -1;
            if(type == 0) {//Number
                return ((Number) o).longValue();
            } else if(type == 1) {//String
                return SystemUtils.asLong(o, 0L);
            }
        }
        return null;
    }

    /**
     * An absent key gives null; other non-String values are rendered with String.valueOf, so a
     * Long purchase time becomes its decimal digits.
     */
    private static String getString(String key, Map<String, Object> map) {
        if(!TextUtils.isEmpty(key) && map != null) {
            if(!map.containsKey(key))
                return null;

            Object o = map.get(key);

            // Only PRODUCT_NAME falls back, through a nested call with the PRODUCT_ID key, which
            // cannot recurse again; with no matching SKU the stored value is kept, and a SKU
            // without a description gives null.
            if(!(o instanceof String) && key.equals(PRODUCT_NAME)) {//no stored name, fall back to the sku description
                Map<String, Object> skuMap = getSku(getString(PRODUCT_ID, map));
                if (skuMap != null)
                    o = skuMap.get(PRODUCT_DESC);
            }

            if(o == null)
                return null;

            return String.valueOf(o);
        }

        return null;
    }

    /**
     * @return The shorter between PRODUCT_NAME and PRODUCT_DESC for a SKU.
     */
    public static String getSkuShorterNameOrDesc(String id) {
        // Passes name, then description, to SystemUtils.firstNonBlank; an unknown id or absent
        // provider gives an empty string.
        Map<String, Object> skuMap = getSku(id);
        if (skuMap != null) {
            return SystemUtils.firstNonBlank(getString(PRODUCT_NAME, skuMap), getString(PRODUCT_DESC, skuMap));
        }
        return "";
    }

    /**
     * @return A converted to json string list of map objects.
     */
    public static String mapListToJson(List<Map<String, Object>> list) {
        // A null or empty list and any serialisation failure give an empty string rather than
        // "[]"; failures are logged and reported.
        if(list != null && !list.isEmpty()) {
            try {
                return HJSON.toJSON(list).toString();
            } catch (Exception e) {
                Log.exceptionLogAndSendToCrashService(TAG, "mapListToJson", e);
            }
        }
        return "";
    }

    /**
     * @return A list of map objects converted from a json string.
     */
    @NonNull
    private static List<Map<String, Object>> jsonToMapList(String json) {
        List<Map<String, Object>> list = null;
        // Empty input, the literal text null and unparsable JSON all end in a new empty list, so
        // callers never receive null.
        if (!TextUtils.isEmpty(json) && !"null".equals(json)) {
            try {
                //noinspection unchecked
                list = (List<Map<String, Object>>) HJSON.fromJson(new JSONArray(json));
            } catch (Exception e) {
                Log.exceptionLogAndSendToCrashService(TAG, "jsonToMapList", e);
            }
        }
        if(list == null)
            list = new ArrayList<>();
        return list;
    }

    /**
     * Appends the map only when no stored entry has the same PRODUCT_ID, and returns true only
     * when it wrote; the whole map, with all its entries, goes into the JSON.
     */
    public static boolean addSubscriptionIfNeeded(Map<String, Object> purchaseMap) {
        if(purchaseMap == null)
            return false;

        String subId = getString(PRODUCT_ID, purchaseMap);
        if(TextUtils.isEmpty(subId))
            return false;

        // Each call re-reads and re-parses the whole stored JSON before comparing ids.
        List<Map<String, Object>> list = getOwnedSubscriptions();
        for(Map<String, Object> subMap : list) {
            if(subId.equals(getString(PRODUCT_ID, subMap))) {
                return false;//subscription exists in stored list, no need to add it
            }
        }

        list.add(purchaseMap);
        saveSubscriptionsJson(mapListToJson(list));
        return true;
    }

    /**
     * Removes the first stored entry whose PRODUCT_ID matches and saves; returns false when
     * nothing matched, leaving storage untouched.
     */
    public static boolean removeSubscriptionIfNeeded(Map<String, Object> purchaseMap) {
        if(purchaseMap == null)
            return false;

        String subId = getString(PRODUCT_ID, purchaseMap);
        if(TextUtils.isEmpty(subId))
            return false;

        List<Map<String, Object>> list = getOwnedSubscriptions();
        Iterator<Map<String, Object>> iterator = list.iterator();
        while(iterator.hasNext()) {
            Map<String, Object> subMap = iterator.next();
            if(subId.equals(getString(PRODUCT_ID, subMap))) {
                iterator.remove();
                // Saves and returns right after the removal, so at most one entry per call is
                // removed; an emptied list is saved as an empty string.
                saveSubscriptionsJson(mapListToJson(list));
                return true;
            }
        }

        return false;
    }

    public static List<Map<String, Object>> getOwnedSubscriptions() {
        // Defaults to "[]" when nothing is stored; the text then goes through jsonToMapList, which
        // never returns null.
        String subscriptions = getOwnedSubscriptionsAsJson("[]");
        return jsonToMapList(subscriptions);
    }

    public static String getOwnedSubscriptionsAsJson(String defaultValue) {
        return SystemUtils.getString2(PREF_KEY_BILLING_SUBSCRIPTIONS, defaultValue);
    }

    public static void saveSubscriptionsJson(String jsonSubscriptions) {
        SystemUtils.putString2(PREF_KEY_BILLING_SUBSCRIPTIONS, jsonSubscriptions);
    }

    @NonNull
    public static List<String> getOwnedSubscriptionsIds() {
        // Entries without a non-empty PRODUCT_ID are skipped, so this list can be shorter than the
        // stored one.
        List<String> ids = new ArrayList<>();
        List<Map<String, Object>> list = getOwnedSubscriptions();
        for(Map<String, Object> subMap : list) {
            String id = getString(PRODUCT_ID, subMap);
            if(!TextUtils.isEmpty(id))
                ids.add(id);
        }
        return ids;
    }

    /**
     * Builds one block per stored subscription with an id, with blocks separated by newlines: a
     * date, then ":  " and a name, then the order id in parentheses on its own line. For example,
     * purchase time t, name Gold and order A1 give formatDate(t) + ":  Gold\n(A1)".
     */
    public static String getOwnedSubscriptionsText() {
        String str = "";
        Locale locale = SystemUtils.getCurrentLocale();

        List<Map<String, Object>> list = getOwnedSubscriptions();
        for(Map<String, Object> map : list) {
            String id = getString(PRODUCT_ID, map);
            if(!TextUtils.isEmpty(id)) {
                if(!TextUtils.isEmpty(str)) {
                    str += "\n";
                }

                // A stored time of 0, as in emptySubscriptionMap, is still formatted; only a
                // missing key or a value that is neither Number nor String is skipped.
                Long purchaseTime = getLong(PURCHASE_TIME, map);
                if(purchaseTime != null)
                    str += TimeFormat.formatDate(purchaseTime, locale);

                String name = getString(PRODUCT_NAME, map);
                if(!TextUtils.isEmpty(name))
                    str += ":  " + name;
                else {
                    // Without a stored name the provider's SKU details supply one; if there is no
                    // SKU either, the block has no name part.
                    name = getSkuShorterNameOrDesc(id);
                    if(!TextUtils.isEmpty(name))
                        str += ":  " + name;
                }

                String orderId = getString(ORDER_ID, map);
                if(!TextUtils.isEmpty(orderId))
                    str += "\n(" + orderId + ")";
            }
        }
        return str;
    }

    public static boolean hasAnySubscription() {
        return !getOwnedSubscriptions().isEmpty();
    }

    /**
     * True when the stored time is in the future, zero or negative, or more than maxMs old. For
     * example, lastRead 1000, current 5000 and maxMs 3000 give an age of 4000 > 3000, so the
     * result is true; with maxMs 4000 it is false, since the test is strictly greater.
     */
    public static boolean isLastQueryOwnedTimeOlderThan(long maxMs) {
        long lastRead = SystemUtils.getLong2(PREF_KEY_LAST_QUERY_OWNED);
        long current = System.currentTimeMillis();
        return lastRead > current || lastRead <= 0 || current - lastRead > maxMs;//more old than maxMs or invalid date
    }

    public static boolean isPremium(boolean defaultValue) {
        return SystemUtils.getBoolean2(PREF_PREMIUM_IS, defaultValue);
    }

    public static void queryOwnedPurchases() {
        if(billingProvider != null) {
            // The time is stored before the provider call, so it marks when a query started, not
            // whether it finished or succeeded; without a provider nothing is stored.
            SystemUtils.putLong2(System.currentTimeMillis(), PREF_KEY_LAST_QUERY_OWNED);
            billingProvider.queryOwnedPurchases();
        }
    }

    @Nullable
    public static Map<String, Object> getSku(String id) {
        // A null id, no provider, no cache or an unknown id all give null.
        if(id != null && billingProvider != null) {
            Map<String, Map<String, Object>> cached = billingProvider.getAvailableSkusCache();
            if(cached != null && cached.containsKey(id))
                return cached.get(id);
        }

        return null;
    }

    @NonNull
    public static Map<String, Object> emptySubscriptionMap() {
        // Keys are present with null values, so containsKey finds them while getString returns
        // null for them; PURCHASE_TIME reads back as 0.
        Map<String, Object> map = new HashMap<>();
        map.put(PRODUCT_TYPE, PRODUCT_TYPE_SUBS);
        map.put(PRODUCT_ID, null);
        map.put(PRODUCT_NAME, null);
        map.put(ORDER_ID, null);
        map.put(PURCHASE_TIME, 0L);
        return map;
    }

    public static Map<String, Map<String, Object>> getPurchasedNonConsumable() {
        // Never null: a missing provider or cache gives a new empty map, so changes made to it are
        // not kept anywhere.
        Map<String, Map<String, Object>> map = billingProvider != null ? billingProvider.getPurchasedNonConsumableCache() : null;
        return map != null ? map : new HashMap<>();
    }

    @NonNull
    public static Map<String, Map<String, Object>> getPurchasedNonConsumablePremium() {
        // Filters by the PRODUCT_ID inside each purchase map, not by the outer key, and re-keys
        // the result by that id; purchases without an id are dropped.
        Map<String, Map<String, Object>> premiumIdsMap = new HashMap<>();

        Map<String, Map<String, Object>> cachedAvailableNonConsumable = getPurchasedNonConsumable();
        if(!cachedAvailableNonConsumable.isEmpty()) {
            List<String> premiumAppSkus = Arrays.asList(appSkusPremium());
            for(Map<String, Object> map : cachedAvailableNonConsumable.values()) {
                String id = getString(PRODUCT_ID, map);
                if(!TextUtils.isEmpty(id) && premiumAppSkus.contains(id))
                    premiumIdsMap.put(id, map);
            }
        }

        return premiumIdsMap;
    }

    /**
     * Same block layout as getOwnedSubscriptionsText, but over premium non-consumable purchases,
     * in the HashMap's unspecified iteration order.
     */
    public static String getPurchasedNonConsumablePremiumText() {
        String str = "";
        Locale locale = SystemUtils.getCurrentLocale();

        Map<String, Map<String, Object>> map = getPurchasedNonConsumablePremium();
        for(Map<String, Object> skuMap : map.values()) {
            String id = getString(PRODUCT_ID, skuMap);
            if(!TextUtils.isEmpty(id)) {
                if(!TextUtils.isEmpty(str))
                    str += "\n";

                Long purchaseTime = getLong(PURCHASE_TIME, skuMap);
                if(purchaseTime != null)
                    str += TimeFormat.formatDate(purchaseTime, locale);

                String name = getString(PRODUCT_NAME, skuMap);
                if(!TextUtils.isEmpty(name))
                    str += ":  " + name;
                else {
                    name = getSkuShorterNameOrDesc(id);
                    if(!TextUtils.isEmpty(name))
                        str += ":  " + name;
                }

                String orderId = getString(ORDER_ID, skuMap);
                if(!TextUtils.isEmpty(orderId))
                    str += "\n(" + orderId + ")";
            }
        }
        return str;
    }

    /**
     * Saves current premium status based on NonConsumable purchases map.
     * @param nonConsumablePurchased map of purchased non-consumable id and purchase info map, can be null or empty == not premium.
     * @return true if premium status have changed.
     */
    public static boolean saveNonConsumablesAsPremium(@Nullable Map<String, Map<String, Object>> nonConsumablePurchased) {
        // Premium is true as soon as any purchased key is in the premium SKU list; purchasedSku is
        // used only for the log and holds the matching key, or the last key checked when none
        // matched.
        List<String> skuList = Arrays.asList(appSkusPremium());
        boolean isPremiumPurchased = false;
        String purchasedSku = null;

        if(nonConsumablePurchased != null && !nonConsumablePurchased.isEmpty()) {
            for(String sku : nonConsumablePurchased.keySet()) {
                purchasedSku = sku;
                if(skuList.contains(sku)) {
                    isPremiumPurchased = true;
                    break;
                }
            }
        }

        // The stored flag is read with default false, so an absent key counts as not premium.
        boolean isPremiumNow = isPremium(false);
        Log.v(TAG, "saveNonConsumablesAsPremium: new=" + isPremiumPurchased + ", current=" + isPremiumNow
                + ", skus=" + skuList + (purchasedSku == null ? "" : ", purchasedSku: " + purchasedSku));
        // Writes only on a change: gaining premium stores true and losing it removes the key. For
        // example, stored true with no premium key purchased removes the key and returns true.
        if(isPremiumPurchased != isPremiumNow) {
            if(isPremiumPurchased)
                SystemUtils.putBoolean2(PREF_PREMIUM_IS, true);
            else
                SystemUtils.remove2(PREF_PREMIUM_IS);

            return true;//inform caller to update premium status on UI
        }

        return false;//no change, still premium/not premium
    }

    public static void launchPurchaseFlow(final Activity activity, String productId) {
        // An empty id is logged and dropped; with no provider the call is silently ignored.
        if(TextUtils.isEmpty(productId)) {
            Log.e(TAG, "launchPurchaseFlow, sku is empty");
            return;
        }

        if (billingProvider != null)
            billingProvider.launchPurchaseFlow(activity, productId);
    }

    /**
     * @return appSkusConsumable
     */
    @NonNull
    public static String[] appSkusConsumable() {
        // An unset list gives a fresh empty array on each call; a set array is returned as is, so
        // all callers share it.
        return appSkusConsumable != null ? appSkusConsumable : new String[0];
    }

    /**
     * @return appSkusNonConsumable
     */
    @NonNull
    public static String[] appSkusNonConsumable() {
        return appSkusNonConsumable != null ? appSkusNonConsumable : new String[0];
    }

    /**
     * @return appSkusPremium
     */
    @NonNull
    public static String[] appSkusPremium() {
        return appSkusPremium != null ? appSkusPremium : new String[0];
    }

    /**
     * @return appSkusSubs
     */
    @NonNull
    public static String[] appSkusSubs() {
        return appSkusSubs != null ? appSkusSubs : new String[0];
    }

    /**
     * Stores the caller's array without copying; passing null makes the getter return an empty
     * array again.
     */
    public static void appSkusConsumable(String[] skus) {
        appSkusConsumable = skus;
    }

    public static void appSkusNonConsumable(String[] skus) {
        appSkusNonConsumable = skus;
    }

    public static void appSkusPremium(String[] skus) {
        appSkusPremium = skus;
    }

    public static void appSkusSubs(String[] skus) {
        appSkusSubs = skus;
    }

    /**
     * @param activity can be null
     * @param requestCode activity request code
     * @param resultCode activity result code
     * @param data activity data
     */
    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // Forwarded to the provider even when activity is null.
        if(billingProvider != null)
            billingProvider.onActivityResult(activity, requestCode, resultCode, data);
    }

    public static void onDestroyActivity(Activity activity) {
        // Forwarded only when the provider reports it was created with this activity, so
        // destroying a different activity leaves the provider running.
        if(billingProvider != null && billingProvider.isCreatedWithActivity(activity)) {
            Log.v(TAG, "onDestroyActivity");
            billingProvider.onDestroyActivity(activity);
        }
    }

    public static void openSubscriptionsManager(Activity activity) {
        if (billingProvider != null)
            billingProvider.openSubscriptionsManager(activity);
    }

    public static void sendBroadcast(String action) {
        Log.v(TAG, "sendBroadcast: " + action);
        // Every bundle carries the action under "action"; only ACTION_SUBSCRIPTIONS_CHANGED adds
        // hasAnySubscription, computed from the stored list at send time.
        Bundle b = new Bundle();
        b.putCharSequence("action", action);
        if(ACTION_SUBSCRIPTIONS_CHANGED.equals(action))
            b.putBoolean(EXTRA_HAS_ANY_SUBSCRIPTION, hasAnySubscription());

        BillingChangeManager.send(b);
    }

    public static void sendBroadcastConsumed(List<String> skuList) {
        Log.v(TAG, "sendBroadcastConsumed: " + skuList);
        Bundle b = new Bundle();
        b.putCharSequence("action", ACTION_CONSUMED);
        // Copied into an ArrayList because the Bundle method takes that type; skuList must not be
        // null.
        b.putStringArrayList(EXTRA_SKUS, new ArrayList<>(skuList));
        BillingChangeManager.send(b);
    }

    public static void sendBroadcastNonConsumableUpdated(boolean premiumChanged) {
        Log.v(TAG, "sendBroadcastNonConsumableUpdated, premiumChanged: " + premiumChanged);
        Bundle b = new Bundle();
        b.putCharSequence("action", ACTION_NON_CONSUMABLE_PURCHASE_UPDATED);
        b.putBoolean(EXTRA_PREMIUM_CHANGED, premiumChanged);
        BillingChangeManager.send(b);
    }

    public static String serviceNotAvailableString() {
        //show Amazon IAP for Amazon build, Huawei IAP for Huawei build and Google Play for other builds:
        String service = null;
        if(AppBase.cacheVersion == 3)
            service = AppBase.getInstance().getString(R.string.amazon_iap);
        else if(AppBase.cacheVersion == 2)
            service = AppBase.getInstance().getString(R.string.huawei_iap);

        // Any other cacheVersion gets the Google Play name; the temporarily-unavailable message
        // follows on a new line.
        if(service == null)
            service = AppBase.getInstance().getString(R.string.google_play);

        service += "\n" + AppBase.getInstance().getString(R.string.service_temp_unavailable);
        return service;
    }

    public static void setBillingProvider(BillingProviderInterface billingProvider) {
        // Runs initSettings once per assignment and only for a non-null provider; passing null
        // disables every delegating method.
        Log.v(TAG, "setBillingProvider: " + (billingProvider != null ? billingProvider.getTag() : "null"));
        BillingParent.billingProvider = billingProvider;
        if(billingProvider != null)
            billingProvider.initSettings();
    }

    /**
     * @return filter of the billing change actions (non-consumable purchase updated, consumed,
     * subscriptions changed)
     */
    public static IntentFilter getBroadcastIntentFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_NON_CONSUMABLE_PURCHASE_UPDATED);
        filter.addAction(ACTION_CONSUMED);
        filter.addAction(ACTION_SUBSCRIPTIONS_CHANGED);
        return filter;
    }

    public static void toastServiceNotAvailable() {
        // Uses the application instance as context with a long toast, so no activity is needed.
        Toast.makeText(AppBase.getInstance(), serviceNotAvailableString(), Toast.LENGTH_LONG).show();
    }
}
