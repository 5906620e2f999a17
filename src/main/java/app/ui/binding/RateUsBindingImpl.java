/*
 * Keeps a rate-us card in step with a RateUsViewModel through androidx data binding. Setters and
 * observable-field callbacks set bits in dirtyFlags and request a rebind. executeBindings later
 * takes and clears those bits under the lock, then updates only the views whose bits are set,
 * re-registering each observed field as it reads it. Clicks reach onClick, which forwards them to
 * whatever ViewClickHandler is set at that moment.
 */
package app.ui.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ObservableField;

import com.lantavia.antivirus.R;

import app.ui.adapter.BindingAdapters;
import app.ui.callback.ClickListenerAdapter;
import app.ui.handler.ViewClickHandler;
import app.ui.viewmodel.RateUsViewModel;

public class RateUsBindingImpl extends AbstractRateUsBinding implements ClickListenerAdapter.ClickCallback {
    /**
     * Maps ids of views that have no expression to their slot in the bindings array; only the
     * constraint layout, in slot 5, is found this way.
     */
    private static final SparseIntArray sViewsWithIds;

    static {
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.rate_us_constraint_layout, 5);
    }

    /**
     * Bits: 0x1 primary text, 0x2 icon, 0x4 message, 0x8 secondary text, 0x10 click handler, 0x20
     * view model, 0x40 full refresh. The field starts with every bit set, and the constructor then
     * replaces it with 0x40.
     */
    private long dirtyFlags = -1L;

    private final View.OnClickListener primaryClickListener;

    private final View.OnClickListener secondaryClickListener;

    public RateUsBindingImpl(DataBindingComponent bindingComponent, View root) {
        // mapBindings collects six views from root into an array. The private constructor reads
        // slot 0 as the card, 1 as the icon, 2 as the message, 3 and 4 as the buttons, and 5 as
        // the constraint layout.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 6, null, sViewsWithIds));
    }

    private RateUsBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // 4 is the number of observed fields, matching cases 0 to 3 in onFieldChange.
        super(bindingComponent, root, 4
        , (CardView) bindings[0]
        , (ConstraintLayout) bindings[5]
        , (ImageView) bindings[1]
        , (Button) bindings[3]
        , (Button) bindings[4]
        , (TextView) bindings[2]
        );
        this.rateUsCard.setTag(null);
        this.rateUsIcon.setTag(null);
        this.primaryButton.setTag(null);
        this.secondaryButton.setTag(null);
        this.messageText.setTag(null);
        setRootTag(root);
        // listeners
        this.primaryClickListener = new ClickListenerAdapter(this, 1);
        // The numbers 1 and 2 are the source ids that onClick maps to the positive and negative
        // handler calls.
        this.secondaryClickListener = new ClickListenerAdapter(this, 2);
        invalidateAll();
    }

    public void invalidateAll() {
        synchronized (this) {
            // Plain assignment, not OR: 0x40 alone already matches every mask in executeBindings,
            // so the earlier bits are not needed.
            dirtyFlags = 0x40L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        // Reads the flags under the same lock that every writer of dirtyFlags uses, so the check
        // sees their latest bits.
        synchronized (this) {
            if (dirtyFlags == 0L) {
                return false;
            }
        }
        return true;
    }

    /**
     * Each of these four handlers sets its bit only for field id 0 and returns whether it did. The
     * bit picks which view executeBindings refreshes: 0x2 for the icon here, 0x1 for primary text,
     * 0x8 for secondary text and 0x4 for the message.
     */
    private boolean onChangeViewModelIconRes(ObservableField<Integer> ObservableField, int fieldId) {
        if (fieldId == 0) {
            synchronized (this) {
                dirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewModelPrimaryText(ObservableField<String> ObservableField, int fieldId) {
        if (fieldId == 0) {
            synchronized (this) {
                dirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewModelSecondaryText(ObservableField<String> ObservableField, int fieldId) {
        if (fieldId == 0) {
            synchronized (this) {
                dirtyFlags |= 0x8L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewModelMessage(ObservableField<String> ObservableField, int fieldId) {
        if (fieldId == 0) {
            synchronized (this) {
                dirtyFlags |= 0x4L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // localFieldId must match the slot passed to updateRegistration in executeBindings: 0 primary text, 1 icon, 2 message, 3
        // secondary text. Changing one side only would set the wrong bit.
        switch (localFieldId) {
            case 0 :
                return onChangeViewModelPrimaryText((ObservableField<String>) object, fieldId);
            case 1 :
                return onChangeViewModelIconRes((ObservableField<Integer>) object, fieldId);
            case 2 :
                return onChangeViewModelMessage((ObservableField<String>) object, fieldId);
            case 3 :
                return onChangeViewModelSecondaryText((ObservableField<String>) object, fieldId);
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable)  {
        // Variable ids 1 and 3 are the same ids the setters pass to notifyPropertyChanged. Any
        // other id returns false, so the caller can tell it was not handled. A value of the wrong
        // type throws ClassCastException.
        boolean variableSet = true;
        if (1 == variableId) {
            setClickHandler((ViewClickHandler) variable);
        }
        else if (3 == variableId) {
            setViewModel((RateUsViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setClickHandler(ViewClickHandler ClickHandler) {
        this.clickHandler = ClickHandler;
        synchronized(this) {
            // 0x10 drives no view update in executeBindings, because onClick reads the handler at each click.
            dirtyFlags |= 0x10L;
        }
        notifyPropertyChanged(1);
        super.requestRebind();
    }
    public void setViewModel(RateUsViewModel ViewModel) {
        this.viewModel = ViewModel;
        synchronized(this) {
            // Bit 0x20 is in all four read masks, so a new view model causes every field to be
            // re-read and every slot to be re-registered against the new model's fields.
            dirtyFlags |= 0x20L;
        }
        notifyPropertyChanged(3);
        super.requestRebind();
    }

    @Override
    protected void executeBindings() {
        // Takes a snapshot of the flags and clears them under the lock. Bits set while the views
        // are being updated are kept for the next pass instead of being lost.
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
        String viewModelPrimaryText = null;
        int viewModelIconResGetValue = 0;
        String viewModelSecondaryText = null;
        String viewModelMessage = null;
        RateUsViewModel viewModel = this.viewModel;
        ObservableField<String> viewModelPrimaryTextField = null;
        ObservableField<Integer> viewModelIconResField = null;
        ObservableField<String> viewModelSecondaryTextField = null;
        ObservableField<String> viewModelMessageField = null;

        // 0x6f covers every bit except 0x10, so a change to the click handler alone skips all
        // reads and all view updates.
        if ((dirtyFlags & 0x6f) != 0) {


            // Each read block runs for its own field bit, or for 0x20 or 0x40. Example:
            // setViewModel sets 0x20, and 0x20 & 0x61 is 0x20, so primary text is read. A primary
            // text change sets only 0x1, so only this block and its setText below run.
            if ((dirtyFlags & 0x61) != 0) {


                    if (viewModel != null) {
                        // read viewModel.primaryText
                        viewModelPrimaryTextField = viewModel.primaryText;
                    }
                // This is called even when the field is null, which clears slot 0's registration
                // once the view model or its field is gone.
                updateRegistration(0, viewModelPrimaryTextField);


                if (viewModelPrimaryTextField != null) {
                    // read viewModel.primaryText.get()
                    viewModelPrimaryText = viewModelPrimaryTextField.get();
                }
            }
            if ((dirtyFlags & 0x62) != 0) {


                    if (viewModel != null) {
                        // read viewModel.iconRes
                        viewModelIconResField = viewModel.iconRes;
                    }
                updateRegistration(1, viewModelIconResField);


                // safeUnbox turns a null view model, a null field or a null value into 0, and that
                // 0 is what setImageResource receives.
                viewModelIconResGetValue = safeUnbox(viewModelIconResField != null ? viewModelIconResField.get() : null);
            }
            if ((dirtyFlags & 0x64) != 0) {


                    if (viewModel != null) {
                        // read viewModel.message
                        viewModelMessageField = viewModel.message;
                    }
                updateRegistration(2, viewModelMessageField);


                if (viewModelMessageField != null) {
                    // read viewModel.message.get()
                    viewModelMessage = viewModelMessageField.get();
                }
            }
            if ((dirtyFlags & 0x68) != 0) {


                    if (viewModel != null) {
                        // read viewModel.secondaryText
                        viewModelSecondaryTextField = viewModel.secondaryText;
                    }
                updateRegistration(3, viewModelSecondaryTextField);


                if (viewModelSecondaryTextField != null) {
                    // read viewModel.secondaryText.get()
                    viewModelSecondaryText = viewModelSecondaryTextField.get();
                }
            }
        }
        // View updates use the same masks as the reads, so a view is written only in a pass that
        // just read its value; otherwise the locals would still be null or 0.
        if ((dirtyFlags & 0x62) != 0) {

            this.rateUsIcon.setImageResource(viewModelIconResGetValue);
        }
        // Listeners are attached only on a full refresh with bit 0x40. Setting a view model or
        // handler later does not reattach them.
        if ((dirtyFlags & 0x40) != 0) {

            this.primaryButton.setOnClickListener(this.primaryClickListener);
            this.secondaryButton.setOnClickListener(this.secondaryClickListener);
        }
        if ((dirtyFlags & 0x61) != 0) {

            BindingAdapters.setText(this.primaryButton, viewModelPrimaryText);
        }
        if ((dirtyFlags & 0x68) != 0) {

            BindingAdapters.setText(this.secondaryButton, viewModelSecondaryText);
        }
        if ((dirtyFlags & 0x64) != 0) {

            BindingAdapters.setText(this.messageText, viewModelMessage);
        }
    }

    /**
     * Receives source id 1 or 2 from the listeners made in the constructor. If no handler is set,
     * a click does nothing, and any other source id is ignored.
     */
    @Override
    public final void onClick(int sourceId, View callbackArg_0) {
        // clickHandler != null
        boolean clickHandlerJavaLangObjectNull = false;
        ViewClickHandler clickHandler = this.clickHandler;

        clickHandlerJavaLangObjectNull = (clickHandler) != (null);
        if (clickHandlerJavaLangObjectNull) {



            switch(sourceId) {
                case 1: {
                    clickHandler.onPositiveClick();
                    break;
                }
                case 2: {
                    clickHandler.onNegativeClick();
                    break;
                }
            }
        }
    }
}
