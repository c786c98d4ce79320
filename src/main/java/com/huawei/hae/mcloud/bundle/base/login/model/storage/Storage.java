package com.huawei.hae.mcloud.bundle.base.login.model.storage;

import com.huawei.hae.mcloud.bundle.base.login.Login;
import com.huawei.hae.mcloud.bundle.base.login.model.User;

/**
 * Where a group's user and login are kept.
 */
public interface Storage {

    User getUser();

    void saveUser(User user);

    void clear();

    Login getLogin();

    void saveLogin(Login login, String accessKey);
}
