// Stand-in for the U+ ad SDK (no ad service here): the banner shows a plain word with its slot
// id once executed, and the full-screen ad is an activity started for result with the given
// request code, whose end returns to the caller's onActivityResult.
package kr.co.uplusad.dmpcontrol;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.TextView;

public class LGUDMPAdView extends TextView {
    public static final String ACTION_FULLSCREEN = "kr.co.uplusad.dmpcontrol.FULLSCREEN";

    private String slotId;
    private boolean destroyed = false;

    public LGUDMPAdView(Context context) {
        super(context);
    }

    public static void fullscreenImage(Activity activity, int requestCode, String slotId, boolean houseAd, Object listener) {
        Log.i("LGUDMPAdView", "fullscreen ad " + slotId + ", request code " + requestCode);
        activity.startActivityForResult(new Intent(ACTION_FULLSCREEN).putExtra("slot_id", slotId), requestCode);
    }

    public void setSlotID(String slotId) {
        this.slotId = slotId;
    }

    public void setHouseAD(boolean houseAd) {
    }

    public void execute() {
        destroyed = false;
        setText("AD " + slotId);
    }

    public void destroy() {
        destroyed = true;
        setText("");
    }

    public boolean isDestroyed() {
        return destroyed;
    }
}
