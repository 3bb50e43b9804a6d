/*
 * Tests MjpegView against local servers that send a multipart/x-mixed-replace stream of one small
 * JPEG. The first test serves a stream that ends, through the JDK's HttpServer, and checks the
 * size of the frame on screen. The second writes the HTTP by hand over a raw ServerSocket so it
 * can hold the connection open, and checks that the view closes its end once it leaves the
 * composition. Both tests count a frame as shown when any semantics node has a content
 * description.
 */
package xyz.ralrilia.regulib.compose.components

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import android.os.Looper
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CountDownLatch
import kotlin.concurrent.thread
import javax.imageio.ImageIO
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import xyz.ralrilia.node
import xyz.ralrilia.nodes
import xyz.ralrilia.waitUntil
import androidx.compose.ui.semantics.SemanticsProperties

@RunWith(RobolectricTestRunner::class)
class MjpegTest {
    /**
     * Port 0 lets the system pick a free port, which the test reads back from server.address.port.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    /**
     * An 8 by 6 pixel image of all-zero pixels, encoded once as JPEG; its size is what the first
     * test expects to see on screen.
     */
    private val jpeg = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), "jpg", it) }
    private val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    /**
     * True while any node on screen has a content description. The tests use this to tell that a
     * frame is shown.
     */
    private val showsAFrame get() = activity.nodes.any { SemanticsProperties.ContentDescription in it.config }

    @After
    fun stop() = server.stop(0)

    @Test
    fun showsTheFrameOfTheStream() {
        server.createContext("/stream") { exchange ->
            exchange.responseHeaders.add("Content-Type", "multipart/x-mixed-replace; boundary=frame")
            // A length of 0 sends a chunked body of unknown length, which is what an open-ended
            // stream needs.
            exchange.sendResponseHeaders(200, 0)
            // Closing the body ends the response, so this stream carries one frame and then ends.
            exchange.responseBody.use {
                it.write("--frame\r\nContent-Type: image/jpeg\r\n\r\n".toByteArray())
                it.write(jpeg.toByteArray())
                it.write("\r\n--frame\r\n".toByteArray())
            }
        }
        server.start()
        activity.setContent { MjpegView(url = "http://127.0.0.1:${server.address.port}/stream") }
        waitUntil { showsAFrame }
        // The bounds of the image node found by its description must match the JPEG's 8 by 6
        // pixels.
        val image = activity.node("MJPEG Stream").boundsInRoot
        assertEquals(8f to 6f, image.width to image.height)
    }

    @Test
    fun closesTheConnectionWhenTheViewLeaves() {
        // A raw socket with a backlog of 1 on loopback, so the test decides when each byte is
        // written and can see when the client closes.
        val streamServer = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
        // The test releases this latch after the view has left, so the second frame is written
        // only after that.
        val left = CountDownLatch(1)
        val closedByTheView = CompletableFuture<Boolean>()
        thread {
            streamServer.accept().use { socket ->
                val request = socket.getInputStream().bufferedReader()
                // Reads the request headers up to the blank line that ends them before replying.
                while (request.readLine().isNotEmpty()) Unit
                val frame = "--frame\r\nContent-Type: image/jpeg\r\n\r\n".toByteArray() + jpeg.toByteArray() + "\r\n".toByteArray()
                // The status line, the headers and the first frame go out in one write, with no
                // closing boundary, so the stream stays open.
                socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Type: multipart/x-mixed-replace; boundary=frame\r\n\r\n".toByteArray() + frame)
                left.await()
                // The stream goes on; the view reads this frame, then sees that it has left
                socket.getOutputStream().write(frame)
                // A read() of -1 means the client closed its side. An exception from the read also
                // counts as closed.
                closedByTheView.complete(runCatching { request.read() == -1 }.getOrDefault(true))
            }
        }
        activity.setContent { MjpegView(url = "http://127.0.0.1:${streamServer.localPort}/stream") }
        waitUntil { showsAFrame }
        // Empty content removes MjpegView from the composition.
        activity.setContent { }
        waitUntil { !showsAFrame }
        left.countDown()
        waitUntil { closedByTheView.isDone }
        assertTrue(closedByTheView.get())
        // The view's coroutine ends on the main thread just after it disconnects: let it end there
        Thread.sleep(100)
        shadowOf(Looper.getMainLooper()).idle()
        streamServer.close()
    }
}
