/*
 * Binds a popup layout to one message string. setMessage stores it and requests a rebind, and
 * executeBindings then writes it into detailText and passes its emptiness to goneIf. No LiveData
 * is observed, so passes follow only setMessage or invalidateAll.
 */
package app.ui.display;

import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;

import callback.ClickHandler;
import text.TextAdapters;
import app.device2.ViewVisibility;

public class PopupBindingImpl extends PopupBinding implements ClickHandler.ClickCallback {
  private static final SparseIntArray VIEW_IDS;

  static {
    VIEW_IDS = new SparseIntArray();

    // Only the message view is found by id, at index 3. Indexes 0 to 2 come from tagged views.
    VIEW_IDS.put(net.pelrevex.displaypro.R.id.message, 3);
  }

  private final View.OnClickListener clickListener;

  private final TextView detailText;

  private final RelativeLayout rootLayout;

  /**
   * Bit 0x2 marks a new message and 0x4 a full rebind. The initial -1 keeps a pass pending until
   * invalidateAll sets 4.
   */
  private long dirtyFlags = -1L;

  public PopupBindingImpl(DataBindingComponent component, View root) {
    this(component, root, mapBindings(component, root, 4, null, PopupBindingImpl.VIEW_IDS));
  }

  private PopupBindingImpl(DataBindingComponent component, View root, Object[] bindings) {
    // Local field count 0 matches onFieldChange, which always returns false.
    super(component, root, 0,
        (Button) bindings[1], (TextView) bindings[3]);
    actionButton.setTag(null);
    rootLayout = (RelativeLayout) bindings[0];
    rootLayout.setTag(null);
    detailText = (TextView) bindings[2];
    detailText.setTag(null);
    setRootTag(root);

    clickListener = new ClickHandler(this, 1);
    invalidateAll();
  }

  @Override
  public boolean hasPendingBindings() {
    synchronized(this) {
      if (dirtyFlags != 0) {
        return true;
      }
    }
    return false;
  }

  public void invalidateAll() {
    synchronized(this) {
      dirtyFlags = 4;
    }
    requestRebind();
  }

  @Override
  public void setMessage(String message) {
    this.message = message;
    synchronized(this) {
      dirtyFlags |= 0x2L;
    }
    super.requestRebind();
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    return false;
  }

  @Override
  protected void executeBindings() {
    long dirtyFlags = 0;
    synchronized(this) {
      dirtyFlags = this.dirtyFlags;
      this.dirtyFlags = 0;
    }
    boolean messageEmpty = false;
    java.lang.String message = this.message;

    // 0x6 covers a message change or a full rebind. TextUtils.isEmpty is true for null and for a
    // zero-length string, so both reach goneIf as true.
    if ((dirtyFlags & 0x6L) != 0) {
      // read TextUtils.isEmpty(message)
      messageEmpty = TextUtils.isEmpty(message);
    }

    // The click listener is attached only on a full rebind, not on setMessage.
    if ((dirtyFlags & 0x4L) != 0) {
      this.actionButton.setOnClickListener(clickListener);
    }
    if ((dirtyFlags & 0x6L) != 0) {
      // detailText, index 2, receives the message. messageText stays as the layout defines it.
      TextAdapters.setText(this.detailText, message);
      ViewVisibility.goneIf(this.detailText, messageEmpty);
    }
  }

  // Listener Stub Implementations
  // callbacks implemented for the bindings that require a listener
  @Override
  public final void onClick(int callbackId, View view) {
  }
}
