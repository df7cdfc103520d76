/*
 * Three-slot Tuple: the constructor passes its values in order to the base class, and get1 to get3
 * read positions 0 to 2 back with unchecked casts.
 */
package cn.dradaria.framework.tuple;

public class Tuple3<T1, T2, T3> extends Tuple {

  public Tuple3(T1 t1, T2 t2, T3 t3) {
    super(3, t1, t2, t3);
  }

  public Tuple3() {
    super(3);
  }

  @SuppressWarnings("unchecked")
  public T1 get1() {
    return (T1) get(0);
  }

  @SuppressWarnings("unchecked")
  public T2 get2() {
    return (T2) get(1);
  }

  @SuppressWarnings("unchecked")
  public T3 get3() {
    return (T3) get(2);
  }
}
