package kd.bos.entity.report;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the report platform's report filter: the form's filter fields as items by name. */
public class FilterInfo {
    private final List<FilterItemInfo> filterItems = new ArrayList<>();

    public List<FilterItemInfo> getFilterItems() {
        return filterItems;
    }

    public void addFilterItem(String propName, Object value) {
        filterItems.add(new FilterItemInfo(propName, value));
    }

    public FilterItemInfo getFilterItem(String propName) {
        return filterItems.stream().filter(item -> item.getPropName().equals(propName)).findFirst().orElse(null);
    }

    public boolean containProp(String propName) {
        return getFilterItem(propName) != null;
    }
}
