/*
 * Singleton that keeps the locally stored pro flag in step with the one-time pro product on Google
 * Play. initialize must run first, since every other path uses the lateinit client. checkPurchases
 * either queries owned purchases directly, or connects, fetches product details into
 * productDetailsParamsList and then queries purchases. processPurchases and the purchase callbacks
 * acknowledge new purchases and route each status change through restartApp. restartApp saves
 * Persistent.isPro and notifies the registered BillingCommunicator; when none is registered, it
 * sets shouldRestart so that initializeBillingCommunicator delivers the notification later.
 */
package com.lanrenex.util

import android.app.Activity
import android.content.Context
import androidx.appcompat.app.AppCompatActivity
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ConsumeResponseListener
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.Purchase.PurchaseState
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.lanrenex.TunerActivity
import com.lanrenex.logic.Persistent
import kotlin.jvm.JvmStatic

object BillingManager : PurchasesUpdatedListener {
    /**
     * Created once by initialize; using it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var mBillingClient: BillingClient
    /**
     * Referring to ITEM_SKU_PRO before its declaration works because a const val is a compile-time
     * constant inlined here.
     */
    private val LIST_OF_PRODUCTS: List<String> = listOf(
        ITEM_SKU_PRO
    )
    /**
     * Product details cached by queryProductDetails and read by launchBillingFlow; assigned in the
     * init block below.
     */
    private var productDetailsParamsList: MutableList<ProductDetails>
    private var billingCommunicator: BillingCommunicator? = null
    private const val ITEM_SKU_PRO = "pro.version"
    /**
     * Set when a status change happened while no communicator was registered.
     */
    private var shouldRestart = false

    @JvmStatic
    fun initialize(context: Context) {
        // Repeated calls keep the first client and its context and only log.
        if (!::mBillingClient.isInitialized) {
            mBillingClient = BillingClient.newBuilder(context)
                .enablePendingPurchases().setListener(this).build()
        } else {
            SLog.d(BillingManager::class.java.simpleName + " is already initialized")
        }
    }

    @JvmStatic
    fun unInitializeBillingCommunicator() {
        billingCommunicator = null
    }

    @JvmStatic
    fun initializeBillingCommunicator(appCompatActivity: AppCompatActivity?) {
        // Casts through TunerActivity, so another activity type throws ClassCastException, while
        // null simply clears the communicator. A change recorded earlier by restartApp is
        // delivered here and the flag cleared.
        billingCommunicator = (appCompatActivity as TunerActivity?) as BillingCommunicator?
        if (shouldRestart) {
            billingCommunicator?.paymentStatusChanged()
            shouldRestart = false
        }
    }

    @JvmStatic
    fun checkPurchases() {
        SLog.d("checkSubscription")
        // When the client is not ready, connecting leads to queryProductDetails, which queries
        // purchases only after details arrive, so the check is deferred rather than skipped.
        if (mBillingClient.isReady) {
            queryPurchases()
        } else {
            connectWithGooglePlay()
        }
    }

    private fun connectWithGooglePlay() {
        mBillingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingResponseCode.OK) {
                    queryProductDetails()
                    SLog.d("onBillingSetupFinished")
                }
            }

            // Only logs; the next checkPurchases call sees isReady false and connects again.
            override fun onBillingServiceDisconnected() {
                SLog.d("onBillingServiceDisconnected")
            }
        })
    }

    /**
     * In order to make purchases, you need to have the `productDetails` object first.
     * This method is to request a list of all products via Google Play Billing Library.
     */
    fun queryProductDetails() {
        val paramBuilder = QueryProductDetailsParams.newBuilder()
        val productList = LIST_OF_PRODUCTS.map {
            QueryProductDetailsParams.Product.newBuilder()
                .setProductId(it)
                .setProductType(BillingClient.ProductType.INAPP)
                .build()
        }

        val params = paramBuilder.setProductList(productList).build()
        SLog.d("queryProductDetailsAsync")
        // Replaces the cache only on an OK result with at least one product, so a failed or empty
        // reply keeps earlier details and skips the purchase query.
        mBillingClient.queryProductDetailsAsync(params) { billingResult: BillingResult, productDetailsList: MutableList<ProductDetails> ->

            // check billingResult
            // process returned productDetailsList
            if (billingResult.responseCode == BillingResponseCode.OK &&
                productDetailsList.isNotEmpty()) {
                productDetailsParamsList.clear()
                for (productDetails in productDetailsList) {
                    productDetailsParamsList.add(productDetails)
                }
                if (productDetailsParamsList.size > 0) {
                    queryPurchases()
                }
            }
        }
    }

    private fun queryPurchases() {
        mBillingClient.queryPurchasesAsync(
            QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP)
                .build()
        ) { _: BillingResult, purchasesList: List<Purchase> ->
            processPurchases(purchasesList)
        }
    }

    /**
     * Reconciles the local flag with Play: a pro purchase while free either restores pro directly
     * when already acknowledged, or goes through handlePurchase to be acknowledged, and an empty
     * list while pro resets to free. Example: local isPro true with an empty list calls
     * restartApp(false); local false with an acknowledged pro purchase calls restartApp(true).
     * Purchases of other products are passed over.
     */
    private fun processPurchases(purchasesList: List<Purchase>?) {
        if (purchasesList != null) {
            if (purchasesList.isNotEmpty()) {
                for (purchase in purchasesList) {
                    if (purchase.products.contains(ITEM_SKU_PRO)) {
                        if (!Persistent.persistent.isPro) {
                            SLog.d("Pro user, in free mode!")
                            if (purchase.isAcknowledged) {
                                restartApp(true)
                            } else {
                                handlePurchase(purchase)
                            }
                        } else {
                            SLog.d("Pro user, pro mode - do nothing")
                        }
                    }
                }
            } else {
                if (Persistent.persistent.isPro) {
                    restartApp(false)
                }
            }
        } else {
            if (Persistent.persistent.isPro) {
                SLog.d("No purchases, but pro mode!")
                restartApp(false)
            }
        }
    }

    /**
     * Persists the flag before notifying, so the receiver reads the new value; the notification is
     * either immediate or held in shouldRestart.
     */
    private fun restartApp(isPro: Boolean) {
        Persistent.persistent.isPro = isPro
        Persistent.persistent.save()
        if (billingCommunicator != null) {
            billingCommunicator!!.paymentStatusChanged()
            shouldRestart = false
        } else {
            shouldRestart = true
        }
    }

    /**
     * Consuming the purchase token and getting OK sets the local state back to free.
     */
    fun consumePurchase(purchase: Purchase) {
        // this is the key section where logic is included to consume a purchase.

        val consumeParams = ConsumeParams.newBuilder()
            .setPurchaseToken(purchase.purchaseToken)
            .build()
        val listener = ConsumeResponseListener { billingResult: BillingResult, outToken: String? ->
            if (billingResult.responseCode == BillingResponseCode.OK) {
                restartApp(false)
            }
        }
        mBillingClient.consumeAsync(consumeParams, listener)
    }

    @JvmStatic
    fun launchBillingFlow(activity: Activity?) {
        SLog.d("launchBillingFlow")
        // Depends on queryProductDetails having filled the cache; before that, nothing is
        // launched.
        if (productDetailsParamsList.isNotEmpty()) {
            // This local list shadows the cached field and holds the flow params built from each
            // cached product.
            val productDetailsParamsList = productDetailsParamsList
                .map { productDetails ->
                     if (productDetails.oneTimePurchaseOfferDetails != null) {
                         BillingFlowParams.ProductDetailsParams.newBuilder()
                             .setProductDetails(productDetails)
                             .build()
                     } else {
                         null
                     }
                }
            val billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList)
                .build()
            // A null activity builds the params but launches nothing.
            if (activity != null) {
                mBillingClient.launchBillingFlow(activity, billingFlowParams)
            }
        } else {
            SLog.d("productDetailsParamsList empty")
        }
    }

    init {
        productDetailsParamsList = ArrayList()
    }

    /**
     * Implement [PurchasesUpdatedListener].
     */
    override fun onPurchasesUpdated(
        billingResult: BillingResult,
        purchases: List<Purchase>?
    ) {
        // A non-OK result, such as a user cancel, or a null list changes nothing.
        if (billingResult.responseCode == BillingResponseCode.OK && purchases != null) {
            for (purchase in purchases) {
                handlePurchase(purchase)
            }
        }
    }

    private fun handlePurchase(purchase: Purchase) {
        // Pending or already acknowledged purchases are left alone; only purchased, unacknowledged
        // ones are acknowledged.
        if (purchase.purchaseState == PurchaseState.PURCHASED) {
            if (!purchase.isAcknowledged) {
                val acknowledgePurchaseParams =
                    AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.purchaseToken)
                val acknowledgePurchaseResponseListener =
                    AcknowledgePurchaseResponseListener { billingResult: BillingResult ->
                        val isPro = billingResult.responseCode == BillingResponseCode.OK
                        restartApp(isPro)
                    }

                mBillingClient.acknowledgePurchase(
                    acknowledgePurchaseParams.build(),
                    acknowledgePurchaseResponseListener
                )
            }
        }
    }
}
