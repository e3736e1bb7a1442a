/*
 * TNAException subtype that adds no state; it differs only in type, for catching.
 */
package galriro.net

class TNAExceptionUserEntry(override val message: String) : TNAException(message)
