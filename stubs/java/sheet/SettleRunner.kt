// Stands in for Material SideSheetBehavior.StateSettlingTracker (package-private there).
package sheet

class SettleRunner {
    var pending = false
}
