/*
 * Describes one frame's rectangle and converts its percentage coordinates into pixels of a parent
 * of the given size. It also keeps a list that maps point indices, and mirroring swaps some of
 * those indices. copy uses the private constructor, which takes the pixel values already
 * converted, so they are not scaled a second time.
 */
package app.media;

import java.util.List;

public class FrameData {
    private int x, y, width, height;

    private List indexMap;
    private boolean mirrored = false;

    public FrameData(int percentX, int percentY, int width, int height, int parentSize, List pointsMapping, boolean mirrored) {
        // For example, parentSize 50 gives a factor of 2, so percentX 15 becomes x 7, truncated,
        // while width 15 becomes 8, rounded up. parentSize 0 makes the factor infinite and every
        // value 0.
        float scaleFactor = 100.0F / parentSize;

        x = (int) (percentX / scaleFactor);
        y = (int) (percentY / scaleFactor);
        this.width =(int) Math.ceil(width / scaleFactor);
        this.height = (int) Math.ceil(height / scaleFactor);
        indexMap = pointsMapping;
        this.mirrored = mirrored;
    }

    public FrameData copy() {
        return new FrameData(x, y, width, height, indexMap, mirrored);
    }
    /**
     * When mirrored, indices 0 and 2 swap and 4 and 6 swap before the lookup. Other indices, and
     * all indices of a frame that is not mirrored, pass through unchanged.
     */
    public int mapIndex(int index){
        if(mirrored && index == 4){
            index = 6;
        }else{
            if(mirrored && index == 6){
                index = 4;
            }else{
                if(mirrored && index == 0){
                    index = 2;
                }else{
                    if(mirrored && index == 2){
                        index = 0;
                    }
                }
            }
        }
        // The index must lie inside indexMap, and the element must be an Integer, because the cast
        // unboxes it.
        return (int) indexMap.get(index);
    }

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    /**
     * Stores the pixel values unchanged, unlike the public constructor.
     */
    private FrameData(int x, int y, int width, int height, List indexMap, boolean mirrored) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.indexMap = indexMap;
        this.mirrored = mirrored;
    }

    @Override
    public String toString(){
        return "Frame data - x: " + x + ", y: " + y + ", width: " + width + ", height: " + height;
    }



}
