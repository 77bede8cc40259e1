/*
 * Gson model of the news response: a status plus the Content entries NewsFragment lists and loads
 * photos from.
 */
package com.ixlalin.news;

import java.util.ArrayList;

public class NewsItem{
	public String status;
	public ArrayList<Content> content = new ArrayList<>();

	public class Content{
		public String id;
		public String title;
		public String description;
		public String photo;
		public String language;
	}
}
