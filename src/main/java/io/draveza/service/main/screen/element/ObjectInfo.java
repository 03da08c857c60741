/*
 * Plain data for one on-screen object, read by ObjectInfoWriter through package-private fields.
 */
package io.draveza.service.main.screen.element;

public class ObjectInfo  implements ReportItem
{
    /**
     * Boxed so it can be absent as null; setIndex always fills it.
     */
    Integer index;

    int []position;

    private int []size;

    String owner;

    String description;

    public ObjectInfo(){

    }

    String className;

    public ObjectInfo(float x, float y,String className,int width,int height,String owner,String description,int index){

        this.position = new int[2];

        // Casts truncate toward zero: x 12.9 becomes 12, -3.7 becomes -3.
        this.position[0] = (int)x;
        this.position[1] = (int)y;

        this.owner = owner;

        this.description = description;

        this.className = className;

        this.size = new int[2];
        this.size[0] = (int)width;
        this.size[1] = (int)height;
        // -1 means no index: the field stays null and the writer omits it.
        if (index != -1){
            this.index = index;
        }


    }

    public  void setIndex(int index){
        this.index = index;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public int[] getSize() {
        return size;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
