package cn.dradaria.framework.entity;

/**
 * A character encoding whose name() is a charset name that Java accepts.
 */
public final class Encoding {

	public static final Encoding UTF_8 = new Encoding("UTF-8");
	public static final Encoding GBK = new Encoding("GBK");
	public static final Encoding ISO_8859_1 = new Encoding("ISO-8859-1");

	private final String name;

	public Encoding(String name) {
		this.name = name;
	}

	public String name() {
		return name;
	}

	@Override
	public String toString() {
		return name;
	}

}
