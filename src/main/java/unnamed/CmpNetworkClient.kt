/*
 * Runs CMP network calls on the IO dispatcher and turns any exception into a ChoiceError. On
 * failure, each method reports the error to ChoiceCmp.callback and then throws it wrapped in
 * CmpException, so callers see only one exception type. Bitmap downloads report network failures
 * as FAILED_LOGO_DOWNLOAD instead of NETWORK_CALL_FAILED.
 */
package unnamed

import android.graphics.Bitmap
import com.inmobi.cmp.ChoiceCmp
import com.inmobi.cmp.model.ChoiceError
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.FileNotFoundException
import java.net.MalformedURLException
import java.net.SocketException
import java.security.cert.CertificateException
import javax.net.ssl.SSLHandshakeException

class CmpNetworkClient {

    /**
     * The task's result is discarded; only normal completion or a mapped CmpException reaches the
     * caller.
     */
    @Suppress("UNCHECKED_CAST")
    @Throws(CmpException::class)
    suspend fun postRequest(endpoint: String, body: String) {
        try {
            // The request block is a prebuilt suspend task run on the IO dispatcher
            withContext(
                Dispatchers.IO,
                RequestTask(endpoint, body, null, 7) as (suspend CoroutineScope.() -> Any?)
            )
        } catch (exception: Exception) {
            throw CmpException(mapError(exception))
        }
    }

    @Throws(CmpException::class)
    suspend fun fetchText(url: String): String {
        return try {
            LogUtil.log("Calling api", url)
            withContext(Dispatchers.IO) {
                fetchTextBody(url)
            }
        } catch (exception: Exception) {
            throw CmpException(mapError(exception))
        }
    }

    /**
     * The returned body carries the server timestamp header value alongside the text.
     */
    @Throws(CmpException::class)
    suspend fun fetchTimestampedText(url: String): TimestampedBody {
        return try {
            LogUtil.log("Calling api", url)
            withContext(Dispatchers.IO) {
                fetchTimestampedBody(url)
            }
        } catch (exception: Exception) {
            throw CmpException(mapError(exception))
        }
    }

    /**
     * If decoding yields null, the !! throws NullPointerException, which isNetworkFailure counts,
     * so an undecodable image reports FAILED_LOGO_DOWNLOAD. The callback fires here rather than
     * through mapError, once per failure.
     */
    @Throws(CmpException::class)
    suspend fun fetchBitmap(url: String): Bitmap {
        return try {
            withContext(Dispatchers.IO) {
                fetchBitmapBody(url)
            }!!
        } catch (exception: Exception) {
            val error = if (isNetworkFailure(exception)) {
                ChoiceError.FAILED_LOGO_DOWNLOAD
            } else {
                unexpectedError(exception)
            }
            ChoiceCmp.callback?.onCmpError(error)
            throw CmpException(error)
        }
    }

    /**
     * The callback is notified here, before the caller throws.
     */
    private fun mapError(exception: Exception): ChoiceError {
        val error = if (isNetworkFailure(exception)) {
            ChoiceError.NETWORK_CALL_FAILED
        } else {
            unexpectedError(exception)
        }
        ChoiceCmp.callback?.onCmpError(error)
        return error
    }

    /**
     * NullPointerException is grouped with transport errors, so a null hit inside a request maps
     * to a network failure.
     */
    private fun isNetworkFailure(exception: Exception): Boolean {
        return exception is CertificateException ||
                exception is SSLHandshakeException ||
                exception is SocketException ||
                exception is MalformedURLException ||
                exception is NullPointerException
    }

    /**
     * Handles anything not classed as a network failure. FileNotFoundException gets its own code
     * and every other type the generic one, for example a NumberFormatException from a malformed
     * timestamp header.
     */
    private fun unexpectedError(exception: Exception): ChoiceError {
        return when (exception) {
            is FileNotFoundException -> ChoiceError.NETWORK_FILE_NOT_FOUND_ERROR
            else -> ChoiceError.NETWORK_UNEXPECTED_ERROR
        }
    }
}
