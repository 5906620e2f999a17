/*
 * Forwards each lifecycle callback to the matching static method of r2.b_2; only start and stop do
 * more work.
 */
package com.lantavia.antivirus;

import jf.l_2;

import r2.h_2;

public final class BDApplicationLifecycleListener implements r2.c_2 {
    @Override
    public void c(h_2 owner) {
        r2.b_2.a(this, owner);
    }

    @Override
    public void onDestroy(h_2 owner) {
        r2.b_2.b(this, owner);
    }

    @Override
    public void onPause(h_2 owner) {
        r2.b_2.c(this, owner);
    }

    @Override
    public void onResume(h_2 owner) {
        r2.b_2.d(this, owner);
    }

    @Override // r2.c_2
    public void onStart(h_2 owner) {
        l_2.f(owner, "owner");
        r2.b_2.e(this, owner);
        // Runs after the r2.b_2 delegate and passes false to L on the object that c_2.c() returns.
        c_2.c().L(false);
    }

    @Override // r2.c_2
    public void onStop(h_2 owner) {
        l_2.f(owner, "owner");
        r2.b_2.f(this, owner);
        // Mirrors onStart, but passes true to L.
        c_2.c().L(true);
    }
}
