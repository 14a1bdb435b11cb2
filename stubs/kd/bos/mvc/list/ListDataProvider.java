// Stand-in for the host platform: gives a list its rows; the list view sets where they come from.
package kd.bos.mvc.list;

import java.util.function.Supplier;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public class ListDataProvider {

    private Supplier<DynamicObjectCollection> source = DynamicObjectCollection::new;

    public void setSource(Supplier<DynamicObjectCollection> source) {
        this.source = source;
    }

    public DynamicObjectCollection getData(int start, int limit) {
        return source.get();
    }
}
