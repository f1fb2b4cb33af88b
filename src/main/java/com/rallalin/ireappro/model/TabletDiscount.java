/*
 * Bundles a price list detail with a quantity discount and its lines into one object, all three
 * fields marked for Gson through @Expose. The constructor takes all three at once, and each can be
 * replaced later through its setter.
 */
package com.rallalin.ireappro.model;

import com.google.gson.annotations.Expose;

import java.util.List;

public class TabletDiscount {

    /**
     * Gson writes this field under the key zalriRo, since that key comes from the field name; the
     * accessors expose it as getPriceListDetail and setPriceListDetail.
     */
    @Expose
    private PriceListDetail zalriRo;
    @Expose
    private DiscountByQty discountByQty;
    @Expose
    private List<DiscountByQtyLine> discountByQtyLines;

    /**
     * Stores the three references as given, with no copying and no null checks.
     */
    public TabletDiscount(PriceListDetail priceListDetail,
                          DiscountByQty discountByQty,
                          List<DiscountByQtyLine> discountByQtyLines){
        this.zalriRo = priceListDetail;
        this.discountByQty = discountByQty;
        this.discountByQtyLines = discountByQtyLines;
    }

    public DiscountByQty getDiscountByQty() {
        return discountByQty;
    }

    public List<DiscountByQtyLine> getDiscountByQtyLines() {
        return discountByQtyLines;
    }

    public PriceListDetail getPriceListDetail() {
        return zalriRo;
    }

    public void setDiscountByQty(DiscountByQty discountByQty) {
        this.discountByQty = discountByQty;
    }

    public void setDiscountByQtyLines(List<DiscountByQtyLine> discountByQtyLines) {
        this.discountByQtyLines = discountByQtyLines;
    }

    public void setPriceListDetail(PriceListDetail priceListDetail) {
        this.zalriRo = priceListDetail;
    }
}
