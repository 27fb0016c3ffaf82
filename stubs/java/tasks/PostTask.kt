// Stands in for androidx.core ActivityRecreator's posted runnables ($1 kind 19, $2 kind 20; package-private there).
package tasks

class PostTask(a: Any?, kind: Int, b: Any?) : Runnable { override fun run() {} }
