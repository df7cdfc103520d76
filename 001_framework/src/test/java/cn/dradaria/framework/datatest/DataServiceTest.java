/*
 * Runs the DataItem service and the injected Dao against the database wired by data-context.xml,
 * covering CRUD, HQL queries, direct Dao writes and paginated queries. The table is emptied before
 * every test, so row counts and first rows start from a known state. The helper name reads a row
 * back through the service after each write, so every assertion sees stored values rather than the
 * object in hand.
 */
package cn.dradaria.framework.datatest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.dradaria.framework.core.Dao;
import cn.dradaria.framework.core.PaginatedList;

import java.util.List;

import javax.annotation.Resource;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration("/data-context.xml")
public class DataServiceTest {

	@Resource
	private DataItemService service;
	@Resource
	private Dao dao;

	/**
	 * Runs before each test, so the rows saved by one test never reach another test's counts.
	 */
	@Before
	public void empty() {
		service.executeUpdate("delete from DataItem");
	}

	/**
	 * A missing row gives null instead of throwing, which is what the checks after the deletes
	 * rely on.
	 */
	private String name(Integer id) {
		DataItem item = service.get(id);
		return item == null ? null : item.getName();
	}

	@Test
	public void crudThroughService() {
		Integer id = service.save(new DataItem("a", 1));
		assertEquals("a", name(id));
		DataItem item = service.get(id);
		item.setName("b");
		service.update(item);
		assertEquals("b", name(id));
		item.setName("c");
		service.merge(item);
		assertEquals("c", name(id));
		Integer id2 = service.save(new DataItem("d", 5));
		assertEquals(2, service.list().size());
		assertEquals("d", service.list("name desc").get(0).getName());
		assertEquals("d", service.find("from DataItem where qty > ?", 2).get(0).getName());
		assertEquals("d", service.unique("from DataItem where name = ?", "d").getName());
		// unique fetches one row, so several rows give the first
		assertEquals("c", service.unique("from DataItem where qty > ? order by id", 0).getName());
		// With two matching rows and a limit of 1, fetch returns a single row.
		assertEquals(1, service.fetch(1, "from DataItem where qty > ?", 0).size());
		service.executeUpdate("update DataItem set name = ? where id = ?", "e", id2);
		assertEquals("e", name(id2));
		service.delete(id);
		assertNull(service.get(id));
		// Deletes by entity rather than by id, so both delete forms are covered.
		service.delete(service.get(id2));
		assertTrue(service.list().isEmpty());
	}

	@Test
	public void daoWrites() {
		Integer id = service.save(new DataItem("a", 1));
		// The stored name "a" comes back, and the re-read below shows that neither "dirty" nor
		// "evicted" reached the database.
		assertEquals("a", service.refreshThenEvict(id));
		assertEquals("a", name(id));

		DataItem item = new DataItem("f", 2);
		// item is new, so saveOrUpdate inserts it and sets its id. The second call, below, updates
		// that same row.
		dao.saveOrUpdate(item);
		assertEquals("f", name(item.getId()));
		item.setName("g");
		dao.saveOrUpdate(item);
		assertEquals("g", name(item.getId()));
		// count(*) comes back from HQL as a Long, hence 2L: the rows "a" and "g".
		assertEquals(2L, dao.execute(session -> session.createQuery("select count(*) from DataItem").uniqueResult()));

		service.save(new DataItem("h", 3));
		// With "h" added there are three rows; removing qty 3 leaves "a" and "g".
		dao.delete("delete from DataItem where qty = ?", 3);
		assertEquals(2, service.list().size());
		// a plain delete(hql) binds to delete(Object), which passes it on to the HQL form
		dao.delete("from DataItem");
		assertTrue(service.list().isEmpty());
		service.save(new DataItem("i", 4));
		// The explicit empty parameter array calls the HQL form directly.
		dao.delete("from DataItem", new Object[0]);
		assertTrue(service.list().isEmpty());
	}

	@Test
	public void paginated() {
		for (int i = 1; i <= 5; i++) {
			service.save(new DataItem("p" + i, i));
		}
		// Five rows with page size 2: page 2 holds p3 and p4, and the page count is (5 + 1) / 2 =
		// 3, so both a previous and a next page exist.
		PaginatedList<DataItem> page = service.findPaginated(2, 2, "from DataItem where qty > ?", 0);
		assertEquals(2, page.size());
		assertEquals("p3", page.get(0).getName());
		assertEquals(5, page.getTotalCount());
		assertEquals(3, page.getTotalPage());
		assertTrue(page.hasPrevPage() && page.hasNextPage());
		assertEquals(1, page.getPrevPageNo());
		assertEquals(3, page.getNextPageNo());

		// Four rows match qty > 1, giving 2 pages. Page 3 is past the end, so it is empty, and
		// since 3 < 2 is false the next page number stays 3.
		page = service.findPaginated(3, 2, "select i from DataItem i where i.qty > ?", 1);
		assertEquals(0, page.size());
		assertEquals(4, page.getTotalCount());
		assertEquals(2, page.getTotalPage());
		assertFalse(page.hasNextPage());
		assertEquals(3, page.getNextPageNo());
		// the count is taken over the outer query, not cut at a subquery's from
		page = service.findPaginated(1, 10, "select i from DataItem i where i.name like ? and i.id in (select n.id from DataItem n)", "p%");
		assertEquals(5, page.getTotalCount());

		// an ORDER BY is left out of the count
		page = service.findPaginated(1, 2, "from DataItem where qty > ? order by name desc", 0);
		assertEquals("p5", page.get(0).getName());
		assertEquals(5, page.getTotalCount());

		// Only p4 and p5 match and they fit on one page of 3, so there is no previous or next page
		// and the previous page number stays 1.
		page = service.findPaginated(1, 3, "from DataItem where qty > ?", 3);
		// The page is itself a List, so it can be passed wherever rows are expected.
		List<DataItem> rows = page;
		assertEquals("p4", rows.get(0).getName());
		assertFalse(page.hasPrevPage() || page.hasNextPage());
		assertEquals(1, page.getPrevPageNo());
	}
}
