/*
 * One page of article beans plus paging figures held as strings; the list starts empty, not null.
 */
package com.zaldetra.laowang.data.model;

import com.zaldetra.laowang.data.model.bean.BaoManBean;

import java.util.ArrayList;

public class BaoMansPage {
	public ArrayList<BaoManBean> articles = new ArrayList<>();
	public String total_count;
	public String total_pages;
	public String page;
	public String pagesize;
}
