/*
 * Gson model for the network-list response: a status and message plus a list of per-user Content
 * rows, all string fields initialised to empty strings.
 */
package com.ixlalin.network;

import java.util.ArrayList;

class NetworkItem{
	public String status = "";
	public String message = "";
	public ArrayList<Content> content = new ArrayList<>();

	public class Content{
		public String id = "";
		public String username = "";
		public String mobile_no = "";
		public String total_user_count = "";
		public String user_count = "";
		public String all_total_user = "";
		public String block_status = "";
	}
}
