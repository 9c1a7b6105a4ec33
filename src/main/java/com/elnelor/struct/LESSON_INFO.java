/*
 * Mutable lesson record; partCount is a separate field that nothing here keeps equal to
 * parts.size().
 */
package com.elnelor.struct;

import java.util.ArrayList;
import java.util.List;

/**
 * 课程信息
 */
public class LESSON_INFO {
    public String id;
    public String title;
    public int order;
    public String path;
    public int partCount;
    public boolean finished;
    public boolean hasWords;
    /**
     * Starts as an empty list, so parts can be added without a null check.
     */
    public List<PART_INFO> parts = new ArrayList<PART_INFO>();
}
