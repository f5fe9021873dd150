/*
 * Declares the typed handle to a device-status screen layout. It holds final references to the
 * title bar, the loading and QR images, the enrollment and crash button rows, the active, build
 * and brand-model text views, and text views for rows 0 to 8, most of them in first/second pairs.
 * The subclass constructor hands all of these in once. The screen's state comes from two inputs, a
 * SystemStatusViewModel and a MainActivity. Callers supply them through the abstract setters, and
 * the concrete subclass stores them in the protected fields and decides which views to refresh.
 */
package app.ui.display;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

import app.monitor.SystemStatusViewModel;

import net.pelrevex.display4.activities.MainActivity;

public abstract class DeviceInfoBinding extends ViewDataBinding {
  public final TextView activeText;

  public final TextView brandModelText;

  public final TextView buildText;

  public final LinearLayout crashButtonLayout;

  public final LinearLayout enrollButtonLayout;

  public final LinearLayout enrollLayout;

  public final ImageView loadingImage;

  public final TextView row0FirstText;

  public final TextView row0SecondText;

  public final TextView row1FirstText;

  public final TextView row2FirstText;

  public final TextView row2SecondText;

  public final TextView row3FirstText;

  public final TextView row3SecondText;

  public final TextView row4FirstText;

  public final TextView row4SecondText;

  public final TextView row5FirstText;

  public final TextView row5SecondText;

  public final TextView row6FirstText;

  public final TextView row6SecondText;

  public final TextView row7FirstText;

  public final TextView row7SecondText;

  public final TextView row8FirstText;

  public final TextView row8SecondText;

  public final ImageView qrCodeImage;

  public final LinearLayout qrCodeLayout;

  public final ImageView rImage;

  public final TextView titleText;

  public final LinearLayout titleBarLayout;

  public final LinearLayout tapLayout;

  /**
   * Source of the LiveData values shown on screen. It is set through setViewModel and read on each
   * binding pass, and the subclass handles it being null by treating every value as false or null.
   */
  protected SystemStatusViewModel viewModel;

  /**
   * Receiver of click actions from the screen. It may stay null, in which case the subclass
   * ignores taps.
   */
  protected MainActivity activity;

  /**
   * Only stores the view references passed in. The subclass resolves them from the inflated
   * hierarchy and passes them in exactly this order, so swapping two arguments of the same type
   * would silently bind the wrong view. _localFieldCount tells the base class how many observable
   * slots the subclass uses.
   */
  protected DeviceInfoBinding(Object _bindingComponent, View _root, int _localFieldCount,
      LinearLayout crashButtonLayout, LinearLayout enrollButtonLayout, LinearLayout tapLayout,
      TextView titleText, ImageView qrCodeImage, ImageView loadingImage, ImageView rImage,
      LinearLayout enrollLayout, LinearLayout qrCodeLayout, LinearLayout titleBarLayout,
      TextView activeText, TextView brandModelText, TextView buildText, TextView row0FirstText,
      TextView row0SecondText, TextView row1FirstText, TextView row2FirstText,
      TextView row2SecondText, TextView row3FirstText, TextView row3SecondText,
      TextView row4FirstText, TextView row4SecondText, TextView row5FirstText,
      TextView row5SecondText, TextView row6FirstText, TextView row6SecondText,
      TextView row7FirstText, TextView row7SecondText, TextView row8FirstText,
      TextView row8SecondText) {
    super(_bindingComponent, _root, _localFieldCount);
    this.crashButtonLayout = crashButtonLayout;
    this.enrollButtonLayout = enrollButtonLayout;
    this.tapLayout = tapLayout;
    this.titleText = titleText;
    this.qrCodeImage = qrCodeImage;
    this.loadingImage = loadingImage;
    this.rImage = rImage;
    this.enrollLayout = enrollLayout;
    this.qrCodeLayout = qrCodeLayout;
    this.titleBarLayout = titleBarLayout;
    this.activeText = activeText;
    this.brandModelText = brandModelText;
    this.buildText = buildText;
    this.row0FirstText = row0FirstText;
    this.row0SecondText = row0SecondText;
    this.row1FirstText = row1FirstText;
    this.row2FirstText = row2FirstText;
    this.row2SecondText = row2SecondText;
    this.row3FirstText = row3FirstText;
    this.row3SecondText = row3SecondText;
    this.row4FirstText = row4FirstText;
    this.row4SecondText = row4SecondText;
    this.row5FirstText = row5FirstText;
    this.row5SecondText = row5SecondText;
    this.row6FirstText = row6FirstText;
    this.row6SecondText = row6SecondText;
    this.row7FirstText = row7FirstText;
    this.row7SecondText = row7SecondText;
    this.row8FirstText = row8FirstText;
    this.row8SecondText = row8SecondText;
  }

  /**
   * Implementations store the model and schedule a rebind instead of updating views at once.
   */
  public abstract void setViewModel(SystemStatusViewModel viewModel);

  public abstract void setActivity(MainActivity activity);
}
