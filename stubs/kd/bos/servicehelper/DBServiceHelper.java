// Stand-in for the host platform: global ids, from the store's sequence (above 2^31, as on the platform).
package kd.bos.servicehelper;

import kd.bos.stub.Store;

public final class DBServiceHelper {

    private DBServiceHelper() {
    }

    public static long genGlobalLongId() {
        return Store.genId();
    }

    public static long[] genLongIds(String table, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = Store.genId();
        }
        return ids;
    }
}
