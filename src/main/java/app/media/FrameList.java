/*
 * Growing list of FrameData kept in insertion order. getFrame returns null, rather than throwing,
 * for any index outside zero to count minus one.
 */
package app.media;

import java.util.ArrayList;

public class FrameList {
    private ArrayList frames = new ArrayList();

    public void addFrame(FrameData data){
        frames.add(data);
    }


    public FrameData getFrame(int i){
        if(i >= 0 && i < frames.size()){
            return (FrameData) frames.get(i);
        }else{
            return null;
        }
    }

    public int getFrameCount(){
        return frames.size();
    }
}
