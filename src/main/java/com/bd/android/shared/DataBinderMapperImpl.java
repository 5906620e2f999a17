package com.bd.android.shared;

/**
 * Mapper of the shared module, which declares no data-binding layouts.
 */
public class DataBinderMapperImpl extends androidx.databinding.library.baseAdapters.DataBinderMapperImpl {
}
