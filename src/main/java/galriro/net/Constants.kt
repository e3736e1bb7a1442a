/*
 * Holds one top-level tag string shared across the package.
 */
package galriro.net

const val TAG = "appdebug->"
