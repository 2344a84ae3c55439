/*
 * Resolves the icon image: a stored string is parsed as a Uri unchanged, and an empty or missing
 * one falls back to an android.resource Uri built from the package name and pic_9's id.
 */
package util;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.tallavik.smartlock.R;

public class IconFactory {

    /**
     * The chosen icon as a Uri, or the drawable pic_9 when none is chosen.
     */
    public static Uri getIcon(Context context) {
        String icon = Activation.getPin(context);
        if (TextUtils.isEmpty(icon)) {
            return Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName()
                    + "/" + R.drawable.pic_9);
        }
        return Uri.parse(icon);
    }
}
