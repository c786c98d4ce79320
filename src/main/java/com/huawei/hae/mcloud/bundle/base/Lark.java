/*
 * Static entry point that is never instantiated; getUser reads the current user from the
 * StorageManager singleton, passing a null group.
 */
package com.huawei.hae.mcloud.bundle.base;

import com.huawei.hae.mcloud.bundle.base.login.model.User;
import com.huawei.hae.mcloud.bundle.base.login.model.storage.StorageManager;

public final class Lark {

    private Lark() {
    }

    /**
     * The current user, of the default group.
     */
    public static User getUser() {
        return StorageManager.getInstance().getUser(null);
    }
}
