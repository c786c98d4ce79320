/*
 * Stores cookies from Set-Cookie headers in SPUtils as JSON, under one key per group, and hands
 * them back as a Cookie header value or as an expiry check. saveCookie loads the group's map,
 * overwrites entries by cookie name and writes the whole map back. getCookie and
 * localCookieIsExpired parse every saved entry again with OkHttp's Cookie against its saved url,
 * so domain, path and expiry rules come from OkHttp.
 */
package com.huawei.hae.mcloud.bundle.base.util;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

/**
 * Keeps the cookies of each group in SPUtils, by name, each as the url it came from and its
 * Set-Cookie text, so that it parses back as it was.
 */
public final class CookieUtils {

    private CookieUtils() {
    }

    public static void saveCookie(String url, List<String> setCookie, String group) {
        HttpUrl httpUrl = HttpUrl.parse(url);
        // An unparseable url or an empty header list leaves the stored cookies untouched.
        if (httpUrl == null || setCookie == null || setCookie.isEmpty()) {
            return;
        }
        Map<String, String[]> cookies = load(group);
        for (String header : setCookie) {
            Cookie cookie = Cookie.parse(httpUrl, header);
            if (cookie != null) {
                // A new cookie replaces any stored cookie with the same name. Headers that OkHttp
                // can't parse are skipped.
                cookies.put(cookie.name(), new String[]{url, cookie.toString()});
            }
        }
        // The merged map is written back whole, so cookies with other names that were saved
        // earlier stay.
        SPUtils.put(AppUtils.getContext(), AppUtils.buildKey("cookie", group), new Gson().toJson(cookies));
    }

    /**
     * "name=value; ..." of the group's unexpired cookies that match the url.
     */
    public static String getCookie(String url, String group) {
        HttpUrl httpUrl = HttpUrl.parse(url);
        StringBuilder result = new StringBuilder();
        for (Cookie cookie : parse(group)) {
            // Expiry is judged by the device clock, and a null url matches nothing, so the result
            // is "".
            if (cookie.expiresAt() > System.currentTimeMillis() && httpUrl != null && cookie.matches(httpUrl)) {
                // Two matching cookies a=1 and b=2 give "a=1; b=2", in the order they were first
                // saved.
                result.append(result.length() == 0 ? "" : "; ").append(cookie.name()).append('=').append(cookie.value());
            }
        }
        return result.toString();
    }

    public static boolean localCookieIsExpired(String group) {
        for (Cookie cookie : parse(group)) {
            // A cookie parsed without Expires or Max-Age gets OkHttp's far-future expiry, so it
            // never counts here. A group with no cookies gives false.
            if (cookie.expiresAt() <= System.currentTimeMillis()) {
                return true;
            }
        }
        return false;
    }

    private static Map<String, String[]> load(String group) {
        String json = SPUtils.getString(AppUtils.getContext(), AppUtils.buildKey("cookie", group), null);
        Map<String, String[]> cookies = json == null ? null
                : new Gson().<Map<String, String[]>>fromJson(json, new TypeToken<LinkedHashMap<String, String[]>>() {
                }.getType());
        // With no stored JSON the result is an empty map. LinkedHashMap keeps the first-saved
        // order.
        return cookies == null ? new LinkedHashMap<String, String[]>() : cookies;
    }

    private static List<Cookie> parse(String group) {
        List<Cookie> result = new ArrayList<>();
        for (String[] saved : load(group).values()) {
            // saved[0] is the source url and saved[1] the cookie text, as saveCookie wrote them.
            Cookie cookie = Cookie.parse(HttpUrl.get(saved[0]), saved[1]);
            if (cookie != null) {
                result.add(cookie);
            }
        }
        return result;
    }
}
