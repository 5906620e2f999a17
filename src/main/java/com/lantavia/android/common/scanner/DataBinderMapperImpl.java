package com.lantavia.android.common.scanner;

/**
 * Mapper of the scanner module, which declares no data-binding layouts.
 */
public class DataBinderMapperImpl extends androidx.databinding.library.baseAdapters.DataBinderMapperImpl {
}
