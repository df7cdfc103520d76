package cn.dradaria.framework.core;

import java.util.List;

/**
 * A List holding one page of results. getTotalCount covers every page, not size().
 */
public interface PaginatedList<E> extends List<E> {

    int getPageNo();

    int getPageSize();

    long getTotalPage();

    int getNextPageNo();

    int getPrevPageNo();

    boolean hasPrevPage();

    boolean hasNextPage();

    /**
     * Returns the full list size.
     *
     * @return the full list size.
     */
    long getTotalCount();

    void setTotalCount(long total);

}
