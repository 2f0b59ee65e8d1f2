package app.media;

public class Transform {
    /**
     * Static and public: one value shared by every Transform and writable from anywhere.
     */
    public static int version = 1;
    public static int instances = 0;
    private String filterName = "";
    private float rotation = 0;
    private float scale = 1;
    private float[] translation = {0, 0};

    public String getFilterName(){
        return filterName;
    }
    public void setFilterName(String name){
        this.filterName = name;
    }
    /**
     * Returns the live array, not a copy, so writes through it change this transform.
     */
    public float[] getTranslation(){
        return translation;

    }
    /**
     * index must be 0 or 1. Any other value throws ArrayIndexOutOfBoundsException.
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
