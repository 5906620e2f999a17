/*
 * Binds the dashboard layout's views to a ScanViewModel and keeps them in step with seventeen
 * LiveData sources. Construction collects the layout's views into a 36-entry array, hands typed
 * references to the superclass, then calls invalidateAll so the first pass writes everything. Each
 * source has a slot number from 0 to 16; when one changes, onFieldChange sets that slot's bit in
 * dirtyFlags, while setViewModel and invalidateAll set two shared bits that every slot also tests.
 * executeBindings takes and clears the flags under the object lock, re-reads and re-registers only
 * the dirty sources, and then writes text, images and visibility to just the views those sources
 * feed. The flags are the only state shared between the change callbacks and the binding pass.
 */
package app.ui.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Space;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.appcompat.widget.SwitchCompat;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;
import androidx.lifecycle.LiveData;

import com.airbnb.lottie.LottieAnimationView;
import com.lantavia.android.common.scanner.ui.RotatingBackgroundImageView;
import com.lantavia.antivirus.R;
import com.lantavia.antivirus.dashboard.BigCircleAnimationView;
import com.lantavia.antivirus.dashboard.EnabledStorageAnimationView;
import com.lantavia.antivirus.dashboard.ScanViewModel;
import com.lantavia.antivirus.dashboard.TotalScansAnimationView;

import androidx.databinding.DataBindingComponent;

import app.ui.adapter.BindingAdapters;
import app.dashboard.TextViewBinderKt;
import ui.progress.ImageLoadingKt;
import app.scanner.ScanEvent;

/**
 * The view fields and the viewModel field used here are inherited from DashboardFragmentBinding;
 * this class fills them and adds change tracking and the binding pass.
 */
public class DashboardBinding extends app.ui.binding.DashboardFragmentBinding {
  /**
   * Maps R.id values to fixed indexes 18 to 35 of the bindings array, and each compute helper
   * reads the same index; for example big_circle maps to 25 and computeBigCircle reads
   * bindings[25], so changing one side alone casts the wrong view.
   */
  private static final SparseIntArray VIEW_IDS;

  static {
    VIEW_IDS = new SparseIntArray();
    VIEW_IDS.put(R.id.upgrade_card_slot, 18);
    VIEW_IDS.put(R.id.first_upsell_card_slot, 19);
    VIEW_IDS.put(R.id.second_upsell_card_slot, 20);
    VIEW_IDS.put(R.id.third_upsell_card_slot, 21);
    VIEW_IDS.put(R.id.settings_button, 22);
    VIEW_IDS.put(R.id.lantavia_logo, 23);
    VIEW_IDS.put(R.id.free_text_icon, 24);
    VIEW_IDS.put(R.id.big_circle, 25);
    VIEW_IDS.put(R.id.scan_states_info_layout, 26);
    VIEW_IDS.put(R.id.safe_title_text, 27);
    VIEW_IDS.put(R.id.scan_button_shadow, 28);
    VIEW_IDS.put(R.id.scan_button, 29);
    VIEW_IDS.put(R.id.storage_enabled_icon, 30);
    VIEW_IDS.put(R.id.scan_button_space, 31);
    VIEW_IDS.put(R.id.rate_us_card_container, 32);
    VIEW_IDS.put(R.id.enable_storage_banner, 33);
    VIEW_IDS.put(R.id.enable_storage_switch, 34);
    VIEW_IDS.put(R.id.upsells_title, 35);
  }

  /**
   * Taken from bindings[0]; besides having its tag cleared it is not touched again in this class.
   */
  private final ConstraintLayout rootLayout;

  // One bit per observed value, plus one for the view model itself
  private long dirtyFlags = -1L;

  /**
   * The array size 36 gives one entry for every index 0 to 35, so 35, the largest index any helper
   * reads, stays in bounds.
   */
  public DashboardBinding(DataBindingComponent bindingComponent, View root) {
    this(bindingComponent, root, mapBindings(bindingComponent, root, 36, null, VIEW_IDS));
  }

  /**
   * The array arrives as a parameter because Java cannot compute a local before super(...);
   * chaining through this(...) builds it once and lets every helper in the super call share it.
   */
  private DashboardBinding(DataBindingComponent bindingComponent, View root,
      Object[] bindings) {
    // The 17 equals the number of LiveData slots, ids 0 to 16, that onFieldChange dispatches and
    // executeBindings registers.
    super(bindingComponent, root, 17
        , computeStatusText(bindings)
        , computeBigCircle(bindings)
        , computeBigCircleAnimation(bindings)
        , computeLantaviaLogo(bindings)
        , computeCleanSection(bindings)
        , computeFreeScanStatus(bindings)
        , computeEnableStorageBanner(bindings)
        , computeEnableStorageSwitch(bindings)
        , computeFirstUpsellCard(bindings)
        , computeFreeTextIcon(bindings)
        , computeThreatsText(bindings)
        , computeFilesScannedText(bindings)
        , computeDurationText(bindings)
        , computeMainContainer(bindings)
        , computeRateUsCardContainer(bindings)
        , computeSafeTitleText(bindings)
        , computeScanButton(bindings)
        , computeScanButtonShadow(bindings)
        , computeScanButtonSpace(bindings)
        , computeStorageSection(bindings)
        , computeStorageIcon(bindings)
        , computeStorageText(bindings)
        , computeBackgroundImage(bindings)
        , computeScanProgressSection(bindings)
        , computeScanStatesInfoLayout(bindings)
        , computeBottomText(bindings)
        , computeSecondUpsellCard(bindings)
        , computeSecondaryButton(bindings)
        , computeSettingsButton(bindings)
        , computeLottieAnimation(bindings)
        , computeStorageEnabledIcon(bindings)
        , computeThirdUpsellCard(bindings)
        , computeTotalScansAnimation(bindings)
        , computeUpgradeCard(bindings)
        , computeUpsellsTitle(bindings)
);
    // Clears the tags of the eighteen views at indexes 0 to 17, none of which appear in VIEW_IDS;
    // the views at 18 to 35 keep their tags.
    this.statusText.setTag(null);
    this.bigCircleAnimation.setTag(null);
    this.cleanSection.setTag(null);
    this.freeScanStatus.setTag(null);
    this.threatsText.setTag(null);
    this.filesScannedText.setTag(null);
    this.durationText.setTag(null);
    this.mainContainer.setTag(null);
    // The cast requires the layout root to be a ConstraintLayout; any other type throws
    // ClassCastException here.
    this.rootLayout = (ConstraintLayout) bindings[0];
    this.rootLayout.setTag(null);
    this.storageSection.setTag(null);
    this.storageIcon.setTag(null);
    this.storageText.setTag(null);
    this.backgroundImage.setTag(null);
    this.scanProgressSection.setTag(null);
    this.bottomText.setTag(null);
    this.secondaryButton.setTag(null);
    this.lottieAnimation.setTag(null);
    this.totalScansAnimation.setTag(null);
    setRootTag(root);
    // Runs only after every view field is assigned, so the first executeBindings sees bit 0x40000
    // and writes every bound view.
    invalidateAll();
  }

  @Override
  public boolean hasPendingBindings() {
    // Reads under the same lock the callbacks and executeBindings use, so a bit set on another
    // thread is seen; any set bit counts as pending, including the initial -1.
    synchronized(this) {
        if (dirtyFlags != 0) {
            return true;
        }
    }
    return false;
  }

  public void invalidateAll() {
    synchronized(this) {
        // Assigns instead of OR-ing, dropping earlier bits, but 0x40000 is part of every mask in
        // executeBindings, so all slots refresh anyway; for example 0x40000 & 0x60001 is nonzero,
        // so slot 0 is re-read.
        dirtyFlags = 0x40000L;
    }
    // Only schedules a pass; the views change later, in executeBindings.
    requestRebind();
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    switch (localFieldId) {
      case 0 :
        return onChangeViewModelSafe((LiveData<Boolean>) object, fieldId);
      case 1 :
        return onChangeViewModelTotalCount((LiveData<Integer>) object, fieldId);
      case 2 :
        return onChangeViewModelTitle((LiveData<String>) object, fieldId);
      case 3 :
        return onChangeViewModelPanelVisible((LiveData<Boolean>) object, fieldId);
      case 4 :
        return onChangeViewModelScanLabel((LiveData<Integer>) object, fieldId);
      case 5 :
        return onChangeViewModelScanResult((LiveData<ScanEvent>) object, fieldId);
      case 6 :
        return onChangeViewModelStorageIconRes((LiveData<Integer>) object, fieldId);
      case 7 :
        return onChangeViewModelScanIconLabel((LiveData<Integer>) object, fieldId);
      case 8 :
        return onChangeViewModelScanIcon((LiveData<Integer>) object, fieldId);
      case 9 :
        return onChangeViewModelShieldEnabled((LiveData<Boolean>) object, fieldId);
      case 10 :
        return onChangeViewModelStorageIcon((LiveData<Boolean>) object, fieldId);
      case 11 :
        return onChangeViewModelScanCount((LiveData<Integer>) object, fieldId);
      case 12 :
        return onChangeViewModelMaxCount((LiveData<Integer>) object, fieldId);
      case 13 :
        return onChangeViewModelBannerVisible((LiveData<Boolean>) object, fieldId);
      case 14 :
        return onChangeViewModelEnabledCount((LiveData<Integer>) object, fieldId);
      case 15 :
        return onChangeViewModelAllowed((LiveData<Boolean>) object, fieldId);
      case 16 :
        return onChangeViewModelProgress((LiveData<Boolean>) object, fieldId);
    }
    // An unknown slot reports no change and sets no bit.
    return false;
  }

  /**
   * Slot 0 holds getProgressVisible whatever the method is called; only fieldId 0 sets bit 0x1 and
   * returns true, which drives scanProgressSection visibility, while any other fieldId returns
   * false and leaves the flags alone.
   */
  private boolean onChangeViewModelSafe(LiveData<Boolean> viewModelSafe, int fieldId) {
    if (fieldId == 0) {
        synchronized(this) {
            dirtyFlags |= 0x1L;
        }
        return true;
    }
    return false;
  }

  /**
   * Slot 1 holds getErrorCode; bit 0x2 refreshes storageText.
   */
  private boolean onChangeViewModelTotalCount(LiveData<Integer> viewModelTotalCount, int fieldId) {
    if (fieldId == 0) {
        synchronized(this) {
            dirtyFlags |= 0x2L;
        }
        return true;
    }
    return false;
  }

  /**
   * Slot 2 holds getStatusText; bit 0x4 refreshes durationText.
   */
  private boolean onChangeViewModelTitle(LiveData<String> viewModelTitle, int fieldId) {
    if (fieldId == 0) {
        synchronized(this) {
            dirtyFlags |= 0x4L;
        }
        return true;
    }
    return false;
  }

  /**
   * Slot 3 holds getIdleVisible; bit 0x8 refreshes statusText visibility.
   */
  private boolean onChangeViewModelPanelVisible(LiveData<Boolean> viewModelPanelVisible, int fieldId) {
    if (fieldId == 0) {
        synchronized(this) {
            dirtyFlags |= 0x8L;
        }
        return true;
    }
    return false;
  }

  /**
   * Slot 4 holds getTotalCount; bit 0x10 refreshes bottomText together with slot 11.
   */
  private boolean onChangeViewModelScanLabel(LiveData<Integer> viewModelScanLabel, int fieldId) {
    if (fieldId == 0) {
        synchronized(this) {
            dirtyFlags |= 0x10L;
        }
        return true;
    }
    return false;
  }

  /**
   * Slot 5 holds getLatestScanDetails; bit 0x20 refreshes threatsText.
   */
  private boolean onChangeViewModelScanResult(LiveData<ScanEvent> viewModelScanResult, int fieldId) {
    if (fieldId == 0) {
        synchronized(this) {
            dirtyFlags |= 0x20L;
        }
        return true;
    }
    return false;
  }

  /**
   * Slot 6 holds getIconResource; bit 0x40 refreshes the storageIcon image.
   */
  private boolean onChangeViewModelStorageIconRes(LiveData<Integer> viewModelStorageIconRes, int fieldId) {
    if (fieldId == 0) {
        synchronized(this) {
            dirtyFlags |= 0x40L;
        }
        return true;
    }
    return false;
  }

  /**
   * Slot 7 holds getTitleResource; bit 0x80 refreshes filesScannedText.
   */
  private boolean onChangeViewModelScanIconLabel(LiveData<Integer> viewModelScanIconLabel, int fieldId) {
    if (fieldId == 0) {
        synchronized(this) {
            dirtyFlags |= 0x80L;
        }
        return true;
    }
    return false;
  }

  /**
   * Slot 8 holds getThreatCount; bit 0x100 refreshes the secondaryButton label.
   */
  private boolean onChangeViewModelScanIcon(LiveData<Integer> viewModelScanIcon, int fieldId) {
    if (fieldId == 0) {
        synchronized(this) {
            dirtyFlags |= 0x100L;
        }
        return true;
    }
    return false;
  }

  /**
   * Slot 9 holds getSummaryVisible; bit 0x200 refreshes visibility of freeScanStatus and
   * secondaryButton.
   */
  private boolean onChangeViewModelShieldEnabled(LiveData<Boolean> viewModelShieldEnabled, int fieldId) {
    if (fieldId == 0) {
        synchronized(this) {
            dirtyFlags |= 0x200L;
        }
        return true;
    }
    return false;
  }

  /**
   * Slot 10 holds getCleanVisible; bit 0x400 refreshes cleanSection visibility.
   */
  private boolean onChangeViewModelStorageIcon(LiveData<Boolean> viewModelStorageIcon, int fieldId) {
    if (fieldId == 0) {
        synchronized(this) {
            dirtyFlags |= 0x400L;
        }
        return true;
    }
    return false;
  }

  /**
   * Slot 11 holds getScannedCount; bit 0x800 shares the bottomText block with slot 4.
   */
  private boolean onChangeViewModelScanCount(LiveData<Integer> viewModelScanCount, int fieldId) {
    if (fieldId == 0) {
        synchronized(this) {
            dirtyFlags |= 0x800L;
        }
        return true;
    }
    return false;
  }

  /**
   * Slot 12 holds getAdviceResource; bit 0x1000 refreshes the statusText string.
   */
  private boolean onChangeViewModelMaxCount(LiveData<Integer> viewModelMaxCount, int fieldId) {
    if (fieldId == 0) {
        synchronized(this) {
            dirtyFlags |= 0x1000L;
        }
        return true;
    }
    return false;
  }

  /**
   * Slot 13 holds getButtonVisible; bit 0x2000 refreshes totalScansAnimation visibility.
   */
  private boolean onChangeViewModelBannerVisible(LiveData<Boolean> viewModelBannerVisible, int fieldId) {
    if (fieldId == 0) {
        synchronized(this) {
            dirtyFlags |= 0x2000L;
        }
        return true;
    }
    return false;
  }

  /**
   * Slot 14 holds getProgressAnimation; bit 0x4000 reloads the backgroundImage image.
   */
  private boolean onChangeViewModelEnabledCount(LiveData<Integer> viewModelEnabledCount, int fieldId) {
    if (fieldId == 0) {
        synchronized(this) {
            dirtyFlags |= 0x4000L;
        }
        return true;
    }
    return false;
  }

  /**
   * Slot 15 holds getScanRunning; bit 0x8000 refreshes visibility of bigCircleAnimation,
   * backgroundImage and lottieAnimation.
   */
  private boolean onChangeViewModelAllowed(LiveData<Boolean> viewModelAllowed, int fieldId) {
    if (fieldId == 0) {
        synchronized(this) {
            dirtyFlags |= 0x8000L;
        }
        return true;
    }
    return false;
  }

  /**
   * Slot 16 holds getErrorVisible; bit 0x10000 refreshes storageSection visibility.
   */
  private boolean onChangeViewModelProgress(LiveData<Boolean> viewModelProgress, int fieldId) {
    if (fieldId == 0) {
        synchronized(this) {
            dirtyFlags |= 0x10000L;
        }
        return true;
    }
    return false;
  }

  @Override
  public void setViewModel(ScanViewModel viewModel) {
    this.viewModel = viewModel;
    synchronized(this) {
        dirtyFlags |= 0x20000L;
    }
    // Announces variable id 2, the same id setVariable accepts.
    notifyPropertyChanged(2);
    super.requestRebind();
  }

  @Override
  public boolean setVariable(int variableId, Object variable) {
    boolean variableSet = true;
    if (2 == variableId) {
      setViewModel((ScanViewModel) variable);
    }
    else {
      variableSet = false;
    }
    return variableSet;
  }

  @Override
  protected void executeBindings() {
    long dirtyFlags;
    // Copying and clearing under the lock means a change that arrives during this pass sets a
    // fresh bit for the next pass instead of being lost.
    synchronized(this) {
        dirtyFlags = this.dirtyFlags;
        this.dirtyFlags = 0L;
    }
    // Read once, so the whole pass uses one model even if setViewModel runs meanwhile.
    ScanViewModel viewModel = this.viewModel;
    int statusTextVisibility;
    int storageIconRes;
    int filesScannedTextRes;
    int animationVisibility;
    int scanLabel;
    ScanEvent scanResult;
    String title;
    String seeThreatsText;
    int totalScansVisibility;
    int enabledCount;
    Integer totalCount;
    int scanProgressVisibility;
    int storageSectionVisibility;
    int cleanSectionVisibility;
    int backgroundVisibility;
    int statusTextRes;
    int shieldEnabledVisibility;
    int scanCount;
    // 0x7ffff covers bits 0 to 18, every bit the callbacks, setViewModel and invalidateAll set;
    // when none is set the else branch only gives the locals values, and no setter below runs
    // because every later mask lies inside 0x7ffff.
    if ((dirtyFlags & 0x7ffffL) != 0L) {
        // For example 0x60001 is slot 0's bit 0x1 plus 0x20000 plus 0x40000, so a new model or
        // invalidateAll refreshes this slot too.
        long safeFlags = dirtyFlags & 0x60001L;
        if (safeFlags != 0L) {
            LiveData data;
            if (viewModel != null) {
                data = viewModel.getProgressVisible();
            } else {
                data = null;
            }
            // Re-registering moves observation to the current model's LiveData, or drops it when
            // there is none, so later changes arrive through onFieldChange slot 0.
            updateLiveDataRegistration(0, data);
            // A missing model, missing LiveData or null value unboxes to false, which hides the
            // section with 8 (View.GONE); true gives 0 (View.VISIBLE).
            boolean value = ViewDataBinding.safeUnbox(data != null ? (Boolean) data.getValue() : null);
            if (safeFlags != 0L) {
                dirtyFlags |= value ? 1048576L : 524288L;
            }
            if (!value) {
                scanProgressVisibility = 8;
            } else {
                scanProgressVisibility = 0;
            }
        } else {
            scanProgressVisibility = 0;
        }
        // The Integer stays boxed, so bindScanErrorText can receive null when the model or value
        // is missing.
        if ((dirtyFlags & 0x60002L) != 0L) {
            LiveData data;
            if (viewModel != null) {
                data = viewModel.getErrorCode();
            } else {
                data = null;
            }
            updateLiveDataRegistration(1, data);
            if (data != null) {
                totalCount = (Integer) data.getValue();
            } else {
                totalCount = null;
            }
        } else {
            totalCount = null;
        }
        // The string goes to durationText through bindLastScanText, and may be null.
        if ((dirtyFlags & 0x60004L) != 0L) {
            LiveData data;
            if (viewModel != null) {
                data = viewModel.getStatusText();
            } else {
                data = null;
            }
            updateLiveDataRegistration(2, data);
            if (data != null) {
                title = (String) data.getValue();
            } else {
                title = null;
            }
        } else {
            title = null;
        }
        // Same false-to-8 rule as slot 0, applied to statusText.
        long panelVisibleFlags = dirtyFlags & 0x60008L;
        if (panelVisibleFlags != 0L) {
            LiveData data;
            if (viewModel != null) {
                data = viewModel.getIdleVisible();
            } else {
                data = null;
            }
            updateLiveDataRegistration(3, data);
            boolean value = ViewDataBinding.safeUnbox(data != null ? (Boolean) data.getValue() : null);
            if (panelVisibleFlags != 0L) {
                dirtyFlags |= value ? 268435456L : 134217728L;
            }
            if (!value) {
                statusTextVisibility = 8;
            } else {
                statusTextVisibility = 0;
            }
        } else {
            statusTextVisibility = 0;
        }
        // Both counts share one block because bottomText needs both: if only slot 11 changed,
        // dirty is 0x800, 0x800 & 0x60810 is nonzero, and both values are re-read and
        // re-registered; missing values unbox to 0.
        if ((dirtyFlags & 0x60810L) != 0L) {
            LiveData scanLabelData;
            LiveData scanCountData;
            if (viewModel != null) {
                scanLabelData = viewModel.getTotalCount();
                scanCountData = viewModel.getScannedCount();
            } else {
                scanLabelData = null;
                scanCountData = null;
            }
            updateLiveDataRegistration(4, scanLabelData);
            updateLiveDataRegistration(11, scanCountData);
            Integer scanLabelValue = scanLabelData != null ? (Integer) scanLabelData.getValue() : null;
            Integer scanCountValue = scanCountData != null ? (Integer) scanCountData.getValue() : null;
            scanLabel = ViewDataBinding.safeUnbox(scanLabelValue);
            scanCount = ViewDataBinding.safeUnbox(scanCountValue);
        } else {
            scanLabel = 0;
            scanCount = 0;
        }
        // The ScanEvent is passed on as is, possibly null.
        if ((dirtyFlags & 0x60020L) != 0L) {
            LiveData data;
            if (viewModel != null) {
                data = viewModel.getLatestScanDetails();
            } else {
                data = null;
            }
            updateLiveDataRegistration(5, data);
            if (data != null) {
                scanResult = (ScanEvent) data.getValue();
            } else {
                scanResult = null;
            }
        } else {
            scanResult = null;
        }
        // A drawable resource id for storageIcon; a missing value becomes 0.
        if ((dirtyFlags & 0x60040L) != 0L) {
            LiveData data;
            if (viewModel != null) {
                data = viewModel.getIconResource();
            } else {
                data = null;
            }
            updateLiveDataRegistration(6, data);
            storageIconRes = ViewDataBinding.safeUnbox(data != null ? (Integer) data.getValue() : null);
        } else {
            storageIconRes = 0;
        }
        // A string resource id for filesScannedText; a missing value becomes 0.
        if ((dirtyFlags & 0x60080L) != 0L) {
            LiveData data;
            if (viewModel != null) {
                data = viewModel.getTitleResource();
            } else {
                data = null;
            }
            updateLiveDataRegistration(7, data);
            filesScannedTextRes = ViewDataBinding.safeUnbox(data != null ? (Integer) data.getValue() : null);
        } else {
            filesScannedTextRes = 0;
        }
        // The count, possibly null, becomes the format argument of see_threats_button_text,
        // resolved through secondaryButton's resources; the string is built here, and the setter
        // only applies it.
        if ((dirtyFlags & 0x60100L) != 0L) {
            LiveData data;
            if (viewModel != null) {
                data = viewModel.getThreatCount();
            } else {
                data = null;
            }
            updateLiveDataRegistration(8, data);
            Integer threatsCount = data != null ? (Integer) data.getValue() : null;
            seeThreatsText = secondaryButton.getResources()
                    .getString(R.string.see_threats_button_text, threatsCount);
        } else {
            seeThreatsText = null;
        }
        // One visibility value serves both freeScanStatus and secondaryButton.
        long shieldEnabledFlags = dirtyFlags & 0x60200L;
        if (shieldEnabledFlags != 0L) {
            LiveData data;
            if (viewModel != null) {
                data = viewModel.getSummaryVisible();
            } else {
                data = null;
            }
            updateLiveDataRegistration(9, data);
            boolean value = ViewDataBinding.safeUnbox(data != null ? (Boolean) data.getValue() : null);
            if (shieldEnabledFlags != 0L) {
                dirtyFlags |= value ? 67108864L : 33554432L;
            }
            if (!value) {
                shieldEnabledVisibility = 8;
            } else {
                shieldEnabledVisibility = 0;
            }
        } else {
            shieldEnabledVisibility = 0;
        }
        // Controls cleanSection with the same false-to-8 rule.
        long storageIconFlags = dirtyFlags & 0x60400L;
        if (storageIconFlags != 0L) {
            LiveData data;
            if (viewModel != null) {
                data = viewModel.getCleanVisible();
            } else {
                data = null;
            }
            updateLiveDataRegistration(10, data);
            boolean value = ViewDataBinding.safeUnbox(data != null ? (Boolean) data.getValue() : null);
            if (storageIconFlags != 0L) {
                dirtyFlags |= value ? 1073741824L : 536870912L;
            }
            if (!value) {
                cleanSectionVisibility = 8;
            } else {
                cleanSectionVisibility = 0;
            }
        } else {
            cleanSectionVisibility = 0;
        }
        // A string resource id for statusText, kept apart from its visibility in slot 3.
        if ((dirtyFlags & 0x61000L) != 0L) {
            LiveData data;
            if (viewModel != null) {
                data = viewModel.getAdviceResource();
            } else {
                data = null;
            }
            updateLiveDataRegistration(12, data);
            statusTextRes = ViewDataBinding.safeUnbox(data != null ? (Integer) data.getValue() : null);
        } else {
            statusTextRes = 0;
        }
        // Controls totalScansAnimation with the same false-to-8 rule.
        long bannerVisibleFlags = dirtyFlags & 0x62000L;
        if (bannerVisibleFlags != 0L) {
            LiveData data;
            if (viewModel != null) {
                data = viewModel.getButtonVisible();
            } else {
                data = null;
            }
            updateLiveDataRegistration(13, data);
            boolean value = ViewDataBinding.safeUnbox(data != null ? (Boolean) data.getValue() : null);
            if (bannerVisibleFlags != 0L) {
                dirtyFlags |= value ? 4294967296L : 2147483648L;
            }
            if (!value) {
                totalScansVisibility = 8;
            } else {
                totalScansVisibility = 0;
            }
        } else {
            totalScansVisibility = 0;
        }
        // The integer is handed to loadImage on backgroundImage below; a missing value becomes 0.
        if ((dirtyFlags & 0x64000L) != 0L) {
            LiveData data;
            if (viewModel != null) {
                data = viewModel.getProgressAnimation();
            } else {
                data = null;
            }
            updateLiveDataRegistration(14, data);
            enabledCount = ViewDataBinding.safeUnbox(data != null ? (Integer) data.getValue() : null);
        } else {
            enabledCount = 0;
        }
        // One flag gives two opposite values: running shows backgroundImage (0) and hides both
        // animations (8), while false or no model hides the background and shows the animations.
        long allowedFlags = dirtyFlags & 0x68000L;
        if (allowedFlags != 0L) {
            LiveData data;
            if (viewModel != null) {
                data = viewModel.getScanRunning();
            } else {
                data = null;
            }
            updateLiveDataRegistration(15, data);
            boolean value = ViewDataBinding.safeUnbox(data != null ? (Boolean) data.getValue() : null);
            if (allowedFlags != 0L) {
                dirtyFlags |= value ? 17196646400L : 8598323200L;
            }
            if (value) {
                backgroundVisibility = 0;
            } else {
                backgroundVisibility = 8;
            }
            if (value) {
                animationVisibility = 8;
            } else {
                animationVisibility = 0;
            }
        } else {
            animationVisibility = 0;
            backgroundVisibility = 0;
        }
        // Controls storageSection; the ternary gives the same false-to-8 result as the if/else in
        // the other blocks.
        long progressFlags = dirtyFlags & 0x70000L;
        if (progressFlags != 0L) {
            LiveData data;
            if (viewModel != null) {
                data = viewModel.getErrorVisible();
            } else {
                data = null;
            }
            updateLiveDataRegistration(16, data);
            boolean value = ViewDataBinding.safeUnbox(data != null ? (Boolean) data.getValue() : null);
            storageSectionVisibility = value ? 0 : 8;
            dirtyFlags = progressFlags != 0L ? dirtyFlags | (value ? 4194304L : 2097152L) : dirtyFlags;
        } else {
            storageSectionVisibility = 0;
        }
    } else {
        scanLabel = 0;
        totalCount = null;
        title = null;
        scanResult = null;
        seeThreatsText = null;
        animationVisibility = 0;
        statusTextRes = 0;
        backgroundVisibility = 0;
        cleanSectionVisibility = 0;
        shieldEnabledVisibility = 0;
        storageSectionVisibility = 0;
        enabledCount = 0;
        scanProgressVisibility = 0;
        statusTextVisibility = 0;
        scanCount = 0;
        storageIconRes = 0;
        filesScannedTextRes = 0;
        totalScansVisibility = 0;
    }
    // Each setter uses the same mask as the block that computed its value, so a view is written
    // only when its own source, the model or invalidateAll changed.
    if ((dirtyFlags & 0x61000L) != 0L) {
        statusText.setText(statusTextRes);
    }
    if ((dirtyFlags & 0x60008L) != 0L) {
        statusText.setVisibility(statusTextVisibility);
    }
    // bigCircleAnimation and lottieAnimation always get the same value, and backgroundImage the
    // opposite one.
    if ((dirtyFlags & 0x68000L) != 0L) {
        bigCircleAnimation.setVisibility(animationVisibility);
        backgroundImage.setVisibility(backgroundVisibility);
        lottieAnimation.setVisibility(animationVisibility);
    }
    if ((dirtyFlags & 0x60400L) != 0L) {
        cleanSection.setVisibility(cleanSectionVisibility);
    }
    // Shares slot 9's value, so freeScanStatus and secondaryButton show and hide together.
    if ((dirtyFlags & 0x60200L) != 0L) {
        freeScanStatus.setVisibility(shieldEnabledVisibility);
        secondaryButton.setVisibility(shieldEnabledVisibility);
    }
    if ((dirtyFlags & 0x60020L) != 0L) {
        // How the ScanEvent becomes text, including for null, is left to bindScanDetailsText.
        TextViewBinderKt.bindScanDetailsText(threatsText, scanResult);
    }
    if ((dirtyFlags & 0x60080L) != 0L) {
        filesScannedText.setText(filesScannedTextRes);
    }
    if ((dirtyFlags & 0x60004L) != 0L) {
        // durationText is filled from the status text slot.
        TextViewBinderKt.bindLastScanText(durationText, title);
    }
    if ((dirtyFlags & 0x70000L) != 0L) {
        storageSection.setVisibility(storageSectionVisibility);
    }
    if ((dirtyFlags & 0x60040L) != 0L) {
        storageIcon.setImageResource(storageIconRes);
    }
    if ((dirtyFlags & 0x60002L) != 0L) {
        // The error code, possibly null, is formatted by bindScanErrorText.
        TextViewBinderKt.bindScanErrorText(storageText, totalCount);
    }
    if ((dirtyFlags & 0x64000L) != 0L) {
        // backgroundImage is written from two slots: its visibility from slot 15 above and its
        // image from slot 14 here, each refreshed independently.
        ImageLoadingKt.loadImage(backgroundImage, enabledCount);
    }
    if ((dirtyFlags & 0x60001L) != 0L) {
        scanProgressSection.setVisibility(scanProgressVisibility);
    }
    if ((dirtyFlags & 0x60810L) != 0L) {
        // Argument order is the scanned count, then the total count.
        TextViewBinderKt.bindScannedCountText(bottomText, scanCount, scanLabel);
    }
    if ((dirtyFlags & 0x60100L) != 0L) {
        // Applied through BindingAdapters.setText, not TextView.setText.
        BindingAdapters.setText(secondaryButton, seeThreatsText);
    }
    if ((dirtyFlags & 0x62000L) != 0L) {
        totalScansAnimation.setVisibility(totalScansVisibility);
    }
  }

    /**
     * Index 7 lies in the 0 to 17 range whose tags the constructor clears.
     */
    private static TextView computeStatusText(Object[] bindings) { return (TextView) bindings[7]; }

    /**
     * Index 25 matches big_circle in VIEW_IDS; this view is passed to the superclass but never
     * written in executeBindings.
     */
    private static ImageView computeBigCircle(Object[] bindings) { return (ImageView) bindings[25]; }

    /**
     * Index 2; its visibility follows slot 15.
     */
    private static BigCircleAnimationView computeBigCircleAnimation(Object[] bindings) { return (BigCircleAnimationView) bindings[2]; }

    /**
     * Index 23 from VIEW_IDS; not bound to any data here.
     */
    private static ImageView computeLantaviaLogo(Object[] bindings) { return (ImageView) bindings[23]; }

    /**
     * Index 5; visibility follows slot 10.
     */
    private static LinearLayoutCompat computeCleanSection(Object[] bindings) { return (LinearLayoutCompat) bindings[5]; }

    /**
     * Index 8; visibility follows slot 9.
     */
    private static TextView computeFreeScanStatus(Object[] bindings) { return (TextView) bindings[8]; }

    /**
     * Index 33 from VIEW_IDS; not bound to any data here.
     */
    private static CardView computeEnableStorageBanner(Object[] bindings) { return (CardView) bindings[33]; }

    /**
     * Index 34 from VIEW_IDS; the switch is exposed only as a field.
     */
    private static SwitchCompat computeEnableStorageSwitch(Object[] bindings) { return (SwitchCompat) bindings[34]; }

    /**
     * The view at index 19 is wrapped in its own UpsellCardBinding; a null entry yields a null
     * field, so users of this card must check for null.
     */
    private static UpsellCardBinding computeFirstUpsellCard(Object[] bindings) {
        return (bindings[19] != null) ? UpsellCardBinding.bind((View) bindings[19]) : null;
    }

    private static TextView computeFreeTextIcon(Object[] bindings) { return (TextView) bindings[24]; }

    /**
     * Index 12; text comes from slot 5.
     */
    private static TextView computeThreatsText(Object[] bindings) { return (TextView) bindings[12]; }

    /**
     * Index 11; text comes from slot 7.
     */
    private static TextView computeFilesScannedText(Object[] bindings) { return (TextView) bindings[11]; }

    /**
     * Index 6; text comes from slot 2.
     */
    private static TextView computeDurationText(Object[] bindings) { return (TextView) bindings[6]; }

    /**
     * Index 1; its tag is cleared but it gets no bound value.
     */
    private static ConstraintLayout computeMainContainer(Object[] bindings) { return (ConstraintLayout) bindings[1]; }

    private static FrameLayout computeRateUsCardContainer(Object[] bindings) { return (FrameLayout) bindings[32]; }

    private static TextView computeSafeTitleText(Object[] bindings) { return (TextView) bindings[27]; }

    private static AppCompatButton computeScanButton(Object[] bindings) { return (AppCompatButton) bindings[29]; }

    private static ImageView computeScanButtonShadow(Object[] bindings) { return (ImageView) bindings[28]; }

    private static Space computeScanButtonSpace(Object[] bindings) { return (Space) bindings[31]; }

    /**
     * Index 14; visibility follows slot 16.
     */
    private static LinearLayoutCompat computeStorageSection(Object[] bindings) { return (LinearLayoutCompat) bindings[14]; }

    /**
     * Index 15; image comes from slot 6.
     */
    private static ImageView computeStorageIcon(Object[] bindings) { return (ImageView) bindings[15]; }

    /**
     * Index 16; text comes from slot 1.
     */
    private static TextView computeStorageText(Object[] bindings) { return (TextView) bindings[16]; }

    /**
     * Index 10; the cast requires the view at that index to be a RotatingBackgroundImageView.
     */
    private static RotatingBackgroundImageView computeBackgroundImage(Object[] bindings) { return (RotatingBackgroundImageView) bindings[10]; }

    /**
     * Index 9; visibility follows slot 0.
     */
    private static LinearLayoutCompat computeScanProgressSection(Object[] bindings) { return (LinearLayoutCompat) bindings[9]; }

    private static ConstraintLayout computeScanStatesInfoLayout(Object[] bindings) { return (ConstraintLayout) bindings[26]; }

    /**
     * Index 13; text comes from slots 4 and 11.
     */
    private static TextView computeBottomText(Object[] bindings) { return (TextView) bindings[13]; }

    /**
     * Same null-tolerant wrapping as the first card, for index 20.
     */
    private static UpsellCardBinding computeSecondUpsellCard(Object[] bindings) {
        return (bindings[20] != null) ? UpsellCardBinding.bind((View) bindings[20]) : null;
    }

    /**
     * Index 17; label from slot 8, visibility from slot 9.
     */
    private static AppCompatButton computeSecondaryButton(Object[] bindings) { return (AppCompatButton) bindings[17]; }

    private static ImageView computeSettingsButton(Object[] bindings) { return (ImageView) bindings[22]; }

    /**
     * Index 4; visibility follows slot 15.
     */
    private static LottieAnimationView computeLottieAnimation(Object[] bindings) { return (LottieAnimationView) bindings[4]; }

    private static EnabledStorageAnimationView computeStorageEnabledIcon(Object[] bindings) { return (EnabledStorageAnimationView) bindings[30]; }

    /**
     * Same null-tolerant wrapping, for index 21.
     */
    private static UpsellCardBinding computeThirdUpsellCard(Object[] bindings) {
        return (bindings[21] != null) ? UpsellCardBinding.bind((View) bindings[21]) : null;
    }

    /**
     * Index 3; visibility follows slot 13.
     */
    private static TotalScansAnimationView computeTotalScansAnimation(Object[] bindings) { return (TotalScansAnimationView) bindings[3]; }

    /**
     * Index 18 is wrapped in a CtaCardBinding rather than an UpsellCardBinding, and is null when
     * the entry is null.
     */
    private static CtaCardBinding computeUpgradeCard(Object[] bindings) {
        return (bindings[18] != null) ? CtaCardBinding.bind((View) bindings[18]) : null;
    }

    /**
     * Index 35, the largest index, which the array size 36 in the public constructor must cover.
     */
    private static TextView computeUpsellsTitle(Object[] bindings) { return (TextView) bindings[35]; }
}
