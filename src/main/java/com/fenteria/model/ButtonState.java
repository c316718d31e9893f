/*
 * A mutable holder for eight String fields, each public and also reachable through a getter and
 * setter. The copy constructor copies one instance into another. equals and hashCode compare every
 * field by value, with null matching only null, so two instances can be checked for a change or
 * used as hash keys.
 */
package com.fenteria.model;

public class ButtonState {

    /**
     * The fields are public and read directly by equals and hashCode, so changing one after the
     * object is stored in a hash set or as a map key changes its hash.
     */
    public String musicvolume;
    public String micvolume;
    public String tonevolume;
    public String track;
    public String play;
    public String mute;
    public String playingsong;
    public String nextsong;

    /**
     * Leaves every field null; such an instance equals any other all-null instance and hashes to
     * 0.
     */
    public ButtonState() {
    }

    /**
     * Copies the eight references one by one, so later setter calls on either object do not affect
     * the other; passing null throws NullPointerException on the first field read.
     */
    public ButtonState(ButtonState state) {
        musicvolume = state.musicvolume;
        micvolume = state.micvolume;
        tonevolume = state.tonevolume;
        track = state.track;
        play = state.play;
        mute = state.mute;
        playingsong = state.playingsong;
        nextsong = state.nextsong;
    }

    public String getMusicvolume() {
        return musicvolume;
    }

    public void setMusicvolume(String musicvolume) {
        this.musicvolume = musicvolume;
    }

    public String getMicvolume() {
        return micvolume;
    }

    public void setMicvolume(String micvolume) {
        this.micvolume = micvolume;
    }

    public String getTonevolume() {
        return tonevolume;
    }

    public void setTonevolume(String tonevolume) {
        this.tonevolume = tonevolume;
    }

    public String getTrack() {
        return track;
    }

    public void setTrack(String track) {
        this.track = track;
    }

    public String getPlay() {
        return play;
    }

    public void setPlay(String play) {
        this.play = play;
    }

    public String getMute() {
        return mute;
    }

    public void setMute(String mute) {
        this.mute = mute;
    }

    public String getPlayingsong() {
        return playingsong;
    }

    public void setPlayingsong(String playingsong) {
        this.playingsong = playingsong;
    }

    public String getNextsong() {
        return nextsong;
    }

    public void setNextsong(String nextsong) {
        this.nextsong = nextsong;
    }


    /**
     * Returns true for the same reference; otherwise the argument must pass instanceof, which is
     * false for null, and then all eight fields must match.
     */
    @Override
    public boolean equals(Object o) {
        boolean result = false;
        if (this == o) {
            result = true;
        } else if (o instanceof ButtonState) {
            ButtonState that = (ButtonState) o;

            // Each term uses equals when this field is non-null and otherwise requires the other
            // field to be null too; && stops at the first mismatch.
            result = (musicvolume != null ? musicvolume.equals(that.musicvolume) : that.musicvolume == null) &&
                    (micvolume != null ? micvolume.equals(that.micvolume) : that.micvolume == null) &&
                    (tonevolume != null ? tonevolume.equals(that.tonevolume) : that.tonevolume == null) &&
                    (track != null ? track.equals(that.track) : that.track == null) &&
                    (play != null ? play.equals(that.play) : that.play == null) &&
                    (mute != null ? mute.equals(that.mute) : that.mute == null) &&
                    (playingsong != null ? playingsong.equals(that.playingsong) : that.playingsong == null) &&
                    (nextsong != null ? nextsong.equals(that.nextsong) : that.nextsong == null);
        }
        return result;
    }

    /**
     * Matches equals: the same fields are folded in the same order with the multiplier 31, and a
     * null field adds 0. Example: with only nextsong set to "a" (hash 97), every earlier step
     * stays 0 and the result is 97.
     */
    @Override
    public int hashCode() {
        int result = musicvolume != null ? musicvolume.hashCode() : 0;
        result = 31 * result + (micvolume != null ? micvolume.hashCode() : 0);
        result = 31 * result + (tonevolume != null ? tonevolume.hashCode() : 0);
        result = 31 * result + (track != null ? track.hashCode() : 0);
        result = 31 * result + (play != null ? play.hashCode() : 0);
        result = 31 * result + (mute != null ? mute.hashCode() : 0);
        result = 31 * result + (playingsong != null ? playingsong.hashCode() : 0);
        result = 31 * result + (nextsong != null ? nextsong.hashCode() : 0);
        return result;
    }
}
