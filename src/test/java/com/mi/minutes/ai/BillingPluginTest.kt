/*
 * Runs the yl_iap channel against the real billing library with no Play Store. It checks that
 * products come back empty, receipt checks answer unpaid, restore fails with a fixed message,
 * weekly prices follow the locale, and missing arguments give paramError.
 */
package com.mi.minutes.ai

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** No Play Store here: the real billing library answers that billing is unavailable, so every check is unpaid. */
@RunWith(RobolectricTestRunner::class)
class BillingPluginTest {
  private val flutter = FlutterSide(Robolectric.buildActivity(MainActivity::class.java).setup().get())

  /**
   * The !! fails the test when no reply arrives within the default 5-second wait.
   */
  private fun call(method: String, arguments: Map<String, Any?>? = null) = flutter.call("yl_iap", method, arguments)!!

  /**
   * An empty map, not null arguments, so every key is absent and the plug-in must answer with code
   * paramError.
   */
  private fun assertParamError(method: String) = assertEquals("paramError", call(method, emptyMap()).code)

  @Test
  fun retrieveProductsInfoAnswersNoProductsWithoutBilling() {
    val ids = mapOf("productIds" to listOf("weekly", "lifetime", "coins"),
      "purchaseProductIds" to listOf("lifetime"), "consumeProductIds" to listOf("coins"))
    assertEquals(Reply(emptyList<Any>()), call("retrieveProductsInfo", ids))
    assertParamError("retrieveProductsInfo")
  }

  @Test
  fun purchaseProductNeedsARetrievedProduct() {
    // No product was retrieved first, so the purchase is refused with the message "product null".
    assertEquals("product null", call("purchaseProduct", mapOf("productIdentifier" to "weekly")).message)
    assertParamError("purchaseProduct")
  }

  @Test
  fun getDeviceIdAnswersOneStableId() {
    val id = call("getDeviceID").value as String
    assertTrue(id.isNotEmpty())
    // The second call must answer the same id, so the id is not made fresh per call.
    assertEquals(id, call("getDeviceID").value)
  }

  @Test
  fun purchaseChecksAnswerUnpaid() {
    val unpaid = mapOf("expiriedDate" to 0.0, "receiptData" to "")
    assertEquals(unpaid, call("verifyPurchaseReceipt", mapOf("productId" to "lifetime")).value)
    assertEquals(unpaid, call("verifyReceipt", mapOf("productIds" to listOf("weekly"))).value)
    val consumption = call("verifyConsumptionReceipt", mapOf("productId" to "coins")).value as Map<*, *>
    assertEquals(false, consumption["isSuccess"])
    // Consumption checks answer differently: isSuccess false and a non-empty error_msg.
    assertFalse((consumption["error_msg"] as String).isEmpty())
    listOf("verifyPurchaseReceipt", "verifyConsumptionReceipt", "verifyReceipt").forEach { assertParamError(it) }
  }

  @Test
  fun restorePurchasesFailsWithoutGooglePlay() {
    assertEquals("Error from Google Play", call("restorePurchases").message)
  }

  @Test
  @Config(qualifiers = "en-rUS")
  fun weeklyPricesAreFormattedInTheCurrency() {
    // The weekly price is price / 52: 52.0 USD gives $1.00, with the en-US locale fixing the
    // format.
    assertEquals("$1.00", call("getWeeklyPrice", mapOf("price" to 52.0, "currencyCode" to "USD")).value)
    // For a monthly price, the week is 7/30 of it: 30.0 gives $7.00.
    assertEquals("$7.00", call("getWeeklyPriceForMonth", mapOf("price" to 30.0, "currencyCode" to "USD")).value)
    assertEquals("paramError", call("getWeeklyPrice", mapOf("price" to 52.0)).code)
    assertEquals("paramError", call("getWeeklyPriceForMonth", mapOf("price" to 30.0)).code)
  }

  @Test
  fun requestAsaTokenIsEmptyOnAndroid() {
    assertEquals("", call("requestAsaToken").value)
  }
}
