/*
 * Wraps Throwable.addSuppressed behind a reflective lookup, so a suppressed exception is attached
 * only where the runtime provides the method. The Method objects are resolved once, when the
 * private cache object is first used.
 */
package lang.reflect

import java.lang.reflect.Method
import mo.a_2
import ul.b_2
import ul.d_2

open class ThrowableSuppressor() {
    open fun addSuppressedSafely(cause: Throwable, exception: Throwable) {
        // When the lookup found nothing, the safe call skips the invoke and the suppressed
        // exception is dropped.
        ReflectionCache.addSuppressedMethod?.invoke(cause, exception)
    }

    open fun newBackend(): d_2 {
        return b_2()
    }

    open fun getFallback(): a_2? {
        throw NullPointerException()
    }

    // Looked up reflectively; null where the runtime's Throwable lacks the method
    private object ReflectionCache {
        val addSuppressedMethod: Method? = run {
            val targets = listOf(Throwable::class.java)
            var candidate: Method? = null

            for (method in Throwable::class.java.methods) {
                if (method.name != "addSuppressed") continue

                val types = method.parameterTypes
                // Only an overload taking exactly one Throwable parameter qualifies, and the first
                // match wins.
                if (types.size == 1 && types[0] in targets) {
                    candidate = method
                    break
                }
            }

            candidate
        }
    
        val getSuppressedMethod: Method? = findGetSuppressedMethod()

        private fun findGetSuppressedMethod(): Method? {
            for (method in Throwable::class.java.methods) {
                // Takes the first public getSuppressed method without checking its parameter
                // types.
                if (method.name != "getSuppressed") continue
                return method
            }

            return null
        }
    }
}
