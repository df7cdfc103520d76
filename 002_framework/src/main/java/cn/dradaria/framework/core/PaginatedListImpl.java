/*
 * Holds one page of query results as an ArrayList, together with the page number, page size and
 * total row count. The page count and the previous and next page numbers are all derived from
 * these three values on each call, so changing any setter changes them at once.
 */
package cn.dradaria.framework.core;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of results; pages are 1-based and the page count rounds up.
 */
public class PaginatedListImpl<E> extends ArrayList<E> implements PaginatedList<E> {

	private static final long serialVersionUID = 1L;

	/**
	 * Defaults to the first page when built with the empty constructor.
	 */
	private int pageNo = 1;
	private int pageSize;
	private long totalCount;

	public PaginatedListImpl() {
	}

	public PaginatedListImpl(List<E> page, int pageNo, int pageSize, long totalCount) {
		super(page);
		this.pageNo = pageNo;
		this.pageSize = pageSize;
		this.totalCount = totalCount;
	}

	@Override
	public int getPageNo() {
		return pageNo;
	}

	public void setPageNo(int pageNo) {
		this.pageNo = pageNo;
	}

	@Override
	public int getPageSize() {
		return pageSize;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	@Override
	public long getTotalPage() {
		// A size of zero or less gives no pages and avoids dividing by zero.
		if (pageSize <= 0) {
			return 0;
		}
		// Integer ceiling: 5 rows at size 2 give (5 + 1) / 2 = 3, and 4 rows give 5 / 2 = 2.
		return (totalCount + pageSize - 1) / pageSize;
	}

	@Override
	public int getNextPageNo() {
		// On the last page, or past it, the current number is returned instead of one beyond.
		return hasNextPage() ? pageNo + 1 : pageNo;
	}

	@Override
	public int getPrevPageNo() {
		return hasPrevPage() ? pageNo - 1 : pageNo;
	}

	@Override
	public boolean hasPrevPage() {
		return pageNo > 1;
	}

	@Override
	public boolean hasNextPage() {
		// A page number past the end, such as page 3 of 2, also counts as having no next page.
		return pageNo < getTotalPage();
	}

	@Override
	public long getTotalCount() {
		return totalCount;
	}

	@Override
	public void setTotalCount(long total) {
		this.totalCount = total;
	}

}
