/*
 * Wraps either a value or a Throwable; each companion factory sets only one.
 */
package np.com.geniussystems.flutter_gerp_plugin.api.response

import java.util.Objects

open class Result<T>(private val data: T? = null, private val error: Throwable? = null) {

    val isFailure: Boolean
        get() = error != null

    /**
     * False for null data, so fromData(null) is neither success nor failure.
     */
    val isSuccess: Boolean
        get() = data != null


    /**
     * Throws NullPointerException with that message when data is null, as on failures.
     */
    fun getOrThrow(): T {
        return Objects.requireNonNull<T>(data, "Data is null")
    }

    fun getOrNull(): T? {
        return data
    }

    fun exceptionOrNull() : Throwable? {
        return error
    }

    fun exceptionOrThrow() : Throwable {
        return Objects.requireNonNull<Throwable>(error, "Error is null")
    }

    companion object {
        fun <T> fromData(data: T): Result<T> {
            return Result(data = data)
        }

        fun <T> fromError(error: Throwable): Result<T> {
            return Result(error = error)
        }
    }
}
