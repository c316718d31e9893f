package com.obtazo.library.abs;

import org.json.JSONObject;

/**
 * A model stored in a table by its AbsDbHelper; uid is the primary key.
 */
public abstract class AbsDBModel extends AbsModel {
    private static final long serialVersionUID = 1L;

    public String uid;

    public AbsDBModel() {
    }

    public AbsDBModel(JSONObject json) {
        super(json);
    }
}
