/*
 * Extends the common core data with the post's title, tags, score and meta data from the Bundle; a
 * missing score becomes -1, which getScore returns as "-1".
 */
package jp.co.dalrizo.openrec.entity;

import android.os.Bundle;

public class PostCoreData extends CommonCoreData {
    public String title;
    public String metaTags;
    public long score;
    public String metaData;

    public PostCoreData(Bundle input) {
        super(input);
        title = input.getString("title");
        metaTags = input.getString("metaTags");
        score = input.getLong("score", -1);
        metaData = input.getString("meta_data");
    }

    public String getScore() {
        return String.valueOf(score);
    }
}
