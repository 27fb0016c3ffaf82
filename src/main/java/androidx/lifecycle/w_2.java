/*
 * An x_2 whose e() always returns true and changes nothing else.
 */
package androidx.lifecycle;

public final class w_2 extends x_2 {
   public w_2(y_2 liveData, b2.c_2 observer) {
      super(liveData, observer);
   }

   @Override
   public final boolean e() {
      return true;
   }
}
