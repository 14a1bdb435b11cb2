// Stand-in for the host platform: reads runtime metadata from the project's form metadata (by form id, or by the design metadata id a form declares as "metaId").
package kd.bos.metadata.dao;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Enumeration;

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
        try {
            Enumeration<URL> dirs = MetadataDao.class.getClassLoader().getResources("forms");
            while (dirs.hasMoreElements()) {
                File[] files = new File(dirs.nextElement().toURI()).listFiles();
                for (File file : files == null ? new File[0] : files) {
                    Meta meta = Meta.form(file.getName().replace(".json", ""));
                    if (meta != null && id.equals(meta.raw.getString("metaId"))) {
                        return new EntityMetadata(meta);
                    }
                }
            }
        } catch (IOException | URISyntaxException | IllegalArgumentException e) {
            return null;
        }
        return null;
    }
}
