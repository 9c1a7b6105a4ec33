package com.elnelor.struct;

/**
 * 产品信息
 */
public class PRODUCT_INFO {
    public String code;     // 产品代码
    public int version;     // 版本号
    public String id;       // 产品ID
    public String title;    // 标题
    public String name;     // 产品名称
    public String url;      // URL地址
    /**
     * Defaults to false until set.
     */
    public boolean enabled;
    public String license;  // 许可证
}
