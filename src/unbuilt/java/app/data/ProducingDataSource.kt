/*
 * Implements e_2 by passing each d_2 given to a into the stored function and returning its result.
 */
package app.data

import java.io.IOException
import r2.d_2
import r2.e_2

class ProducingDataSource<T> : e_2<T> {
    private val produceData: (d_2) -> T

    constructor(produceNewData: (d_2) -> T) {
        produceData = produceNewData
    }


    @Throws(IOException::class)
    override suspend fun a(ex: d_2): T {
        return produceData(ex)
    }

}
