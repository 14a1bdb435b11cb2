// Stand-in for the HR base layer: the admin orgs under an org, from the store's org rows (haos_adminorghr, field parent).
package kd.hr.hbp.business.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Store;

public final class HREntityTreeNodeServiceHelper {

    private HREntityTreeNodeServiceHelper() {
    }

    public static List<Long> queryAdminOrgChildrenNodes(Long orgId) {
        List<Long> out = new ArrayList<>();
        for (DynamicObject org : Store.rows("haos_adminorghr")) {
            if (orgId != null && org.getLong("parent.id") == orgId) {
                long id = org.getLong("id");
                out.add(id);
                out.addAll(queryAdminOrgChildrenNodes(id));
            }
        }
        return out;
    }
}
