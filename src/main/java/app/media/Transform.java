/*
 * Mutable sticker placement. It starts with an empty name, no rotation, a scale of 1 and a
 * translation of zero.
 */
package app.media;

public class Transform {
    private String stickerName = "";
    private float rotation = 0;
    private float scale = 1;
    private float[] translation = {0, 0};

    public String getStickerName(){
        return stickerName;
    }
    public void setStickerName(String name){
        this.stickerName = name;
    }
    /**
     * Returns the live array, so a caller writing into it changes this Transform.
     */
    public float[] getTranslation(){
        return translation;

    }
    /**
     * index must be 0 or 1; any other value throws ArrayIndexOutOfBoundsException.
     */
    public void setTranslationAt(int index, float input){
        this.translation[index] = input;
    }



    public float getRotation() {
        return rotation;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    public float getScale() {
        return scale;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }
}
