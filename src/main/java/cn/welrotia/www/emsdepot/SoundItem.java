/*
 * Queue entry for SoundThread: either a sound ID plus a pause in milliseconds after playing it, or
 * a stop marker.
 */
package cn.welrotia.www.emsdepot;

public class SoundItem {
    public boolean stop = false;
    public int soundID;
    public float volume;
    public int iTime = 1;

    public SoundItem(int soundID, int iTime, float vlm){
        this.soundID = soundID;
        this.volume = vlm;
        this.iTime = iTime;
    }
    public SoundItem(boolean isStop){
        stop = isStop;
    }
}
