package com.elnelor.struct;

/**
 * 扫码支付信息
 */
public class SCAN_PAY_INFO {
    public String code;         // 代码
    public String name;         // 名称
    /**
     * Held as an int; no unit is fixed here.
     */
    public int amount;          // 金额
    public int id;              // 订单ID
    public String orderNo;      // 订单号
    public String createTime;   // 创建时间
    public String payUrl;       // 支付URL
    public int status;          // 状态
    public String payTime;      // 支付时间
    public String token;        // Token
    /**
     * A long, unlike the createTime and payTime strings.
     */
    public long timestamp;      // 时间戳
}
