/*
 * Open base exception whose message is a non-null String; the other TNA exceptions extend it.
 */
package galriro.net

open class TNAException(override val message: String) : Exception(message)
