// Stands in for the okhttp response type app.net.ResponseFactory returns (likely okhttp3.Response).
package app.net;

public class Request {
}
