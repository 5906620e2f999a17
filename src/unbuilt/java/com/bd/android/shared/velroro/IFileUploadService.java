/*
 * Declares a single upload call taking a URL string and request body.
 */
package com.bd.android.shared.velroro;

import on.g0_2;
import on.i0_2;

import zo.o_2;
import zo.y_2;

public interface IFileUploadService {

    @o_2
    yo.d_2<i0_2> uploadFile(@y_2 String url, @zo.a_2 g0_2 requestBody);

}
