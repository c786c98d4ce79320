package com.huawei.hae.mcloud.bundle.base.login.model.storage;

/**
 * X86Storage in the group's own file.
 */
public class X86StorageSupportGroup extends X86Storage {

    public X86StorageSupportGroup(String group) {
        super("lark_storage_" + group);
    }
}
