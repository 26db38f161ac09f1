/*
 * Holds nico authentication fields as Strings, each null until assigned.
 */
package jp.co.dalrizo.openrec.entity;

import java.io.Serializable;

public class NicoAuthData implements Serializable {
    public String key = null;
    public String status = null;
    public String banned = null;
    public String id = null;
    public String nickname = null;
    public String premium = null;
    public String simple = null;    

    /**
     * True only when premium is exactly "1"; premium must be non-null here, since equals is called
     * on it.
     */
    public boolean isPremium() {
        return premium.equals("1");
    }
}
