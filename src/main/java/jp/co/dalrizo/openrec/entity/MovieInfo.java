/*
 * Parses one movie target from JSON on top of the upload keys read by the parent constructor, so
 * the same object must carry both sets of keys. movie_id, game_title, reference_id and identify_id
 * are required and throw JSONException when missing; introduce and nico_utf8mb4_unsupport_flg are
 * optional.
 */
package jp.co.dalrizo.openrec.entity;

import org.json.JSONException;
import org.json.JSONObject;

public class MovieInfo extends UploadKeyInfo {
    public int movieId;         // 投稿対象のゲームID
    public String referenceId;  // 投稿先ゲーム参照ID
    public String gameTitle;    // 投稿先ゲームのタイトル
    public String introduce;
    public int nicoUtf8mb4UnsupportFlg;
    public String identifyId;
    public MovieInfo(JSONObject json) throws JSONException {
        super(json);
        movieId = json.getInt("movie_id");
        gameTitle = json.getString("game_title");
        
        if (json.has("introduce")) {
            // U+2028 line separators become ordinary newlines; a missing key gives an empty
            // string.
            introduce = json.getString("introduce").replaceAll("\u2028", "\n");
        } else {
            introduce = "";
        }

        if (json.has("nico_utf8mb4_unsupport_flg")) {
            nicoUtf8mb4UnsupportFlg = json.getInt("nico_utf8mb4_unsupport_flg");
        } else { 
            nicoUtf8mb4UnsupportFlg = 0;
        }
        referenceId = json.getString("reference_id");
        identifyId = json.getString("identify_id");
    }
    
    public String getMovieId() {
        return String.valueOf(movieId);
    }
}
