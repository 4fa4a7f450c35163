/*
 * Wraps an optional user uid, with EMPTY as the instance whose uid is null.
 */
package app.user

data class User(
    val uid: String?,
) {
    /**
     * Prints the uid alone, so a null uid shows as User(uid:null).
     */
    override fun toString(): String = "User(uid:$uid)"

    companion object {
        val EMPTY = User(
            uid = null,
        )
    }
}
