package com.opera.max.ui.v6.trafficsell;

import com.opera.max.core.order.OrderClient;

import java.io.Serializable;

/**
 * The product the user picked for a phone number, with the operator text shown for it; handed to
 * PaymentFragment as its argument.
 */
public class SellProduct implements Serializable {
    private final String productId;
    private final String title;
    private final String desc;
    private final double originalPrice;
    private final double fee;
    private final String operator;
    private final String phone;
    private String contactName;

    public SellProduct(OrderClient.Product product, String operator, String phone) {
        this.productId = product.productId;
        this.title = product.title;
        this.desc = product.desc;
        this.originalPrice = product.originalPrice;
        this.fee = product.fee;
        this.operator = operator;
        this.phone = phone;
    }

    public void setContactName(String contactName) {
        this.contactName = contactName;
    }

    public String getProductId() {
        return productId;
    }

    public String getTitle() {
        return title;
    }

    /**
     * The package is named by the product title, e.g. "30M".
     */
    public String getPackageName() {
        return title;
    }

    public String getDesc() {
        return desc;
    }

    public double getOriginalPrice() {
        return originalPrice;
    }

    public double getFee() {
        return fee;
    }

    public String getOperator() {
        return operator;
    }

    public String getPhone() {
        return phone;
    }
}
