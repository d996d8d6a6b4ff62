/*
 * Builds an uppercase MD5 signature over a parameter map wrapped in a secret. Iterating a sorted
 * copy means the result depends only on the key/value pairs, not on the map's own order.
 */
package com.bratavik.hyr.manager.common.utils;

import com.bratavik.framework.swordfish.util.MD5Utils;

import java.util.Map;
import java.util.TreeMap;

/**
 * 接口签名：参数按名称排序后拼接为 name+value，前后各加密钥，取MD5的大写
 */
public class SignGenerator {
    public static String createSign(Map<String, String> params, String secret) {
        StringBuilder text = new StringBuilder(secret);
        // TreeMap copies and sorts by key, so {b=2, a=1} with secret s hashes the text "sa1b2s". A
        // null key throws here, and a null value appends the text "null".
        for (Map.Entry<String, String> entry : new TreeMap<String, String>(params).entrySet()) {
            text.append(entry.getKey()).append(entry.getValue());
        }
        return MD5Utils.encode(text.append(secret).toString()).toUpperCase();
    }
}
