package com.elnelor.struct;

/**
 * 用户设置
 */
public class USERSET_INFO {
    /**
     * Every setting is an int and starts at 0; autoPlay, sound and vibrate are ints, not booleans.
     */
    public int theme;           // 主题
    public int fontSize;        // 字体大小
    public int speed;           // 速度
    public int volume;          // 音量
    public int autoPlay;        // 自动播放
    public int brightness;      // 亮度
    public int pageMode;        // 页面模式
    public int lockTime;        // 锁定时间
    public int language;        // 语言
    public int sound;           // 声音
    public int vibrate;         // 振动
}
