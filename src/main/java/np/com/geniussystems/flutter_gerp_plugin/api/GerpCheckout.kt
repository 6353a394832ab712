/*
 * A fragment with no view of its own that opens GerpSdkMainActivity and passes the checkout result
 * from a view model back to its host activity. The Config is kept in Store for reading elsewhere,
 * and the fragment is added under a fixed tag so that a second create call reuses it. The host
 * must implement ICheckOutListener, or attaching throws.
 */
package np.com.geniussystems.flutter_gerp_plugin.api

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import np.com.geniussystems.flutter_gerp_plugin.api.response.Checkout
import np.com.geniussystems.flutter_gerp_plugin.api.response.Result
import np.com.geniussystems.flutter_gerp_plugin.model.GerpSdkViewModel
import np.com.geniussystems.flutter_gerp_plugin.ui.GerpSdkMainActivity

class GerpCheckout : Fragment() {

    private var listener: ICheckOutListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Puts the config back into Store when the fragment is recreated from its arguments, since
        // Store holds it only in memory.
        arguments?.let {
            Store.config = it.getSerializable(ARG_CHECKOUT_CONFIG) as Config
        }
        // The view model is scoped to this fragment, so the checkout value observed here lives as
        // long as the fragment.
        registerViewModel()
        showCheckoutPage()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is ICheckOutListener) {
            listener = context
        } else {
            throw RuntimeException("$context must implement ICheckOutListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    companion object {

        private const val ARG_CHECKOUT_CONFIG = "ARG_CHECKOUT_CONFIG"
        private const val TAG_FRAGMENT = "GERP_CHECKOUT_FRAGMENT_TAG"

        /**
         * Create new Gerp checkout page.
         * Just call this function inside `onCreate` method of your Activity.
         * @param context Requires FragmentActivity instance
         * @param config Checkout configuration.
         */
        @JvmStatic
        fun create(context: FragmentActivity, config: Config) {
            Store.config = config
            val rootFragment = context.supportFragmentManager.findFragmentByTag(TAG_FRAGMENT)
            // The first call adds the fragment, and its onCreate opens the checkout page. If the
            // fragment already exists, that onCreate does not run again, so the page is started
            // here directly.
            if (rootFragment == null) {
                val fragment = newInstance(config)
                context.supportFragmentManager.beginTransaction().add(fragment, TAG_FRAGMENT)
                    .commit()
            } else {
                context.startActivity(Intent(context, GerpSdkMainActivity::class.java))
            }
        }

        @JvmStatic
        private fun newInstance(config: Config): GerpCheckout {
            val fragment = GerpCheckout()
            val args = Bundle()
            args.putSerializable(ARG_CHECKOUT_CONFIG, config)
            fragment.arguments = args
            return fragment
        }

    }

    private fun registerViewModel() {
        val viewModel = ViewModelProviders.of(this).get(GerpSdkViewModel::class.java)
        // The observer is tied to this fragment's lifecycle. A null value is ignored, and the data
        // and the error are each wrapped into a Result for the listener.
        viewModel.checkout.observe(this, Observer { result ->
            result?.let {
                it.getOrNull()?.let { data ->
                    Log.e("GerpCheckout","getOrNull")
                    // The listener is null after onDetach, so a result that arrives then is
                    // dropped.
                    listener?.onResult(Result.fromData(data))
                }
                it.exceptionOrNull()?.let { error ->
                    listener?.onResult(Result.fromError(error))
                }
            }
        })
    }

    private fun showCheckoutPage() {
        val checkout = Intent(context, GerpSdkMainActivity::class.java)
        startActivity(checkout)
    }


    /**
     * Implemented by the host activity, and in this plugin SplashActivity receives the top-up
     * outcome here.
     */
    interface ICheckOutListener {
        fun onResult(response: Result<Checkout>)
    }
}
