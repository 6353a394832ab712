/*
 * Decodes the JWT passed as the "token" extra, turns each entry of its "user_list" claim into a
 * row, and lists them vertically. Tapping a row calls onUserClick, which broadcasts the result on
 * "np.com.worldlink.LOGIN_RESULT" to this app's package and closes the screen. The userSelected
 * flag is shared between onUserClick and onDestroy so that only one result is sent. With no token
 * extra, no adapter is attached and the list stays blank.
 */
package np.com.geniussystems.wlinklogin.lib

import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.auth0.android.jwt.JWT

import kotlinx.coroutines.launch

import np.com.geniussystems.wlinklogin.lib.adapter.OnClickListener
import np.com.geniussystems.wlinklogin.lib.adapter.UserListAdapter
import np.com.geniussystems.wlinklogin.lib.model.User

class UserSelectionActivity : AppCompatActivity(), OnClickListener {
    private lateinit var listView: RecyclerView
    /**
     * Elements are nullable only to match the list type UserListAdapter takes.
     */
    private lateinit var listItems: ArrayList<UsersModel?>
    private var token: String? = null
    /**
     * Set by onUserClick and read by onDestroy, which runs after finish().
     */
    private var userSelected = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_selection)

        listItems = ArrayList()

        listView = findViewById(R.id.user_selection_list)
        token = intent.getStringExtra("token")

        token?.let {
            val jwt = JWT(it)
            // clientName becomes the visible full name and machineName becomes the username that
            // is reported on tap.
            val users = jwt.getClaim("user_list").asList(User::class.java)
            for (i in users.indices) {
                val fullName = users[i].clientName.toString()
                val username = users[i].machineName.toString()
                listItems.add(UsersModel(fullName, username))
            }

            listView.layoutManager =
                LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
            // The rows are built once here and never change afterwards.
            listView.setHasFixedSize(true)
            val adapter = UserListAdapter(listItems, this)
            listView.adapter = adapter
        }
    }

    override fun onUserClick(username: String?) {
        lifecycleScope.launch {
            val intent = Intent("np.com.worldlink.LOGIN_RESULT")
            // Limits delivery to receivers in this app's own package.
            intent.setPackage(packageName)
            // The success extras carry the same token that was received, plus the tapped row's
            // username.
            token?.let {
                intent.putExtra("is_success", true)
                intent.putExtra("token", it)
                intent.putExtra("username", username)
            } ?: run {
                intent.putExtra("is_error", true)
            }
            // Must be set before finish(), or onDestroy would also send the back_press result.
            userSelected = true
            sendBroadcast(intent)
            finish()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Only a screen that closes without a selection (Back) reports "from" = "back_press"; a
        // selection or a configuration change reports nothing here.
        if (isFinishing && !userSelected) {
            val intent = Intent("np.com.worldlink.LOGIN_RESULT")
            intent.setPackage(packageName)
            intent.putExtra("from", "back_press")
            sendBroadcast(intent)
        }
        finish()
    }
}
