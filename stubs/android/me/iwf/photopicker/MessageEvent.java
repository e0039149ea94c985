/*
 * Stand-in for the photo picker library (me.iwf.photopicker), which no registry serves: the event
 * that carries a picked and cropped photo's Uri on EventBus's default bus.
 */
package me.iwf.photopicker;

import android.net.Uri;

public class MessageEvent {
    private Uri uri;

    public MessageEvent(Uri uri) {
        this.uri = uri;
    }

    public Uri getUri() {
        return uri;
    }
}
