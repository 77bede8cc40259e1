/*
 * Holds the history reply as Gson maps it: a status string and a list of transaction rows, with
 * every row field kept as a string.
 */
package com.ixlalin.paytm;

import java.util.ArrayList;

public class PaytmItem {
    public ArrayList<Content> content;
    public String status;

    /**
     * The list starts empty, so a reply without a "content" key leaves an empty list instead of
     * null.
     */
    public PaytmItem() {
        this.content = new ArrayList<>();
    }

    public class Content {
        public String account_id,
                amount,
                charge,
                active_percentage,
                charge_amount,
                final_amount,
                name,
                point,
                request_date,
                status,
                type,
                charge_type,
                transaction_id;
    }
}
