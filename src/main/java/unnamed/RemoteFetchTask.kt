/*
 * Blocking HTTP GET helpers that CmpNetworkClient runs on the IO dispatcher. They read a whole
 * response body as text, optionally together with a timestamp header, or decode it into a Bitmap.
 * Any exception propagates to the caller for mapping.
 */
package unnamed

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

suspend fun fetchTextBody(remoteUrl: String): String {
    val connection = URL(remoteUrl).openConnection() as HttpURLConnection
    val reader = InputStreamReader(connection.inputStream)
    return BufferedReader(reader).use { it.readText() }
}

suspend fun fetchTimestampedBody(remoteUrl: String): TimestampedBody {
    val connection = URL(remoteUrl).openConnection() as HttpURLConnection
    connection.connect()
    // A missing header gives 0. A non-numeric value throws NumberFormatException before the body
    // is read.
    val timestamp = connection.getHeaderField("X-Current-Timestamp")?.toLong() ?: 0L
    val reader = InputStreamReader(connection.inputStream)
    val body = BufferedReader(reader).use { it.readText() }
    return TimestampedBody(timestamp, body)
}

suspend fun fetchBitmapBody(remoteUrl: String): Bitmap? {
    val connection = URL(remoteUrl).openConnection()
    // BitmapFactory returns null for undecodable data; that null passes straight back to the
    // caller.
    return connection.inputStream.use { BitmapFactory.decodeStream(it) }
}
