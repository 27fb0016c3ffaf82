// Stands in for an ads SDK internal that holds a task queue.
package host

class TaskHost { val queue: Any? = null }
