/*
 * When the list's "removecache" operation runs, this drops the "hpbs_eventstrategy" entry from the
 * "hbss" application cache and shows a success message. Other operation keys get only the base
 * behaviour.
 */
package kd.hr.hlcs.formplugin.web.basicdata;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.list.plugin.AbstractListPlugin;

public class SignBillEventListPlugin extends AbstractListPlugin {
    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        final String key = args.getOperateKey();
        if ("removecache".equals(key)) {
            // Only this one entry is removed, and the rest of the "hbss" cache is kept.
            final IAppCache iAppCache = AppCache.get("hbss");
            iAppCache.remove("hpbs_eventstrategy");
            this.getView().showMessage(ResManager.loadKDString("清除缓存成功", "SignBillEventListPlugin_0", "hr-hlcs-formplugin"));
        }
    }
}
