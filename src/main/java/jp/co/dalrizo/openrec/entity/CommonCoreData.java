/*
 * Holds settings shared by the screen-specific core data classes, filled either from a Bundle
 * under fixed keys or by copying another instance field by field; subclasses add their own fields
 * on top.
 */
package jp.co.dalrizo.openrec.entity;

import android.os.Bundle;

import java.io.Serializable;

public class CommonCoreData implements Serializable {
    public String devKey;
    public String nickname;
    public int level;
    public String playerId;
    public boolean privateMode;
    public String nicoClientId;
    public String nicoClientSecret;
    public String nicoCallbackUrl;
    public int localeType;

    /**
     * Keys absent from the Bundle give null Strings, -1 for level and localeType, and false for
     * privateMode.
     */
    protected CommonCoreData(Bundle input) {
        devKey = input.getString("dev_key");
        nickname = input.getString("nickname");
        level = input.getInt("level", -1);
        playerId = input.getString("player_id");
        privateMode = input.getBoolean("private", false);
        nicoClientId = input.getString("nico_client_id");
        nicoClientSecret = input.getString("nico_client_secret");
        nicoCallbackUrl = input.getString("nico_callback_url");
        localeType = input.getInt("language", -1);
    }

    /**
     * Copies each field, so a subclass can be built from any existing core data.
     */
    protected CommonCoreData(CommonCoreData input) {
        devKey = input.devKey;
        nickname = input.nickname;
        level = input.level;
        playerId = input.playerId;
        privateMode = input.privateMode;
        nicoClientId = input.nicoClientId;
        nicoClientSecret = input.nicoClientSecret;
        nicoCallbackUrl = input.nicoCallbackUrl;
        localeType = input.localeType;
    }

    /**
     * Returns the level as decimal text, e.g. "-1" when the Bundle had no level key.
     */
    public String getLevel() {
        return String.valueOf(level);
    }
}
