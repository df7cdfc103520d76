package cn.dradaria.framework.datatest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.util.Arrays;

import javax.annotation.Resource;
import javax.sql.DataSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration("/data-routing-context.xml")
public class DataRoutingTest {

	@Resource
	private DataItemService service;
	@Resource
	private DataOtherService other;
	@Resource
	private DataSource writeDataSource;
	@Resource
	private DataSource readDataSource;

	private String names(DataSource dataSource) {
		return new JdbcTemplate(dataSource).queryForList("select name from DataItem order by id", String.class).toString();
	}

	@Test
	public void readsOnReadDatabaseWritesOnWriteDatabase() {
		JdbcTemplate read = new JdbcTemplate(readDataSource);
		new JdbcTemplate(writeDataSource).update("delete from DataItem");
		read.update("delete from DataItem");
		read.update("insert into DataItem (id, name, qty) values (?, ?, ?)", 1000, "r", 1);

		Integer id = service.save(new DataItem("w", 2));
		assertEquals("[w]", names(writeDataSource));
		assertEquals("[r]", names(readDataSource));

		assertEquals("r", service.list().get(0).getName());
		assertEquals("r", service.get(1000).getName());
		assertNull(service.get(id));
		assertEquals("r", service.find("from DataItem where qty < ?", 5).get(0).getName());
		assertEquals(1, service.findPaginated(1, 5, "from DataItem").getTotalCount());
		// a subclass method calling only reads
		assertEquals(Arrays.asList("r"), service.names(0));
		// and one calling itself
		assertEquals(Arrays.asList("r"), service.namesFrom(-1));

		// a subclass method that saves runs on the write database, and so does its nested service call
		assertEquals(2, service.saveThenList(new DataItem("x", 3)).size());
		assertEquals("[w, x]", names(writeDataSource));
		service.delete(id);
		assertEquals("[x]", names(writeDataSource));
		// so does one saving through a sub-interface of Service, and an override that writes
		DataItem y = new DataItem("y", 4);
		service.saveByApiThenList(y);
		assertEquals("[x, y]", names(writeDataSource));
		assertEquals(5, other.get(y.getId()).getQty());
		assertEquals("[r]", names(readDataSource));

		// a failed write call leaves no choice behind for the next call
		try {
			service.executeUpdate("update Nothing set x = 1");
			fail();
		} catch (RuntimeException e) {
			assertEquals("r", service.list().get(0).getName());
		}
	}
}
