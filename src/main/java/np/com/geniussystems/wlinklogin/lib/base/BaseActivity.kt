package np.com.geniussystems.wlinklogin.lib.base

import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import np.com.geniussystems.wlinklogin.lib.helper.Constant

/**
 * Abstract Base Class that other activities extend so that it allows us to
 * do some common custom implementations in one file.
 * On Back Pressed the overriden function gets executed and it
 * sends a broadcast so that the receiver knows the back button was pressed.
 */
abstract class BaseActivity : AppCompatActivity() {


    /**
     * The broadcast is sent after super.onBackPressed(), so by default the activity is already
     * finishing when receivers see the "back_press" value under "from".
     */
    override fun onBackPressed() {
        super.onBackPressed()
        //this is broadcaster(@sendBroadcast) that tells the receiver that back was pressed,
        //so that it can do further process on it.
        val intent = Intent(Constant.RECEIVER_ACTION)
        intent.putExtra("from", "back_press")

        sendBroadcast(intent)
    }


}
