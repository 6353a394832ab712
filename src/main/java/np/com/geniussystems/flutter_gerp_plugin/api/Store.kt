/*
 * Holds the current Config for the whole process, and reading it before any assignment throws
 * NullPointerException.
 */
package np.com.geniussystems.flutter_gerp_plugin.api

internal object Store {

    private var configValue: Config? = null

    var config: Config
        get() = configValue ?: throw NullPointerException("Config cannot be null")
        set(value) {
            configValue = value
        }

}
