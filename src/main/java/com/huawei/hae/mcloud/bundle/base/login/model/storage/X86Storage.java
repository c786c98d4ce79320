/*
 * Stores one group's user and login in a private SharedPreferences file, named lark_storage by
 * default. Every call opens the file through the app context, so the object caches nothing. The
 * user round-trips through Gson; the login is rebuilt with the access key in the password slot.
 */
package com.huawei.hae.mcloud.bundle.base.login.model.storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.huawei.hae.mcloud.bundle.base.login.Login;
import com.huawei.hae.mcloud.bundle.base.login.model.User;
import com.huawei.hae.mcloud.bundle.base.util.AppUtils;

/**
 * Keeps the user as JSON and the login as its name, group and access key in a SharedPreferences file.
 */
public class X86Storage implements Storage {

    private final String mFileName;

    public X86Storage() {
        this("lark_storage");
    }

    X86Storage(String fileName) {
        mFileName = fileName;
    }

    private SharedPreferences sp() {
        return AppUtils.getContext().getSharedPreferences(mFileName, Context.MODE_PRIVATE);
    }

    @Override
    public User getUser() {
        // Returns null when nothing is saved, because Gson gives null for a null JSON string.
        return new Gson().fromJson(sp().getString("user", null), User.class);
    }

    @Override
    public void saveUser(User user) {
        // apply writes to disk asynchronously, but a read right after it already sees the new
        // value.
        sp().edit().putString("user", new Gson().toJson(user)).apply();
    }

    @Override
    public void clear() {
        sp().edit().clear().apply();
    }

    @Override
    public Login getLogin() {
        String loginName = sp().getString("loginName", null);
        // No name means no stored login; in the rebuilt Login, accessKey and group may still be
        // null.
        if (loginName == null) {
            return null;
        }
        return new Login(loginName, sp().getString("accessKey", null)).setGroup(sp().getString("group", null));
    }

    @Override
    public void saveLogin(Login login, String accessKey) {
        sp().edit().putString("loginName", login.getLoginName()).putString("group", login.getGroup())
                .putString("accessKey", accessKey).apply();
    }
}
