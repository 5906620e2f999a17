/*
 * Maps inflated layout roots to their binding classes for two layouts, and answers reverse lookups
 * from a root view tag to a layout id and from a numeric binding id to its variable name.
 * getDataBinder translates the resource layout id through INTERNAL_LAYOUT_ID_LOOKUP, checks the
 * root view's tag, then builds the binding. getLayoutId and convertBrIdToString read the two
 * lazily built holder tables at the bottom. collectDependencies lists three further mappers from
 * other modules.
 */
package com.lantavia.antivirus;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import app.ui.binding.DashboardBinding;
import app.ui.binding.RateUsBindingImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {

  private static final int LAYOUT_CARDRATEUS = 1;

  private static final int LAYOUT_FRAGMENTDASHBOARD = 2;

  /**
   * Keys are resource layout ids and values are the local constants above. The constants start at
   * 1 because SparseIntArray.get returns 0 for a missing key, which getDataBinder treats as a
   * layout this mapper does not know, returning null.
   */
  private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(2);

  static {
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.lantavia.antivirus.R.layout.card_rate_us, LAYOUT_CARDRATEUS);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.lantavia.antivirus.R.layout.fragment_dashboard, LAYOUT_FRAGMENTDASHBOARD);
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = view.getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
        case  LAYOUT_CARDRATEUS: {
          // The tag must match the exact inflated variant, so a card_rate_us root carrying any
          // other tag throws instead of building a mismatched binding.
          if ("layout/card_rate_us_0".equals(tag)) {
            return new RateUsBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for card_rate_us is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTDASHBOARD: {
          if ("layout/fragment_dashboard_0".equals(tag)) {
            return new DashboardBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_dashboard is invalid. Received: " + tag);
        }
      }
    }
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    // Null or empty arrays return null before any lookup; otherwise only the first view's tag is
    // checked.
    if(views == null || views.length == 0) {
      return null;
    }
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
      }
    }
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    if (tag == null) {
      return 0;
    }
    // This is the reverse of the id lookup: "layout/fragment_dashboard_0" gives
    // R.layout.fragment_dashboard, and any unknown tag gives 0.
    Integer tmpVal = InnerLayoutIdLookup.sKeys.get(tag);
    return tmpVal == null ? 0 : tmpVal;
  }

  @Override
  public String convertBrIdToString(int localId) {
    // SparseArray.get returns null for any id outside 0 to 3.
    String tmpVal = InnerBrLookup.sKeys.get(localId);
    return tmpVal;
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(3);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    result.add(new com.bd.android.shared.DataBinderMapperImpl());
    result.add(new com.lantavia.android.common.scanner.DataBinderMapperImpl());
    return result;
  }

  /**
   * As a holder class, its table is filled only when sKeys is first accessed.
   */
  private static class InnerBrLookup {
    static final SparseArray<String> sKeys = new SparseArray<String>(4);

    static {
      sKeys.put(0, "_all");
      sKeys.put(1, "presenter");
      sKeys.put(2, "scanningViewModel");
      sKeys.put(3, "view");
    }
  }

  private static class InnerLayoutIdLookup {
    static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(2);

    static {
      sKeys.put("layout/card_rate_us_0", com.lantavia.antivirus.R.layout.card_rate_us);
      sKeys.put("layout/fragment_dashboard_0", com.lantavia.antivirus.R.layout.fragment_dashboard);
    }
  }
}
