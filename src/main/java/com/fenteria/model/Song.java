package com.fenteria.model;

/**
 * One song of the KFun console's queue, as its "selectsong" list gives it.
 */
public class Song {

    public String id;
    public String name;
    public String singer;

    @Override
    public String toString() {
        return "Song{id='" + id + "', name='" + name + "', singer='" + singer + "'}";
    }
}
