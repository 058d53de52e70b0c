/*
 * The scope that tasks run in: kotlinx-coroutines' CoroutineScope.
 */
package tasks

typealias TaskScope = kotlinx.coroutines.CoroutineScope
