package com.norvabex.killer.model;

/**
 * One column of a database table as PRAGMA table_info gives it: name, declared type and pk, its
 * 1-based place in the primary key (0 when it is not part of it).
 */
public class DatabaseTableColumn {

    private String name;
    private String type;
    private int pk;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getPk() {
        return pk;
    }

    public void setPk(int pk) {
        this.pk = pk;
    }
}
