/*
 * Plain data holder for one FAQ reply: a status, a video id that starts empty, and a list of
 * title, answer and type entries.
 */
package com.ixlalin.faq;

import java.util.ArrayList;

public class FAQItem {

    public String status;
    public String videoId = "";
    public ArrayList<Content> content = new ArrayList<Content>();

    public class Content {
        public String title;
        public String answer;
        public String type;
    }
}
