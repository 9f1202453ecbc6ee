package app.session

/** A view or kernel command that the host refused (a ViewReply with ok false). */
class KernelCommandException(message: String) : Exception(message)

typealias ViewRejectedException = KernelCommandException
