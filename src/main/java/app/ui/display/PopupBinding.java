/*
 * Declares the typed handle to a popup layout with an action button and a message text view, plus
 * a message string that subclasses receive through setMessage and render on rebind.
 */
package app.ui.display;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

public abstract class PopupBinding extends ViewDataBinding {
  public final Button actionButton;

  public final TextView messageText;

  protected String message;

  protected PopupBinding(Object _bindingComponent, View _root, int _localFieldCount,
      Button actionButton, TextView messageText) {
    super(_bindingComponent, _root, _localFieldCount);
    this.actionButton = actionButton;
    this.messageText = messageText;
  }

  public abstract void setMessage(String message);
}
