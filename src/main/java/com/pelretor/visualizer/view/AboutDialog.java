/*
 * An activity that shows an about screen in two tabs: one with the app's version and build date,
 * and one with a list of credited components. The same `objects` array feeds the list adapter,
 * which draws each entry's name and description, and the click listener, which opens that entry's
 * URL in a viewing activity. So a row's position is also its index into the array. The OK button
 * closes the screen.
 */
package com.pelretor.visualizer.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.pelretor.visualizer.R;
import com.pelretor.visualizer.VisualizerActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class AboutDialog extends Activity {

	/**
	 * Each entry gives a row title, its body text and the address opened when the row is tapped.
	 * The order here is the order shown in the list.
	 */
	private Item[] objects = { new Item("Code from Android Visualizer",
			"Released under the MIT license",
			"https://code.example/dev-one/android-visualizer"),
			new

			Item("Tunnel Player Work Around", "by dev-two",
					"https://code.example/dev-two/tunnel_player_workaround"),
			new Item(
					"Android Holo ColorPicker",
					"Copyright 2012 Dev Three\n\n"
							+ "Licensed under the Apache License, Version 2.0 (the License);\n"
							+ "you may not use this file except in compliance with the License.\n\n"
							+ "You may obtain a copy of the License at\n"
							+ "http://www.apache.org/licenses/LICENSE-2.0\n\n"
							+ "Unless required by applicable law or agreed to in writing, software\n"
							+ "distributed under the License is distributed on an AS IS BASIS,\n"
							+ "WITHOUT WARRANTIES OR CONDITIONS OF ANY KIND, either express or implied.\n"
							+ "See the License for the specific language governing permissions and\n"
							+ "limitations under the License.",
					"https://code.example/dev-three/HoloColorPicker"),
			new Item("Android Circle Button", "by dev-four",
					"https://code.example/dev-four/android-circlebutton") };

	@Override
	protected void onCreate(Bundle b) {
		super.onCreate(b);

		setContentView(R.layout.about);

		final Context ctx = getBaseContext();

		((TextView) findViewById(R.id.vis)).setTypeface(VisualizerActivity.font);
		((TextView) findViewById(R.id.version)).setTypeface(VisualizerActivity.titleFont);
		((TextView) findViewById(R.id.build)).setTypeface(VisualizerActivity.titleFont);
		((TextView) findViewById(R.id.rho)).setTypeface(VisualizerActivity.titleFont);

		// The version name is read from the package manager for this app's own package. If the
		// lookup throws, only a stack trace is printed and the version view keeps whatever text
		// the layout gave it.
		try {
			((TextView) findViewById(R.id.version))
					.setText("Version "
							+ ctx.getPackageManager().getPackageInfo(
									ctx.getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {

			e.printStackTrace();
		}

		// Build date is taken from the timestamp of classes.dex inside the APK
		try {
			ApplicationInfo ai = ctx.getPackageManager().getApplicationInfo(
					ctx.getPackageName(), 0);
			// The APK path comes from the application info, so the archive opened is the installed
			// package itself.
			ZipFile zf = new ZipFile(ai.sourceDir);
			ZipEntry ze = zf.getEntry("classes.dex");
			zf.close();

			// The entry's time was read from the archive's directory into the entry object, so it
			// is still available after the file is closed.
			long time = ze.getTime();

			// The pattern gives month, day and a two-digit year, separated by slashes, in the
			// device's default time zone.
			SimpleDateFormat date = new SimpleDateFormat("MM/dd/yy");

			String s = date.format(new Date(time));

			((TextView) findViewById(R.id.build)).setText(s);
		} catch (Exception e) {
			// Any exception on this path, including one caused by a missing classes.dex entry,
			// only prints a trace and leaves the build view unchanged.
			e.printStackTrace();
		}

		ListView lv = (ListView) findViewById(R.id.list);

		// The adapter gets the same array the click listener reads, which keeps row positions
		// matched to URLs.
		lv.setAdapter(new ListAdaptor((LayoutInflater) ctx
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE), objects));

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The position indexes `objects` directly, because the adapter's count is the
				// array length and it builds row n from element n.
				Intent browserIntent = new Intent(Intent.ACTION_VIEW,
						Uri.parse(objects[position].url));
				startActivity(browserIntent);
			}
		});

		TabHost tabs = (TabHost) findViewById(R.id.tabhost);
		// A TabHost found through findViewById must have setup() called before tabs are added to
		// it.
		tabs.setup();
		tabs.setCurrentTab(0);

		TabHost.TabSpec tspec1 = tabs.newTabSpec("Tab1");
		tspec1.setIndicator(getTabIndicator(tabs.getContext(),
				"ABOUT"));
		// Each tab's content is a view inside the tab host layout, chosen by its id.
		tspec1.setContent(R.id.about);
		tabs.addTab(tspec1);

		TabHost.TabSpec tspec2 = tabs.newTabSpec("Tab2");
		tspec2.setIndicator(getTabIndicator(tabs.getContext(),
				"LICENSING"));
		tspec2.setContent(R.id.licen);
		tabs.addTab(tspec2);

		Button ok = (Button) findViewById(R.id.ok);
		ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * Inflates the custom tab layout without a parent, puts the given title in its title view, and
	 * returns the view to be used as a tab indicator.
	 */
	private View getTabIndicator(Context context, String title) {
		View view = LayoutInflater.from(context).inflate(R.layout.tab_layout,
				null);
		TextView tv = (TextView) view.findViewById(R.id.title);
		tv.setText(title);

		return view;
	}

	/**
	 * Builds one row per Item, showing its name in the app font and its description below.
	 */
	class ListAdaptor extends BaseAdapter {

		public ListAdaptor(LayoutInflater inflater, Item[] objects) {
			this.inflater = inflater;
			this.objects = objects;
		}

		private LayoutInflater inflater;
		private Item[] objects;

		@Override
		public int getCount() {
			return objects.length;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View vi = convertView;
			// A recycled row is reused, and a new one is inflated only when none is passed in. The
			// text is therefore set on every call, so a reused row never shows the previous item's
			// content.
			if (convertView == null)
				vi = inflater.inflate(R.layout.licensing_object, null);

			TextView title = (TextView) vi.findViewById(R.id.title);
			TextView detail = (TextView) vi.findViewById(R.id.desc);

			title.setTypeface(VisualizerActivity.font);
			title.setText(objects[position].name);
			detail.setText(objects[position].desc);

			return vi;
		}

	}

	/**
	 * A plain holder for one credited component's list title, body text and link.
	 */
	class Item {
		public Item(String name, String desc, String url) {
			super();
			this.name = name;
			this.desc = desc;
			this.url = url;
		}
		public String name;
		public String desc;
		public String url;
	}
}
