package com.fenteria.lib.chat.message;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * An object that writes itself to and reads itself from JSON (messages and media infos).
 */
public interface IJsonSerializable extends Serializable {

    JSONObject toJsonObject();

    /** Reads the fields from the object and returns it. */
    JSONObject fromJsonObject(JSONObject jsonObj);

    String toJsonString();

    /** Parses the text and reads the fields from it; returns the parsed object. */
    JSONObject fromJson(String jsonText);
}
