package cn.dradaria.framework.tuple;

/**
 * Base of the tuples: a fixed number of slots holding any values.
 */
public class Tuple {

  private final Object[] values;

  public Tuple(int size, Object... values) {
    this.values = new Object[size];
    System.arraycopy(values, 0, this.values, 0, Math.min(size, values.length));
  }

  public Tuple(int size) {
    this.values = new Object[size];
  }

  public Object get(int index) {
    return values[index];
  }
}
