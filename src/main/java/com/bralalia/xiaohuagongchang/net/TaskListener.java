/*
 * Callback for NetAsyncTask results: the reply's res element, or an error text.
 */
package com.bralalia.xiaohuagongchang.net;

import org.dom4j.Element;

public interface TaskListener {

	public void onSuccess(Element ele);
	
	public void onError(String errcontent);

}
