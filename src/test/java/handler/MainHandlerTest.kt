/*
 * Checks that the main handler built on the main looper is bound to that looper and marks each
 * message it sends as asynchronous.
 */
package handler

import android.os.Looper
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainHandlerTest {
    @Test
    fun firstUseBuildsTheMainHandlerThatPostsAsynchronousMessages() {
        val handler = MainHandler.createMainHandler(Looper.getMainLooper())
        val message = handler.obtainMessage(1)
        handler.sendMessage(message)
        assertSame(Looper.getMainLooper(), handler.looper)
        assertTrue(message.isAsynchronous)
    }
}
