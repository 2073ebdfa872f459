package app.share.system

import java.io.File
import java.net.URL
import java.util.UUID

object ShareWxUtils {

    /**
     * The image's bytes, from the network (http or https) or from a local file; empty when it
     * can't be read.
     */
    fun fetchImageBytes(url: String): ByteArray {
        return try {
            if (url.startsWith("http://") || url.startsWith("https://")) {
                URL(url).openStream().use { it.readBytes() }
            } else {
                File(url).readBytes()
            }
        } catch (e: Exception) {
            ByteArray(0)
        }
    }

    /**
     * A request's transaction: the type, then a part that differs from call to call.
     */
    fun buildTransaction(type: String): String {
        return type + UUID.randomUUID().toString()
    }
}
