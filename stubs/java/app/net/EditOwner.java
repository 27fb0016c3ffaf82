// Stands in for okhttp3.Cache, used only as a lock: app.net.EditSink and ErrorPresenter's edit mode.
package app.net;

public class EditOwner {
}
