/*
 * Keeps a process-wide in-memory cache of User objects per group in front of a persistent Storage.
 * An inner factory builds one Storage per group and reuses it, and a null or empty group falls
 * back to a default key in both maps. getUser reads the cache first and then storage, setUser
 * changes only the cache, and saveUser writes the cached entry out. The single login field
 * supplies the group for saveUser and saveLogin, so setLogin must run first; clear resets that
 * field.
 */
package com.huawei.hae.mcloud.bundle.base.login.model.storage;

import com.huawei.hae.mcloud.bundle.base.login.Login;
import com.huawei.hae.mcloud.bundle.base.login.model.User;
import com.huawei.hae.mcloud.bundle.base.util.AppUtils;
import com.huawei.hae.mcloud.bundle.base.util.MapUtils;
import com.huawei.hae.mcloud.bundle.base.util.StringUtils;
import com.huawei.hae.mcloud.bundle.log.MLog;

import java.util.Map;

/**
 * storage manager.
 */
public class StorageManager {

    /**
     * Created eagerly when the class loads; the private constructor leaves getInstance as the only
     * way to reach it.
     */
    private static final StorageManager instance = new StorageManager();


    private static final String DEFAULT_GROUP = "defaultGroup";
    private Map<String, User> users;
    private Login login;

    private StorageManager() {
        this.users = MapUtils.newMap();
    }

    public static StorageManager getInstance() {
        return instance;
    }

    public User getUser(String group) {
        User user;
        if (StringUtils.isEmpty(group)) {
            user = users.get(DEFAULT_GROUP);
        } else {
            user = users.get(group);
        }

        // Only a non-null result is cached, so a group with nothing stored goes back to storage on
        // every call.
        if (user == null) {
            // The raw group is passed on, and the factory applies its own empty-group default.
            Storage storage = StorageFactory.createStorage(group);
            user = storage.getUser();

            if (user != null) {
                if (StringUtils.isEmpty(group)) {
                    users.put(DEFAULT_GROUP, user);
                } else {
                    users.put(group, user);
                }
            }
        }
        return user;
    }

    /**
     * Changes memory only; nothing reaches storage until saveUser runs for the same group.
     */
    public void setUser(User user, String group) {
        if (StringUtils.isEmpty(group)) {
            group = DEFAULT_GROUP;
        }
        users.put(group, user);
    }

    public void saveUser() {
        String group = login.getGroup();
        if (StringUtils.isEmpty(group)) {
            group = DEFAULT_GROUP;
        }
        // Whatever the cache holds for this group, null included, is what gets saved.
        User user = users.get(group);
        Storage storage = StorageFactory.createStorage(login.getGroup());
        storage.saveUser(user);
    }

    public void clear(String group) {
        if (StringUtils.isEmpty(group)) {
            users.remove(DEFAULT_GROUP);
        } else {
            users.remove(group);
        }
        // The single login field is dropped whichever group is cleared.
        login = null;
        Storage storage = StorageFactory.createStorage(group);
        storage.clear();
    }




    /**
     * Reads from storage on each call and neither reads nor updates the login field.
     */
    public Login getLogin(String group) {
        Storage storage = StorageFactory.createStorage(group);
        return storage.getLogin();
    }

    public void setLogin(Login login) {
        this.login = login;
    }

    public void saveLogin(String accessKey) {
        Storage storage = StorageFactory.createStorage(login.getGroup());
        storage.saveLogin(login, accessKey);
    }

    /**
     * storage factory.
     */
    static class StorageFactory {
        private static final String defaultStorage = "default";
        /**
         * Static, so each group's Storage is built once and then shared for the life of the
         * process.
         */
        private static Map<String, Storage> storages = MapUtils.newMap();

        static Storage createStorage(String group) {
            Storage storage;
            if (StringUtils.isEmpty(group)) {
                storage = storages.get(defaultStorage);
                if (storage == null) {
                    // Any exception from loading, instantiating or casting the ARM class falls
                    // back to X86Storage. Once a storage is cached, the CPU check is not repeated.
                    if (AppUtils.isArmCPU()) {
                        try {
                            // loaded by name so the build works without lark-mdm.jar
                            storage = (Storage) Class.forName("com.huawei.hae.lark.mdm.ArmStorage").newInstance();
                            MLog.p("Login", "use ArmStorage");
                        } catch (Exception e) {
                            MLog.p("Login", "you does not compile lark-mdm.jar");
                            storage = new X86Storage();
                            MLog.p("Login", "use X86Storage");
                        }
                    } else {
                        storage = new X86Storage();
                        MLog.p("Login", "use X86Storage");
                    }
                    storages.put(defaultStorage, storage);
                }
            } else {
                storage = storages.get(group);
                if (storage == null) {
                    // A named group always gets X86StorageSupportGroup, whatever the CPU.
                    storage = new X86StorageSupportGroup(group);
                    storages.put(group, storage);
                    MLog.p("Login", "use X86StorageSupportGroup");

                }
            }
            return storage;
        }
    }

}
