package com.norvabex.killer.model;

/**
 * One entry of a shared-preference file: its type (the XML tag, such as "int" or "string"), key
 * and value as text.
 */
public class SharedPreference {

    private String type;
    private String key;
    private String value;

    public SharedPreference() {
    }

    public SharedPreference(String type, String key, String value) {
        this.type = type;
        this.key = key;
        this.value = value;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
