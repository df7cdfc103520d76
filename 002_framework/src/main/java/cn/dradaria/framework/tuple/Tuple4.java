/*
 * Four-slot Tuple: the full constructor hands the base class the size 4 and its values in order,
 * the empty one only the size, and get1 to get4 read positions 0 to 3 back with unchecked casts.
 */
package cn.dradaria.framework.tuple;

public class Tuple4<T1, T2, T3, T4> extends Tuple {

  public Tuple4(T1 t1, T2 t2, T3 t3, T4 t4) {
    super(4, t1, t2, t3, t4);
  }

  public Tuple4() {
    super(4);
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

  @SuppressWarnings("unchecked")
  public T4 get4() {
    return (T4) get(3);
  }
}
