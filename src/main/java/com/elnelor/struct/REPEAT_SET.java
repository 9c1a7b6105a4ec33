/*
 * Mutable record of five ints, all starting at 0 until assigned.
 */
package com.elnelor.struct;

/**
 * 重复设置
 */
public class REPEAT_SET {
    public int id;
    public int index;
    public int start;
    public int end;
    public int count;
}
