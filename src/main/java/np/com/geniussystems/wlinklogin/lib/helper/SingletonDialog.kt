/*
 * Shows one progress dialog at a time with a message, through the shared instance in the companion
 * object. show builds a fresh Dialog from the progress_bar layout unless the current one is on
 * screen, and dismiss closes whichever dialog show last built.
 */
package np.com.geniussystems.wlinklogin.lib.helper

import android.app.Dialog
import android.content.Context
import android.view.View
import android.view.Window
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import np.com.geniussystems.wlinklogin.lib.R

class SingletonDialog private constructor() {
    private var dialog: Dialog? = null



    fun show(context: Context?, message: String) {
        // A dialog still showing is kept, so a second call with a new message changes nothing; a
        // dismissed or never-built one is replaced.
        if (dialog != null) {
            if (dialog!!.isShowing) {
                return
            }
        }
        // A null context leaves dialog null, so every later step is skipped and nothing appears.
        dialog = context?.let { Dialog(it) }
        dialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog?.setContentView(R.layout.progress_bar)
        dialog?.window?.setLayout(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.WRAP_CONTENT)

        val text = dialog?.findViewById<TextView>(R.id.progress_text)
        text?.setText(message)
        text?.visibility = View.VISIBLE
        dialog?.setCancelable(true)
        dialog?.show()
    }

    fun dismiss() {
        if (dialog?.isShowing == true) {
            dialog!!.dismiss()
        }
    }

    companion object {
         val instance = SingletonDialog()
    }
}
