package io.draveza.service.main.screen;

import io.draveza.service.main.screen.element.ReportItem;

/**
 * A value the app sets on one of its elements, e.g. element "login" with value "success".
 * ObjectSerializer writes the value under "a" and the element under "o".
 */
public class ContentData implements ReportItem {

    private String action;
    private Object content;
    private String objectName;

    public ContentData(String objectName, String action) {
        this.objectName = objectName;
        this.action = action;
    }

    public String getAction() {
        return action;
    }

    /**
     * Extra fields, as a Map, written inline between "a" and "o". Null when there are none.
     */
    public Object getContent() {
        return content;
    }

    public String getObjectName() {
        return objectName;
    }
}
