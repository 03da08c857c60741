/*
 * Plain data for one view's layout: position, extent, and vertical margin and padding, each
 * truncated from float to int, plus index, class name, owner and description.
 */
package io.draveza.service.main.screen.element;

public class ViewInfo implements ReportItem
{

    /**
     * Primitive, so unlike ObjectInfo's index it can't be absent and is always serialized.
     */
    int index;

    int []position;

    /**
     * Two entries each, top then bottom; left and right are not recorded.
     */
    private int []margin;
    private int []padding;

    /**
     * Width then height.
     */
    private int []extent;

    String owner;
    String description;

    String className;

    /**
     * Leaves every array null and index 0; ViewInfoWriter skips null arrays but still writes the
     * index.
     */
    public ViewInfo(){

    }

    public ViewInfo(float x,float y,float  width, float height,float marginTop, float marginBottom, float paddingTop, float paddingBottom, String className,int index, String owner,String description){
        this.position = new int[2];
        this.position[0] = (int)x;
        this.position[1] = (int)y;

        this.owner = owner;
        this.description = description;

        this.className = className;
        this.index = index;

        this.extent = new int[2] ;
        // Truncation toward zero: width 99.8 becomes 99.
        this.extent[0] = (int) width;
        this.extent[1] = (int) height;

        margin = new int[2];
        margin[0] = (int)marginTop;
        margin[1] = (int)marginBottom;

        padding = new int[2];
        padding[0] = (int)paddingTop;
        padding[1] = (int)paddingBottom;

    }

    //--------Set / Get-----------
    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int[] getExtent()
    {
        return extent;
    }

    public int[] getMargin()
    {
        return margin;
    }

    public int[] getPadding()
    {
        return padding;
    }

    public int[] getPosition()
    {
        return position;
    }

    public String getClassName() {
        return className;
    }

    public int getIndex()
    {
        return index;
    }


}
