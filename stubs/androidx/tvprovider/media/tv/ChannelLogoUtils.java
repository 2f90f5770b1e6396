// Stand-in for androidx.tvprovider (no registry serves it): stores a channel logo through the TV
// provider's logo URI.
package androidx.tvprovider.media.tv;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.tv.TvContract;

import java.io.OutputStream;

public final class ChannelLogoUtils {

    private ChannelLogoUtils() {
    }

    /**
     * False when the provider cannot take the logo.
     */
    public static boolean storeChannelLogo(Context context, long channelId, Bitmap logo) {
        try (OutputStream out = context.getContentResolver().openOutputStream(TvContract.buildChannelLogoUri(channelId))) {
            return out != null && logo.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            return false;
        }
    }
}
