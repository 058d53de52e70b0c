/* The scope that a fetch is launched on: kotlinx-coroutines' CoroutineScope. */
package scopes

typealias BoundScope = kotlinx.coroutines.CoroutineScope
