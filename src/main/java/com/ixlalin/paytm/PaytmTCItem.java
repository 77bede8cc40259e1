/*
 * Holds a status and a list of single condition strings.
 */
package com.ixlalin.paytm;

import java.util.ArrayList;

public class PaytmTCItem {
    public ArrayList<Content> content;
    public String status;

    public class Content {
        public String condition;
    }
}
