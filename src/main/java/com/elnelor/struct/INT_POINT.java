/*
 * Mutable integer coordinate pair, used by UI_INFO for position, size, offset and other pairs.
 */
package com.elnelor.struct;

/**
 * 整数坐标点
 */
public class INT_POINT {
    public int y;
    public int x;
}
