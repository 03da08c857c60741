package io.draveza.service.main.screen;

import io.draveza.service.main.screen.element.ReportItem;

/**
 * One error or statistics entry: a type, such as "TABLE" or the place an exception was caught, and
 * its value.
 */
public class ErrorInfo implements ReportItem {

    private String type;
    private String value;

    public ErrorInfo(String type, String value) {
        this.type = type;
        this.value = value;
    }

    public String getType() {
        return type;
    }

    public String getValue() {
        return value;
    }
}
