/*
 * Mutable part record of the kind LESSON_INFO keeps in its parts list.
 */
package com.elnelor.struct;

/**
 * 章节信息
 */
public class PART_INFO {
    public String id;
    public String title;
    public String path;
    public int index;
}
