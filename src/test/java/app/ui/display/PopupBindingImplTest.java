package app.ui.display;

import static org.junit.Assert.assertEquals;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PopupBindingImplTest {

    @Test
    public void messageIsShownInTheDetailView() {
        View root = LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(net.pelrevex.displaypro.R.layout.popup, null);
        PopupBinding binding = new PopupBindingImpl(null, root);
        binding.setMessage("Battery low");
        ShadowLooper.idleMainLooper();
        TextView detail = root.findViewById(net.pelrevex.displaypro.R.id.popupDetail);
        assertEquals("Battery low", detail.getText().toString());
        assertEquals(View.VISIBLE, detail.getVisibility());
    }
}
