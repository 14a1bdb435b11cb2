// Stand-in for the host platform: the ORM; here only id generation.
package kd.bos.orm;

import kd.bos.stub.Store;

public class ORM {

    public static ORM create() {
        return new ORM();
    }

    public long[] genLongIds(String entity, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = Store.genId();
        }
        return ids;
    }

    public long genLongId(String entity) {
        return Store.genId();
    }
}
