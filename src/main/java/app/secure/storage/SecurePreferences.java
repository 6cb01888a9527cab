/*
 * Stores and reads values in an encrypted SharedChamber with 256-bit keys and the key prefix
 * "tcat"; writes dispatch on the value's runtime type, and string reads fall back to an empty
 * string.
 */
package app.secure.storage;

import android.content.Context;

import com.chamber.java.library.SharedChamber;
import com.chamber.java.library.model.ChamberType;

public class SecurePreferences {
    public SharedChamber chamber;

    public SecurePreferences(Context context){
        chamber = new SharedChamber.ChamberBuilder(context)
                .setChamberType(ChamberType.KEY_256)
                .enableCrypto(true,true)
                .enableKeyPrefix(true,"tcat")
                .buildChamber();
    }

    /**
     * Only String, Integer, Long and Boolean are stored; null or any other type, such as Double,
     * is dropped with no error.
     */
    public void putValue(String key, Object value){
        if (value instanceof String) {
            chamber.put(key,(String)value);
        }
        if (value instanceof Integer) {
            chamber.put(key,(int)value);
        }
        if (value instanceof Long) {
            chamber.put(key,(long)value);
        }
        if (value instanceof Boolean) {
            chamber.put(key,(boolean)value);
        }
    }

    public String getStringValue(String key){

        // Reading a value that cannot be decrypted may throw NegativeArraySizeException
        try{
            String value = chamber.getString(key,"");
            if (value != null)
                return value;
        }catch(NegativeArraySizeException ex){

        }

        // Reached when the value is null or cannot be read, so callers never get null and cannot
        // tell a missing value from an empty one.
        return "";
    }
}
