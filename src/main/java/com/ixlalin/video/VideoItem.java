/*
 * Holds one parsed video response: status, message and adtime strings plus a list of name, link
 * and code entries, all starting empty.
 */
package com.ixlalin.video;

import java.util.ArrayList;

public class VideoItem {
    public String status, message,adtime;
    public ArrayList<Content> content ;

    public VideoItem() {
        status = "";
        message = "";
        adtime="";
        content = new ArrayList<>();
    }

    public class Content {
        public String name, link,code;

        public Content() {
            name = "";
            link = "";
            code="";
        }
    }
}
