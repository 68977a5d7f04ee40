/*
 * Gates PRO features behind a one-time Google Play purchase. ProUi keeps one ProController per
 * activity, and guard runs an action only when a purchase token is stored; otherwise it shows a
 * toast and the offer dialog. A purchase goes from the dialog through connect, a product query for
 * "pro" and the billing flow. onPurchasesUpdated then acknowledges the purchase, stores its token
 * and increments revision. ProShell keys its content on revision, so the screen is rebuilt with
 * PRO enabled. install must run for an activity before show or guard can open the dialog there.
 */
package store.tastyplay.clothesstock

import android.app.AlertDialog
import android.content.Context
import android.widget.Toast

import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.ui.Modifier
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams

import java.util.concurrent.ConcurrentHashMap

object ProUi {
    /**
     * Kept as Compose state so that reads in ProShell recompose when a purchase bumps it.
     */
    private val revisionState = mutableIntStateOf(0)
    var revision: Int
        get() = revisionState.intValue
        set(value) { revisionState.intValue = value }
    /**
     * Keyed by activity instance, so a recreated activity gets its own controller, and onDestroy
     * removes the old one.
     */
    private val controllers = ConcurrentHashMap<ComponentActivity, ProController>()

    fun install(activity: ComponentActivity) {
        // Repeated installs for the same activity keep the first controller, so only one lifecycle
        // observer and billing client exist per activity.
        if (!controllers.containsKey(activity)) controllers[activity] = ProController(activity)
    }

    fun release(activity: ComponentActivity) { controllers.remove(activity) }
    fun show(activity: ComponentActivity) { controllers[activity]?.show() }

    fun guard(activity: ComponentActivity, scope: String, action: () -> Unit) {
        // Reads the stored token on each call, so a purchase recorded a moment earlier is seen
        // immediately.
        if (ProPurchase(activity).active()) action()
        else {
            Toast.makeText(activity, "$scope — функция PRO", Toast.LENGTH_LONG).show()
            show(activity)
        }
    }
}

/**
 * PRO is active only once a purchase has been recorded on this device.
 */
class ProPurchase(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences("pro-purchase", Context.MODE_PRIVATE)

    /**
     * Only the token's presence counts; its value is never checked here.
     */
    fun active() = prefs.getString("token", null) != null
    fun record(purchaseToken: String) { prefs.edit().putString("token", purchaseToken).apply() }
}

/**
 * The PRO offer and its purchase through Google Play Billing. The controller ends its billing
 * connection and releases itself from ProUi when the activity is destroyed.
 */
class ProController(private val activity: ComponentActivity) : PurchasesUpdatedListener, DefaultLifecycleObserver {
    /**
     * Pending one-time purchases are enabled, and this controller receives every purchase update
     * through onPurchasesUpdated.
     */
    private val client = BillingClient.newBuilder(activity).setListener(this)
        .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build()).build()

    init { activity.lifecycle.addObserver(this) }

    fun show() {
        AlertDialog.Builder(activity).setTitle("PRO")
            .setMessage("Каталог более 20 вариантов, до 500.\nОтчёты: инвентаризация PDF, остатки и движения CSV.")
            .setPositiveButton("Купить") { _, _ -> buy() }
            .setNegativeButton("Отмена", null).show()
    }

    /**
     * The product query callback can arrive off the main thread, which is why the billing flow is
     * launched through runOnUiThread.
     */
    private fun buy() = connect {
        val product = QueryProductDetailsParams.Product.newBuilder()
            .setProductId("pro").setProductType(BillingClient.ProductType.INAPP).build()
        client.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(listOf(product)).build()) { result, details ->
            val found = details.firstOrNull()
            // A failed query and an empty result both end in the same unavailable toast.
            if (result.responseCode != BillingClient.BillingResponseCode.OK || found == null) unavailable()
            else activity.runOnUiThread {
                val params = BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(found).build()
                client.launchBillingFlow(activity, BillingFlowParams.newBuilder().setProductDetailsParamsList(listOf(params)).build())
            }
        }
    }

    private fun connect(ready: () -> Unit) {
        // Reuses a live connection; otherwise ready runs only after setup reports OK.
        if (client.isReady) return ready()
        client.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(result: BillingResult) {
                if (result.responseCode == BillingClient.BillingResponseCode.OK) ready() else unavailable()
            }
            override fun onBillingServiceDisconnected() {}
        })
    }

    private fun unavailable() = activity.runOnUiThread {
        Toast.makeText(activity, "Покупка PRO сейчас недоступна", Toast.LENGTH_LONG).show()
    }

    /**
     * Cancelled or failed results are ignored. Pending purchases and purchases without the "pro"
     * product are filtered out, so nothing is recorded for them.
     */
    override fun onPurchasesUpdated(result: BillingResult, purchases: List<Purchase>?) {
        if (result.responseCode != BillingClient.BillingResponseCode.OK) return
        purchases.orEmpty().filter { it.purchaseState == Purchase.PurchaseState.PURCHASED && "pro" in it.products }.forEach {
            if (!it.isAcknowledged) {
                // The acknowledgement result is not awaited; the token is recorded whether or not
                // acknowledging succeeds.
                client.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder().setPurchaseToken(it.purchaseToken).build()) {}
            }
            ProPurchase(activity).record(it.purchaseToken)
            // Posted to the UI thread because this callback may arrive elsewhere while revision
            // drives Compose state.
            activity.runOnUiThread { ProUi.revision++ }
        }
    }

    /**
     * Ending the connection and removing the map entry keep the destroyed activity from staying
     * referenced by ProUi.
     */
    override fun onDestroy(owner: LifecycleOwner) {
        client.endConnection()
        ProUi.release(activity)
    }
}

/**
 * The app's theme and surface; the content is rebuilt whenever ProUi.revision changes.
 */
@Composable
fun ProShell(content: @Composable () -> Unit) {
    MaterialTheme {
        // When revision changes, key discards and rebuilds the content, including its remembered
        // state.
        Surface(Modifier.fillMaxSize()) { key(ProUi.revision) { content() } }
    }
}
