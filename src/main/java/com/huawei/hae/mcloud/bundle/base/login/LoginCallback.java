/*
 * Receives the signed-in user, or a failure code with its message.
 */
package com.huawei.hae.mcloud.bundle.base.login;

import com.huawei.hae.mcloud.bundle.base.login.model.User;

public interface LoginCallback {

    void onSuccess(User user);

    void onFailure(int code, String message);
}
