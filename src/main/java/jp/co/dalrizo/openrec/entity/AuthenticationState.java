/*
 * Serializable holder of five booleans, one per sharing destination, each false until set.
 */
package jp.co.dalrizo.openrec.entity;

import java.io.Serializable;

public class AuthenticationState implements Serializable {
    public boolean authFacebook;
    public boolean authTwitter;
    public boolean authYoutube;
    public boolean authOpenrecTv;
    public boolean authNico;
}
