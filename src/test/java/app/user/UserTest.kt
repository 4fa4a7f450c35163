/*
 * Checks that User prints as User(uid:…) and compares by uid, and that User(null) equals
 * User.EMPTY.
 */
package app.user

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test

class UserTest {
    @Test
    fun printsUidAndEqualsByUid() {
        assertEquals("User(uid:abc)", User("abc").toString())
        assertEquals(User("abc"), User("abc"))
        assertNotEquals(User("abc"), User.EMPTY)
        assertEquals(User.EMPTY, User(null))
    }
}
