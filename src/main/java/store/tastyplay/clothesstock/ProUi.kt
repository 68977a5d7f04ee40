package store.tastyplay.clothesstock

import android.widget.Toast

import androidx.activity.ComponentActivity
import androidx.compose.runtime.mutableIntStateOf

import java.util.concurrent.ConcurrentHashMap

object ProUi {
    private val revisionState = mutableIntStateOf(0)
    var revision: Int
        get() = revisionState.intValue
        set(value) { revisionState.intValue = value }
    /**
     * One controller per activity; release must be called or the map keeps the activity.
     */
    private val controllers = ConcurrentHashMap<ComponentActivity, ProController>()

    fun install(activity: ComponentActivity) {
        // A repeated install keeps the existing controller instead of replacing it.
        if (!controllers.containsKey(activity)) controllers[activity] = ProController(activity)
    }

    fun release(activity: ComponentActivity) { controllers.remove(activity) }
    fun show(activity: ComponentActivity) { controllers[activity]?.show() }

    /**
     * Runs action only while the PRO purchase is active; otherwise shows a toast naming scope and
     * opens the controller.
     */
    fun guard(activity: ComponentActivity, scope: String, action: () -> Unit) {
        if (ProPurchase(activity).active()) action()
        else {
            Toast.makeText(activity, "$scope — функция PRO", Toast.LENGTH_LONG).show()
            show(activity)
        }
    }
}
