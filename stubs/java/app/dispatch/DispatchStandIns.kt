// Stands in for Yandex ads SDK types that the dispatch lambda groups capture (InputBinding) or queue (SwitchTask).
package app.dispatch

import host.TaskHost

class InputBinding
class SwitchTask(kind: Int, host: TaskHost)
