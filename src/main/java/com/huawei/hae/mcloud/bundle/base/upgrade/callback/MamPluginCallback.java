/*
 * Callback whose success value is the MAM store's list of version answers, one per plugin.
 */
package com.huawei.hae.mcloud.bundle.base.upgrade.callback;

import com.huawei.hae.mcloud.bundle.base.common.Callback;
import com.huawei.hae.mcloud.bundle.base.upgrade.bean.MamPluginVersion;

import java.util.List;

public interface MamPluginCallback extends Callback<List<MamPluginVersion>> {
}
