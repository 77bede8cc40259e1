/*
 * Because the content list is initialized, Gson's default construction leaves it empty rather than
 * null when the JSON lacks that key, unlike the history model.
 */
package com.ixlalin.international_transfer;

import java.util.ArrayList;

// Gson model of the available transfer methods
public class TransferPointItem {

    public String status;

    public ArrayList<TransferPointItem.Content> content = new ArrayList<Content>();

    public class Content {
        public String name;
        public String id;
        public String min_point;
        public String max_point;
        public String charge;
        public String charge_type;
        public String rate;

        public String currency;
        public String point;
    }
}
