/*
 * Gson fills these public fields by matching JSON keys to field names, all kept as strings. The
 * fragment compares status with "success" and turns each Content entry into one list row.
 */
package com.ixlalin.international_transfer;

import java.util.ArrayList;

// Gson model of the transfer history response
public class TransferPointHistoryItem {

    public String status;

    public ArrayList<Content> content;

    public class Content {
        public String charge;
        public String charge_type;
        public String charge_amount;
        public String final_amount;

        public String point;
        public String amount;

        public String active_percentage;

        public String status;
        public String request_date;
        public String account_id;
        public String transaction_id;
        public String name;
    }
}
