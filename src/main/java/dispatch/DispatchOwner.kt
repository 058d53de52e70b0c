/* The object that builds a CallbackDispatcher; the dispatcher's constructors take it and do not keep it. */
package dispatch

class DispatchOwner
