/*
 * Two-slot Tuple whose get1 and get2 read positions 0 and 1 and cast them, unchecked, to T1 and
 * T2.
 */
package cn.dradaria.framework.tuple;

public class Tuple2<T1, T2> extends Tuple {

  public Tuple2(T1 t1, T2 t2) {
    super(2, t1, t2);
  }

  public Tuple2() {
    super(2);
  }

  @SuppressWarnings("unchecked")
  public T1 get1() {
    return (T1) get(0);
  }

  @SuppressWarnings("unchecked")
  public T2 get2() {
    return (T2) get(1);
  }
}
