/*
 * Callback whose success value is the MAM store's version answer for an app.
 */
package com.huawei.hae.mcloud.bundle.base.upgrade.callback;

import com.huawei.hae.mcloud.bundle.base.common.Callback;
import com.huawei.hae.mcloud.bundle.base.upgrade.bean.MamAppVersion;

public interface MamAppCallback extends Callback<MamAppVersion> {
}
