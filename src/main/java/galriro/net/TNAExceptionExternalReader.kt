/*
 * TNAException subtype that adds no state; it differs only in type, for catching.
 */
package galriro.net

class TNAExceptionExternalReader(override val message: String) : TNAException(message)
