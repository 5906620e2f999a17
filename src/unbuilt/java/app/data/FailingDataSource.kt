/*
 * Implements e_2 with an a that always throws the d_2 it receives.
 */
package app.data

import r2.d_2
import r2.e_2

class FailingDataSource<T> : e_2<T> {
    @Throws(d_2::class)
    override suspend fun a(ex: d_2): T {
        throw ex
    }
}
