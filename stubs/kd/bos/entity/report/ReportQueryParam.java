package kd.bos.entity.report;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for the report platform's query parameters: the filter's items and custom params. */
public class ReportQueryParam {
    private final FilterInfo filter = new FilterInfo();
    private final Map<String, Object> customParam = new HashMap<>();

    public FilterInfo getFilter() {
        return filter;
    }

    public Map<String, Object> getCustomParam() {
        return customParam;
    }
}
