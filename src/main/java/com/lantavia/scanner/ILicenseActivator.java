/*
 * Tells the scanner whether the licence lets the scan engine start (0 when it may) and whether a
 * licensed module may be used.
 */
package com.lantavia.scanner;

public interface ILicenseActivator {
    int CanStartSDK();

    boolean moduleOK(int module);
}
