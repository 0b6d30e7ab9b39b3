/*
 * Maps a fixed set of server error codes to user-facing messages that are ready to display. The
 * table is built once in a static initializer and wrapped as unmodifiable, so lookups need no
 * locking.
 */
package com.telnoro.application;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

abstract class ErrorMessages {
    private static final Map<String, String> MESSAGES;

    static {
        Map<String, String> m = new HashMap<>();
        m.put("invalid-token", "توکن واردشده معتبر نیست.");
        m.put("account-inactive", "حساب کاربری شما غیرفعال است.");
        m.put("many-devices", "تعداد دستگاه‌های فعال بیش از حد مجاز است. لطفاً از حساب خود در سایر دستگاه‌ها خارج شوید و دوباره تلاش کنید.");
        m.put("update-available", "نسخهٔ سازگار جدیدی لازم است. لطفاً برنامه را به‌روزرسانی کنید.");
        m.put("application-update-required", "این نسخهٔ برنامه دیگر پشتیبانی نمی‌شود. لطفاً برنامه را به‌روزرسانی کنید.");
        m.put("subscription-expired", "اشتراک انتخاب‌شده منقضی شده است.");
        m.put("expired", "اشتراک انتخاب‌شده منقضی شده است.");
        MESSAGES = Collections.unmodifiableMap(m);
    }

    /**
     * Returns null both for a null code and for any code not in the table, so callers must supply
     * their own fallback text. Lookup is exact and case-sensitive, so "Expired" does not match
     * "expired".
     */
    static String translate(String s) {
        if (s == null) return null;
        return MESSAGES.get(s);
    }
}
