// Stands in for an ads SDK internal task queue.
package queue

class TaskQueue { fun enqueue(task: Any) {} }
