package np.com.geniussytem.expresswifi

import android.app.Activity
import android.content.Intent
import android.os.Looper

import io.flutter.plugin.common.MethodCall

import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Runs the app as its users do: MainActivity starts through the FlutterActivity stand-in, this
 * class plays the Dart side, and it plays Android's part where Robolectric does not (starting
 * the next activity from its recorded intent, handing a result back).
 */
class AppRun {
    val main: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val dart = main.flutterEngine.dartExecutor

    fun call(channel: String, method: String, arguments: Any?) = dart.callFromDart(channel, method, arguments)

    /** The next call the Android side sends to Dart on this channel, waited for. */
    fun nextCall(channel: String): MethodCall = waitFor { dart.nextCallToDart(channel) }

    /** The intent of the next activity the app starts, waited for. */
    fun nextIntent(): Intent = waitFor { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }

    /** Starts the next activity the app asks for, which must be of this type. */
    fun <T : Activity> next(type: Class<T>, intent: Intent = nextIntent()): T {
        assertEquals(type.name, intent.component?.className)
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    /** Hands a finished activity's result to MainActivity, for the request that started it. */
    fun returnResult(request: Intent, finished: Activity) {
        waitFor { finished.isFinishing.takeIf { it } }
        shadowOf(main).receiveResult(request, shadowOf(finished).resultCode, shadowOf(finished).resultIntent)
    }
}

/** Runs the main looper until get gives a value; fails after 10 seconds. */
fun <T> waitFor(get: () -> T?): T {
    val end = System.currentTimeMillis() + 10_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        get()?.let { return it }
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(10)
    }
}
