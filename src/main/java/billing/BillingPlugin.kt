/*
 * Bridges a Flutter method channel to Google Play Billing. Dart calls arrive in onMethodCall,
 * which checks the arguments and routes each call to product lookup, purchase launch, purchase
 * verification, restore, weekly-price formatting or device-ID lookup. retrieveProductsInfo splits
 * the product IDs into subscription, non-consumable and consumable lists that later calls read,
 * and it fills productDetails, the only products launchPurchaseFlow can buy, so it must run first.
 * A purchase parks its Result in pendingResult until the shared purchases listener answers and
 * clears it, while owned purchases are acknowledged or consumed on a background coroutine.
 */
package billing

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.provider.Settings
import android.util.Log
import androidx.annotation.NonNull
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.android.billingclient.api.consumePurchase
import com.android.billingclient.api.queryProductDetails
import com.android.billingclient.api.queryPurchasesAsync
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import java.text.NumberFormat
import java.util.Currency
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** BillingPlugin */
class BillingPlugin : FlutterPlugin, MethodCallHandler, ActivityAware {
    /// The MethodChannel that will the communication between Flutter and native Android
    ///
    /// This local reference serves to register the plugin with the Flutter Engine and unregister it
    /// when the Flutter Engine is detached from the Activity
    private lateinit var channel: MethodChannel
    /**
     * Set on attach and reattach to an activity. Launching a billing flow and reading the device
     * ID both need it, so while it is null getDeviceID answers null and purchaseProduct launches
     * nothing.
     */
    private var activity: Activity? = null
    /**
     * Application context from the engine binding. buildBillingClient reads it, so billingClient
     * must not be touched before onAttachedToEngine has run.
     */
    private lateinit var context: Context
    /**
     * Result of the single in-flight purchase. onPurchasesUpdated answers it and then sets it back
     * to null, so only one purchase can be awaited at a time.
     */
    private var pendingResult: Result? = null
    /**
     * Replaced as a whole by BillingSetupListener after each successful query. launchPurchaseFlow
     * looks products up here by productId, so the list stays empty until the first
     * retrieveProductsInfo succeeds.
     */
    var productDetails = listOf<ProductDetails>()
    /**
     * The productIds from retrieveProductsInfo minus purchaseProductIds. Consumable IDs are not
     * removed. restorePurchases matches owned subscriptions against this list.
     */
    private var inAppProductIds = listOf<String>()
    /**
     * Non-consumable IDs, queried as INAPP products. The previous value is kept when the call
     * omits the argument.
     */
    private var purchaseProductIds = listOf<String>()// 延包
    /**
     * Consumable IDs. processPurchase consumes a purchase whose first product is in this list and
     * acknowledges every other purchase.
     */
    private var consumeProductIds = listOf<String>()// 消耗
    /**
     * Runs the restore, product-query and purchase-processing coroutines. Each blocking billing
     * call inside them moves to Dispatchers.IO.
     */
    private val scope = CoroutineScope(Dispatchers.Default)

    /**
     * Wrapped in a property so that the lazily built client can receive the listener when it is
     * built.
     */
    private val purchasesUpdatedListener =
        PurchasesUpdatedListener { billingResult, purchases ->
            onPurchasesUpdated(billingResult, purchases)
        }
    /**
     * The client is built on the first read of billingClient. Kotlin's default lazy is
     * synchronized, so a first read from the main thread and one from a coroutine still share one
     * client.
     */
    private val billingClientLazy = lazy { buildBillingClient() }

    private val billingClient: BillingClient
        get() = billingClientLazy.value

    /**
     * Null whenever no activity is attached.
     */
    private val deviceId: String?
        get() = activity?.let { getDeviceId(it) }

    /**
     * The billing library requires pending-purchase support to be enabled before build. Pending
     * purchases then reach the listener in PENDING state, and processPurchase leaves them alone.
     */
    private fun buildBillingClient(): BillingClient {
        return BillingClient.newBuilder(context)
            .setListener(purchasesUpdatedListener)
            .enablePendingPurchases()
            .build()
    }

    override fun onAttachedToEngine(@NonNull flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        // The channel name must match the one the Dart side opens.
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "yl_iap")

        channel.setMethodCallHandler(this)
        context = flutterPluginBinding.applicationContext
    }

    /**
     * Only unregisters the handler. The billing client and the stored lists stay as they are.
     */
    override fun onDetachedFromEngine(@NonNull binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
    }


    /**
     * Each branch must answer result once. A missing required argument answers paramError and
     * returns before any billing work starts.
     */
    override fun onMethodCall(@NonNull call: MethodCall, @NonNull result: Result) {
        when (call.method) {
            // 获取商品信息
            "retrieveProductsInfo" -> {
                val productIds = call.argument<List<String>>("productIds")
                val purchaseProductIds = call.argument<List<String>>("purchaseProductIds")
                val consumeProductIds = call.argument<List<String>>("consumeProductIds")
                if (productIds == null) {
                    result.error("paramError", "productIds param null", null)
                    return
                }

                // inAppProductIds去掉purchaseProductIds；存储  purchaseProductIds  consumeProductIds
                val productIdsFiltered = productIds.filter {
                    // Example: productIds [a, b, c] with purchaseProductIds [b] gives
                    // inAppProductIds [a, c]. When purchaseProductIds is absent, all IDs are kept.
                    purchaseProductIds?.contains(it) != true
                }
                this.inAppProductIds = productIdsFiltered
                // An absent list leaves the stored list as it was rather than clearing it.
                if (purchaseProductIds != null) {
                    this.purchaseProductIds = purchaseProductIds
                }
                if (consumeProductIds != null) {
                    this.consumeProductIds = consumeProductIds
                }
                // Passes the full ID list. BillingSetupListener splits it by type again, using the
                // lists stored just above.
                queryProductDetails(productIds, result)
            }
            // 支付
            "purchaseProduct" -> {
                // Must match a product already loaded into productDetails, or the call fails with
                // "product null".
                val productId = call.argument<String>("productIdentifier")

                if (productId == null) {
                    result.error("paramError", "productIdentifier param null", null)
                    return
                }
                launchPurchaseFlow(productId, result)
            }
            // 获取device ID
            "getDeviceID" -> {
                // Android ID or the stored fallback UUID; null while no activity is attached.
                result.success(deviceId)
            }
            // 验证 延包
            "verifyPurchaseReceipt" -> {
                // Checks the owned INAPP purchases for this one product and answers with the
                // expiry map built by checkProductExpiry.
                val sharedSecret = call.argument<String>("sharedSecret")
                val productId = call.argument<String>("productId")

                if (productId == null) {
                    result.error("paramError", "productId param null", null)
                    return
                }
                // sharedSecret is read but not passed on.
                verifyNonConsumableProduct(productId, result)
            }
            // 验证 消耗
            "verifyConsumptionReceipt" -> {
                val sharedSecret = call.argument<String>("sharedSecret")
                val productId = call.argument<String>("productId")

                if (productId == null) {
                    result.error("paramError", "productId param null", null)
                    return
                }
                // Answers with order ID and purchase token when an owned INAPP purchase contains
                // productId.
                verifyConsumableProduct(productId, result)
            }
            // 验证 订阅
            "verifyReceipt" -> {
                val sharedSecret = call.argument<String>("sharedSecret")
                val productIds = call.argument<List<String>>("productIds")

                if (productIds == null) {
                    result.error("paramError", "productIds param null", null)
                    return
                }
                // Treats the subscription as live when any owned SUBS purchase contains one of
                // productIds.
                verifySubscriptions(productIds, result)
            }
            // 恢复 (所有在线商品)
            "restorePurchases" -> {
                // Runs the SUBS query and then the INAPP query one after the other. Restore
                // succeeds if an owned subscription is in inAppProductIds, or an owned in-app
                // purchase is in the non-consumable or consumable list.
                val subParams = QueryPurchasesParams.newBuilder()
                    .setProductType(BillingClient.ProductType.SUBS)
                val inAppParams = QueryPurchasesParams.newBuilder()
                    .setProductType(BillingClient.ProductType.INAPP)
                scope.launch {
                    val subPurchaseResult = withContext(Dispatchers.IO) {
                        billingClient.queryPurchasesAsync(subParams.build())
                    }
                    val inAppPurchaseResult = withContext(Dispatchers.IO) {
                        billingClient.queryPurchasesAsync(inAppParams.build())
                    }
                    Log.w("restorePurchases", "${subPurchaseResult.billingResult.responseCode}, ${inAppPurchaseResult.billingResult.responseCode}")
                    // Fails only when both queries fail. If just one succeeds, restore goes on and
                    // checks whatever lists were returned.
                    if (subPurchaseResult.billingResult.responseCode != BillingClient.BillingResponseCode.OK && inAppPurchaseResult.billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
                        QueryPurchasesJobResult.error(
                            result,
                            "Error from Google Play",
                        )
                    }
                    else{
                        var isSuccess = false
                        // The condition is true only for a non-null, non-empty list, so the !!
                        // below runs only on a real list.
                        if(subPurchaseResult.purchasesList?.isNullOrEmpty() != true) {
                            for (purchase in subPurchaseResult.purchasesList!!) {
                                for (productId in purchase.products) {
                                    if (inAppProductIds.contains(productId)) {
                                        isSuccess = true
                                    }
                                }
                            }
                        }
                        // Skipped once a subscription has already matched.
                        if(!isSuccess && inAppPurchaseResult.purchasesList?.isNullOrEmpty() != true) {
                            for (purchase in inAppPurchaseResult.purchasesList!!) {
                                for (productId in purchase.products) {
                                    if ((purchaseProductIds + consumeProductIds).contains(productId)) {
                                        isSuccess = true
                                    }
                                }
                            }
                        }
                        // Both outcomes go through QueryPurchasesJobResult, with "Nothing to
                        // Restore" when no owned product matched.
                        if (!isSuccess) {
                            QueryPurchasesJobResult.error(result, "Nothing to Restore")
                        }else{
                            QueryPurchasesJobResult.success(result, "Restore Success")
                        }
                    }
                }
            }
            // 获取订阅的周价
            "getWeeklyPrice" -> {
                // price is a yearly price. Example: 52.14 gives 52.14 * 7 / 365 ≈ 0.99995, which
                // formatPrice shows as 1.00 in the given currency.
                val price = call.argument<Double>("price")
                val localeIdentity = call.argument<String>("localeIdentity")
                val currencyCode = call.argument<String>("currencyCode")

                // localeIdentity is not required and not used, so formatting follows the device's
                // default locale.
                if (price == null || currencyCode == null) {
                    result.error("paramError", "null error", null)
                    return
                }
                result.success(formatWeeklyFromYearly(price, currencyCode))
            }
            // 获取订阅的周价
            "getWeeklyPriceForMonth" -> {
                // price is a monthly price. Example: 4.29 gives 4.29 * 7 / 30 = 1.001, which is
                // shown as about 1.00.
                val price = call.argument<Double>("price")
                val localeIdentity = call.argument<String>("localeIdentity")
                val currencyCode = call.argument<String>("currencyCode")

                if (price == null || currencyCode == null) {
                    result.error("paramError", "null error", null)
                    return
                }
                result.success(formatWeeklyFromMonthly(price, currencyCode))
            }
            "requestAsaToken" -> {
                result.success("")
            }
            else -> result.notImplemented()
        }
    }

    /**
     * Takes the default locale's currency format and switches its currency, so symbol placement
     * and separators follow the device locale. Currency.getInstance throws
     * IllegalArgumentException for a code it does not know.
     */
    private fun formatPrice(price: Double, currency: String): String {
        val currencyInstance = Currency.getInstance(currency)
        val format = NumberFormat.getCurrencyInstance()
        format.currency = currencyInstance

        return format.format(price)
    }

    /**
     * A week is taken as 7 of 365 days.
     */
    private fun formatWeeklyFromYearly(price: Double, currencyCode: String): String {
        val weeklyPrice = price * 7 / 365
        return formatPrice(weeklyPrice, currencyCode)
    }
    /**
     * A month is taken as 30 days.
     */
    private fun formatWeeklyFromMonthly(price: Double, currencyCode: String): String {
        val weeklyPrice = price * 7 / 30
        return formatPrice(weeklyPrice, currencyCode)
    }

    // Android ID, falling back to a stored random UUID
    fun getDeviceId(context: Context): String? {
        // A private preferences file that holds the fallback ID under "uuid".
        val sharedPreferences: SharedPreferences =
            context.getSharedPreferences("device_id", Context.MODE_PRIVATE)
        // The Android ID is tried first. The stored UUID is used only when it is null or empty.
        var deviceId: String? = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        if (deviceId.isNullOrEmpty()) {
            deviceId = sharedPreferences.getString("uuid", "")
            if (deviceId.isNullOrEmpty()) {
                // Generated once and saved, so later calls return the same value. apply writes to
                // disk asynchronously.
                deviceId = UUID.randomUUID().toString()
                sharedPreferences.edit().putString("uuid", deviceId).apply()
            }
        }
        return deviceId
    }


    /**
     * Saved for launchBillingFlow and for deviceId.
     */
    override fun onAttachedToActivity(@NonNull binding: ActivityPluginBinding) {
        activity = binding.activity
    }

    /**
     * Leaves activity unchanged. The reattach callback replaces it.
     */
    override fun onDetachedFromActivityForConfigChanges() {
    }

    override fun onReattachedToActivityForConfigChanges(@NonNull binding: ActivityPluginBinding) {
        activity = binding.activity
    }

    /**
     * Leaves activity unchanged as well.
     */
    override fun onDetachedFromActivity() {
    }

    // --------------- 支付相关
    private fun launchPurchaseFlow(productId: String, result: Result) {
        // Searches only the details loaded by the last successful retrieveProductsInfo.
        val pdetails = productDetails.firstOrNull { it.productId == productId }

        if (pdetails == null) {
            QueryPurchasesJobResult.error(result, "product null")
            return
        }

        // One-time products need only their details. Subscriptions also need an offer token.
        val productDetailsParams = if (pdetails.productType == BillingClient.ProductType.INAPP) {
            BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(pdetails)
                .build()
        } else {
            // Takes the first listed offer. The token is empty when the product has no offer list.
            val offerToken: String = pdetails.subscriptionOfferDetails?.first()?.offerToken ?: ""
            BillingFlowParams.ProductDetailsParams.newBuilder()
                // retrieve a value for "productDetails" by calling queryProductDetailsAsync()
                .setProductDetails(pdetails)
                // to get an offer token, call ProductDetails.subscriptionOfferDetails()
                // for a list of offers that are available to the user
                .setOfferToken(offerToken)
                .build()
        }
        // One product per billing flow.
        val productDetailsParamsList = listOf(productDetailsParams)
        val billingFlowParams =
            BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList)
                .build()
        // A local copy, so the null check smart-casts the mutable property.
        val activity = activity
        if (activity != null) {
            // Stored before the flow starts, because the outcome arrives later through
            // onPurchasesUpdated.
            this.pendingResult = result
            billingClient.launchBillingFlow(activity, billingFlowParams)
        }
    }

    private fun queryProductDetails(productIds: List<String>, result: Result) {
        // Starts a connection on every product query. The actual lookup runs in
        // BillingSetupListener once setup finishes.
        billingClient.startConnection(BillingSetupListener(productIds, this, result))
    }

    private fun verifySubscriptions(productIds: List<String>, result: Result) {
        val queryPurchasesParams = QueryPurchasesParams.newBuilder()
            .setProductType(BillingClient.ProductType.SUBS)
        // The callback answers result through checkSubscriptionExpiry.
        billingClient.queryPurchasesAsync(
            queryPurchasesParams.build()
        ) { billingResult, purchaseList ->
            this.checkSubscriptionExpiry(result, productIds, billingResult, purchaseList)
        }
    }

    /**
     * Logs the response and all purchases, then answers a map with "expiriedDate" and an empty
     * "receiptData". The fixed non-zero constant means a match was found, and 0.0 means no match
     * or a failed query.
     */
    private fun checkSubscriptionExpiry(
        result: Result,
        productIds: List<String>,
        billingResult: BillingResult,
        purchaseList: MutableList<Purchase>,
    ) {
        var expiration = true

        Log.e(
            "queryPurchasesRestore",
            "${billingResult.responseCode.toString()}--${
                purchaseList.joinToString {
                    it.toString()
                }
            }",
        )
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            purchaseList.forEach { purchase ->
                purchase.products.forEach {
                    // Example: productIds [s1] with an owned purchase of [s1] sets expiration to
                    // false, so the constant is returned.
                    if (productIds.contains(it)) {
                        expiration = false
                    }
                }
            }

            result.success(
                mapOf(
                    "expiriedDate" to if (expiration) {
                        0.0
                    } else {
                        // Fixed value that signals an owned product; it is not taken from the
                        // purchase.
                        4102444800000.0
                    },
                    "receiptData" to "",
                ),
            )

            return
        }

        // Any non-OK response is reported the same way as "not owned".
        result.success(
            mapOf(
                "expiriedDate" to 0.0,
                "receiptData" to "",
            ),
        )
    }

    private fun verifyConsumableProduct(productId: String, result: Result) {
        val queryPurchasesParams = QueryPurchasesParams.newBuilder()
            .setProductType(BillingClient.ProductType.INAPP)
        // The callback hands the outcome to handleInAppPurchaseResult.
        billingClient.queryPurchasesAsync(
            queryPurchasesParams.build()
        ) { billingResult, purchaseList ->
            this.handleInAppPurchaseResult(result, productId, billingResult, purchaseList)
        }
    }

    private fun handleInAppPurchaseResult(
        result: Result,
        productId: String,
        billingResult: BillingResult,
        purchaseList: MutableList<Purchase>,
    ) {
        Log.e(
            "queryPurchasesRestore",
            "${billingResult.responseCode.toString()}--${
                purchaseList.joinToString {
                    it.toString()
                }
            }",
        )

        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            // The first purchase listing productId wins. Its orderId may be null for some
            // purchases, and it is passed through unchanged.
            val purchase = purchaseList.firstOrNull { it.products.contains(productId) }

            if (purchase != null) {
                result.success(
                    mapOf(
                        "isSuccess" to true,
                        "productId" to productId,
                        "transactionId" to purchase.orderId,
                        "channel" to "Google Play",
                        "receipt_data" to purchase.purchaseToken,
                    ),
                )
            } else {
                // The query succeeded, but no owned purchase contains the product.
                result.success(
                    mapOf(
                        "isSuccess" to false,
                        "productId" to productId,
                        "channel" to "Google Play",
                        "error_msg" to "not purchased",
                    ),
                )
            }
        } else {
            // A failed query still answers success, with isSuccess false and the library's debug
            // message.
            result.success(
                mapOf(
                    "isSuccess" to false,
                    "productId" to productId,
                    "channel" to "Google Play",
                    "error_msg" to billingResult.debugMessage,
                ),
            )
        }
    }

    private fun verifyNonConsumableProduct(productId: String, result: Result) {
        val queryPurchasesParams = QueryPurchasesParams.newBuilder()
            .setProductType(BillingClient.ProductType.INAPP)
        // The callback answers through checkProductExpiry.
        billingClient.queryPurchasesAsync(
            queryPurchasesParams.build()
        ) { billingResult, purchaseList ->
            this.checkProductExpiry(result, productId, billingResult, purchaseList)
        }
    }

    /**
     * Same map shape as checkSubscriptionExpiry, but matches a single productId among INAPP
     * purchases.
     */
    private fun checkProductExpiry(
        result: Result,
        productId: String,
        billingResult: BillingResult,
        purchaseList: MutableList<Purchase>,
    ) {
        var expiration = true

        Log.e(
            "queryPurchasesRestore",
            "${billingResult.responseCode.toString()}--${
                purchaseList.joinToString {
                    it.toString()
                }
            }",
        )
        // Only an OK response can report ownership. Any other code falls through to the 0.0
        // answer.
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            purchaseList.forEach { purchase ->
                if (purchase.products.contains(productId)) {
                    expiration = false
                }
            }

            result.success(
                mapOf(
                    "expiriedDate" to if (expiration) {
                        0.0
                    } else {
                        4102444800000.0
                    },
                    "receiptData" to "",
                ),
            )

            return
        }

        result.success(
            mapOf(
                "expiriedDate" to 0.0,
                "receiptData" to "",
            ),
        )
    }

    //支付回调处理
    private fun onPurchasesUpdated(
        billingResult: BillingResult,
        purchases: MutableList<Purchase>?,
    ) {
        // Processing runs on the background scope and is not awaited, so Dart gets its answer
        // before acknowledgement or consumption finishes. The answer describes only the first
        // product of the first purchase.
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK &&
            purchases != null
        ) {
            scope.launch {
                for (purchase in purchases) {
                    processPurchase(purchase)
                }
            }

            pendingResult?.success(mapOf(
                "isSuccess" to true,
                "productId" to purchases[0].products[0],
                "transactionId" to purchases[0].orderId,
                "channel" to "Google Play",
                "receipt_data" to purchases[0].purchaseToken,
            ))
        } else if (billingResult.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            // User cancellation gets a fixed message. Other failures pass on the library's debug
            // message.
            pendingResult?.let { QueryPurchasesJobResult.error(it, "user cancel") }
        } else {
            pendingResult?.let { QueryPurchasesJobResult.error(it, billingResult.debugMessage) }
        }
        // Cleared in every branch, so an update that arrives with no purchase in flight answers
        // nothing.
        pendingResult = null
    }

    private suspend fun processPurchase(purchase: Purchase) {
        // Only completed purchases are handled. PENDING ones are left until a later update reports
        // them as purchased.
        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
            // The first product decides the type. An empty ID never matches the consumable list,
            // so a purchase with no products takes the acknowledge path.
            val productId = purchase.products.firstOrNull() ?: ""

            if (!consumeProductIds.contains(productId)) {
                // 非消耗型商品

                if (!purchase.isAcknowledged) {
                    // Skipped when the purchase is already acknowledged.
                    val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.purchaseToken)
                    withContext(Dispatchers.IO) {
                        billingClient.acknowledgePurchase(acknowledgePurchaseParams.build()) { billingResult ->
                        }
                    }
                }
            } else {
                // 消耗型商品
                val consumeParams = ConsumeParams.newBuilder()
                    .setPurchaseToken(purchase.purchaseToken)
                    .build()
                withContext(Dispatchers.IO) {
                    // Suspending extension. Once consumed, the product can be bought again.
                    billingClient.consumePurchase(consumeParams)
                }
            }
        }
    }

    /**
     * Runs the product-details query once the billing connection is set up. It reads the plugin's
     * stored ID lists and writes plugin.productDetails.
     */
    private class BillingSetupListener(
        private val productIds: List<String>,
        private val plugin: BillingPlugin,
        private val result: Result
    ) :
        BillingClientStateListener {
        /**
         * Goes on to the queries whatever the setup code is. If both queries then fail, Dart
         * receives an empty list.
         */
        override fun onBillingSetupFinished(billingResult: BillingResult) {
            Log.d("billing", " onBillingSetupFinished Success")
            // Example: productIds [s1, p1, c1] with purchase [p1] and consume [c1] gives SUBS [s1]
            // and INAPP [p1, c1].
            val subProductIds = productIds.filter {
                !(plugin.purchaseProductIds + plugin.consumeProductIds).contains(it)
            }
            var subProductParams: QueryProductDetailsParams? = null
            // No query is built for an empty list, and its result stays null below.
            if (subProductIds.isNotEmpty()) {
                subProductParams = QueryProductDetailsParams.newBuilder()
                    .setProductList(subProductIds.map {
                        QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(it)
                            .setProductType(BillingClient.ProductType.SUBS)
                            .build()
                    })
                    .build()
            }
            var inAppProductParams: QueryProductDetailsParams? = null
            // The INAPP list comes from the stored lists rather than from productIds.
            if ((plugin.purchaseProductIds + plugin.consumeProductIds).isNotEmpty()) {
                inAppProductParams = QueryProductDetailsParams.newBuilder()
                    .setProductList((plugin.purchaseProductIds + plugin.consumeProductIds).map {
                        QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(it)
                            .setProductType(BillingClient.ProductType.INAPP)
                            .build()
                    })
                    .build()
            }
            plugin.scope.launch {
                // The two queries run one after the other on IO.
                val subProductResult = withContext(Dispatchers.IO) {
                    subProductParams?.let { plugin.billingClient.queryProductDetails(it) }
                }
                val inAppProductResult = withContext(Dispatchers.IO) {
                    inAppProductParams?.let { plugin.billingClient.queryProductDetails(it) }
                }
                // A skipped query counts as not OK. When only one query succeeds, its details are
                // still used.
                if (subProductResult?.billingResult?.responseCode != BillingClient.BillingResponseCode.OK &&
                    inAppProductResult?.billingResult?.responseCode != BillingClient.BillingResponseCode.OK
                ) {
                    result.success(emptyList<Any>())
                    return@launch
                }
                // Replaces the earlier details, so launchPurchaseFlow sees only this query's
                // products.
                plugin.productDetails = (subProductResult?.productDetailsList ?: emptyList()) +
                    (inAppProductResult?.productDetailsList ?: emptyList())
                result.success(plugin.productDetails.map { item ->
                    Log.d("billing", " productDetails: " + item.productType)
                    if (item.productType == BillingClient.ProductType.SUBS) {
                        // Uses the last pricing phase of the first offer, so an offer with a trial
                        // followed by paid periods reports the paid price.
                        val pricingPhase = item.subscriptionOfferDetails?.get(0)
                            ?.pricingPhases?.pricingPhaseList?.lastOrNull()
                        mapOf(
                            "productIdentifier" to item.productId,
                            "localizedTitle" to item.title,
                            "localizedSubscriptionPeriod" to "",
                            "localizedPrice" to (pricingPhase?.formattedPrice ?: ""),
                            "localeIdentifier" to "",
                            "currencyCode" to (pricingPhase?.priceCurrencyCode ?: ""),
                            "introductoryPrice" to "",
                            "price" to (if (pricingPhase != null) pricingPhase.priceAmountMicros / 1_000_000.0 else 0.0)
                        )
                    } else {
                        val offerDetails = item.oneTimePurchaseOfferDetails
                        mapOf(
                            "productIdentifier" to item.productId,
                            "localizedTitle" to item.title,
                            "localizedSubscriptionPeriod" to "",
                            "localizedPrice" to (offerDetails?.formattedPrice ?: ""),
                            "localeIdentifier" to "",
                            "currencyCode" to (offerDetails?.priceCurrencyCode ?: ""),
                            "introductoryPrice" to "",
                            "price" to (if (offerDetails != null) offerDetails.priceAmountMicros / 1_000_000.0 else 0.0)
                        )
                    }
                })
            }
        }

        /**
         * Nothing reconnects here. The next retrieveProductsInfo call starts a new connection.
         */
        override fun onBillingServiceDisconnected() {
        }
    }
}
