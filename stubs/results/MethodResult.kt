/* Stand-in for the Flutter engine's method call result (not served here): the stand-in engine's Result. */
package results

typealias MethodResult = Z5.Result
