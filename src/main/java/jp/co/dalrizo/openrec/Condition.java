package jp.co.dalrizo.openrec;

import org.json.JSONException;
import org.json.JSONObject;

/** The conditions that filter the videos of the home screen, sent to the server as JSON. */
public class Condition {

    private final JSONObject conditions = new JSONObject();

    public Condition put(String key, Object value) throws JSONException {
        conditions.put(key, value);
        return this;
    }

    @Override
    public String toString() {
        return conditions.toString();
    }
}
