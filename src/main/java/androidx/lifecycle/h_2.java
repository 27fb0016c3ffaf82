package androidx.lifecycle;

/**
 * Implementers that don't override this get the shared default from X.a_2.b.
 */
public interface h_2 {
   default androidx.lifecycle.viewmodel.CreationExtras getDefaultViewModelCreationExtras() {
      return androidx.lifecycle.viewmodel.CreationExtras.Empty.INSTANCE;
   }
}
