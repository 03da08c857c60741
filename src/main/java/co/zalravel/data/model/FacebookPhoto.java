/*
 * Photo list: each entry has several image sizes with pixel height, width and source url.
 */
package co.zalravel.data.model;

import java.util.ArrayList;

public class FacebookPhoto {
    public ArrayList<Data> data;

    public class Data {
        public ArrayList<Image> images;
    }

    public class Image {
        public int height;
        public String source;
        public int width;
    }
}
