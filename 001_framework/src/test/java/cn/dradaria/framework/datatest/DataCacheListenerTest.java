/*
 * Checks that a DataItem result stored through the CacheHandler stops being returned once the same
 * item is written through the service's update, merge or delete. The helper cached stores the item
 * under a given key with a 60-second expiry, asserts that it reads back, and then waits into the
 * next whole second. Each step then writes through the service and expects the handler to return
 * null. Every step uses its own key, so one step's miss cannot come from an earlier step's write.
 */
package cn.dradaria.framework.datatest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import cn.dradaria.framework.mvc.cache.CacheHandler;
import cn.dradaria.framework.mvc.cache.Cacheable;

import javax.annotation.Resource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration("/data-cache-context.xml")
public class DataCacheListenerTest {

	@Resource
	private DataItemService service;
	@Resource
	private CacheHandler cacheHandler;

	private Cacheable cached(final String key, DataItem item) throws Exception {
		Cacheable cacheable = new Cacheable() {
			public String cacheKey() {
				return key;
			}

			public int cacheExpire() {
				return 60;
			}
		};
		cacheHandler.set(DataItem.class, cacheable, item);
		assertEquals(item.getName(), ((DataItem) cacheHandler.get(DataItem.class, cacheable)).getName());
		// markers are stamped in whole seconds: write in a later second than the result
		Thread.sleep(1000 - System.currentTimeMillis() % 1000);
		return cacheable;
	}

	@Test
	public void writesThroughDaoMakeCachedResultsMiss() throws Exception {
		DataItem item = service.get(service.save(new DataItem("c", 1)));
		Cacheable cacheable = cached("data-j4-update-" + item.getId(), item);
		item.setName("d");
		service.update(item);
		assertNull(cacheHandler.get(DataItem.class, cacheable));

		cacheable = cached("data-j4-merge-" + item.getId(), item);
		item.setName("e");
		service.merge(item);
		assertNull(cacheHandler.get(DataItem.class, cacheable));

		cacheable = cached("data-j4-delete-" + item.getId(), item);
		service.delete(item.getId());
		assertNull(cacheHandler.get(DataItem.class, cacheable));
	}
}
