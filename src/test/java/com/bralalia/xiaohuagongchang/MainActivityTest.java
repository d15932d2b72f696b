package com.bralalia.xiaohuagongchang;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;
import android.widget.TextView;

import com.bralalia.xiaohuagongchang.ui.MainActivity;

import org.dom4j.Element;
import org.junit.Test;
import org.robolectric.Robolectric;

public class MainActivityTest extends AppTest {

	@Test
	public void startShowsTheHotFeed() throws Exception {
		String[] user = register();
		send(user[0], "a joke for the hot feed " + user[1]);
		final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		final ListView list = (ListView) activity.findViewById(R.id.detail_workspace).findViewById(R.id.listview);
		waitFor(() -> list.getAdapter().getCount() > 2);
		TextView content = (TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.tv_content);
		System.out.println(content.getText());
	}
}
