// Stand-in for the host platform: the data mutex locks; a lock held is a row of "bos_datamutex" (dataobjid, groupid, entitykey, userid) in the store.
package kd.bos.mutex;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Store;

public class DataMutex implements AutoCloseable {

    public static DataMutex create() {
        return new DataMutex();
    }

    /** The lock held on the data for the group (operation) and entity: its "userid", or an empty map. */
    public Map<String, Object> getLockInfo(String dataObjId, String groupId, String entityKey) {
        Map<String, Object> info = new HashMap<>();
        for (DynamicObject row : Store.rows("bos_datamutex")) {
            if (dataObjId.equals(row.getString("dataobjid")) && groupId.equals(row.getString("groupid"))
                    && entityKey.equals(row.getString("entitykey"))) {
                info.put("userid", row.getString("userid"));
            }
        }
        return info;
    }

    @Override
    public void close() {
    }
}
