/*
 * Adds a conditions string to the common core data, read from the Bundle's "conditions" key, or
 * null when copied from other core data.
 */
package jp.co.dalrizo.openrec.entity;

import android.os.Bundle;

public class HomeCoreData extends CommonCoreData {
    public String conditions;

    public HomeCoreData(CommonCoreData input) {
        super(input);
        this.conditions = null;
    }
    
    public HomeCoreData(Bundle input) {
        super(input);
        this.conditions = input.getString("conditions");
    }
}
