/*
 * Five-slot Tuple: the full constructor passes the size 5 and its values in order to the base
 * class, and get1 to get5 read positions 0 to 4. Their casts are unchecked, so a value of the
 * wrong type only fails with ClassCastException where the caller uses the result.
 */
package cn.dradaria.framework.tuple;

public class Tuple5<T1, T2, T3, T4, T5> extends Tuple {

  public Tuple5(T1 t1, T2 t2, T3 t3, T4 t4, T5 t5) {
    super(5, t1, t2, t3, t4, t5);
  }

  public Tuple5() {
    super(5);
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

  @SuppressWarnings("unchecked")
  public T5 get5() {
    return (T5) get(4);
  }
}
