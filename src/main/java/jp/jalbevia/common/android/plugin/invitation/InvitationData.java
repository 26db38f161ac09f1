/*
 * A mutable holder whose strings start empty and whose flag starts false. The User constructor
 * copies the four values from twitter4j once and leaves isSelected false for the dialog to toggle.
 */
package jp.jalbevia.common.android.plugin.invitation;

import twitter4j.User;

/**
 * One invitation candidate: a follower's id, name, description and icon URL, and whether it is
 * picked in the dialog.
 */
public class InvitationData {

    private long id;

    /**
     * Defaults to an empty string, so no-arg instances never hold null here; the User constructor
     * replaces it with whatever twitter4j returns.
     */
    private String name = "";

    private String description = "";

    private String userIconURL = "";

    private boolean isSelected = false;

    public InvitationData() {
    }

    /**
     * The values are copied at construction; later changes to the User do not reach this object.
     */
    public InvitationData(User user) {
        id = user.getId();
        name = user.getName();
        description = user.getDescription();
        userIconURL = user.getProfileImageURL();
    }

    public long getID() {
        return id;
    }

    public void setID(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getUserIconURL() {
        return userIconURL;
    }

    public void setUserIconURL(String userIconURL) {
        this.userIconURL = userIconURL;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setIsSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }
}
