package host;

import android.content.Context;
import android.widget.Toast;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/**
 * Host part (Robolectric), not app code: Android lets Toast.makeText take null text and set it
 * later, as BaseActivity.show does; Robolectric's own ShadowToast throws on null. This shadow,
 * registered in robolectric.properties, keeps everything else of ShadowToast.
 */
@Implements(Toast.class)
public class NullTextToastShadow extends ShadowToast {
    @Implementation
    protected static Toast makeText(Context context, CharSequence text, int duration) {
        Toast toast = new Toast(context);
        toast.setDuration(duration);
        if (text != null) toast.setText(text);
        return toast;
    }
}
