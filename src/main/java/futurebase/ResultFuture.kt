/* The future that an async transform answers: Guava's ListenableFuture. */
package futurebase

typealias ResultFuture = com.google.common.util.concurrent.ListenableFuture<Any?>
