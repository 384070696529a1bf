// Stand-in for the host store's FilterList: a row passes when every filter of the list accepts it.
package org.apache.hadoop.hbase.filter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.hbase.client.Result;

public class FilterList extends Filter {
  private final ArrayList<Filter> filters = new ArrayList<Filter>();

  public FilterList(Filter... filters) {
    this(Arrays.asList(filters));
  }

  public FilterList(List<Filter> filters) {
    this.filters.addAll(filters);
  }

  public void addFilter(Filter filter) {
    filters.add(filter);
  }

  public List<Filter> getFilters() {
    return filters;
  }

  /**
   * Always AND; HBase's FilterList also offers MUST_PASS_ONE.
   */
  @Override
  public boolean accept(Result row) {
    for (Filter f : filters) {
      if (!f.accept(row)) {
        return false;
      }
    }
    return true;
  }

  @Override
  public String toString() {
    return "FilterList AND " + filters;
  }
}
