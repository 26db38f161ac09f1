/*
 * Captures the post form at submit time: the title and comment text, plus one share choice per
 * destination taken from the switches. A switch counts only when it is visible and checked. The
 * YouTube and nico shares are then forced off when the account name or nico auth data they need is
 * missing, so a true share always comes with its account data.
 */
package jp.co.dalrizo.openrec.entity;

import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.io.Serializable;

public class UserInputData implements Serializable {
    public String title;
    public String comment;
    public boolean shareToFacebook;
    public boolean shareToTwitter;
    public boolean shareToYoutube;
    public boolean shareToNico;
    public boolean shareToOpenrecTv;
    public String selectedYoutubeAccountName;
    public NicoAuthData nicoAuthData;

    public UserInputData(TextView titleTextView, TextView commentTextView,
            CompoundButton buttonSwitchFb, CompoundButton buttonSwitchTw,
            CompoundButton buttonSwitchYt, CompoundButton buttonSwitchNico,
            CompoundButton buttonSwitchOrec, String selectedYoutubeAccountName, NicoAuthData nicoAuthData) {

        title = titleTextView.getText().toString();
        comment = commentTextView.getText().toString();
        shareToFacebook = isShared(buttonSwitchFb);
        shareToTwitter = isShared(buttonSwitchTw);
        shareToYoutube = isShared(buttonSwitchYt);
        shareToNico = isShared(buttonSwitchNico);
        shareToOpenrecTv = isShared(buttonSwitchOrec);
        this.selectedYoutubeAccountName = selectedYoutubeAccountName;

        // For example, a checked, visible YouTube switch with an empty account name leaves
        // shareToYoutube false.
        if (this.shareToYoutube && TextUtils.isEmpty(selectedYoutubeAccountName)) {
            this.shareToYoutube = false;
        }

        this.nicoAuthData = nicoAuthData;
        if (this.shareToNico && nicoAuthData == null) {
            this.shareToNico = false;
        }
    }

    /**
     * A switch that is not VISIBLE counts as not shared even if it is checked.
     */
    boolean isShared(CompoundButton button) {
        if (button.getVisibility() == View.VISIBLE) {
            return button.isChecked();
        }

        return false;
    }
}
