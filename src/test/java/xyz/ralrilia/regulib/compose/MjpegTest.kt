package xyz.ralrilia.regulib.compose.components

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import javax.imageio.ImageIO
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import xyz.ralrilia.node
import xyz.ralrilia.nodes
import xyz.ralrilia.waitUntil
import androidx.compose.ui.semantics.SemanticsProperties

@RunWith(RobolectricTestRunner::class)
class MjpegTest {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    @After
    fun stop() = server.stop(0)

    @Test
    fun showsTheFrameOfTheStream() {
        val jpeg = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), "jpg", it) }
        server.createContext("/stream") { exchange ->
            exchange.responseHeaders.add("Content-Type", "multipart/x-mixed-replace; boundary=frame")
            exchange.sendResponseHeaders(200, 0)
            exchange.responseBody.use {
                it.write("--frame\r\nContent-Type: image/jpeg\r\n\r\n".toByteArray())
                it.write(jpeg.toByteArray())
                it.write("\r\n--frame\r\n".toByteArray())
            }
        }
        server.start()
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { MjpegView(url = "http://127.0.0.1:${server.address.port}/stream") }
        waitUntil { activity.nodes.any { SemanticsProperties.ContentDescription in it.config } }
        val image = activity.node("MJPEG Stream").boundsInRoot
        assertEquals(8f to 6f, image.width to image.height)
    }
}
