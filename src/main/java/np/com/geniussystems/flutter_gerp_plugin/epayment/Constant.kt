/*
 * Holds TYPE, a shared string constant whose value is type.
 */
package np.com.geniussystems.flutter_gerp_plugin.epayment

object Constant {
    const val TYPE = "type"
}
