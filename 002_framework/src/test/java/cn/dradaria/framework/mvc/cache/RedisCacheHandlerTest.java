/*
 * Tests a Spring-wired RedisCacheHandler by storing controller-style return values and reading
 * them back under the generic return type of a method on the Results interface. setGet resolves
 * that type by reflection and calls set and then get with the same key, and the tests compare the
 * JSON that JsonConverter writes for the original and for the answer. Other tests check that
 * updateEntity and deleteEntity on CacheTestUser make entries holding a matching id miss, and that
 * delete, clear, a one-second expiry and an empty key also yield misses. All tests share one Redis
 * store through keys prefixed "j8:".
 */
package cn.dradaria.framework.mvc.cache;

import static org.junit.Assert.*;

import cn.dradaria.framework.core.PaginatedList;
import cn.dradaria.framework.core.PaginatedListImpl;
import cn.dradaria.framework.json.utils.JsonCast;
import cn.dradaria.framework.mvc.JsonConverter;
import cn.dradaria.framework.util.DateUtil;

import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;
import javax.persistence.Entity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.mock.http.MockHttpOutputMessage;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

/**
 * J8: RedisCacheHandler (wired in Spring XML over JedisClusterTemplate) set then get, for the
 * return types ControllerAspectj hands it.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration("classpath:redis-cache-context.xml")
public class RedisCacheHandlerTest {

	@Entity
	public static class CacheTestUser {
	}

	@Cache(entity = CacheTestUser.class)
	public static class CacheTestUserView {
		private Integer id;
		private String name;
		private int age;

		public CacheTestUserView() {
		}

		CacheTestUserView(Integer id, String name, int age) {
			this.id = id;
			this.name = name;
			this.age = age;
		}

		public Integer getId() { return id; }
		public void setId(Integer id) { this.id = id; }
		public String getName() { return name; }
		public void setName(String name) { this.name = name; }
		public int getAge() { return age; }
		public void setAge(int age) { this.age = age; }
	}

	public static class Box {
		private String title;
		private List<CacheTestUserView> users;

		public String getTitle() { return title; }
		public void setTitle(String title) { this.title = title; }
		public List<CacheTestUserView> getUsers() { return users; }
		public void setUsers(List<CacheTestUserView> users) { this.users = users; }
	}

	/**
	 * Each Linked may point to another, so two instances can form a cycle; entitiesLinkedBothWays
	 * stores such a cycle and reads the child's id back.
	 */
	@Cache(entity = CacheTestUser.class)
	public static class Linked {
		private Integer id;
		private Linked other;

		public Integer getId() { return id; }
		public void setId(Integer id) { this.id = id; }
		public Linked getOther() { return other; }
		public void setOther(Linked other) { this.other = other; }
	}

	/** Controller return types, read as ControllerAspectj reads them. */
	interface Results {
		/**
		 * These methods are never called; only their generic return types are read by type().
		 */
		Box box();
		Linked linked();
		CacheTestUserView bean();
		List<CacheTestUserView> list();
		Map<String, CacheTestUserView> map();
		PaginatedList<CacheTestUserView> page();
		String text();
	}

	/**
	 * A fixed Cacheable that hands the handler a key string and an expiry; misses shows the expiry
	 * counts in seconds, since an entry with expiry 1 is gone once more than a second has passed.
	 */
	static class Key implements Cacheable {
		final String key;
		final int expire;

		Key(String key, int expire) {
			this.key = key;
			this.expire = expire;
		}

		public String cacheKey() { return key; }
		public int cacheExpire() { return expire; }
	}

	@Resource
	private RedisCacheHandler cacheHandler;

	private final JsonConverter jsonConverter = new JsonConverter();

	/**
	 * getGenericReturnType keeps type arguments, so list() yields List<CacheTestUserView> rather
	 * than the raw List, and the handler can rebuild the element type.
	 */
	private static Type type(String method) throws Exception {
		return Results.class.getDeclaredMethod(method).getGenericReturnType();
	}

	/**
	 * Renders a value with a null media type into a mock message and returns the body, so the
	 * original and the cached answer can be compared by their JSON text.
	 */
	private String write(Object result) throws Exception {
		MockHttpOutputMessage out = new MockHttpOutputMessage();
		jsonConverter.write(result, null, out);
		return out.getBodyAsString();
	}

	/**
	 * Name and age derive from the id: user(3) has name "user3" and age 23, which is the same
	 * derivation assertUser checks.
	 */
	private static CacheTestUserView user(int id) {
		return new CacheTestUserView(id, "user" + id, 20 + id);
	}

	private static void assertUser(int id, Object answer) {
		CacheTestUserView user = (CacheTestUserView) answer;
		assertEquals(Integer.valueOf(id), user.getId());
		assertEquals("user" + id, user.getName());
		assertEquals(20 + id, user.getAge());
	}

	/**
	 * Fresh Key instances with the same string and a 3600-second expiry are used for both calls,
	 * so the answer is read back from the store rather than returned from the value passed in.
	 */
	private Object setGet(String method, String key, Object value) throws Exception {
		Type type = type(method);
		cacheHandler.set(type, new Key(key, 3600), value);
		return cacheHandler.get(type, new Key(key, 3600));
	}

	@Test
	public void setThenGetEachShape() throws Exception {
		CacheTestUserView original = user(1);
		Object bean = setGet("bean", "j8:bean", original);
		// a CGLIB subclass filled from the JSON on first use; written before and after the same
		assertTrue(bean instanceof CacheTestUserView && bean instanceof JsonCast);
		assertNotSame(CacheTestUserView.class, bean.getClass());
		assertEquals(write(original), write(bean));
		assertUser(1, bean);
		assertEquals(write(original), write(bean));

		List<CacheTestUserView> list = Arrays.asList(user(1), user(2));
		Object answer = setGet("list", "j8:list", list);
		assertEquals(write(list), write(answer));
		List<?> gotList = (List<?>) answer;
		assertEquals(2, gotList.size());
		assertUser(1, gotList.get(0));
		assertUser(2, gotList.get(1));
		assertEquals(write(list), write(answer));

		Map<String, CacheTestUserView> map = new LinkedHashMap<>();
		map.put("a", user(3));
		map.put("b", user(4));
		answer = setGet("map", "j8:map", map);
		assertEquals(write(map), write(answer));
		Map<?, ?> gotMap = (Map<?, ?>) answer;
		assertEquals(2, gotMap.size());
		assertUser(3, gotMap.get("a"));
		assertUser(4, gotMap.get("b"));

		// Rows 5 and 6, then page number 3, page size 2 and a total count of 3000000000, which is
		// above the int range, so the JSON must keep it as a long.
		PaginatedList<CacheTestUserView> page = new PaginatedListImpl<>(Arrays.asList(user(5), user(6)), 3, 2, 3000000000L);
		answer = setGet("page", "j8:page", page);
		assertTrue(write(page).contains("\"total\":3000000000"));
		assertEquals(write(page), write(answer));
		PaginatedList<?> gotPage = (PaginatedList<?>) answer;
		// from the extend before the rows are read, from the filled list after
		for (int pass = 0; pass < 2; pass++) {
			assertEquals(3, gotPage.getPageNo());
			assertEquals(2, gotPage.getPageSize());
			assertEquals(3000000000L, gotPage.getTotalCount());
			assertEquals(2, gotPage.size());
			assertUser(6, gotPage.get(1));
		}
		// Total pages derive from count and size: 3000000000 / 2 = 1500000000.
		assertEquals(1500000000L, gotPage.getTotalPage());
		assertEquals(write(page), write(answer));

		// A plain String comes back equal to the value that was set.
		assertEquals("plain text", setGet("text", "j8:text", "plain text"));
	}

	@Test
	public void beanWithListOfEntities() throws Exception {
		Box box = new Box();
		box.setTitle("box");
		box.setUsers(Arrays.asList(user(21), user(22)));
		Box got = (Box) setGet("box", "j8:box", box);
		assertEquals("box", got.getTitle());
		assertUser(22, got.getUsers().get(1));
		// markers are stamped in whole seconds: update in a later second than the set
		Thread.sleep(1000 - System.currentTimeMillis() % 1000);
		// Returns true because the Box set earlier holds user 22; the next get on the Box then
		// misses.
		assertTrue(cacheHandler.updateEntity(CacheTestUser.class, "22", 3600));
		assertNull(cacheHandler.get(type("box"), new Key("j8:box", 3600)));
	}

	@Test
	public void entitiesLinkedBothWays() throws Exception {
		// Parent and child refer to each other.
		Linked parent = new Linked(), child = new Linked();
		parent.setId(31);
		child.setId(32);
		parent.setOther(child);
		child.setOther(parent);
		Linked got = (Linked) setGet("linked", "j8:linked", parent);
		assertEquals(Integer.valueOf(32), got.getOther().getId());
	}

	@Test
	public void misses() throws Exception {
		Type bean = type("bean"), list = type("list");
		Key k1 = new Key("j8:m1", 3600), k2 = new Key("j8:m2", 3600), k3 = new Key("j8:m3", 3600);
		Key k4 = new Key("j8:m4", 3600), brief = new Key("j8:brief", 1), empty = new Key("", 3600);

		// An empty key is accepted by set, but get with it still returns null.
		cacheHandler.set(bean, empty, user(10));
		assertNull(cacheHandler.get(bean, empty));

		cacheHandler.set(bean, k1, user(11));
		cacheHandler.set(bean, k2, user(12));
		cacheHandler.set(list, k3, Arrays.asList(user(13), user(11)));
		cacheHandler.set(bean, k4, user(14));
		cacheHandler.set(bean, brief, user(15));
		// t0 is taken after the one-second entry was set and is used to wait out that entry's
		// expiry.
		int t0 = DateUtil.nowSeconds();
		assertUser(15, cacheHandler.get(bean, brief));

		cacheHandler.delete(k4.key);
		assertNull(cacheHandler.get(bean, k4));

		// Polls in 50 ms steps until the clock reads more than t0 + 1 seconds, so at least one
		// whole second has elapsed since the second in which the brief entry was set.
		while (DateUtil.nowSeconds() <= t0 + 1) {
			Thread.sleep(50);
		}
		assertNull(cacheHandler.get(bean, brief));

		// No cached value holds id 999, so the result is false; id 11 sits in k1's bean and in
		// k3's list, so both miss afterwards, while k2 (user 12) still hits until deleteEntity for
		// 12.
		assertFalse(cacheHandler.updateEntity(CacheTestUser.class, "999", 3600));
		assertTrue(cacheHandler.updateEntity(CacheTestUser.class, "11", 3600));
		assertNull(cacheHandler.get(bean, k1));
		assertNull(cacheHandler.get(list, k3));
		assertUser(12, cacheHandler.get(bean, k2));
		assertTrue(cacheHandler.deleteEntity(CacheTestUser.class, "12"));
		assertNull(cacheHandler.get(bean, k2));

		// set again after the re-stamp: a hit until clear
		cacheHandler.set(list, k3, Arrays.asList(user(13), user(11)));
		assertEquals(2, ((List<?>) cacheHandler.get(list, k3)).size());
		// clear also removes the list set just before it, so the following get misses.
		cacheHandler.clear();
		assertNull(cacheHandler.get(list, k3));
	}
}
