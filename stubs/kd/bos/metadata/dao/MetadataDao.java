// Stand-in for the host platform: reads runtime metadata from the project's form metadata.
package kd.bos.metadata.dao;

import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.stub.Meta;

public final class MetadataDao {

    private MetadataDao() {
    }

    public static Object readRuntimeMeta(String id, MetaCategory category) {
        Meta meta = Meta.form(id);
        return meta == null ? null : new EntityMetadata(meta);
    }
}
