/*
 * Binds the device-status layout to a SystemStatusViewModel: it resolves every view once, observes
 * six LiveData slots from the model, and on each binding pass turns changed values into visibility
 * and text updates. Setters and LiveData callbacks only OR bits into dirtyFlags and request a
 * rebind. executeBindings later snapshots those bits, reads only the inputs whose bits are set,
 * and touches only the views that depend on them. Taps on two layouts come back through onClick to
 * the MainActivity given by setActivity.
 */
package app.ui.display;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.lifecycle.LiveData;

import callback.ClickHandler;
import app.monitor.SystemStatusViewModel;
import text.TextAdapters;
import app.device2.ViewVisibility;

import net.pelrevex.display4.activities.MainActivity;

public class DeviceInfoBindingImpl extends DeviceInfoBinding implements ClickHandler.ClickCallback {
  private static final SparseIntArray VIEW_IDS;

  static {
    // Maps layout view ids to their index in the bindings array, covering indexes 8 to 36. Indexes
    // 0 to 7 are filled from tagged views instead.
    VIEW_IDS = new SparseIntArray();

    VIEW_IDS.put(net.pelrevex.displaypro.R.id.titleBar, 8);
    VIEW_IDS.put(net.pelrevex.displaypro.R.id.id_title_text, 9);

    VIEW_IDS.put(net.pelrevex.displaypro.R.id.imageR, 10);
    VIEW_IDS.put(net.pelrevex.displaypro.R.id.imageLoading, 11);

    VIEW_IDS.put(net.pelrevex.displaypro.R.id.tvActive, 12);

    VIEW_IDS.put(net.pelrevex.displaypro.R.id.tvBuild, 13);

    VIEW_IDS.put(net.pelrevex.displaypro.R.id.tvBrandModel, 14);

    VIEW_IDS.put(net.pelrevex.displaypro.R.id.llEnroll, 15);

    VIEW_IDS.put(net.pelrevex.displaypro.R.id.tvRow0First, 16);

    VIEW_IDS.put(net.pelrevex.displaypro.R.id.tvRow0Second, 17);

    VIEW_IDS.put(net.pelrevex.displaypro.R.id.tvRow1First, 18);

    VIEW_IDS.put(net.pelrevex.displaypro.R.id.tvRow2First, 19);

    VIEW_IDS.put(net.pelrevex.displaypro.R.id.tvRow2Second, 20);

    VIEW_IDS.put(net.pelrevex.displaypro.R.id.tvRow3First, 21);

    VIEW_IDS.put(net.pelrevex.displaypro.R.id.tvRow3Second, 22);

    VIEW_IDS.put(net.pelrevex.displaypro.R.id.tvRow4First, 23);

    VIEW_IDS.put(net.pelrevex.displaypro.R.id.tvRow4Second, 24);

    VIEW_IDS.put(net.pelrevex.displaypro.R.id.tvRow5First, 25);

    VIEW_IDS.put(net.pelrevex.displaypro.R.id.tvRow5Second, 26);

    VIEW_IDS.put(net.pelrevex.displaypro.R.id.tvRow6First, 27);

    VIEW_IDS.put(net.pelrevex.displaypro.R.id.tvRow6Second, 28);

    VIEW_IDS.put(net.pelrevex.displaypro.R.id.tvRow7First, 29);

    VIEW_IDS.put(net.pelrevex.displaypro.R.id.tvRow7Second, 30);

    VIEW_IDS.put(net.pelrevex.displaypro.R.id.tvRow8First, 31);

    VIEW_IDS.put(net.pelrevex.displaypro.R.id.tvRow8Second, 32);

    VIEW_IDS.put(net.pelrevex.displaypro.R.id.buttonEnroll, 33);

    VIEW_IDS.put(net.pelrevex.displaypro.R.id.llQRCode, 34);

    VIEW_IDS.put(net.pelrevex.displaypro.R.id.imQRCode, 35);

    VIEW_IDS.put(net.pelrevex.displaypro.R.id.buttonCrash, 36);
  }

  /**
   * Dispatches taps on tapLayout to onClick with callback id 1.
   */
  private final View.OnClickListener enrollClickListener;

  /**
   * Dispatches taps on popMenuLayout to onClick with callback id 2.
   */
  private final View.OnClickListener popMenuClickListener;

  /**
   * Views used only by this class, taken from bindings 0 and 2 to 7 in the constructor.
   */
  private final ConstraintLayout rootLayout;

  private final TextView errorText;

  private final ScrollView scrollView;

  private final RelativeLayout activeLayout;

  private final LinearLayout brandLayout;

  private final LinearLayout buildLayout;

  private final LinearLayout popMenuLayout;

  // Bits 0x1-0x20 mark changed LiveData fields, 0x40 the activity, 0x80 the view model, 0x100 a full rebind
  private long dirtyFlags = -1L;

  public DeviceInfoBindingImpl(DataBindingComponent component, View root) {
    // Resolves 37 view slots (indexes 0 to 36) from root and hands the array to the private
    // constructor.
    this(component, root, mapBindings(component, root, 37, null, DeviceInfoBindingImpl.VIEW_IDS));
  }

  private DeviceInfoBindingImpl(DataBindingComponent component, View root, Object[] bindings) {
    // Passes 6 as the local field count, matching LiveData slots 0 to 5 used by
    // updateLiveDataRegistration and onFieldChange.
    super(component, root, 6,
        (LinearLayout) bindings[36], (LinearLayout) bindings[33], (LinearLayout) bindings[1],
        (TextView) bindings[9], (ImageView) bindings[35], (ImageView) bindings[11],
        (ImageView) bindings[10], (LinearLayout) bindings[15], (LinearLayout) bindings[34],
        (LinearLayout) bindings[8], (TextView) bindings[12], (TextView) bindings[14],
        (TextView) bindings[13], (TextView) bindings[16], (TextView) bindings[17],
        (TextView) bindings[18], (TextView) bindings[19], (TextView) bindings[20],
        (TextView) bindings[21], (TextView) bindings[22], (TextView) bindings[23],
        (TextView) bindings[24], (TextView) bindings[25], (TextView) bindings[26],
        (TextView) bindings[27], (TextView) bindings[28], (TextView) bindings[29],
        (TextView) bindings[30], (TextView) bindings[31], (TextView) bindings[32]);

    // Clears the binding tags on the views bound by expressions. setRootTag(root) then links the
    // root view to this binding.
    tapLayout.setTag(null);
    rootLayout = (ConstraintLayout) bindings[0];
    rootLayout.setTag(null);
    popMenuLayout = (LinearLayout) bindings[2];
    popMenuLayout.setTag(null);
    buildLayout = (LinearLayout) bindings[3];
    buildLayout.setTag(null);
    activeLayout = (RelativeLayout) bindings[4];
    activeLayout.setTag(null);
    brandLayout = (LinearLayout) bindings[5];
    brandLayout.setTag(null);
    scrollView = (ScrollView) bindings[6];
    scrollView.setTag(null);
    errorText = (TextView) bindings[7];
    errorText.setTag(null);
    setRootTag(root);

    // Listeners exist before invalidateAll, so the first pass, which has the 0x100 bit set, can
    // attach them.
    popMenuClickListener = new ClickHandler(this, 2);
    enrollClickListener = new ClickHandler(this, 1);
    invalidateAll();
  }

  @Override
  public boolean hasPendingBindings() {
    // True while any dirty bit is set, including the initial -1 before invalidateAll replaces it.
    synchronized(this) {
      if (dirtyFlags != 0) {
        return true;
      }
    }
    return false;
  }

  public void invalidateAll() {
    synchronized(this) {
      // Replaces all bits with 0x100 alone. That bit is part of every mask tested in
      // executeBindings, so the next pass recomputes everything and reattaches the click
      // listeners.
      dirtyFlags = 256;
    }
    requestRebind();
  }

  @Override
  public void setActivity(MainActivity activity) {
    this.activity = activity;
    synchronized(this) {
      // 0x40 is in none of the value masks, so a new activity alone refreshes no views. onClick
      // reads the field at tap time anyway.
      dirtyFlags |= 0x40L;
    }
    notifyPropertyChanged(1);
    super.requestRebind();
  }

  @Override
  public void setViewModel(SystemStatusViewModel viewModel) {
    this.viewModel = viewModel;
    synchronized(this) {
      // 0x80 is in every value mask, so the next pass rereads all LiveData from the new model and
      // moves each registration slot to the new objects.
      dirtyFlags |= 0x80L;
    }
    notifyPropertyChanged(2);
    super.requestRebind();
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    // Called by the base class when an observed slot reports a change; returning true requests a
    // rebind. Slots follow the registrations in executeBindings: 0 and 4 getReady, 1
    // getConfigAssigned, 2 getDebugMode, 3 getArmed, 5 getUptime.
    switch (localFieldId) {
      case 0 :
        return onReadyDataChanged((LiveData<Boolean>) object, fieldId);
      case 1 :
        return onConnectedDataChanged((LiveData<Boolean>) object, fieldId);
      case 2 :
        return onActiveDataChanged((LiveData<Boolean>) object, fieldId);
      case 3 :
        return onEnrolledDataChanged((LiveData<Boolean>) object, fieldId);
      case 4 :
        return onNameDataChanged((LiveData<Boolean>) object, fieldId);
      case 5 :
        return onTitleDataChanged((LiveData<String>) object, fieldId);
    }
    return false;
  }

  private boolean onTitleDataChanged(LiveData<String> titleData, int fieldId) {
    // Only fieldId 0, a change of the whole value, marks the slot. Other ids leave the flags alone
    // and return false, so no rebind follows.
    if (fieldId == 0) {
      synchronized(this) {
          dirtyFlags |= 32;
      }
      return true;
    }
    return false;
  }

  private boolean onEnrolledDataChanged(LiveData<Boolean> enrolledData, int fieldId) {
    if (fieldId == 0) {
      synchronized(this) {
          dirtyFlags |= 8;
      }
      return true;
    }
    return false;
  }

  private boolean onNameDataChanged(LiveData<Boolean> nameData, int fieldId) {
    if (fieldId == 0) {
      synchronized(this) {
          dirtyFlags |= 16;
      }
      return true;
    }
    return false;
  }

  private boolean onReadyDataChanged(LiveData<Boolean> readyData, int fieldId) {
    if (fieldId == 0) {
      synchronized(this) {
          dirtyFlags |= 1;
      }
      return true;
    }
    return false;
  }

  private boolean onActiveDataChanged(LiveData<Boolean> activeData, int fieldId) {
    if (fieldId == 0) {
      synchronized(this) {
          dirtyFlags |= 4;
      }
      return true;
    }
    return false;
  }

  private boolean onConnectedDataChanged(LiveData<Boolean> connectedData, int fieldId) {
    if (fieldId == 0) {
      synchronized(this) {
          dirtyFlags |= 2;
      }
      return true;
    }
    return false;
  }

  @Override
  protected void executeBindings() {
    // Takes and clears the flags in one locked step. A change arriving during this pass then sets
    // fresh bits and schedules another pass instead of being lost.
    long dirtyFlags = 0;
    synchronized(this) {
      dirtyFlags = this.dirtyFlags;
      this.dirtyFlags = 0;
    }
    SystemStatusViewModel viewModel = this.viewModel;
    boolean notReady;
    boolean showPopMenu;
    LiveData<Boolean> armedData;
    Boolean armedValue;
    boolean ready;
    String uptime;
    boolean armed;

    // 0x1bf is every input bit except the activity bit 0x40. When none of them is set, all values
    // fall back to false or null.
    if ((dirtyFlags & 0x1bfL) != 0) {
      // Tap visibility depends on ready (0x1), configAssigned (0x2), armed (0x8), the model (0x80)
      // and a full rebind (0x100).
      long tapMask = dirtyFlags & 0x18bL;
      if (tapMask != 0) {
        LiveData<Boolean> readyData;
        if (viewModel != null) {
          readyData = viewModel.getReady();
        } else {
          readyData = null;
        }
        updateLiveDataRegistration(0, readyData);
        // safeUnbox turns a null value or a missing LiveData into false, so with no model notReady
        // is true.
        boolean readyValue = safeUnbox(readyData != null ? readyData.getValue() : null);
        notReady = !readyValue;
        if (tapMask != 0) {
          // 0x4000 or 0x2000 records which branch of notReady && configAssigned is taken, so
          // configAssigned is fetched below only when notReady holds.
          if (notReady) {
            dirtyFlags |= 0x4000L;
          } else {
            dirtyFlags |= 0x2000L;
          }
        }
        // The pop menu follows ready alone: ready=false gives showPopMenu=true.
        showPopMenu = (dirtyFlags & 0x181L) != 0 ? safeUnbox(Boolean.valueOf(!readyValue)) : false;
      } else {
        showPopMenu = false;
        notReady = false;
      }
      // armed feeds the tap, brand and scroll views. Bit 0x400 marks armed=true so that
      // configAssigned is fetched later for the brand condition.
      long armedMask = dirtyFlags & 0x18eL;
      if (armedMask != 0) {
        if (viewModel != null) {
          armedData = viewModel.getArmed();
        } else {
          armedData = null;
        }
        updateLiveDataRegistration(3, armedData);
        if (armedData != null) {
          armedValue = armedData.getValue();
        } else {
          armedValue = null;
        }
        armed = safeUnbox(armedValue);
        if (armedMask != 0) {
          if (armed) {
            dirtyFlags |= 0x400L;
          } else {
            dirtyFlags |= 0x200L;
          }
        }
      } else {
        armedData = null;
        armedValue = null;
        armed = false;
      }
      // Slot 4 observes getReady a second time. This value drives only buildLayout and
      // activeLayout.
      if ((dirtyFlags & 0x190L) != 0) {
        LiveData<Boolean> readyData;
        if (viewModel != null) {
          readyData = viewModel.getReady();
        } else {
          readyData = null;
        }
        updateLiveDataRegistration(4, readyData);
        ready = safeUnbox(readyData != null ? readyData.getValue() : null);
      } else {
        ready = false;
      }
      // errorText receives the getUptime string, which is null when the model or its value is
      // missing.
      if ((dirtyFlags & 0x1a0L) != 0) {
        LiveData<String> uptimeData;
        if (viewModel != null) {
          uptimeData = viewModel.getUptime();
        } else {
          uptimeData = null;
        }
        updateLiveDataRegistration(5, uptimeData);
        if (uptimeData != null) {
          uptime = uptimeData.getValue();
        } else {
          uptime = null;
        }
      } else {
        uptime = null;
      }
    } else {
      showPopMenu = false;
      notReady = false;
      ready = false;
      uptime = null;
      armedData = null;
      armedValue = null;
      armed = false;
    }

    LiveData<Boolean> configAssignedData;
    Boolean configAssignedValue;
    boolean configAssigned;
    // Reached only through the notReady bit set above.
    if ((dirtyFlags & 0x4000L) != 0) {
      if (viewModel != null) {
        configAssignedData = viewModel.getConfigAssigned();
      } else {
        configAssignedData = null;
      }
      updateLiveDataRegistration(1, configAssignedData);
      if (configAssignedData != null) {
        configAssignedValue = configAssignedData.getValue();
      } else {
        configAssignedValue = null;
      }
      configAssigned = safeUnbox(configAssignedValue);
    } else {
      configAssignedData = null;
      configAssignedValue = null;
      configAssigned = false;
    }

    long tapMask = dirtyFlags & 0x18bL;
    boolean notReadyAndConfigAssigned;
    // Worked case: ready=false and configAssigned=true set 0x10000, so armed is checked next.
    // ready=true sets 0x8000, and showTap stays false.
    if (tapMask != 0) {
      if (notReady) {
        notReadyAndConfigAssigned = configAssigned;
      } else {
        notReadyAndConfigAssigned = false;
      }
      if (tapMask != 0) {
        if (notReadyAndConfigAssigned) {
          dirtyFlags |= 0x10000L;
        } else {
          dirtyFlags |= 0x8000L;
        }
      }
    } else {
      notReadyAndConfigAssigned = false;
    }

    boolean showTap;
    // Re-fetches armed from the model, falling back to the value read earlier. showTap = !armed,
    // so it is true only when the layout is not ready, config is assigned and armed is false.
    if ((dirtyFlags & 0x10000L) != 0) {
      if (viewModel != null) {
        armedData = viewModel.getArmed();
      }
      updateLiveDataRegistration(3, armedData);
      armed = safeUnbox(armedData != null ? armedData.getValue() : armedValue);
      if ((dirtyFlags & 0x18eL) != 0) {
        if (armed) {
          dirtyFlags |= 0x400L;
        } else {
          dirtyFlags |= 0x200L;
        }
      }
      showTap = !armed;
    } else {
      showTap = false;
    }
    // Forces showTap false whenever the tap inputs are clean or notReady && configAssigned failed.
    if ((dirtyFlags & 0x18bL) == 0 || !notReadyAndConfigAssigned) {
      showTap = false;
    }

    // With armed true (0x400), configAssigned is fetched here for the brand condition even when
    // the tap branch skipped it.
    if ((dirtyFlags & 0x400L) != 0) {
      if (viewModel != null) {
        configAssignedData = viewModel.getConfigAssigned();
      }
      updateLiveDataRegistration(1, configAssignedData);
      configAssigned = safeUnbox(configAssignedData != null ? configAssignedData.getValue() : configAssignedValue);
    }

    // configAssigned now holds armed && configAssigned
    long armedMask = dirtyFlags & 0x18eL;
    // Example: armed=true and configAssigned=true set 0x1000, so debugMode is read next.
    // armed=false forces false and sets 0x800.
    if (armedMask != 0) {
      if (!armed) {
        configAssigned = false;
      }
      if (armedMask != 0) {
        if (configAssigned) {
          dirtyFlags |= 0x1000L;
        } else {
          dirtyFlags |= 0x800L;
        }
      }
    } else {
      configAssigned = false;
    }

    boolean notDebugMode;
    // debugMode is read only under 0x1000, giving showBrand = armed && configAssigned &&
    // !debugMode.
    if ((dirtyFlags & 0x1000L) != 0) {
      LiveData<Boolean> debugModeData;
      if (viewModel != null) {
        debugModeData = viewModel.getDebugMode();
      } else {
        debugModeData = null;
      }
      updateLiveDataRegistration(2, debugModeData);
      notDebugMode = !safeUnbox(debugModeData != null ? debugModeData.getValue() : null);
    } else {
      notDebugMode = false;
    }

    long brandMask = dirtyFlags & 0x18eL;
    boolean showBrand = brandMask != 0 && configAssigned ? notDebugMode : false;

    // Each view is written only when its own inputs changed.
    if ((dirtyFlags & 0x18bL) != 0) {
      ViewVisibility.visibleIf(this.tapLayout, showTap);
    }
    // Listeners are attached only on a full rebind, and the setters never reset them.
    if ((dirtyFlags & 0x100L) != 0) {
      this.tapLayout.setOnClickListener(enrollClickListener);
      this.popMenuLayout.setOnClickListener(popMenuClickListener);
    }
    if ((dirtyFlags & 0x181L) != 0) {
      ViewVisibility.visibleIf(this.popMenuLayout, showPopMenu);
    }
    if ((dirtyFlags & 0x190L) != 0) {
      // Both layouts take the same ready value, one through visibleIf and the other through
      // goneIf.
      ViewVisibility.visibleIf(this.buildLayout, ready);
      ViewVisibility.goneIf(this.activeLayout, ready);
    }
    if (brandMask != 0) {
      ViewVisibility.visibleIf(this.brandLayout, showBrand);
    }
    if ((dirtyFlags & 0x188L) != 0) {
      // Runs for armed, model or full-rebind changes only.
      ViewVisibility.goneIf(this.scrollView, armed);
    }
    if ((dirtyFlags & 0x1a0L) != 0) {
      TextAdapters.setText(this.errorText, uptime);
    }
  }

  // Listener Stub Implementations
  // callbacks implemented for the bindings that require a listener
  @Override
  public final void onClick(int callbackId, View view) {
    // callbackId comes from the ClickHandler built in the constructor. The activity is read at tap
    // time, and a null activity makes the tap do nothing.
    switch(callbackId) {
      case 1: {
        MainActivity activity = this.activity;

        if (activity != null) {
          activity.onEnrollClick();
        }
        break;
      }
      case 2: {
        MainActivity activity1 = this.activity;

        if (activity1 != null) {
          activity1.displayPopMenu(view);
        }
        break;
      }
    }
  }
}
