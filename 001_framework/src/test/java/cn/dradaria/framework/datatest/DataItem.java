/*
 * A JPA entity with a generated Integer id, a name and an integer quantity, used by the data
 * tests. Its @Cache annotation names the entity itself, which puts it under the framework's cache
 * handling.
 */
package cn.dradaria.framework.datatest;

import cn.dradaria.framework.mvc.cache.Cache;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

@Entity
@Cache(entity = DataItem.class)
public class DataItem {
	@Id
	@GeneratedValue
	private Integer id;
	private String name;
	private int qty;

	/**
	 * JPA builds loaded rows through this constructor; id stays null until a save assigns one.
	 */
	public DataItem() {
	}

	public DataItem(String name, int qty) {
		this.name = name;
		this.qty = qty;
	}

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getQty() {
		return qty;
	}

	public void setQty(int qty) {
		this.qty = qty;
	}
}
