package androidx.lifecycle;

/**
 * Implementers that don't override this get empty creation extras.
 */
public interface h_2 {
   default androidx.lifecycle.viewmodel.CreationExtras getDefaultViewModelCreationExtras() {
      return androidx.lifecycle.viewmodel.CreationExtras.Empty.INSTANCE;
   }
}
