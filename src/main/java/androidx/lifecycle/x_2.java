/*
 * Wraps an observer for a y_2 owner and tracks whether that observer is active. c(boolean) acts
 * only on a real change of the active flag. It adds +1 or -1 to the owner's shared counter c and,
 * on activation, passes this wrapper to the owner's c method. Subclasses supply e().
 */
package androidx.lifecycle;

public abstract class x_2 {
   public final b2.c_2 c;
   public boolean d;
   public int e;
   public final y_2 f;

   public x_2(y_2 owner, b2.c_2 observer) {
      this.f = owner;
      this.e = -1;
      this.c = observer;
   }

   public abstract boolean e();

   public void d() {
   }

   public final void c(boolean newActive) {
      if (newActive != this.d) {
         this.d = newActive;
         int delta = this.d ? 1 : -1;
         y_2 owner = this.f;
         int prevActiveCount = owner.c;
         owner.c += delta;
         // owner.d marks the counter loop as running so nested calls skip it, and the finally
         // clears it even if the loop throws.
         if (!owner.d) {
            owner.d = true;

            try {
               while(true) {
                  int activeCount = owner.c;
                  if (prevActiveCount == activeCount) {
                     break;
                  }

                  prevActiveCount = activeCount;
               }
            } finally {
               owner.d = false;
            }
         }

         if (this.d) {
            owner.c(this);
         }

      }
   }
}
