/*
 * Posts a form with the URL-encoded login name and password, and sends the group and a needCookie
 * value of false as headers. The answer is parsed into a User. A null user or a non-zero error
 * code goes to the failure path, which stores the code under loginCode and forwards it. On success
 * the StorageManager singleton keeps this Login and the user for the group and persists both.
 * saveLogin gets the raw password, loginCode is reset to 0, and only then is the caller told.
 */
package com.huawei.hae.mcloud.bundle.base.login;

import com.huawei.hae.mcloud.bundle.base.login.model.User;
import com.huawei.hae.mcloud.bundle.base.login.model.storage.StorageManager;
import com.huawei.hae.mcloud.bundle.base.network.Network;
import com.huawei.hae.mcloud.bundle.base.network.callback.BeanCallback;
import com.huawei.hae.mcloud.bundle.base.util.AppUtils;
import com.huawei.hae.mcloud.bundle.base.util.DateUtils;
import com.huawei.hae.mcloud.bundle.base.util.SPUtils;
import com.huawei.hae.mcloud.bundle.log.MLog;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Signs in to getHostUrl() + "/login". The answer's Set-Cookie is saved for the group by the
 * CookieInterceptor; on success the user and this login are stored, so the login can be made
 * again later. loginCode keeps the last result (1103: the password was changed).
 */
public class Login {

    private final String loginName;
    private final String password;
    private String group;

    public Login(String loginName, String password) {
        this.loginName = loginName;
        this.password = password;
    }

    public String getLoginName() {
        return loginName;
    }

    public String getGroup() {
        return group;
    }

    public Login setGroup(String group) {
        this.group = group;
        return this;
    }

    public void login(final LoginCallback callback) {
        MLog.p("Login", "Login.login startTime:" + DateUtils.getCurrentTime());
        Map<String, String> headers = new HashMap<>();
        headers.put("group", group);
        headers.put("needCookie", "false");
        Map<String, String> form = new HashMap<>();
        try {
            // form fields are sent as given, so they are encoded here
            form.put("loginName", URLEncoder.encode(loginName, "UTF-8"));
            form.put("password", URLEncoder.encode(password, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java runtime must support, so this branch is not expected
            // to run.
            MLog.w("Login", "", e);
        }
        Network.post(AppUtils.getHostUrl() + "/login", headers, form, new BeanCallback<User>(User.class) {
            @Override
            public void onSuccess(Map<String, String> headers, User user) {
                if (user == null || user.getErrorCode() != 0) {
                    // For example, errorCode 1103 leads to onFailure(1103, errorMessage), which
                    // stores 1103 under loginCode. A null body gives -1 and "unknown error".
                    onFailure(user == null ? -1 : user.getErrorCode(), user == null ? "unknown error" : user.getErrorMessage());
                    return;
                }
                StorageManager storageManager = StorageManager.getInstance();
                storageManager.setLogin(Login.this);
                storageManager.setUser(user, group);
                storageManager.saveUser();
                // The plain password is passed here, not the URL-encoded form value.
                storageManager.saveLogin(password);
                SPUtils.put(AppUtils.getContext(), "loginCode", 0);
                MLog.p("Login", "Login.login success endTime:" + DateUtils.getCurrentTime());
                callback.onSuccess(user);
            }

            @Override
            public void onFailure(int code, String message) {
                SPUtils.put(AppUtils.getContext(), "loginCode", code);
                MLog.p("Login", "Login.login failure:" + code + "," + message);
                callback.onFailure(code, message);
            }
        });
    }
}
