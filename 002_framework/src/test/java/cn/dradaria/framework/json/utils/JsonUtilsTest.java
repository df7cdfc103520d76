/*
 * Tests JsonUtils conversions between beans and org.json values. The fixtures cover an enum, a
 * JsonCast bean that writes itself, a nested bean, a list, a map, a String array and null fields.
 * Filters then change null handling, enum form and key style. Further tests cover toObject for
 * scalars, enums, capitalized keys and untyped targets, unwrap into given collections and arrays,
 * and changeStyle on arrays.
 */
package cn.dradaria.framework.json.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class JsonUtilsTest {

	public enum Color {
		RED, GREEN, BLUE
	}

	/**
	 * Written as a string rather than an object; its unit word goes through filter.getName, which
	 * under UPPERCAMEL gives "Eur".
	 */
	public static class Price implements JsonCast {
		@Override
		public Object toJson(JsonFilter filter) {
			return "3.50 " + filter.getName(this, "eur", null);
		}
	}

	public static class Item {
		private String label;
		private Color color;

		/**
		 * Kept beside the two-argument constructor so Item still has a public no-arg constructor
		 * for reading JSON back.
		 */
		public Item() {
		}

		Item(String label, Color color) {
			this.label = label;
			this.color = color;
		}

		public String getLabel() { return label; }
		public void setLabel(String label) { this.label = label; }
		public Color getColor() { return color; }
		public void setColor(Color color) { this.color = color; }
	}

	public static class Order {
		private int orderId;
		private boolean paid;
		private String userName;
		private Item item;
		private List<Item> items;
		private Map<String, Integer> counts;
		private String[] tags;
		private Price price;

		public int getOrderId() { return orderId; }
		public void setOrderId(int orderId) { this.orderId = orderId; }
		public boolean isPaid() { return paid; }
		public void setPaid(boolean paid) { this.paid = paid; }
		public String getUserName() { return userName; }
		public void setUserName(String userName) { this.userName = userName; }
		public Item getItem() { return item; }
		public void setItem(Item item) { this.item = item; }
		public List<Item> getItems() { return items; }
		public void setItems(List<Item> items) { this.items = items; }
		public Map<String, Integer> getCounts() { return counts; }
		public void setCounts(Map<String, Integer> counts) { this.counts = counts; }
		public String[] getTags() { return tags; }
		public void setTags(String[] tags) { this.tags = tags; }
		public Price getPrice() { return price; }
		public void setPrice(Price price) { this.price = price; }
	}

	private static Order order() {
		Order order = new Order();
		order.setOrderId(7);
		order.setPaid(true);
		order.setItem(new Item("main", Color.BLUE));
		// The second item has a null color, which the ignore-null filter is expected to drop.
		order.setItems(Arrays.asList(new Item("a", Color.GREEN), new Item("b", null)));
		Map<String, Integer> counts = new LinkedHashMap<String, Integer>();
		counts.put("itemCount", 2);
		order.setCounts(counts);
		order.setTags(new String[] {"x", "y"});
		order.setPrice(new Price());
		return order;
	}

	@Test
	public void beanToJsonAndBack() {
		String text = JsonUtils.toJsonString(order());
		JSONObject json = new JSONObject(text);
		assertEquals(7, json.getInt("orderId"));
		assertTrue(json.getBoolean("paid"));
		// With no filter, a null field is written as JSON null, not left out.
		assertTrue(json.isNull("userName"));
		assertEquals("main", json.getJSONObject("item").getString("label"));
		// The default enum form is the ordinal, so BLUE is 2.
		assertEquals(2, json.getJSONObject("item").getInt("color"));
		assertEquals("b", json.getJSONArray("items").getJSONObject(1).getString("label"));
		assertEquals(2, json.getJSONObject("counts").getInt("itemCount"));
		assertEquals("y", json.getJSONArray("tags").getString(1));
		// Price is written as its toJson string: "3.50 " followed by the filter's name for "eur".
		assertEquals("3.50 eur", json.getString("price"));

		Order back = JsonUtils.toObject(Order.class, text);
		assertEquals(7, back.getOrderId());
		assertTrue(back.isPaid());
		assertNull(back.getUserName());
		assertEquals("main", back.getItem().getLabel());
		assertEquals(Color.BLUE, back.getItem().getColor());
		assertEquals(2, back.getItems().size());
		assertEquals("a", back.getItems().get(0).getLabel());
		assertEquals(Color.GREEN, back.getItems().get(0).getColor());
		assertEquals(Integer.valueOf(2), back.getCounts().get("itemCount"));
		assertArrayEquals(new String[] {"x", "y"}, back.getTags());

		// a bean met twice, not on a cycle, is written both times
		Item shared = new Item("s", Color.RED);
		assertEquals("s", new JSONArray(JsonUtils.toJsonString(Arrays.asList(shared, shared))).getJSONObject(1).getString("label"));
	}

	@Test
	public void filterDecidesNullsEnumsAndStyles() {
		// Ignores every null, writes enums as their names and writes keys in underscore style.
		JsonFilter underscore = new JsonFilter() {
			@Override
			public boolean ignoreNull(Object object, String fieldName, Object value) {
				return true;
			}

			@Override
			public EnumType enumType(Object object) {
				return EnumType.STRING;
			}

			@Override
			public JsonStyle getStyle() {
				return JsonStyle.UNDERSCORE;
			}
		};
		JSONObject json = (JSONObject) JsonUtils.wrap(order(), underscore);
		// userName is null, so no user_name key is written.
		assertFalse(json.has("user_name"));
		assertEquals(7, json.getInt("order_id"));
		assertEquals("BLUE", json.getJSONObject("item").getString("color"));
		// Item b's null color is dropped inside the nested array too.
		assertFalse(json.getJSONArray("items").getJSONObject(1).has("color"));
		assertEquals(2, json.getJSONObject("counts").getInt("item_count"));

		// Overrides only getStyle, and the isNull check shows that nulls are still written as JSON
		// null.
		JSONObject upper = (JSONObject) JsonUtils.wrap(order(), new JsonFilter() {
			@Override
			public JsonStyle getStyle() {
				return JsonStyle.UPPERCAMEL;
			}
		});
		assertEquals(7, upper.getInt("OrderId"));
		assertTrue(upper.isNull("UserName"));
		// The style also reaches the name Price asks for, so "eur" becomes "Eur".
		assertEquals("3.50 Eur", upper.getString("Price"));
	}

	@Test
	public void toObjectTypesEnumsAndPrimitives() {
		assertEquals(Integer.valueOf(42), JsonUtils.toObject(Integer.class, "42"));
		// 5000000000 is beyond int range, so it has to be read as a long.
		assertEquals(Long.valueOf(5000000000L), JsonUtils.toObject(long.class, "5000000000"));
		assertEquals(Boolean.TRUE, JsonUtils.toObject(boolean.class, "true"));
		assertEquals(Double.valueOf(2.5), JsonUtils.toObject(Double.class, "2.5"));
		// A bare "2" is taken as an ordinal, giving BLUE.
		assertEquals(Color.BLUE, JsonUtils.toObject(Color.class, "2"));

		// The key "Label" fills label, the name "GREEN" is accepted as well as an ordinal, and the
		// unknown key other is skipped.
		Item item = JsonUtils.toObject(Item.class, "{\"Label\":\"k\",\"color\":\"GREEN\",\"other\":1}");
		assertEquals("k", item.getLabel());
		assertEquals(Color.GREEN, item.getColor());
		assertEquals(Color.RED, JsonUtils.toObject(Item.class, "{\"color\":0}").getColor());

		// Item is passed apart from the list because the list instance carries no element type at
		// run time.
		List<Item> items = JsonUtils.toObject(new ArrayList<Item>(), "[{\"label\":\"p\"},{\"label\":\"q\"}]", Item.class);
		assertEquals("q", items.get(1).getLabel());

		Map<String, Object> map = JsonUtils.toObject(new HashMap<String, Object>(), "{\"one\":{\"label\":\"r\"}}", Item.class);
		assertEquals("r", ((Item) map.get("one")).getLabel());

		@SuppressWarnings("unchecked")
		Map<String, Object> untyped = JsonUtils.toObject(HashMap.class, "{\"n\":[1,{\"m\":null}]}");
		assertEquals(Arrays.asList(1, Collections.singletonMap("m", null)), untyped.get("n"));
		assertEquals(Arrays.asList(1, 2), JsonUtils.toObject(List.class, "[1,2]"));
		assertEquals(Collections.singletonMap("k", 1), JsonUtils.toObject(Map.class, "{\"k\":1}"));
	}

	@Test
	public void unwrapFillsTypedCollectionsMapsAndPrimitiveArrays() {
		List<Item> items = new ArrayList<Item>();
		JsonUtils.unwrap(Item.class, items, new JSONArray("[{\"label\":\"s\"},{\"label\":\"t\"}]"));
		assertEquals("t", items.get(1).getLabel());
		Map<String, Item> map = new HashMap<String, Item>();
		JsonUtils.unwrap(Item.class, map, new JSONObject("{\"u\":{\"label\":\"v\"}}"));
		assertEquals("v", map.get("u").getLabel());
		// The primitive int array is filled in JSON order.
		assertArrayEquals(new int[] {3, 1, 2}, (int[]) JsonUtils.unwrap(int[].class, new JSONArray("[3,1,2]")));
	}

	@Test
	public void changeStyleRenamesObjectsAndArrayElements() {
		// The key is replaced: userName is gone and user_name holds 1.
		JSONObject json = (JSONObject) JsonUtils.changeStyle(new JSONObject("{\"userName\":1}"), JsonStyle.UNDERSCORE);
		assertEquals(1, json.getInt("user_name"));
		assertFalse(json.has("userName"));

		JSONArray array = (JSONArray) JsonUtils.changeStyle(new JSONArray("[{\"userName\":1},{\"orderId\":2}]"),
				JsonStyle.UPPERCAMEL);
		assertEquals(1, array.getJSONObject(0).getInt("UserName"));
		assertEquals(2, array.getJSONObject(1).getInt("OrderId"));
	}
}
