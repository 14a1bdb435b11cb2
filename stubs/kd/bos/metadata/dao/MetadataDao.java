// Stand-in for the host platform: reads runtime metadata from the project's form metadata (by form id, or by the design metadata id a form declares as "metaId").
package kd.bos.metadata.dao;

import java.io.File;
import java.net.URISyntaxException;
import java.net.URL;

import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.stub.Meta;

public final class MetadataDao {

    private MetadataDao() {
    }

    public static Object readRuntimeMeta(String id, MetaCategory category) {
        Meta meta = Meta.form(id);
        return meta == null ? byMetaId(id) : new EntityMetadata(meta);
    }

    private static EntityMetadata byMetaId(String id) {
        URL dir = MetadataDao.class.getResource("/forms");
        File[] files;
        try {
            files = dir == null ? null : new File(dir.toURI()).listFiles();
        } catch (URISyntaxException | IllegalArgumentException e) {
            return null;
        }
        for (File file : files == null ? new File[0] : files) {
            Meta meta = Meta.form(file.getName().replace(".json", ""));
            if (meta != null && id.equals(meta.raw.getString("metaId"))) {
                return new EntityMetadata(meta);
            }
        }
        return null;
    }
}
