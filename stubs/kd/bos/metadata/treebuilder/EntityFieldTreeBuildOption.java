// Stand-in for the host platform: options of a field tree (which fields it lists).
package kd.bos.metadata.treebuilder;

import java.util.ArrayList;
import java.util.List;

public class EntityFieldTreeBuildOption {

    private boolean includeAllMasterProps;

    private final List<Class<?>> invalidClassTypes = new ArrayList<>();

    public void setIncludeAllMasterProps(boolean include) {
        this.includeAllMasterProps = include;
    }

    public boolean isIncludeAllMasterProps() {
        return includeAllMasterProps;
    }

    public void addInvalidClassTypes(Class<?> type) {
        invalidClassTypes.add(type);
    }
}
