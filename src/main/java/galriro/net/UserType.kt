/*
 * Two enum entries, each paired with a lowercase string value.
 */
package galriro.net

enum class UserType(val value: String) {
    ADMIN("admin"),
    STANDARD("standard");
}
