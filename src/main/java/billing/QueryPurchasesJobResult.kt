/*
 * Each method answers the Result once; errors always use the code "error" with null details, so
 * failures differ only by message.
 */
package billing

import io.flutter.plugin.common.MethodChannel.Result

/** Answers a billing call with a message, or with a Flutter error carrying it. */
object QueryPurchasesJobResult {
    fun success(result: Result, message: String) {
        result.success(message)
    }

    fun error(result: Result, message: String) {
        result.error("error", message, null)
    }
}
