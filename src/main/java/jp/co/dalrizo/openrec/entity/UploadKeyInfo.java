/*
 * Reads five required upload credential and destination strings from JSON; any missing key makes
 * the constructor throw JSONException, so no partly filled object is returned.
 */
package jp.co.dalrizo.openrec.entity;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadKeyInfo implements Serializable {
    public String accessKeyId;
    public String secretAccessKey;
    public String sessionToken;
    public String uploadBucket;
    public String uploadPath;
    
    public UploadKeyInfo(JSONObject json) throws JSONException {
        accessKeyId     = json.getString("access_key_id");
        secretAccessKey = json.getString("secret_access_key");
        sessionToken    = json.getString("session_token");
        uploadBucket    = json.getString("upload_bucket");
        uploadPath      = json.getString("upload_path");
    }
}
