/*
 * Builds a Request from a chain.RequestChain through its single create method.
 */
package app.net;

public interface ResponseFactory {
    Request create(chain.RequestChain request);
}
