package xyz.ralrilia.regulib.compose.components

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import xyz.ralrilia.regulib.indexOf
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL

/**
 * A composable that displays an MJPEG stream from a URL.
 *
 * You MUST ensure that the network is available before using this composable.
 *
 * @param modifier The modifier to be applied to the Image
 * @param url The URL of the MJPEG stream
 */
@Composable
fun MjpegView(
    modifier: Modifier = Modifier,
    url: String
) {
    var currentFrame by remember { mutableStateOf<ImageBitmap?>(null) }

    LaunchedEffect(url) {
        withContext(Dispatchers.IO) {
            var connection: HttpURLConnection? = null
            try {
                connection = URL(url).openConnection() as HttpURLConnection
                connection.connect()

                val inputStream = BufferedInputStream(connection.inputStream)
                val buffer = ByteArrayOutputStream()
                val tempBuffer = ByteArray(8192)
                val jpegStartMarker = byteArrayOf(0xFF.toByte(), 0xD8.toByte())
                val jpegEndMarker = byteArrayOf(0xFF.toByte(), 0xD9.toByte())

                // isActive is checked only between reads, so leaving or a new url stops the loop
                // once a blocked read returns.
                while (isActive) {
                    val bytesRead = inputStream.read(tempBuffer)
                    if (bytesRead == -1) break

                    buffer.write(tempBuffer, 0, bytesRead)
                    val frameData = buffer.toByteArray()

                    // Look for JPEG start and end markers
                    val startIndex = frameData.indexOf(jpegStartMarker)
                    if (startIndex >= 0) {
                        // The end marker is searched from the start marker, so an end marker left
                        // over from a partial frame before it is skipped.
                        val endIndex = frameData.indexOf(jpegEndMarker, startIndex)
                        if (endIndex >= 0) {
                            // Extract the JPEG frame
                            val jpegData = frameData.copyOfRange(startIndex, endIndex + jpegEndMarker.size)

                            // Decode the frame
                            val bitmap = BitmapFactory.decodeByteArray(jpegData, 0, jpegData.size)
                            // A null bitmap means the bytes did not decode; the previous frame
                            // stays on screen and the bytes are still dropped.
                            if (bitmap != null) {
                                currentFrame = bitmap.asImageBitmap()
                            }

                            // Clear the processed data from the buffer
                            buffer.reset()
                            // Keeps the bytes after the end marker so the start of the next frame
                            // is not lost. Example: 100 bytes with the end marker at 60 keeps
                            // bytes 62 to 99, 38 bytes.
                            buffer.write(frameData, endIndex + jpegEndMarker.size, frameData.size - endIndex - jpegEndMarker.size)
                        }
                    }
                }
            } catch (e: Exception) {
                // Any stream or network error ends this stream; it restarts only when url changes.
                e.printStackTrace()
            } finally {
                // However the loop ends, disconnecting closes the stream and its socket.
                connection?.disconnect()
            }
        }
    }

    // Nothing is drawn until the first frame decodes.
    currentFrame?.let { frame ->
        Image(
            bitmap = frame,
            contentDescription = "MJPEG Stream",
            modifier = modifier,
            contentScale = ContentScale.Fit
        )
    }
}
