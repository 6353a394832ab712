package np.com.geniussystems.wlinklogin.lib.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import np.com.geniussystems.wlinklogin.lib.R
import np.com.geniussystems.wlinklogin.lib.UsersModel

/**
 * Adapter for displaying list of users in RecyclerView
 *
 * @param list List of users to display
 * @param onClickListener Callback for handling user selection
 */
class UserListAdapter(val list: ArrayList<UsersModel?>, val onClickListener: OnClickListener) :
    RecyclerView.Adapter<UserListAdapter.UserListViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): UserListViewHolder {
        val v =
            LayoutInflater.from(parent.context).inflate(R.layout.rv_list_item, parent, false)
        return UserListViewHolder(v)
    }

    /**
     * A null entry in list sets both texts to null, which a TextView shows as empty.
     */
    override fun onBindViewHolder(holder: UserListViewHolder, position: Int) {
        holder.userName?.text = list[position]?.username
        holder.fullName?.text = list[position]?.fullName

        // The listener gets the username of the item at the position bound here; rows whose layout
        // lacks a view are skipped by the null-safe calls.
        holder.rootView?.setOnClickListener{
            onClickListener.onUserClick(list[position]?.username)
        }
    }

    override fun getItemCount(): Int {
        return list.size
    }

    /**
     * ViewHolder for user list items
     *
     * @param itemView The view for the list item
     */
    inner class UserListViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * findViewById returns null when rv_list_item lacks the id, hence the nullable types.
         */
        val userName: TextView? = itemView.findViewById(R.id.tvUserName)
        val fullName: TextView? = itemView.findViewById(R.id.tvFullName)
        val rootView: LinearLayout? = itemView.findViewById(R.id.root_layout)
    }
}
