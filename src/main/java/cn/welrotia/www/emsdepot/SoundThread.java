/*
 * Plays sounds one after another on its own thread, fed by a blocking queue. AddItem and AddStop
 * enqueue from any thread. run takes each item, plays it through the SoundPool at volumnRatio on
 * both channels, then sleeps iTime milliseconds before taking the next. A stop item sets the stop
 * flag and ends the loop.
 */
package cn.welrotia.www.emsdepot;

import android.media.SoundPool;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class SoundThread extends Thread{
    private float volumnRatio = 2;
    public boolean stop = false;
    public BlockingQueue<SoundItem> sounds = new LinkedBlockingQueue<SoundItem>();
    private  SoundPool soundPool = null;

    public SoundThread(SoundPool soundPool, float volumn){
        this.soundPool = soundPool;
        volumnRatio = volumn;
    }

    public void unloadSound(int soundID){
        soundPool.unload(soundID);
    }

    public void AddItem(int soundID,int iTime){
        try {
            SoundItem sound = new SoundItem(soundID,iTime, 1.0f);
            sounds.put(sound);
        } catch (InterruptedException e) {
        }
    }

    public void AddStop(){
        try {
            SoundItem sound = new SoundItem(true);
            sounds.put(sound);
        } catch (InterruptedException e) {
        }
    }

    @Override
    public void run(){
        try{
            while(!stop){
                // Blocks until an item arrives; an interrupt while waiting or sleeping ends the
                // thread quietly.
                SoundItem item = sounds.take();
                if(item.stop){
                    stop = true;
                    return;
                }
                soundPool.play(item.soundID, volumnRatio,volumnRatio, 0, 0, 1.0f);
                sleep(item.iTime);
            }
        }catch (InterruptedException e) {
        }
    }
}
