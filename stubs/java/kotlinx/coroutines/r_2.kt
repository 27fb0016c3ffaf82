// Stands in for an obfuscated kotlinx.coroutines object (probably a CancellableContinuation) captured by an ads SDK runnable.
package kotlinx.coroutines

class r_2
