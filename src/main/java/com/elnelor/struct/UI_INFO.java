/*
 * Mutable bag of UI layout and style settings; every INT_POINT field starts null, so check it
 * before reading x or y.
 */
package com.elnelor.struct;

/**
 * UI信息
 */
public class UI_INFO {
    public int width;
    public int height;
    public String caption;
    public int fontSize;
    public INT_POINT position;
    public int marginLeft;
    public int marginTop;
    public String value;
    public INT_POINT size;
    public INT_POINT offset;
    public String tooltip;
    public String hint;
    public String iconName;
    public INT_POINT padding;
    public INT_POINT margin;
    public int lineSpacing;
    public int alpha;
    public INT_POINT anchor;
    /**
     * Starts false until set, like every boolean field here.
     */
    public boolean visible;
    public INT_POINT pivot;
    public String imageName;
    public String fontName;
    public String textColor;
    public int zIndex;
    public int align;
}
