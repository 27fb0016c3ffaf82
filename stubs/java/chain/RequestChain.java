// Stands in for okhttp3.Interceptor.Chain (likely): app.net.ResponseFactory.
package chain;

public interface RequestChain {
}
